/*
 * Writes calendar edits back to daily plans: a task placed in a calendar cell becomes a plan entry
 * row whose start time is the cell time, and the people in that cell become the row's person
 * sub-entries. saveDailyPlanData reads the whole calendar JSON that DailyPlanCustomControlHelper
 * produced and matches cells to existing rows by exact start time through findPlanRow. clearData
 * and deleteDailyPlanData remove rows. Period end times come from the same HH:mm offsets the
 * calendar uses for start times, so cell times and stored times line up.
 */
package kd.mmc.sfc.business.dailyplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 日历中的任务安排：任务在某个时间段单元格中即日计划的一行计划分录（planentryentity），
 * 负责人员为其子分录（allocsubentryentity）
 */
public class DailyPlanDataHelper {

    private static final String DAILY_PLAN = "sfc_dailyplan";

    /**
     * 删除当天及以后的任务安排（当前查询条件下的日计划）
     */
    public void clearData() {
        // Midnight today by the server clock; rows starting today count as current and are
        // removed.
        Date today = DateUtils.getShortDate(TimeServiceHelper.now());
        Set<QFilter> filters = new DailyPlanHelper().buildPlanFilters();
        // A null filter set means the user's filter lacks a profession or projects, so nothing is
        // cleared.
        if (filters == null) {
            return;
        }
        // This condition selects the plans that have such a row; the removeIf below decides row by
        // row which rows go.
        filters.add(new QFilter("planentryentity.planstarttime", ">=", today));
        DynamicObject[] plans = BusinessDataServiceHelper.load(DAILY_PLAN, "id,planentryentity.planstarttime",
                filters.toArray(new QFilter[0]));
        for (DynamicObject plan : plans) {
            // Rows without a start time and rows starting before today are kept.
            plan.getDynamicObjectCollection("planentryentity").removeIf(row -> row.getDate("planstarttime") != null
                    && !row.getDate("planstarttime").before(today));
        }
        SaveServiceHelper.save(plans);
    }

    /**
     * 保存日历：每个单元格中的任务保存为日计划的计划分录（开始时间即单元格时间，结束时间为时间段结束），
     * 任务人员保存为负责人。返回 [1] 表示未绑定时间段方案，[0, 保存的日计划数] 表示成功
     */
    public Object[] saveDailyPlanData(String calendarJson) {
        JSONObject calendar = JSON.parseObject(calendarJson);
        String slotId = calendar.getString("slotId");
        // A missing or empty slotId means the calendar was never filled from a scheme, and the
        // method returns the code 1.
        DynamicObject slot = slotId == null || slotId.isEmpty() ? null
                : BusinessDataServiceHelper.loadSingle(Long.valueOf(slotId), "sfc_timeslotpro");
        if (slot == null) {
            return new Object[]{1};
        }
        // 时间段开始 -> 结束（距零点毫秒数）
        Map<Long, Long> periods = new HashMap<>(8);
        // Keys are period start offsets and values are end offsets; for example, 08:30 to 12:00
        // maps 30,600,000 to 43,200,000, and two periods with the same start keep the later one's
        // end.
        for (DynamicObject period : slot.getDynamicObjectCollection("entryentity")) {
            periods.put(DailyPlanCustomControlHelper.offset(period.getString("begintime")),
                    DailyPlanCustomControlHelper.offset(period.getString("endtime")));
        }
        // 日计划 -> (单元格时间 -> 人员)
        Map<Long, Map<Long, JSONArray>> placements = new LinkedHashMap<>(16);
        JSONArray tableData = calendar.getJSONArray("tableData");
        for (int i = 0; i < tableData.size(); i++) {
            JSONObject row = tableData.getJSONObject(i);
            for (String col : row.keySet()) {
                // Only row_ keys are day cells; timeSlotName and other keys are skipped.
                if (!col.startsWith("row_")) {
                    continue;
                }
                JSONObject cell = row.getJSONObject(col);
                JSONArray tasks = cell.getJSONArray("tasks");
                for (int k = 0; k < tasks.size(); k++) {
                    JSONObject task = tasks.getJSONObject(k);
                    // getLongValue yields 0 for a missing taskId, so tasks without an id are
                    // ignored.
                    long taskId = task.getLongValue("taskId");
                    if (taskId != 0L) {
                        // If the same plan sits in the same cell twice, the last persons array
                        // wins; the linked map keeps cells in table order.
                        placements.computeIfAbsent(taskId, id -> new LinkedHashMap<>(4))
                                .put(cell.getLong("rowTime"), task.getJSONArray("persons"));
                    }
                }
            }
        }
        // Only plans that appear in some cell are loaded and saved, and rows for cells that no
        // longer hold the plan are left as they are.
        DynamicObject[] plans = BusinessDataServiceHelper.load(DAILY_PLAN, "id,planentryentity.planstarttime,planentryentity.planendtime,"
                + "planentryentity.planbizstatus,planentryentity.timeslotproid,planentryentity.allocsubentryentity.userincharge",
                new QFilter[]{new QFilter("id", "in", placements.keySet())});
        for (DynamicObject plan : plans) {
            DynamicObjectCollection planEntry = plan.getDynamicObjectCollection("planentryentity");
            for (Map.Entry<Long, JSONArray> placement : placements.get(plan.getLong("id")).entrySet()) {
                long rowTime = placement.getKey();
                // Reuses the row whose start equals the cell time; otherwise adds a row with
                // status A.
                DynamicObject row = findPlanRow(planEntry, rowTime);
                if (row == null) {
                    row = planEntry.addNew();
                    row.set("planstarttime", new Date(rowTime));
                    row.set("planbizstatus", "A");
                }
                long dayStart = DateUtils.getShortDate(new Date(rowTime)).getTime();
                // For a cell at midnight + 30,600,000 the offset is 30,600,000, so the 08:30 to
                // 12:00 period ends at midnight + 43,200,000; an offset with no period makes the
                // end equal the start.
                Long end = periods.get(rowTime - dayStart);
                row.set("planendtime", new Date(end == null ? rowTime : dayStart + end));
                row.set("timeslotproid", slot.getPkValue());
                setPersons(row.getDynamicObjectCollection("allocsubentryentity"), placement.getValue());
            }
        }
        SaveServiceHelper.save(plans);
        // The count is the number of plans loaded, which is lower than the number of distinct task
        // ids when some ids no longer exist.
        return new Object[]{0, plans.length};
    }

    /**
     * 是否为过去的时间：早于今天零点
     */
    public Boolean isHistoryTime(String time) {
        Date today = DateUtils.getShortDate(TimeServiceHelper.now());
        // time is epoch milliseconds as a decimal string; a non-numeric value throws
        // NumberFormatException.
        return new Date(Long.parseLong(time)).before(today);
    }

    /**
     * 删除日计划在该时间的安排。isDelete 为 true（用户删除）且日计划已无其他安排时删除日计划本身并返回 true；
     * 移动任务时传 false，只删安排
     */
    public boolean deleteDailyPlanData(String taskId, String taskTime, boolean isDelete) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), DAILY_PLAN);
        if (plan == null) {
            return false;
        }
        DynamicObjectCollection planEntry = plan.getDynamicObjectCollection("planentryentity");
        // The row is matched by exact start millisecond; with no match nothing is removed, but the
        // plan is still saved below unless it is deleted.
        DynamicObject row = findPlanRow(planEntry, Long.parseLong(taskTime));
        if (row != null) {
            planEntry.remove(row);
        }
        // With isDelete false the plan is kept even when no rows remain.
        if (isDelete && planEntry.isEmpty()) {
            DeleteServiceHelper.delete(DAILY_PLAN, new QFilter[]{new QFilter("id", "=", plan.getPkValue())});
            return true;
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return false;
    }

    private static DynamicObject findPlanRow(DynamicObjectCollection planEntry, long rowTime) {
        for (DynamicObject row : planEntry) {
            Date start = row.getDate("planstarttime");
            if (start != null && start.getTime() == rowTime) {
                return row;
            }
        }
        return null;
    }

    /**
     * 负责人与任务人员一致：去掉不在任务中的，补上新增的
     */
    private static void setPersons(DynamicObjectCollection allocs, JSONArray persons) {
        Set<Long> personIds = new HashSet<>(8);
        // A null persons array yields an empty set, which removes every person.
        for (int i = 0; persons != null && i < persons.size(); i++) {
            // A missing personId reads as 0.
            personIds.add(persons.getJSONObject(i).getLongValue("personId"));
        }
        List<Long> present = new ArrayList<>(8);
        // Removal comes first so that present holds only the survivors, and only ids not yet
        // present are appended; duplicate ids in the JSON collapse in the set.
        allocs.removeIf(alloc -> !personIds.contains(alloc.getLong("userincharge")));
        for (DynamicObject alloc : allocs) {
            present.add(alloc.getLong("userincharge"));
        }
        for (Long personId : personIds) {
            if (!present.contains(personId)) {
                DynamicObject alloc = allocs.addNew();
                alloc.set("userincharge", personId);
            }
        }
    }
}
