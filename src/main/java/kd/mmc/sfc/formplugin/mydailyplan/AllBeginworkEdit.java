/*
 * Dialog opened over a daily-plan list that marks the plans selected there as started for one or
 * more responsible persons. On creation it takes the current user's class group and fills
 * planusers with that group's members, and the F7 picker for planusers is limited to the same
 * members. OK loads the selected plans, runs beginWork for each chosen person, saves and closes.
 * beforeF7Select reads the class group back from the model, so it relies on afterCreateNewData
 * having set it first.
 */
package kd.mmc.sfc.formplugin.mydailyplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.mydailyplan.MydailyPlanUtils;

public class AllBeginworkEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners("btnok");
		addClickListeners("btncancel");
		// The F7 listener is registered only on planusers, and beforeF7Select checks the field
		// name again before filtering.
		BasedataEdit basedataEdit = this.getView().getControl("planusers");
		basedataEdit.addBeforeF7SelectListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();
		DynamicObject classgroup = MydailyPlanUtils.getClassgroup(currentUser);
		this.getModel().setValue("classgroup", classgroup);

		// With no class group the id set stays empty and is passed on as it is.
		Set<Object> ids = new HashSet<>(16);
		if (classgroup != null) {
			DynamicObjectCollection entryentity = classgroup.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryentity) {
				ids.add(entry.getDynamicObject("manuperson").getPkValue());
			}
		}
		// 设置责任人默认值
		this.getModel().setValue("planusers", MydailyPlanUtils.getMulBaseDataDyColl("sfc_dailyplan_allbegwork", ids,
				"planusers", "mpdm_manuperson"));
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		if ("btnok".equals(control.getKey())) {

			// The selection is read from the parent view's list, so this dialog must be opened
			// from a list view that holds billlistap.
			BillList billList = this.getView().getParentView().getControl("billlistap");
			ListSelectedRowCollection selects = billList.getSelectedRows();

			Set<Object> dailyPlanIdSet = new HashSet<>(16);
			for (ListSelectedRow listSelectedRow : selects) {
				dailyPlanIdSet.add(listSelectedRow.getPrimaryKeyValue());
			}
			// 判断是否有"确认开工"权限
			if (!dailyPlanIdSet.isEmpty()) {
				String entityId = ((IListView) this.getView().getParentView()).getBillFormId();
				// Only the first id of the set is passed to the permission check, and with nothing
				// selected the check is skipped.
				MydailyPlanUtils.checkPermission("allbeginwork", entityId, dailyPlanIdSet.toArray(new Long[] {})[0]);
			}

			Map<Object, DynamicObject> queryMydailyPlan = MydailyPlanUtils.queryMydailyPlan(dailyPlanIdSet,
					MydailyPlanUtils.getSelectPro());
			Date now = TimeServiceHelper.now();
			DynamicObjectCollection planusers = (DynamicObjectCollection)this.getModel().getValue("planusers");
			// beginWork is called once per chosen person, each time over every loaded plan, so two
			// people mean two passes over the same plan objects before a single save.
			for (DynamicObject planuser : planusers) {
				MydailyPlanUtils.beginWork(queryMydailyPlan.values().toArray(new DynamicObject[] {}), planuser.getDynamicObject("fbasedataid"), now);
			}
			
			SaveServiceHelper.save(queryMydailyPlan.values().toArray(new DynamicObject[] {}));
			this.getView().close();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		if ("planusers".equals(fieldKey)) {
			List<Object> ids = new ArrayList<Object>(16);
			DynamicObject classgroup = (DynamicObject) this.getModel().getValue("classgroup");
			if (classgroup != null) {
				DynamicObjectCollection entryentity = classgroup.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entryentity) {
					ids.add(entry.getDynamicObject("manuperson").getPkValue());
				}
			}
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			// With no class group the id list is empty and the picker is filtered by that empty
			// list.
			QFilter qfilter = new QFilter("id", "in", ids);
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		}
	}

}
