/*
 * Immutable holder for a single display status code, which getDailyPlanStatus fills in.
 */
package kd.mmc.sfc.common.dailyplan.bean;

/**
 * 日计划的显示状态：A 未下达，B 已下达，C 已开工，D 已完工，E 异常
 */
public class DailyPlanStatusEntity {

    private final String showstatus;

    public DailyPlanStatusEntity(String showstatus) {
        this.showstatus = showstatus;
    }

    public String getShowstatus() {
        return showstatus;
    }
}
