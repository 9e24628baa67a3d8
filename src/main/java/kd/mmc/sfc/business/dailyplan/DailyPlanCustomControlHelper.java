/*
 * Builds the JSON model of a scheduling calendar: a header with the date range, one column per day
 * keyed by that day's midnight in milliseconds, and one table row per period of a time-slot scheme
 * with one cell per day. initCalendar or initHisCalendar creates the empty grid first, because
 * fillTable rebuilds the rows from the columns already in data. Each cell is keyed by an absolute
 * time, day midnight plus the period's start offset, and a plan entry is placed only when its
 * planned start equals a cell time to the millisecond. The offset and addDays helpers are shared
 * with the other daily-plan helpers, so saved times line up with cell times.
 */
package kd.mmc.sfc.business.dailyplan;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanEntryOfPlanBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanFilterBean;
import kd.mmc.sfc.common.dailyplan.bean.DailyPlanStatusEntity;
import kd.mmc.sfc.common.dailyplan.utils.DailyPlanStatusUtils;
import kd.mmc.sfc.common.utils.SFCUtils;

/**
 * 排产日历控件数据：top（日期导航）、columns（每天一列，dataIndex 为当天零点毫秒数）、
 * tableData（时间段方案的每个时间段一行，row_1..row_n 为各天的单元格 {rowTime, tasks}）
 */
public class DailyPlanCustomControlHelper {

    /**
     * 时间段方案
     */
    private static final String TIME_SLOT = "sfc_timeslotpro";

    /**
     * Defaults to five; initCalendar uses it as the column count and buildTop uses it for the last
     * day in the title, so the two always agree.
     */
    private int maxDays = 5;

    public void setMaxDays(int maxDays) {
        this.maxDays = maxDays;
    }

    /**
     * 初始化日历：param.startDate 为开始日期，尚无时间段行
     */
    public JSONObject initCalendar(JSONObject param) {
        // The start date may carry a time of day; buildTop and the column builders truncate it to
        // midnight.
        Date startDate = param.getDate("startDate");
        // The true flag makes the JSON object keep keys in insertion order, so top, columns and
        // tableData serialize in that order.
        JSONObject data = new JSONObject(true);
        data.put("top", buildTop(startDate));
        data.put("columns", buildColumn(startDate, maxDays));
        // The table starts empty; fillTable replaces it once a time-slot scheme is chosen.
        data.put("tableData", new JSONArray());
        return data;
    }

    /**
     * 初始化历史日历：各列按第 autoIncreaseNum 天起编号
     */
    public JSONObject initHisCalendar(JSONObject param, int autoIncreaseNum) {
        Date startDate = param.getDate("startDate");
        JSONObject data = new JSONObject(true);
        data.put("top", buildTop(startDate));
        // Column titles count on from autoIncreaseNum, so a value of 3 with five days gives titles
        // for days 3 to 7.
        data.put("columns", buildOtherHisColumn(startDate, maxDays, autoIncreaseNum));
        data.put("tableData", new JSONArray());
        return data;
    }

    public JSONObject buildTop(Date startDate) {
        Date begin = DateUtils.getShortDate(startDate);
        JSONObject top = new JSONObject(true);
        top.put("startDate", begin.getTime());
        // The title spans maxDays days inclusive, hence maxDays - 1: a start date D with maxDays 5
        // reads D ~ D+4.
        top.put("title", SFCUtils.dateToFormatDateString(begin) + " ~ " + SFCUtils.dateToFormatDateString(addDays(begin, maxDays - 1)));
        return top;
    }

    /**
     * 从开始日期起 days 天的日期列
     */
    public JSONArray buildColumn(Date startDate, int days) {
        JSONArray columns = new JSONArray(days);
        // Locale.CHINA makes the EEE part a Chinese short weekday name.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd EEE", Locale.CHINA);
        Date begin = DateUtils.getShortDate(startDate);
        for (int i = 0; i < days; i++) {
            Date day = addDays(begin, i);
            // dataIndex holds the day's midnight in milliseconds as a string; fillTable parses it
            // back to compute cell times.
            columns.add(column(day, format.format(day)));
        }
        return columns;
    }

    /**
     * 历史日历的列：标题为第 counter 天起的序号
     */
    public JSONArray buildOtherHisColumn(Date startDate, int days, int counter) {
        JSONArray columns = new JSONArray(days);
        Date begin = DateUtils.getShortDate(startDate);
        for (int i = 0; i < days; i++) {
            columns.add(column(addDays(begin, i),
                    String.format(ResManager.loadKDString("第%s天", "DailyPlanCustomControlHelper_0", "mmc-sfc-formplugin"), counter + i)));
        }
        return columns;
    }

    /**
     * 按查询条件中行业的默认时间段方案填充日历，返回方案内码；行业未配置方案时返回空串
     */
    public String convertDailyPlanBeanToCustom(DailyPlanBean[] dailyPlans, JSONObject data) {
        DailyPlanFilterBean filterBean = new DailyPlanHelper().buildFilterBean();
        // Without a profession in the current user's filter, nothing is filled and data is left as
        // it was.
        if (filterBean.getProfession() == null) {
            return "";
        }
        DynamicObject[] slots = BusinessDataServiceHelper.load(TIME_SLOT, "id,isdefault,profession,entryentity.slotname,entryentity.begintime",
                new QFilter[]{new QFilter("profession", "=", filterBean.getProfession().getPkValue())});
        if (slots.length == 0) {
            return "";
        }
        // Falls back to the first loaded scheme when none is flagged default; if several are
        // flagged, the first flagged one wins.
        DynamicObject slot = slots[0];
        for (DynamicObject each : slots) {
            if (each.getBoolean("isdefault")) {
                slot = each;
                break;
            }
        }
        fillTable(dailyPlans, data, slot);
        // Returns the chosen scheme id; fillTable has also stored it in data under slotId, which
        // saveDailyPlanData later reads.
        return String.valueOf(slot.getPkValue());
    }

    /**
     * 按指定时间段方案重建日历行并填充任务
     */
    public String convertDailyPlanBeanToCustom(DailyPlanBean[] dailyPlans, JSONObject data, String slotId) {
        // slotId must parse as a long, otherwise Long.valueOf throws NumberFormatException.
        DynamicObject slot = BusinessDataServiceHelper.loadSingle(Long.valueOf(slotId), TIME_SLOT);
        if (slot == null) {
            // An unknown scheme leaves data untouched and returns an empty string.
            return "";
        }
        fillTable(dailyPlans, data, slot);
        return slotId;
    }

    /**
     * 历史日历：同上，按指定时间段方案
     */
    public String convertDailyPlanHisBeanToCustom(DailyPlanBean[] dailyPlans, JSONObject data, String slotId) {
        return convertDailyPlanBeanToCustom(dailyPlans, data, slotId);
    }

    public String getColorByShowStatus(String showStatus) {
        // A null status is switched as an empty string, since a switch on a null String throws
        // NullPointerException; codes B through E get their own color and anything else gets the
        // default.
        switch (showStatus == null ? "" : showStatus) {
            case "B":
                return "#FF991C";
            case "C":
                return "#1BA854";
            case "D":
                return "#999999";
            case "E":
                return "#FB2323";
            default:
                return "#5582F3";
        }
    }

    private void fillTable(DailyPlanBean[] dailyPlans, JSONObject data, DynamicObject slot) {
        JSONArray columns = data.getJSONArray("columns");
        JSONArray tableData = new JSONArray();
        // Maps each cell's absolute time to its task array so a plan entry finds its cell in one
        // lookup; if two periods share a start time, the later cell's array is the one registered.
        Map<Long, JSONArray> cells = new HashMap<>(16);
        for (DynamicObject period : slot.getDynamicObjectCollection("entryentity")) {
            JSONObject row = new JSONObject(true);
            row.put("timeSlotName", period.getString("slotname"));
            // For example, a begintime of 08:30 gives (8 * 60 + 30) * 60000 = 30,600,000 ms.
            long offset = offset(period.getString("begintime"));
            for (int j = 1; j <= columns.size(); j++) {
                // Column j-1 feeds key row_j; with a day midnight M and the offset above, rowTime
                // = M + 30,600,000.
                long rowTime = Long.parseLong(columns.getJSONObject(j - 1).getString("dataIndex")) + offset;
                JSONObject cell = new JSONObject(true);
                cell.put("rowTime", rowTime);
                cell.put("tasks", new JSONArray());
                // The keys are 1-based, row_1 to row_n in column order; saveDailyPlanData finds
                // cells by the row_ prefix.
                row.put(String.format("row_%1$s", j), cell);
                cells.put(rowTime, cell.getJSONArray("tasks"));
            }
            tableData.add(row);
        }
        // tableData is replaced, not merged, so refilling with another scheme drops the previous
        // rows.
        data.put("tableData", tableData);
        data.put("slotId", String.valueOf(slot.getPkValue()));
        data.put("timeSlots", timeSlots(slot));
        // A null plan array still leaves a complete empty grid plus the scheme id and scheme list.
        if (dailyPlans == null) {
            return;
        }
        Set<Object> planIds = new HashSet<>(16);
        for (DailyPlanBean plan : dailyPlans) {
            // Keys are turned into Long so that the lookups with Long.valueOf(taskId) below match
            // the status map's keys.
            planIds.add(Long.valueOf(plan.getPkValue().toString()));
        }
        Map<Object, DailyPlanStatusEntity> status = DailyPlanStatusUtils.getDailyPlanStatus(planIds);
        for (DailyPlanBean plan : dailyPlans) {
            String taskId = plan.getPkValue().toString();
            for (DailyPlanEntryOfPlanBean planEntry : plan.getPlanEntry()) {
                // Skips entries that have no start time and entries whose start does not equal any
                // cell time, such as times from another scheme or outside the columns.
                JSONArray tasks = planEntry.getPlanStartTime() == null ? null : cells.get(planEntry.getPlanStartTime().getTime());
                if (tasks == null) {
                    continue;
                }
                long taskTime = planEntry.getPlanStartTime().getTime();
                JSONObject task = new JSONObject(true);
                task.put("text", plan.getTaskName());
                task.put("taskId", taskId);
                // Runs one query per placed entry.
                String type = DailyPlanHelper.getTaskType(taskId, taskTime);
                if (type != null) {
                    task.put("type", type);
                }
                DailyPlanStatusEntity planStatus = status.get(Long.valueOf(taskId));
                if (planStatus != null) {
                    // Without a status record the task simply has no backgroundColor key.
                    task.put("backgroundColor", getColorByShowStatus(planStatus.getShowstatus()));
                }
                task.put("taskTime", taskTime);
                JSONArray persons = new JSONArray();
                for (DynamicObject person : planEntry.getPersons()) {
                    JSONObject personJson = new JSONObject(true);
                    // personId is the key as a string; saveDailyPlanData reads it back as a long.
                    personJson.put("personId", person.getPkValue().toString());
                    personJson.put("name", person.getString("name"));
                    personJson.put("personType", "AAA");
                    persons.add(personJson);
                }
                task.put("persons", persons);
                tasks.add(task);
            }
        }
    }

    /**
     * 同一行业的全部时间段方案，供切换
     */
    private JSONArray timeSlots(DynamicObject slot) {
        JSONArray slots = new JSONArray();
        DynamicObject profession = slot.getDynamicObject("profession");
        // A scheme without a profession lists only itself; otherwise every scheme of that
        // profession is listed, the current one included.
        DynamicObject[] all = profession == null ? new DynamicObject[]{slot} : BusinessDataServiceHelper.load(TIME_SLOT, "id,name",
                new QFilter[]{new QFilter("profession", "=", profession.getPkValue())});
        for (DynamicObject each : all) {
            JSONObject item = new JSONObject(true);
            item.put("id", String.valueOf(each.getPkValue()));
            item.put("name", each.getString("name"));
            slots.add(item);
        }
        return slots;
    }

    /**
     * 时间段开始时刻（HH:mm）距当天零点的毫秒数
     */
    static long offset(String hhmm) {
        // A null value or one without a colon counts as midnight, giving offset 0.
        if (hhmm == null || !hhmm.contains(":")) {
            return 0L;
        }
        String[] parts = hhmm.trim().split(":");
        // Only hours and minutes are read, so 08:30:15 gives the same 30,600,000 as 08:30; a
        // non-numeric part throws NumberFormatException.
        return (Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60000L;
    }

    static Date addDays(Date date, int days) {
        // Calendar.add on DATE steps calendar days in the default time zone, so one step is not
        // always 24 hours across a daylight-saving change.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    private static JSONObject column(Date day, String title) {
        JSONObject column = new JSONObject(true);
        column.put("dataIndex", String.valueOf(day.getTime()));
        column.put("title", title);
        return column;
    }
}
