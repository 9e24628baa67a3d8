/*
 * Hosts a tabbed page in which each tab embeds a daily-plan list form in its own flex container,
 * loaded on first selection. afterCreateNewData loads the user tab at once, and tabSelected loads
 * the other tabs when they are first chosen. A page-cache flag per tab key stops a tab from being
 * embedded twice. Each load first refreshes the resource status of the current org's plans created
 * in the past week, then shows the list.
 */
package kd.mmc.sfc.formplugin.mydailyplan;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mmc.sfc.common.mydailyplan.MydailyPlanUtils;

public class MydailyPlanPlugin extends AbstractFormPlugin implements TabSelectListener {

	private static final Log logger = LogFactory.getLog(MydailyPlanPlugin.class);

	private static final String KEY_SFC_DAILYPLAN_USER = "sfc_dailyplan_user";

	private static final String KEY_TAB_USER = "tab_user";

	private static final String KEY_TAB_CLASSGROUP = "tab_classgroup";

	private static final String KEY_TAB_PROFESSION = "tab_profession";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.showBillList(KEY_SFC_DAILYPLAN_USER, "flex_user", KEY_TAB_USER);

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> checkParams = this.getView().getFormShowParameter().getCustomParams();
		Object type = checkParams.get("apptype");
		if (type != null && "mcenter".equals(type)) {
			Tab tab = (Tab) this.getControl("tab_view");
			tab.activeTab(KEY_TAB_PROFESSION);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering here is what routes tab clicks to tabSelected, which loads the tabs other
		// than the user tab.
		Tab tab = this.getView().getControl("tab_view");
		tab.addTabSelectListener(this);

	}

	private void showBillList(String entityid, String flexKey, String tabKey) {
		Date now = TimeServiceHelper.now();
		// 7*24*60*60*1000 is 604,800,000 ms, which still fits in an int. A window over about 24
		// days would overflow before the long subtraction. weekAgo is the lower bound of the
		// window.
		Date weekAgo = new Date(now.getTime() - 7 * 24 * 60 * 60 * 1000);
		Long startdate = System.currentTimeMillis();
		logger.info("工作清单查询最近一周的数据");
		QFilter qFilter = new QFilter("createtime", ">=", weekAgo);
		// The status refresh is limited to plans of the current user's org whose create time is on
		// or after weekAgo.
		qFilter.and("org", "=", MydailyPlanUtils.getCurrentUserOrgId());
		DynamicObject[] mydailyPlans = BusinessDataServiceHelper.load("sfc_dailyplan",
				MydailyPlanUtils.getSelectProRes(), new QFilter[] { qFilter });
		Long elapsed = System.currentTimeMillis() - startdate;
		logger.info("工作清单查询最近一周的数据,耗时" + elapsed);
		if (mydailyPlans.length > 0) {
			Long startdate1 = System.currentTimeMillis();
			logger.info("工作清单资源就绪状态查询开始" + mydailyPlans.length);

			MydailyPlanUtils.updateResStatus(mydailyPlans);
			Long elapsed1 = System.currentTimeMillis() - startdate1;
			logger.info("工作清单资源就绪状态查询结束,耗时" + elapsed1);

		}
		ListShowParameter showParam = new ListShowParameter();
		showParam.setBillFormId(entityid);
		showParam.getOpenStyle().setShowType(ShowType.InContainer);
		showParam.getOpenStyle().setTargetKey(flexKey);
		// childpageid is overwritten on every call, so it holds the page id of the list opened
		// most recently.
		this.getPageCache().put("childpageid", showParam.getPageId());
		// Setting the flag to "1" marks this tab as loaded, and tabSelected then skips it.
		this.getPageCache().put(tabKey, "1");
		if ("sfc_dailyplan_profession".equals(entityid)) {
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			Object type = params.get("apptype");
			if (type != null && "mcenter".equals(type)) {
				// In mcenter mode the profession list is narrowed to the single plan id in param1.
				// param1 must be present and parse as a long, or this throws.
				Long id = Long.parseLong(params.get("param1").toString());
				QFilter fil = new QFilter("id", "=", id);
				showParam.getListFilterParameter().setFilter(fil);
			}
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, entityid);
		showParam.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParam);

	}

	public void tabSelected(TabSelectEvent e) {
		String tabKey = e.getTabKey();
		String tabstatus = this.getPageCache().get(tabKey);
		// The test passes whenever the cached flag is anything but "1", including null. Tab keys
		// not listed below are ignored.
		if (tabstatus == null || (tabstatus != null && !"1".equals(tabstatus))) {
			if (KEY_TAB_USER.equals(tabKey)) {
				showBillList(KEY_SFC_DAILYPLAN_USER, "flex_user", KEY_TAB_USER);
			} else if (KEY_TAB_CLASSGROUP.equals(tabKey)) {
				showBillList("sfc_dailyplan_classgroup", "flex_classgroup", KEY_TAB_CLASSGROUP);
			} else if (KEY_TAB_PROFESSION.equals(tabKey)) {
				showBillList("sfc_dailyplan_profession", "flex_profession", KEY_TAB_PROFESSION);
			} else if ("tab_notice".equals(tabKey)) {
				showBillList("sfc_dailyplan_notice", "flex_notice", "tab_notice");
			}
		}

	}

}
