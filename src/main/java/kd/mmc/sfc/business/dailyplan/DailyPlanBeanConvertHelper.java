/*
 * Loads daily plan records with a fixed property list and turns each record into a DailyPlanBean
 * that holds arrays built from its operation entry rows and its plan entry rows. The records from
 * getDataFromDB carry only the properties named here, so the bean constructors can rely only on
 * those fields.
 */
package kd.mmc.sfc.business.dailyplan;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfOprBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfPlanBean;

/**
 * 日计划数据与 bean 的转换
 */
public class DailyPlanBeanConvertHelper {

    /**
     * Covers header fields, the operation entry and the plan entry down to its person sub-entry;
     * any field a bean constructor reads must be listed here, because only these properties are
     * requested from the load.
     */
    private static final String SELECT_PROPERTIES = "id,billno,billtype,taskname,begintime,endtime,isexception,"
            + "oprentryentity.id,oprentryentity.workcardtitle,oprentryentity.orderno,oprentryentity.processgroup,"
            + "oprentryentity.project,workhourunit,oprentryentity.workhour,techno,"
            + "oprentryentity.completionrate,oprentryentity.note,planentryentity.planstarttime,planentryentity.timeslotproid,"
            + "planentryentity.allocsubentryentity.userincharge";

    /**
     * 按条件读取日计划
     */
    public DynamicObject[] getDataFromDB(Set<QFilter> filters) {
        // Results are ordered by begin time, then bill number; the filter set is passed as an
        // array, so an empty set adds no condition.
        return BusinessDataServiceHelper.load("sfc_dailyplan", SELECT_PROPERTIES, filters.toArray(new QFilter[0]), "begintime,billno");
    }

    /**
     * Yields one bean per record, in input order; an empty input gives an empty array.
     */
    public DailyPlanBean[] convert(DynamicObject[] plans) {
        DailyPlanBean[] beans = new DailyPlanBean[plans.length];
        for (int i = 0; i < plans.length; i++) {
            DynamicObjectCollection oprRows = plans[i].getDynamicObjectCollection("oprentryentity");
            DailyPlanEntryOfOprBean[] oprEntry = new DailyPlanEntryOfOprBean[oprRows.size()];
            for (int r = 0; r < oprEntry.length; r++) {
                // Operation-row beans receive the parent plan as well as the row, while plan-row
                // beans below receive only their row.
                oprEntry[r] = new DailyPlanEntryOfOprBean(plans[i], oprRows.get(r));
            }
            DynamicObjectCollection planRows = plans[i].getDynamicObjectCollection("planentryentity");
            DailyPlanEntryOfPlanBean[] planEntry = new DailyPlanEntryOfPlanBean[planRows.size()];
            for (int r = 0; r < planEntry.length; r++) {
                planEntry[r] = new DailyPlanEntryOfPlanBean(planRows.get(r));
            }
            beans[i] = new DailyPlanBean(plans[i], oprEntry, planEntry);
        }
        return beans;
    }
}
