/*
 * Snapshot of the fields a daily plan query filter holds: projects, profession, informer and
 * receiving user. Every field is read from one filter record when the bean is built. When that
 * record is null every getter returns null, so callers such as projectIds must check for null
 * before using a value.
 */
package kd.mmc.sfc.common.dailyplan.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 当前用户的日计划查询条件（sfc_dailyplan_filter）
 */
public class DailyPlanFilterBean {

    private final DynamicObjectCollection mulProjects;
    private final DynamicObject profession;
    private final DynamicObject informer;
    private final DynamicObject receiveUser;

    public DailyPlanFilterBean(DynamicObject filter) {
        // Every field is guarded separately, so a user with no filter record gives a bean whose
        // fields are all null rather than an exception.
        this.mulProjects = filter == null ? null : filter.getDynamicObjectCollection("mulproject");
        this.profession = filter == null ? null : filter.getDynamicObject("profession");
        this.informer = filter == null ? null : filter.getDynamicObject("informer");
        this.receiveUser = filter == null ? null : filter.getDynamicObject("receiveuser");
    }

    public DynamicObjectCollection getMulProjects() {
        return mulProjects;
    }

    public DynamicObject getProfession() {
        return profession;
    }

    public DynamicObject getInformer() {
        return informer;
    }

    public DynamicObject getReceiveUser() {
        return receiveUser;
    }
}
