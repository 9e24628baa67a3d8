package kd.mmc.sfc.formplugin.manftech;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @Description: 日常宣贯次数列表插件
 */
public class DailyPublicizeCountList extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String orgName = (String) listShowParameter.getCustomParam("filterOrg");
        // The notice appears only when the parameter is exactly the string "false". When the
        // parameter is absent, nothing is shown. The org name fills the %s placeholder.
        if ("false".equals(listShowParameter.getCustomParam("isExistData"))) {
            getView().showErrorNotification(ResManager.loadKDString("无【%s】下“日常宣贯单”的“查询”权限，请联系管理员。",
                    "DailyPublicizeCountList_0", "mmc-sfc-formplugin", new Object[] { orgName }));
        }
    }

    @Override
    public void setFilter(SetFilterEvent sfe) {
        // Custom filters are dropped for istemplate "0". The special data permission filter and
        // the main org filter stay in force, so only records of the orgs the user may query show.
        List<QFilter> list = sfe.getCustomQFilters();
        list.clear();
        list.add(new QFilter("istemplate", "=", "0"));
        sfe.setCustomQFilters(list);
    }
}
