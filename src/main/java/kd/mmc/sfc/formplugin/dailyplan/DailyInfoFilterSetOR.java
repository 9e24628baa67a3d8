/*
 * Limits the lookup lists of the informer and receiveuser fields to users who appear in
 * mpdm_manuperson records with status C and enable 1, and sets the list caption to the localized
 * text for manufacturing personnel.
 */
package kd.mmc.sfc.formplugin.dailyplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DailyInfoFilterSetOR extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit baseDataSender = this.getControl("informer");
        BasedataEdit baseDataReceiver = this.getControl("receiveuser");
        // Both fields share this listener, so beforeF7Select checks the property name to act only
        // for them.
        baseDataSender.addBeforeF7SelectListener(this);
        baseDataReceiver.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if ("informer".equals(name) || "receiveuser".equals(name)) {
            List<Long> manu = new ArrayList<>(16);
            // The user > 0 condition drops person records with no linked user, so each collected
            // id is a real user id.
            QFilter fil = new QFilter("user", ">", 0L);
            QFilter filSta = new QFilter("status", "=", "C");
            QFilter filEn = new QFilter("enable", "=", "1");
            QFilter fils = fil.and(filSta).and(filEn);
            DynamicObjectCollection dyns = QueryServiceHelper.query("mpdm_manuperson",
                    "user.id", new QFilter[]{fils});
            for (DynamicObject data : dyns) {
                Long userId = data.getLong("user.id");
                manu.add(userId);
            }
            // The list is filtered by user id to the users gathered above; the person query runs
            // again on every lookup, so changes to person records show up the next time the list
            // opens.
            QFilter filUser = new QFilter("id", "in", manu);
            ListShowParameter showList = (ListShowParameter) e.getFormShowParameter();
            showList.setCaption(ResManager.loadKDString("制造人员", "DailyInfoFilterSetOR_1", "mmc-sfc-formplugin", new Object[0]));
            // The filter is appended to the list's existing filters, so it narrows them rather
            // than replacing them.
            showList.getListFilterParameter().getQFilters().add(filUser);
        }
    }
}
