/*
 * Read-only snapshot of one daily plan header, together with its operation and plan entry beans,
 * for use outside the form. Scalar fields are copied out of the DynamicObject once, in the
 * constructor, so later edits to that object are not seen. The bill type and both entry arrays are
 * kept by reference exactly as given.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日计划（sfc_dailyplan）表头，带工序分录与计划分录
 */
public class DailyPlanBean {

    private final Object pkValue;
    private final String billno;
    private final DynamicObject billType;
    private final String taskName;
    private final Date beginTime;
    private final Date endTime;
    private final boolean exception;
    private final DailyPlanEntryOfOprBean[] oprEntry;
    private final DailyPlanEntryOfPlanBean[] planEntry;

    /**
     * The caller builds the entry arrays and must pass them in matching this plan. This
     * constructor does not check them against the plan's own entry collections.
     */
    public DailyPlanBean(DynamicObject plan, DailyPlanEntryOfOprBean[] oprEntry, DailyPlanEntryOfPlanBean[] planEntry) {
        this.pkValue = plan.getPkValue();
        this.billno = plan.getString("billno");
        this.billType = plan.getDynamicObject("billtype");
        this.taskName = plan.getString("taskname");
        this.beginTime = plan.getDate("begintime");
        this.endTime = plan.getDate("endtime");
        // The exception flag is read once here. It is the same isexception field that gives the
        // display status E in DailyPlanStatusUtils.
        this.exception = plan.getBoolean("isexception");
        this.oprEntry = oprEntry;
        this.planEntry = planEntry;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getBillno() {
        return billno;
    }

    public DynamicObject getBillType() {
        return billType;
    }

    public String getTaskName() {
        return taskName;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * 是否标记为异常
     */
    public boolean isException() {
        return exception;
    }

    public DailyPlanEntryOfOprBean[] getOprEntry() {
        return oprEntry;
    }

    public DailyPlanEntryOfPlanBean[] getPlanEntry() {
        return planEntry;
    }
}
