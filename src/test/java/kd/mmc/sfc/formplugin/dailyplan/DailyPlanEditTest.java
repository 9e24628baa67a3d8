/*
 * Covers the workbench's calendar jobs by running scripts through the base class and reading back
 * grids, calendar JSON, the page cache and stored plans. Most tests query first, which builds
 * plans from the routing and fills the grids, and then place selected rows into a clicked cell.
 * Follow-up scripts run on the same runner r so the earlier state carries over. Cells are
 * addressed as time-slot row and day column, and the main calendar has five day columns.
 */
package kd.mmc.sfc.formplugin.dailyplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.standin.Store;

/** The workbench's calendar jobs: open, query, refresh, filters, history, navigation, save, transmit, placing, persons, delete, drag. */
class DailyPlanEditTest extends WorkbenchTestBase {
    @Test
    void openInitialisesBothCalendarsForFiveDaysFromTodayWithTheirMenus() {
        // An empty script only opens the workbench.
        run("");
        JSONObject main = calendar("calendarData");
        assertEquals(5, main.getJSONArray("columns").size());
        // The column keys are millisecond strings; a later test expects nextDay to add 86400000,
        // one day.
        assertEquals("1893974400000", main.getJSONArray("columns").getJSONObject(0).getString("dataIndex"));
        // The right-click menus are stored in the page cache as JSON text, one for the main
        // calendar and one for history.
        String menu = r.top().getPageCache().get("calendarRightMenu");
        for (String key : new String[]{"checkInfo", "deleteTask", "mronrcapply", "workappoint", "informtask", "sendmessage", "important"}) {
            assertTrue(menu.contains("\"" + key + "\""), key);
        }
        assertTrue(r.top().getPageCache().get("calendarHisRightMenu").contains("checkInfo"));
        assertEquals(main.getJSONArray("columns"), calendar("calendarHistoryData").getJSONArray("columns"));
    }

    @Test
    void queryMakesPlansFromTheRoutingAndFillsGridsAndCalendar() {
        // Adds a second released order that has only a project entry, so it shows with an empty
        // registration after the slash.
        String out = run("data {\"pom_mroorder\": [{\"id\": 1102, \"billno\": \"MO002\", \"billstatus\": \"C\", \"dailyexptype\": 1201, "
                + "\"treeentryentity\": [{\"id\": 1112, \"project\": 301}]}]}\ntab tabap tabpageap2\nop query");
        assertEquals("已下达任务,起落架检修-0010,起落架检修-0020", grid("taskentryentity", "taskname"));
        assertEquals("surface", grid("coorentryentity", "tasktype"));
        assertEquals("MO001,MO002", grid("ohentryentity", "mroorderid"));
        assertEquals("项目一/B-1234,项目一/", grid("ohentryentity", "proandmaterid"));
        assertEquals("起落架备件已到，请安排更换", grid("infoentryentity", "information"));
        assertEquals("项目一-1234", grid("infoentryentity", "projectplaneno"));
        assertEquals(1301L, Store.load("sfc_dailyplan", Long.valueOf(planOf0010())).getDynamicObjectCollection("oprentryentity").get(0).getLong("materialmtc"));
        assertEquals("总控计划节点调整,专业未定", grid("cardentryentity", "message"));
        assertEquals("王工", grid("engineersentity", "engrname"));
        // The already released plan 1001 sits in slot row 1, day 2.
        assertEquals("[1001]", cell(1, 2).toString());
        assertTrue(calendar("calendarData").getJSONArray("columns").getJSONObject(1).containsKey("milepost"));
        assertTrue(out.contains("success_20_20.png material"), out);
        // Profession 202 has no time slot scheme, so the query stops with a tip and leaves
        // tableData empty.
        String none = run("data {\"sfc_dailyplan_filter\": [{\"id\": 401, \"user\": 100, \"profession\": 202, \"mulproject\": [301]}]}\nop query");
        assertTrue(none.contains("tip[sfc_dailyplan_workbench]: 查询行业未添加时间段方案"));
        assertTrue(calendar("calendarData").getJSONArray("tableData").isEmpty());
    }

    @Test
    void refreshShowsPlacedRowsAsAllocatedWithoutMakingPlans() {
        // Row 1 is placed and saved; refresh then marks placed rows B and the unplaced row A
        // without creating new plans.
        run("op query\nrow taskentryentity 1\ncustom calendarcontrolap clickProjectBox " + MON_AM + "\nop donothing_save");
        int plans = Store.all("sfc_dailyplan").size();
        r.run("op refresh");
        assertEquals("B,B,A", grid("taskentryentity", "allocationstatus"));
        assertEquals(plans, Store.all("sfc_dailyplan").size());
    }

    @Test
    void filterDialogsOpenTheUsersRecordAndQueryOnReturn() {
        // Returning true from the plan filter triggers a query; on the fourth tab the filter opens
        // the PC variant of record 401.
        String out = run("op showfilter\nreturn true\nop showcofilter\nclose\ntab tabap tabpageap4\nop showfilter");
        assertTrue(out.contains("show[sfc_dailyplan_workbench]: sfc_dailyplan_filter pk=401 Modal ADDNEW callback=dailyplanfilter"));
        assertTrue(out.contains("closed[sfc_dailyplan_filter]: page2\n  op[sfc_dailyplan_workbench]: query (donothing) ok"));
        assertTrue(out.contains("sfc_dailycoor_filter pk=451 Modal ADDNEW callback=dailycoorfilter"));
        assertTrue(out.substring(out.indexOf("sfc_dailyplan_filter_pc pk=401 Modal")).contains("| id=401 number=F1"));
    }

    @Test
    void historyShowsPastPlansFromTheEarliestStartAndPagesByDayNumbers() {
        // The history dialog is offered the saved profession and projects; the user then picks
        // project 302.
        String out = run("op query\nop showhistoryfilter\nset profession 201\nset mulproject [302]\nreturn");
        assertTrue(out.contains("{\"profession\":201,\"mulproject\":[301]}"));
        JSONObject his = calendar("calendarHistoryData");
        assertEquals("第1天", his.getJSONArray("columns").getJSONObject(0).getString("title"));
        assertTrue(his.toJSONString().contains("\"taskId\":\"1002\""));
        // History columns are numbered by day, so nextDay moves five columns at once: day 1
        // becomes day 6.
        r.run("custom calendarcontrolap1 nextDay x");
        assertEquals("第6天", calendar("calendarHistoryData").getJSONArray("columns").getJSONObject(0).getString("title"));
        // No history task uses scheme 502, so switching to it only shows a tip.
        assertTrue(r.run("custom calendarcontrolap1 changeTimeSlotName 502").contains("tip[sfc_dailyplan_workbench]: 未找到历史任务"));
        // History detail opens with "history":true, which keeps its members read-only.
        assertTrue(r.run("custom calendarcontrolap1 checkInfo {\"taskId\":\"1002\"}").contains("sfc_dailyplandetail Modal ADDNEW callback=showDetail {\"param\":\"{\\\"history\\\":true,\\\"taskId\\\":\\\"1002\\\"}\"}"));
    }

    @Test
    void historyOpensWithoutASavedFilterOrProjectsAndShowsUndatedPlansFromToday() {
        // User 101 in org 1 has no saved filter, so the dialog gets profession 0 and an empty
        // project list.
        assertTrue(run("user 101 1\nop showhistoryfilter").contains("callback=dailyplanhistoryfilter {\"profession\":0,\"mulproject\":[]}"));
        run("data {\"sfc_dailyplan_filter\": [{\"id\": 401, \"user\": 100, \"profession\": 201}]}\nop query\nop showhistoryfilter\nset profession 201\nset mulproject [302]\nreturn");
        assertTrue(calendar("calendarHistoryData").toJSONString().contains("\"taskId\":\"1002\""));
        // An empty project list still pages the history calendar.
        r.run("op showhistoryfilter\nset profession 201\nset mulproject []\nreturn\ncustom calendarcontrolap1 nextDay x");
        assertEquals("第6天", calendar("calendarHistoryData").getJSONArray("columns").getJSONObject(0).getString("title"));
        // Plan 1002 is reloaded with a placement entry of scheme 501 and must still show in
        // history.
        run("data {\"sfc_dailyplan\": [{\"id\": 1002, \"billtype\": 601, \"org\": 1, \"oprentryentity\": [{\"id\": 1012, \"profession\": 201, \"project\": 302}], "
                + "\"planentryentity\": [{\"id\": 1023, \"planstarttime\": \"2030-01-07 08:00:00\", \"timeslotproid\": 501}]}]}\n"
                + "op query\nop showhistoryfilter\nset profession 201\nset mulproject [302]\nreturn");
        assertTrue(calendar("calendarHistoryData").toJSONString().contains("\"taskId\":\"1002\""));
    }

    @Test
    void historySwitchRebindsTheHistoryCalendarNotTheMainOne() {
        run("op query\nop showhistoryfilter\nset profession 201\nset mulproject [302]\nreturn");
        // The switch sent by the history control leaves the main calendar's columns unchanged and
        // is reflected only in the history control's display.
        r.run("custom calendarcontrolap1 changemySwitch true");
        assertEquals("01-07 周一", calendar("calendarData").getJSONArray("columns").getJSONObject(0).getString("title"));
        assertTrue(((CustomControl) r.top().getControl("calendarcontrolap1")).display().contains("\"mySwitch\":true"));
    }

    @Test
    void mainCalendarMovesAfterTheConfirmAndRefusesEarlierDaysOfAnotherSlotScheme() {
        // Moving while a placement is unsaved asks Yes/No/Cancel; "no" moves on without saving.
        String out = run("op query\nrow taskentryentity 1\ncustom calendarcontrolap clickProjectBox " + MON_AM
                + "\ncustom calendarcontrolap nextDay x");
        assertTrue(out.contains("confirm[sfc_dailyplan_workbench]: 切换日期未保存将清空任务，是否保存任务。 [YesNoCancel] id=nextDay"));
        r.run("answer no");
        assertEquals("1894060800000", calendar("calendarData").getJSONArray("columns").getJSONObject(0).getString("dataIndex"));
        // The first prevDay returns to the start; a second one is refused because the tasks use a
        // different slot scheme.
        r.run("custom calendarcontrolap prevDay x");
        assertTrue(r.run("custom calendarcontrolap prevDay x").contains("tip[sfc_dailyplan_workbench]: 任务的时间段方案不一致，不支持时间往前移动"));
        // After confirming scheme 502, the first row is renamed and plan 1001 ends up with two
        // placement entries.
        r.run("custom calendarcontrolap changeTimeSlotName 502\nanswer yes");
        assertEquals("夜间", calendar("calendarData").getJSONArray("tableData").getJSONObject(0).getString("timeSlotName"));
        assertEquals(1, Store.load("sfc_dailyplan", 1001L).getDynamicObjectCollection("planentryentity").size() - 1);
    }

    @Test
    void saveStoresThePlacementsWithTheirPersonsOrTellsOfTheMissingScheme() {
        // Saving before any query finds no slot scheme for the profession.
        assertTrue(run("op donothing_save").contains("tip[sfc_dailyplan_workbench]: 该行业未绑定时间段方案，保存失败。"));
        // Engineer row 0 is selected, so the saved placements get 803 as the person in charge and
        // an end time taken from the slot.
        String out = run("op query\nrow engineersentity 0\nrow taskentryentity 1 2\ncustom calendarcontrolap clickProjectBox " + MON_AM
                + "\nop donothing_save");
        assertTrue(out.contains("success[sfc_dailyplan_workbench]: 保存成功"));
        DynamicObject row = Store.load("sfc_dailyplan", Long.valueOf(planOf0010())).getDynamicObjectCollection("planentryentity").get(0);
        assertEquals("2030-01-07 12:00:00", row.getString("planendtime"));
        assertEquals(501L, row.getLong("timeslotproid"));
        assertEquals(803L, row.getDynamicObjectCollection("allocsubentryentity").get(0).getLong("userincharge"));
    }

    @Test
    void transmitReleasesThePlacedPlansOrTellsThereIsNone() {
        // With nothing placed, transmit only tips; otherwise it saves first and then releases the
        // placed plans, setting bizstatus to B.
        assertTrue(run("op transmit").contains("tip[sfc_dailyplan_workbench]: 没有可下达的任务"));
        String out = run("op query\nrow taskentryentity 1\ncustom calendarcontrolap clickProjectBox " + MON_AM + "\nop transmit");
        assertTrue(out.contains("success[sfc_dailyplan_workbench]: 保存成功\n  success[sfc_dailyplan_workbench]: 已下达2个任务"));
        assertEquals("B", Store.load("sfc_dailyplan", Long.valueOf(planOf0010())).getString("bizstatus"));
    }

    @Test
    void selectedRowsOfEachTabGoIntoTheClickedCellButNotIntoThePast() {
        // The second tab is queried first so the coordination grid is filled before returning to
        // the task tab.
        run("tab tabap tabpageap2\nop query\ntab tabap tabpageap\nrow engineersentity 0\nrow taskentryentity 1 2\ncustom calendarcontrolap clickProjectBox " + MON_AM);
        JSONObject task = calendar("calendarData").getJSONArray("tableData").getJSONObject(0).getJSONObject("row_1").getJSONArray("tasks").getJSONObject(0);
        assertEquals("#5582F3", task.getString("backgroundColor"));
        assertEquals("803", task.getJSONArray("persons").getJSONObject(0).getString("personId"));
        // The coordination row's plan goes into the Monday afternoon cell.
        r.run("tab tabap tabpageap2\nrow coorentryentity 0\ncustom calendarcontrolap clickProjectBox " + MON_PM);
        assertEquals(grid("coorentryentity", "cordailyplanid"), cell(1, 1).get(0));
        // Placing the abnormal row for 1001 at its own cell keeps one entry there and marks the
        // abnormal row as allocated (B).
        r.run("row taskentryentity 0\nitem tbmain abnormal\ntab tabap tabpageap3\nrow abentryentity 0\ncustom calendarcontrolap clickProjectBox " + TUE_PM);
        assertEquals("[1001]", cell(1, 2).toString());
        assertEquals("B", grid("abentryentity", "allocationstatusab"));
        // Later runs read this value as the current time, so after prevDay the clicked cell counts
        // as past and placement is refused.
        System.setProperty("standin.now", "2030-01-08 09:00:00");
        String past = run("op query\nrow taskentryentity 1\ncustom calendarcontrolap prevDay x\ncustom calendarcontrolap clickProjectBox " + MON_AM);
        assertTrue(past.contains("tip[sfc_dailyplan_workbench]: 不允许在过去时间段内进行该操作。"), past);
        assertTrue(cell(0, 1).isEmpty());
    }

    @Test
    void selectedPersonsMissingFromATaskAreAdded() {
        // With engineer 803 selected, clicking the task adds him; clicking again does not add a
        // duplicate.
        run("op query\nrow engineersentity 0\ncustom calendarcontrolap clickProject {\"taskId\":\"1001\",\"taskTime\":" + TUE_PM + "}");
        JSONArray persons = calendar("calendarData").getJSONArray("tableData").getJSONObject(1).getJSONObject("row_2")
                .getJSONArray("tasks").getJSONObject(0).getJSONArray("persons");
        assertEquals("803", persons.getJSONObject(0).getString("personId"));
        r.run("custom calendarcontrolap clickProject {\"taskId\":\"1001\",\"taskTime\":" + TUE_PM + "}");
        assertEquals(1, calendar("calendarData").getJSONArray("tableData").getJSONObject(1).getJSONObject("row_2")
                .getJSONArray("tasks").getJSONObject(0).getJSONArray("persons").size());
    }

    @Test
    void deletingATaskDropsItsPlanAndGridRowButNotWhenReleased() {
        // Deleting an unreleased task removes the cell, the stored plan and its grid row; the
        // released 1001 is refused and stays.
        run("op query\nrow taskentryentity 1\ncustom calendarcontrolap clickProjectBox " + MON_AM + "\nop donothing_save");
        String plan = planOf0010();
        r.run("custom calendarcontrolap deleteTask {\"taskId\":\"" + plan + "\",\"taskTime\":" + MON_AM + "}");
        assertTrue(cell(0, 1).isEmpty());
        assertNull(Store.load("sfc_dailyplan", Long.valueOf(plan)));
        assertFalse(grid("taskentryentity", "dailyplanid").contains(plan));
        String out = r.run("custom calendarcontrolap deleteTask {\"taskId\":\"1001\",\"taskTime\":" + TUE_PM + "}");
        assertTrue(out.contains("tip[sfc_dailyplan_workbench]: 当前任务已开工、已下达，不允许删除。"));
        assertEquals("[1001]", cell(1, 2).toString());
    }

    @Test
    void draggingMovesOrCopiesATaskButNeverMovesAReleasedOne() {
        // Dropping moves the plan from the morning cell to the afternoon cell, and the stored plan
        // is left with no placement entries.
        run("op query\nrow taskentryentity 1\ncustom calendarcontrolap clickProjectBox " + MON_AM + "\nop donothing_save");
        String plan = planOf0010();
        r.run("custom calendarcontrolap projectDrop {\"taskId\":\"" + plan + "\",\"startTimeSolt\":" + MON_AM + ",\"endTimeSolt\":" + MON_PM + "}");
        assertTrue(cell(0, 1).isEmpty());
        assertEquals("[" + plan + "]", cell(1, 1).toString());
        assertTrue(Store.load("sfc_dailyplan", Long.valueOf(plan)).getDynamicObjectCollection("planentryentity").isEmpty());
        String out = r.run("custom calendarcontrolap projectDrop {\"taskId\":\"1001\",\"startTimeSolt\":" + TUE_PM + ",\"endTimeSolt\":" + MON_PM + "}");
        assertTrue(out.contains("tip[sfc_dailyplan_workbench]: 当前任务已开工、已下达，不允许移动。"));
        // With the switch on, the drop copies 1001, so it appears in both the afternoon cell and
        // its original cell.
        r.run("custom calendarcontrolap changemySwitch true\ncustom calendarcontrolap projectDrop {\"taskId\":\"1001\",\"startTimeSolt\":"
                + TUE_PM + ",\"endTimeSolt\":" + MON_PM + "}");
        assertEquals("[" + plan + ", 1001]", cell(1, 1).toString());
        assertEquals("[1001]", cell(1, 2).toString());
    }
}
