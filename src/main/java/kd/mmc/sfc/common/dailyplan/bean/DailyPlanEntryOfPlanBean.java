/*
 * Snapshot of one plan entry, meaning one calendar time slot of a daily plan. Its constructor also
 * collects the person in charge from each allocation sub-entry.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日计划计划分录（planentryentity）：任务在日历中的一个时间段，及其负责人员
 */
public class DailyPlanEntryOfPlanBean {

    private final Date planStartTime;
    private final Long timeSlotId;
    private final List<DynamicObject> persons = new ArrayList<>(4);

    public DailyPlanEntryOfPlanBean(DynamicObject plan) {
        this.planStartTime = plan.getDate("planstarttime");
        this.timeSlotId = plan.getLong("timeslotproid");
        // Allocation rows with no userincharge are skipped. Three rows where one is empty give a
        // list of two persons.
        for (DynamicObject alloc : plan.getDynamicObjectCollection("allocsubentryentity")) {
            DynamicObject person = alloc.getDynamicObject("userincharge");
            if (person != null) {
                persons.add(person);
            }
        }
    }

    public Date getPlanStartTime() {
        return planStartTime;
    }

    public Long getTimeSlotId() {
        return timeSlotId;
    }

    /**
     * 负责人（制造人员）
     */
    public List<DynamicObject> getPersons() {
        // Returns the internal list itself, so a caller's changes alter this bean.
        return persons;
    }
}
