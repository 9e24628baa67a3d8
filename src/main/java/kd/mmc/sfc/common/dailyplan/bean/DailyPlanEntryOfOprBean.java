/*
 * Read-only snapshot of one operation entry of a daily plan, built from the plan header and the
 * entry row. Most fields come from the entry row. The work hour unit and technics number are taken
 * from the header, so every entry of one plan reports the same values for them. getDefaultWorkSort
 * gives a sort key that falls back to 0 when there is no process group.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日计划工序分录（oprentryentity）
 */
public class DailyPlanEntryOfOprBean {

    private final Object pkValue;
    private final String workCardTitle;
    private final String orderNo;
    private final DynamicObject processGroup;
    private final DynamicObject project;
    private final String oprWorkHourUnit;
    private final BigDecimal workHour;
    private final String techNo;
    private final BigDecimal completionRate;
    private final String note;

    /**
     * 工时单位、工艺路线号取自日计划表头
     */
    public DailyPlanEntryOfOprBean(DynamicObject plan, DynamicObject opr) {
        this.pkValue = opr.getPkValue();
        this.workCardTitle = opr.getString("workcardtitle");
        this.orderNo = opr.getString("orderno");
        this.processGroup = opr.getDynamicObject("processgroup");
        this.project = opr.getDynamicObject("project");
        this.oprWorkHourUnit = plan.getString("workhourunit");
        this.workHour = opr.getBigDecimal("workhour");
        this.techNo = plan.getString("techno");
        this.completionRate = opr.getBigDecimal("completionrate");
        this.note = opr.getString("note");
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getWorkCardTitle() {
        return workCardTitle;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public DynamicObject getProcessGroup() {
        return processGroup;
    }

    public DynamicObject getProject() {
        return project;
    }

    public String getOprWorkHourUnit() {
        return oprWorkHourUnit;
    }

    public BigDecimal getWorkHour() {
        return workHour;
    }

    public String getTechNo() {
        return techNo;
    }

    /**
     * 工序组的默认作业顺序，无工序组时为0
     */
    public long getDefaultWorkSort() {
        // Entries without a process group sort as 0, so they come before any group whose
        // defaultworksort is positive.
        return processGroup == null ? 0L : processGroup.getLong("defaultworksort");
    }

    public BigDecimal getCompletionRate() {
        return completionRate;
    }

    public String getNote() {
        return note;
    }
}
