/*
 * Dialog that assigns check users to daily plans picked in the calling view. afterCreateNewData
 * builds one entryentity row per plan with its id, task name and plan times, and the user then
 * fills the mulhispersion cell of each row through an F7 picker narrowed by the userrange field.
 * OK reloads the plans, merges the chosen users into each plan's mulcheckuser and handover
 * sub-entries, refreshes plan time and user data, then saves and closes. The row's billid is what
 * links each edited row back to its loaded plan.
 */
package kd.mmc.sfc.formplugin.mydailyplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.dailyplan.utils.MydailyPlanUtil;
import kd.mmc.sfc.common.mydailyplan.MydailyPlanUtils;

public class CheckUserAddEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners("btnok");

		BasedataEdit mulhispersion = this.getView().getControl("mulhispersion");
		// The control may be absent from the form, so the listener is attached only when it
		// exists.
		if (mulhispersion != null) {
			mulhispersion.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		Control con = (Control) e.getSource();
		String source = con.getKey();
		String userrange = (String) this.getModel().getValue("userrange");
		if ("mulhispersion".equals(source)) {
			List<Long> checkuserIdList = new ArrayList<Long>(16);

			// Each userrange value picks a different source for the allowed users: A uses the
			// members of the current user's class group, B matches the current user's industry on
			// professiona, and C takes every enabled record; any other value leaves the list
			// empty.
			if ("A".equals(userrange)) {
				DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();
				DynamicObject classgroup = MydailyPlanUtils.getClassgroup(currentUser);
				// The group id passed is the class group's primary key, or "0" when the user has no
				// class group.
				String groupid = "0";
				if (classgroup != null) {
					groupid = String.valueOf(classgroup.getPkValue());
				}
				Set<Long> userSet = MydailyPlanUtil.getMydailyPlanManupersonByGroup(groupid);
				checkuserIdList = MydailyPlanUtils.getCheckuserIdList(new QFilter("id", "in", userSet));
			} else if ("B".equals(userrange)) {
				DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();
				DynamicObject industry = MydailyPlanUtils.getIndustry(currentUser);
				// Without an industry the filter compares professiona against 0.
				Long industryId = 0L;
				if (industry != null) {
					industryId = (Long) industry.getPkValue();
				}
				checkuserIdList = MydailyPlanUtils.getCheckuserIdList(new QFilter("professiona", "=", industryId));
			} else if ("C".equals(userrange)) {
				checkuserIdList = MydailyPlanUtils.getCheckuserIdList(new QFilter("enable", "=", true));
			}

			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			// The collected ids are matched against the picker's user field, not its id.
			listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("user", "in", checkuserIdList));

		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Rows are added in one batch between beginInit and endInit through TableValueSetter,
		// whose field order must match the argument order of addRow.
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("billid");
		vs.addField("taskname");
		vs.addField("planstarttime");
		vs.addField("planendtime");

		Map<Object, DynamicObject> mydailyPlans = MydailyPlanUtils.getMydailyPlans(this.getView(), false);

		for (DynamicObject dailyplan : mydailyPlans.values()) {
			DynamicObjectCollection planentryentity = dailyplan.getDynamicObjectCollection("planentryentity");
			Date planstarttime = null, planendtime = null;
			// Only the last plan entry's times are kept by this loop, and a plan with no entries
			// gets null for both.
			for (DynamicObject pentity : planentryentity) {
				planstarttime = pentity.getDate("planstarttime");
				planendtime = pentity.getDate("planendtime");
			}
			vs.addRow(dailyplan.getPkValue(), dailyplan.getString("taskname"), planstarttime, planendtime);
		}
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
	}

	@Override
	public void click(EventObject evt) {
		Control con = (Control) evt.getSource();
		String key = con.getKey();
		if ("btnok".equals(key)) {

			// 记录计划Id跟已经选中用户Id
			Map<Long, Set<Long>> dailyplanCheckuserMap = new HashMap<Long, Set<Long>>(16);
			DynamicObjectCollection entryEntity = this.getModel()
					.getEntryEntity("entryentity");

			Set<Object> dailyPlanIdSet = new HashSet<Object>(16);
			for (DynamicObject row : entryEntity) {
				// The map is keyed by Long billid, and the later lookup casts each plan's primary
				// key to Long, so both sides must be Long to match.
				Long billid = row.getLong("billid");
				dailyPlanIdSet.add(billid);

				DynamicObjectCollection userCol = row.getDynamicObjectCollection("mulhispersion");
				Set<Long> checkUserSet = new HashSet<Long>(16);
				for (DynamicObject user : userCol) {
					DynamicObject userDym = user.getDynamicObject("fbasedataid");
					checkUserSet.add((Long) userDym.getPkValue());
				}
				dailyplanCheckuserMap.put(billid, checkUserSet);
			}

			Map<Object, DynamicObject> queryMydailyPlan = MydailyPlanUtils.queryMydailyPlan(dailyPlanIdSet,
					MydailyPlanUtils.getSelectPro());
			for (DynamicObject dailyplan : queryMydailyPlan.values()) {
				// A plan with no matching row yields null here, which updateMulCheckuser skips.
				updateMulCheckuser(dailyplan, dailyplanCheckuserMap.get((Long)dailyplan.getPkValue()));
				MydailyPlanUtils.updatePlanTimeAndUser(dailyplan);
			}

			SaveServiceHelper.save( queryMydailyPlan.values().toArray(new DynamicObject[] {}));
			this.getView().close();
		}
	}

	/**
	 * Adds to a plan's mulcheckuser only the ids that getCheckUserSet returns for the chosen set,
	 * loading them as mpdm_manuperson records, and for each such user appends one handover
	 * sub-entry to every plan entry with jobsrctype and issure set to B and the current user as
	 * handover user; the plan is changed in memory and the caller saves it.
	 */
	private void updateMulCheckuser(DynamicObject dailyplan, Set<Long> checkUserSet) {
		DynamicObject currentUser = MydailyPlanUtils.getCurrentUser();
		DynamicObjectCollection mulcheckuser = dailyplan.getDynamicObjectCollection("mulcheckuser");
		if (checkUserSet != null) {
			Set<Long> checkUserSetNew = MydailyPlanUtils.getCheckUserSet(mulcheckuser, checkUserSet);
			if (!checkUserSetNew.isEmpty()) {
				Map<Object, DynamicObject> checkUserMap = BusinessDataServiceHelper.loadFromCache(
						checkUserSetNew.toArray(new Long[] {}),
						"mpdm_manuperson");
				DynamicObjectType type = mulcheckuser.getDynamicObjectType();
				for (Long checkUser : checkUserSetNew) {
					// Each new mulcheckuser item is built from the collection's own type and holds
					// the person under fbasedataid.
					DynamicObject userIDDy = new DynamicObject(type);
					userIDDy.set("fbasedataid", checkUserMap.get(checkUser));
					mulcheckuser.add(userIDDy);
				}

				// 更新计划中的移交明细信息
				DynamicObjectCollection planentryentity = dailyplan.getDynamicObjectCollection("planentryentity");
				for (DynamicObject pentity : planentryentity) {
					DynamicObjectCollection allocsubentryentity = pentity
							.getDynamicObjectCollection("allocsubentryentity");
					for (Long checkUser : checkUserSetNew) {
						DynamicObject addNew = allocsubentryentity.addNew();
						addNew.set("jobsrctype", "B");
						addNew.set("issure", "B");
						addNew.set("handoveruser", currentUser);
						MydailyPlanUtils.setUserInfo(addNew, checkUserMap.get(checkUser));
					}
				}
			}
		}
	}

}
