/*
 * Exercises the workbench's context-menu and toolbar actions on tasks through scripts run by the
 * base class. Each test checks the event text, the grids, the main calendar JSON or the stored
 * plans. Calendar cells are addressed by time-slot row and day column, so a task placed at a slot
 * constant is read back at a fixed cell. Several tests run a second script on the same runner r,
 * so the state left by the first script carries over.
 */
package kd.mmc.sfc.formplugin.dailyplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** The workbench's actions on a task: dialogs, pushes, messages, flags, regrouping, resources and edits. */
class DailyPlanEditActionsTest extends WorkbenchTestBase {
    /**
     * The JSON is left open so callers append "}" or extra fields, as the persons list in the task
     * detail test does.
     */
    static final String TASK_1001 = "{\"taskId\":\"1001\",\"taskTime\":" + TUE_PM + ",\"text\":\"已下达任务\"";

    /**
     * Reads the first task in the main calendar's cell at time-slot row slot and column "row_" +
     * day.
     */
    JSONObject task(int slot, int day) {
        return calendar("calendarData").getJSONArray("tableData").getJSONObject(slot).getJSONObject("row_" + day)
                .getJSONArray("tasks").getJSONObject(0);
    }

    @Test
    void planFromAnMroOrderIsConvertedSavedAndPlaced() {
        // Picks the MRO order row on the order tab, clicks the Monday morning cell, fills the
        // pop-up and returns it, which creates and saves a new plan.
        String out = run("op query\ntab tabap tabpageap1\nrow ohentryentity 0\ncustom calendarcontrolap clickProjectBox " + MON_AM
                + "\nset tasknumber T01\nset taskname 检查起落架\nset profession 201\nset planstarttime \"2030-01-07 08:00:00\"\nreturn");
        assertTrue(out.contains("show[sfc_dailyplan_workbench]: sfc_dailypop Modal ADDNEW \"日计划\" callback=taskname "
                + "{\"workName\":\"日常检查\",\"workNumber\":\"EXP1\",\"profession\":201,\"planstarttime\":\"2030-01-07 08:00:00\"}"));
        // Row 0, column 1 is the cell clicked with MON_AM.
        JSONObject task = task(0, 1);
        // The task text is the task number and task name joined by a colon.
        assertEquals("T01:检查起落架", task.getString("text"));
        DynamicObject plan = Store.load("sfc_dailyplan", task.getLong("taskId"));
        assertEquals("sfc_dailyplan_tech_BT_S", plan.getDynamicObject("billtype").getString("number"));
        assertEquals(1111L, plan.getDynamicObjectCollection("oprentryentity").get(0).getLong("mroentryid"));
        assertEquals(201L, plan.getDynamicObjectCollection("oprentryentity").get(0).getLong("profession"));
        assertEquals(1301L, plan.getDynamicObjectCollection("oprentryentity").get(0).getLong("materialmtc"));
        DynamicObject placement = plan.getDynamicObjectCollection("planentryentity").get(0);
        // The placement keeps the entered start, slot scheme 501 and status A.
        assertEquals("2030-01-07 08:00:00 501 A", placement.getString("planstarttime") + " " + placement.getLong("timeslotproid")
                + " " + placement.getString("planbizstatus"));
    }

    @Test
    void taskDetailReplacesThePersonsOfTheTask() {
        // Confirming the detail dialog replaces the task's persons with the returned list, here
        // only person 802.
        run("op query\ncustom calendarcontrolap checkInfo " + TASK_1001 + ",\"persons\":[{\"personId\":\"802\"}]}\nclick btnok");
        assertEquals("802", task(1, 2).getJSONArray("persons").getJSONObject(0).getString("personId"));
    }

    @Test
    void eachPushMakesItsTargetFromThePlanOrShowsTheReport() {
        // Each pair holds a menu key and the form it must open in a new main tab.
        String[][] pushes = {{"mronrcapply", "pom_mronrc"}, {"mroswsapply", "pom_mrosws"}, {"mftreqbillapply", "im_mdc_mftreqbill"},
            {"coorbillapply", "pom_coordination"}, {"staffneeds", "sfc_staffneeds"}, {"otherNeeds", "msplan_otherneedplan"},
            {"workappoint", "pmtm_workappointment"}};
        for (String[] push : pushes) {
            String out = run("custom calendarcontrolap " + push[0] + " " + TASK_1001 + "}");
            assertTrue(out.contains("show[sfc_dailyplan_workbench]: " + push[1] + " MainNewTabPage ADDNEW"), push[0]);
            // The sws target shows the order's entry, while the others show the project field.
            assertTrue(out.contains(push[1].equals("pom_mrosws") ? "#0 orderno=WO001 professiona=JX#201" : "project=P1#301"), push[0]);
        }
        assertTrue(run("custom calendarcontrolap workappoint " + TASK_1001 + "}").contains("needdate=2030-01-08 13:00:00 needtime=2030-01-08 13:00:00"));
        // A task id with no plan behind it ends in an error, not an opened form.
        assertTrue(run("custom calendarcontrolap mronrcapply {\"taskId\":\"999\"}").contains("error[sfc_dailyplan_workbench]: 没有可以下推的源单数据。"));
    }

    @Test
    void informationIsKeptForThePlanListedOnItsTabAndItsStatusToggled() {
        // After the information is saved, the fourth tab lists it; clicking prostatus row 1
        // toggles handlestatus.
        String out = run("custom calendarcontrolap informtask {\"taskId\":\"1002\",\"text\":\"项目二历史任务\"}\nset informcontext 请电气配合\n"
                + "set receiverpro [202]\nreturn\ntab tabap tabpageap4\ncell prostatus 1");
        assertTrue(out.contains("callback=infotext_information {\"text\":\"项目二历史任务\"}"));
        assertTrue(out.contains("#1 senderpro=JX#201 receiverpro=[DQ#202] projectplaneno=项目二- information=请电气配合 entryidcovered=1002"));
        DynamicObject opr = Store.load("sfc_dailyplan", 1002L).getDynamicObjectCollection("oprentryentity").get(0);
        // The operation entry keeps the text, the informer value 100 and a handled flag of true
        // after the first toggle.
        assertEquals("请电气配合 100 true", opr.getString("informcontext") + " " + opr.getLong("informer") + " " + opr.getBoolean("handlestatus"));
        // A second click flips the flag back to false.
        r.run("cell prostatus 1");
        assertFalse(Store.load("sfc_dailyplan", 1002L).getDynamicObjectCollection("oprentryentity").get(0).getBoolean("handlestatus"));
    }

    @Test
    void messageGoesToTheChosenPersonsUsersWithTheTasksRow() {
        // Persons 801 and 802 are picked; the message goes to users 100 and 101, and the callback
        // carries the task id and time.
        String out = run("custom calendarcontrolap sendmessage " + TASK_1001 + "}\nrow 801 802\nreturn\ndump msg_message");
        assertTrue(out.contains("list mpdm_manuperson multi Modal ADDNEW callback=message_1001_" + TUE_PM));
        assertTrue(out.contains("success[sfc_dailyplan_workbench]: 消息推送成功"));
        assertTrue(out.contains("receivers=100,101 title=日计划消息推送 type=message sendtime=2030-01-07 09:00:00 content=项目一项目/飞机B-1234的机械行业，"
                + "任务已下达任务-检修工单编号WO001，计划开始时间为2030年01月08日13:00:00，计划结束时间为2030年01月08日17:00:00。"));
    }

    @Test
    void importantFlagIsWrittenToTheTableAndShownOnTheReloadedPlan() {
        // Marking a task important writes "1" to isimportant and sets the task type to
        // "important"; cancelling writes "0".
        run("op query\ncustom calendarcontrolap important " + TASK_1001 + "}");
        assertEquals("1", Store.load("sfc_dailyplan", 1001L).getString("isimportant"));
        assertEquals("important", task(1, 2).getString("type"));
        r.run("custom calendarcontrolap cancelimportant " + TASK_1001 + "}");
        assertEquals("0", Store.load("sfc_dailyplan", 1001L).getString("isimportant"));
    }

    @Test
    void combineAndSplitRegroupTheOperationsOfThePlans() {
        // Combining needs at least two selected rows.
        assertTrue(run("op query\nrow taskentryentity 1\nitem tbmain combine").contains("tip[sfc_dailyplan_workbench]: 请选择多行任务组合"));
        // After "yes", rows 1 and 2 share one dailyplanid and their names are joined with "+".
        r.run("row taskentryentity 1 2\nitem tbmain combine\nanswer yes");
        assertEquals("起落架检修-0010+起落架检修-0020", grid("taskentryentity", "taskname").split(",")[2]);
        assertEquals(grid("taskentryentity", "dailyplanid").split(",")[1], grid("taskentryentity", "dailyplanid").split(",")[2]);
        // Splitting leaves three grid rows, and the last plan number gains a "-1" suffix.
        r.run("row taskentryentity 2\nitem tbmain split\nanswer yes");
        assertEquals(3, grid("taskentryentity", "dailyplanid").split(",").length);
        assertTrue(grid("taskentryentity", "dailyplanno").endsWith("MT001-0010-1"));
        assertTrue(r.run("row taskentryentity\nitem tbmain splittask").contains("tip[sfc_dailyplan_workbench]: 请至少选择一条任务拆分"));
    }

    @Test
    void readinessIconsComeFromTheServiceAndEachIconOpensTheReport() {
        // The readiness service fills one icon file per resource column; each link opens
        // pom_resready with its own query.
        String out = run("op query\nrow taskentryentity 0\nitem tbmain resourceready\nlink material 0\nclose\nlink equipment 0\nclose");
        String icons = "http://localhost:8080/ierp/icons/pc/state/";
        DynamicObject row = r.top().getModel().getEntryEntity("taskentryentity").get(0);
        assertEquals(icons + "success_20_20.png", row.getString("material"));
        assertEquals(icons + "hr_tip_22_22.png", row.getString("equipment"));
        assertEquals(icons + "hr_mistake_22_22.png", row.getString("tool"));
        assertEquals(icons + "hr_refresh_22_22.png", row.getString("techsupport"));
        // The material link passes the order filter and resource type 0, while the equipment link
        // below passes type 1 without an order.
        assertTrue(out.contains("pom_resready Modal ADDNEW query {projectfilter=301, mroorderfilters=WO001, restypefilter=0, dimenradiogroup=0}"));
        assertTrue(out.contains("pom_resready Modal ADDNEW query {projectfilter=301, restypefilter=1, dimenradiogroup=1}"));
    }

    @Test
    void inlineEditsAreStoredOnThePlanOrItsOperation() {
        // Edits on the second tab write taskname to the plan and note to its operation entry;
        // description on the coordination row becomes the linked plan's taskname.
        run("tab tabap tabpageap2\nop query\nset taskname 新任务名 1\nset note 先拆后装 1\nset description 表面处理A 0");
        DynamicObject plan = Store.load("sfc_dailyplan", Long.valueOf(planOf0010()));
        assertEquals("新任务名 先拆后装", plan.getString("taskname") + " " + plan.getDynamicObjectCollection("oprentryentity").get(0).getString("note"));
        assertEquals("表面处理A", Store.load("sfc_dailyplan", Long.valueOf(grid("coorentryentity", "cordailyplanid"))).getString("taskname"));
    }

    @Test
    void noticeOpensTheGanttListOfItsPlanType() {
        // Notification 1502 has a task type that maps to a list form, so clicking its link opens
        // that list filtered by project and profession.
        String out = run("data {\"sfc_daily_notification\": [{\"id\": 1502, \"tasktype\": 1437660575319473152, \"project\": 301, "
                + "\"profession\": 201, \"time\": \"2030-01-04 10:00:00\", \"message\": \"主计划调整\"}]}\nop query\ncell tasklink 0\nclose");
        assertTrue(out.contains("show[sfc_dailyplan_workbench]: list pmts_task_masterplan MainNewTabPage ADDNEW {\"project\":301,\"profession\":201}"));
        // the main plan's type names no list: the platform refuses the form without metadata
        assertTrue(r.run("cell tasklink 1").endsWith("> cell tasklink 1\n  error[sfc_dailyplan_workbench]: form \"\" does not exist\n"));
    }

    @Test
    void abnormalAndNormalMoveRowsBetweenTheGrids() {
        // Marking row 0 abnormal moves plan 1001 to the abnormal grid, leaving two task rows;
        // "normal" puts it back at the front.
        run("op query\nrow taskentryentity 0\nitem tbmain abnormal");
        assertEquals("1001", grid("abentryentity", "dailyplanidab"));
        assertEquals(2, grid("taskentryentity", "dailyplanid").split(",").length);
        r.run("row abentryentity 0\nitem tbmain normal");
        assertEquals("", grid("abentryentity", "dailyplanidab"));
        assertTrue(grid("taskentryentity", "dailyplanid").startsWith("1001,"));
    }

    @Test
    void staffNeedsOpenForTheOnlyProjectOrAfterOneIsChosen() {
        // With one project in the filter, the simple needs form opens directly and the save stores
        // the description.
        assertTrue(run("op staffneeds\nset description 需要两名钳工\nop save")
                .contains("sfc_staffneeds_simple Modal ADDNEW \"人员需求\" {\"profession\":\"JX#201\",\"project\":\"P1#301\"}"));
        assertEquals("需要两名钳工", Store.all("sfc_staffneeds").get(0).getString("description"));
        // Two projects in the filter first ask for confirmation, then offer a project list limited
        // to 301 and 302.
        String two = run("data {\"sfc_dailyplan_filter\": [{\"id\": 401, \"user\": 100, \"profession\": 201, \"mulproject\": [301, 302]}]}\n"
                + "op staffneeds\nanswer yes\nrow 302\nreturn");
        assertTrue(two.contains("confirm[sfc_dailyplan_workbench]: 查询条件设置了多个【项目】"));
        assertTrue(two.contains("list pmpd_project filter [id in [301, 302]] Modal ADDNEW \"项目列表\" callback=project_selected"));
        assertTrue(two.contains("{\"profession\":\"JX#201\",\"project\":\"P2#302\"}"));
        // A filter with no project only shows a tip.
        String none = run("data {\"sfc_dailyplan_filter\": [{\"id\": 401, \"user\": 100, \"profession\": 201}]}\nop staffneeds");
        assertTrue(none.contains("tip[sfc_dailyplan_workbench]: 【行业】或者【项目】为空"));
    }
}
