// Stand-in of the platform's list filter event: the list's filters, the custom ones, the org/permission/basedata ones.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private List<QFilter> qFilters;
    private List<QFilter> customQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;
    private QFilter specialDataPermQFilter;
    private List<QFilter> basedataCoreQFilters = new ArrayList<>();

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public void setSpecialDataPermQFilter(QFilter specialDataPermQFilter) {
        this.specialDataPermQFilter = specialDataPermQFilter;
    }

    public void setBasedataCoreQFilters(List<QFilter> basedataCoreQFilters) {
        this.basedataCoreQFilters = basedataCoreQFilters;
    }

    /** Every filter the list applies. */
    public List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>();
        if (qFilters != null) {
            all.addAll(qFilters);
        }
        if (customQFilters != null) {
            all.addAll(customQFilters);
        }
        if (basedataCoreQFilters != null) {
            all.addAll(basedataCoreQFilters);
        }
        if (mainOrgQFilter != null) {
            all.add(mainOrgQFilter);
        }
        if (specialDataPermQFilter != null) {
            all.add(specialDataPermQFilter);
        }
        return all;
    }
}
