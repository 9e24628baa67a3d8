/*
 * Runs scripted sessions of several users over the daily plan list and the workbench, then checks
 * the printed output for begin, finish, check, recheck, handover, reject, distribute and task
 * generation. A fixed clock is set before all tests and cleared after them, so the stamped times
 * can be matched exactly. The run helper logs a user in, loads the plan data and opens
 * sfc_dailyplan_user before each script. The has helper matches each expected part against a
 * single output line.
 */
package kd.mmc.sfc.formplugin.mydailyplan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

/**
 * The worker's daily plan jobs, driven from the workbench and the plan list as a person would. Data: plan 701
 * (order WO001, a stage needing recheck and an attachment) and plan 702 (order WO002) of worker P1 (user 11) of
 * group G1 with inspectors P2 (12) and P3 (13); P4 (14) is of the same profession, outside the group.
 */
class MydailyPlanTest {
    @BeforeAll
    static void clock() {
        // Start, end and report times stamped during the scripts are read from this property, so
        // every expected time can be this one instant.
        System.setProperty("standin.now", "2024-05-10 09:00:00");
    }

    @AfterAll
    static void clockBack() {
        // Clearing the property after all tests keeps the fixed clock out of other tests in the
        // same JVM.
        System.clearProperty("standin.now");
    }

    private static String run(String user, String script) {
        // Because the list is opened first, a script's row and op lines act on the plan list
        // unless the script opens something else.
        return new Runner().run("user " + user + " 1\ndata mydailyplan/data.json\nlist sfc_dailyplan_user\n" + script);
    }

    /** Each part is in the output; "a|b" is a line holding a and b in any order (a dump lists fields as they were set). */
    private static void has(String out, String... parts) {
        // A part passes only if one single line holds all its pieces, so fields from different
        // dumps or rows cannot satisfy it together. A failure prints the whole output.
        for (String part : parts) {
            assertTrue(Arrays.stream(out.split("\n")).anyMatch(l -> Arrays.stream(part.split("\\|")).allMatch(l::contains)),
                part + "\n" + out);
        }
    }

    @Test
    void workbenchOpensEachTabsListAfterTheResourceStatusIsRefreshed() {
        // This test skips the list prefix and opens the workbench itself. It switches the view tab
        // to the class group, then reopens the workbench from the message center with param1 set
        // to 702.
        String out = new Runner().run("user 11 1\ndata mydailyplan/data.json\nopen sfc_mydailyplan\ndump sfc_dailyplan 701\n"
            + "tab tab_view tab_classgroup\nopen sfc_mydailyplan apptype=mcenter param1=702");
        // Plan 701 already shows resstatus A when its list is first shown, and reopening with
        // param1 narrows the profession list to id 702.
        has(out, "show[sfc_mydailyplan]: list sfc_dailyplan_user InContainer", "id=701|resstatus=A",
            "show[sfc_mydailyplan]: list sfc_dailyplan_classgroup InContainer", "| tab_view: tab_profession",
            "list sfc_dailyplan_profession filter [id = 702] InContainer");
    }

    @Test
    void beginWorkStartsTheUserOrTheChosenGroupMembers() {
        // beginwork starts the selected row for the user alone. allbeginwork opens a picker of
        // group members and, after OK, adds a started row for each chosen member.
        String out = run("11", "row 701/721\nop beginwork\ndump pom_mroorder 601\nop allbeginwork\nf7 planusers\nclick btnok\n"
            + "dump sfc_dailyplan 701");
        // MRO order row 611 moves to status B along with the plan, and the group picker offers
        // only ids 101 to 103.
        has(out, "success[sfc_dailyplan_user]: 操作成功。", "#0 id=611 taskstatus=B", "planusers=[P1#101, P2#102, P3#103]",
            "filter [id in [101, 102, 103]]", "id=701|taskstatus=B|actualstarttime=2024-05-10 09:00:00",
            "issure=A|begintime=2024-05-10 09:00:00|userincharge=P1#101",
            "jobsrctype=A|issure=A|begintime=2024-05-10 09:00:00|userincharge=P3#103");
    }

    @Test
    void beginWorkIsRefusedWithoutPermissionOnADoneTaskOrAfterAReturn() {
        // Extra data denies user 11 the list permission and adds plan 703, already in status C, so
        // all three refusals can be reached in one script.
        String out = run("11", "data {\"bos_permdeny\":[{\"id\":1,\"user\":11,\"entity\":\"sfc_dailyplan_user\"}],"
            + "\"sfc_dailyplan\":[{\"id\":703,\"taskname\":\"旧任务\",\"org\":1,\"taskstatus\":\"C\"}]}\n"
            + "row 701/721\nop allbeginwork\nclick btnok\nclose\nrow 703\nop beginwork\nrow 702/722\nop returnwork\nop beginwork");
        // The permission refusal is raised as an exception naming the task and the operation,
        // while the done and returned cases only give tips.
        has(out, "failed: kd.bos.exception.KDBizException: 当前用户没有任务“拆解发动机”的“allbeginwork”权限。",
            "tip[sfc_dailyplan_user]: 任务“旧任务”已完工，不能开工。", "tip[sfc_dailyplan_user]: 王工已拒绝或退回任务“装配”，不能开工。");
    }

    @Test
    void finishCheckAndRecheckAreReportedByTheirPersons() {
        // Finish, check and recheck are walked by three users. P1 answers no to the
        // missing-attachment confirm, then attaches file 951 and finishes. P2 checks, but P2's
        // recheck is refused and closed. P3 then rechecks.
        String out = run("11", "row 701/721\nop beginwork\nop finishwork\nset finish true 0\nset finishlog 拆解完成 0\n"
            + "op btnok\nanswer no\nset attachment [951] 0\nset finish true 0\nop btnok\n"
            + "user 12 1\nop finishwork\nset checkfinish true 0\nop btnok\n"
            + "op finishwork\nset recheckfinish true 0\nclose\nuser 13 1\nop finishwork\nset recheckfinish true 0\n"
            + "op btnok\ndump sfc_dailyplan 701\ndump pom_mroorder 601\ndump sfc_dailyworklog 801\ndump sfc_processreportbill");
        // Finishing writes the plan, operation row 721 with all three persons, and MRO row 611. It
        // also writes one work log entry per person with models A, B and C, and a report bill
        // linked to rows 721 and 611.
        has(out, "confirm[sfc_mydaily_finishwork]: 拆解发动机任务WO001检修工单,当前没有上传附件",
            "finishworkstatus=C|checkworkuser=P2#102", "tip[sfc_mydaily_finishwork]: 复检人与检验人不能为同一人。",
            "id=701|actualendtime=2024-05-10 09:00:00|taskstatus=C",
            "endtime=2024-05-10 09:00:00|userincharge=P1#101",
            "id=721|finishtime=2024-05-10 09:00:00|finishworkuser=P1#101|checkworkuser=P2#102|recheckworkuser=P3#103|worklog=拆解完成|status=F",
            "#0 id=611 taskstatus=C", "attachment=[F1#951]|responser=P1#101|model=A|recorddate=2024-05-10 09:00:00|content=拆解完成",
            "responser=P2#102|model=B", "responser=P3#103|model=C", "reportdate=2024-05-10 09:00:00|org=ORG1#1",
            "oprentryid=721|mroorderentryid=#611");
    }

    @Test
    void aRecheckIsJudgedByTheCheckerOfItsOwnRow() {
        // User 13 rechecks two rows whose checkers differ, 102 and 103. The expected line shows
        // row 0 flagged with its own checker P2, not that of row 732 selected in billentry.
        String out = run("13", "data {\"sfc_dailyplan\":[{\"id\":703,\"org\":1,\"tasksrctype\":\"A\",\"taskstatus\":\"B\",\"oprentryentity\":["
            + "{\"id\":731,\"orderno\":\"WO3\",\"stage\":401,\"status\":\"H\",\"checkworkuser\":102},"
            + "{\"id\":732,\"orderno\":\"WO4\",\"stage\":401,\"status\":\"H\",\"checkworkuser\":103}]}]}\n"
            + "op refresh\nrow 703/731 703/732\nop finishwork\nrow billentry 1\nset recheckfinish true 0");
        has(out, "#0 |recheckfinish=true|checkworkuser=P2#102");
    }

    @Test
    void finishWorkIsRefusedWhenAnySelectedPlanLacksThePermission() {
        // Plan 704 lies in org 2, where user 11 lacks the permission, so selecting it together
        // with 701 refuses the whole finish.
        String out = run("11", "data {\"bos_org\":[{\"id\":2}],\"bos_permdeny\":[{\"id\":1,\"user\":11,\"entity\":\"sfc_dailyplan_user\","
            + "\"org\":2}],\"sfc_dailyplan\":[{\"id\":704,\"taskname\":\"清洗\",\"org\":2,\"tasksrctype\":\"A\",\"taskstatus\":\"B\","
            + "\"oprentryentity\":[{\"id\":741,\"orderno\":\"WO5\",\"status\":\"B\"}]}]}\n"
            + "filter org.id [1,2]\nrow 701/721 704/741\nop finishwork\nset isselect true 1\nop btnok");
        has(out, "KDBizException: 当前用户没有任务“清洗”的“finishwork”权限。");
    }

    @Test
    void onlyInspectorsCheckAndAFinishedStateStays() {
        // User 11 is not an inspector, so checkfinish is refused. After the task is finished,
        // clearing finish is refused too.
        String out = run("11", "row 701/721\nop beginwork\nop finishwork\nset checkfinish true 0\nset finish true 0\n"
            + "set attachment [951] 0\nop btnok\nop finishwork\nset finish false 0");
        has(out, "error[sfc_mydaily_finishwork]: 当前用户不是检验人员。", "tip[sfc_mydaily_finishwork]: 不能取消已完工的任务。");
        // The refused check leaves no checkfinish=true anywhere in the output.
        assertFalse(out.contains("checkfinish=true"), out);
    }

    @Test
    void aProjectTaskIsReportedOnceBegunAndItsExceptionsAreShown() {
        // Finishing before beginning is refused. Once begun, project plan 702 opens the _a finish
        // dialog, and its order's manufacturing exception is shown as a tip.
        String out = run("11", "row 702/722\nop finishwork\nop beginwork\nop finishwork\nset finish true 0\nop btnok");
        has(out, "KDBizException: 当前所选任务未开工。", "sfc_mydaily_finishwork_a Modal", "tip[sfc_dailyplan_user]: 工单WO002存在制造异常。",
            "taskstatus=B oprentryentity.orderno=WO002 oprentryentity.status=H");
    }

    @Test
    void anOrderNotBegunIsNotReportedAndYesOnTheAttachmentConfirmSaves() {
        // The first OK leaves only the unbegun WO002 row selected, so its report push fails. The
        // second OK selects only row 0, and answering yes to the attachment confirm saves it.
        String out = run("11", "row 701/721\nop beginwork\nrow 701/721 702/722\nop finishwork\nset isselect false 0\nop btnok\n"
            + "set isselect true 0\nset isselect false 1\nop btnok\nanswer yes\ndump sfc_dailyplan\ndump sfc_processreportbill");
        has(out, "tip[sfc_mydaily_finishwork_a]: 工单WO002推送工序汇报失败：没有可以下推的源单数据。",
            "endtime=2024-05-10 09:00:00|userincharge=P1#101", "#0 id=722|status=A", "oprentryid=721");
        // No report bill refers to row 722.
        assertFalse(out.contains("oprentryid=722"), out);
    }

    @Test
    void handoverMovesTheRowsToTheReceiverAndLogsIt() {
        // The handover picker is limited to the user's profession 201. Choosing P4 moves the row
        // to them, and the handover is logged in work log 801.
        String out = run("11", "row 701/721\nop beginwork\nop handover\nf7 handuser\nset handuser 104\nset remark 交给陈工\n"
            + "click btnok\ndump sfc_dailyplan 701\ndump sfc_dailyworklog 801");
        has(out, "handuser picks list mpdm_manuperson filter [professiona = 201]", "muluserincharge=[P4#104]",
            "jobsrctype=C|issure=B|userincharge=P4#104|handoveruser=P1#101",
            "revicer=P4#104|handdate=2024-05-10 09:00:00|dailyplanid=701|handcontent=交给陈工|handprofession=ME#201|hander=P1#101");
    }

    @Test
    void rejectConfirmAndReturnChangeTheUsersRows() {
        // Confirming and then returning set P1's row of 702 to issure A and then D. After P4
        // begins 701, user 11's reject marks P1's row C, while P4 stays in charge.
        String out = run("11", "row 702/722\nop makesure\ndump sfc_dailyplan 702\nop beginwork\nop returnwork\n"
            + "dump sfc_dailyplan 702\nuser 14 1\nrow 701/721\nop beginwork\nuser 11 1\nop reject\ndump sfc_dailyplan 701");
        has(out, "jobsrctype=B|issure=A|userincharge=P1#101", "jobsrctype=B|issure=D|endtime=2024-05-10 09:00:00",
            "issure=C|userincharge=P1#101", "muluserincharge=[P4#104]");
    }

    @Test
    void distributeAddsAndRemovesTheChosenPersons() {
        // Distributing two plans at once is refused. For one plan the picker starts with the user;
        // range A offers the group ids and range B the profession. Choosing 103 and 104 replaces
        // the user.
        String out = run("11", "row 701/721 702/722\nop distribute\nrow 701/721\nop distribute\nf7 mulhispersion 0\n"
            + "set userrange B\nf7 mulhispersion 0\nset mulhispersion [103,104] 0\nclick btnok\ndump sfc_dailyplan 701");
        has(out, "error[sfc_dailyplan_user]: 分派人员只能选一条任务。", "{\"pkid\":\"701\",\"groupid\":\"301\"}",
            "mulhispersion=[P1#101] mulhispersion1=[P1#101]", "filter [id in [101, 102, 103]]", "filter [professiona in 201]",
            "muluserincharge=[P4#104, P3#103]|mulcheckuser=[P3#103]", "jobsrctype=B|issure=B|userincharge=P4#104|handoveruser=P1#101");
        // After the distribution, P1 is in charge of no row anywhere in the output.
        assertFalse(out.contains("userincharge=P1#101"), out);
    }

    @Test
    void checkUsersArePickedFromTheGroupAndAddedWithTheirRows() {
        // Choosing inspector 102 adds them to mulcheckuser and adds a row with P2 in charge and P1
        // as the handover user.
        String out = run("11", "row 701/721\nop checkusers\nf7 mulhispersion 0\nset mulhispersion [102] 0\nclick btnok\n"
            + "dump sfc_dailyplan 701");
        // range A: the inspectors of the user's class group
        has(out, "filter [user in [12, 13]]", "mulcheckuser=[P2#102]", "jobsrctype=B|issure=B|userincharge=P2#102|handoveruser=P1#101");
    }

    @Test
    void standardTasksBecomePlansOfTheUser() {
        // Returning entry 901/911 from the multi picker creates one plan. The picker filter holds
        // the user's org, status C and profession 201.
        String out = run("11", "row 701/721\nop standardtask\nrow 901/911\nreturn\ndump sfc_dailyplan");
        has(out, "list sfc_mromanuftech multi filter [org = 1 and (billstatus = 'C') and (oprentryentity.oprprofessiona = 201)]",
            "success[sfc_dailyplan_user]: 已生成1个当日任务。", "taskname=WO001|endtime=2024-05-12 10:00:00|begintime=2024-05-12 08:00:00",
            "project=PJ1#1001|processgroup=PG1#501|mroorderid=601|workcardtitle=0010");
        // No plan is made with work card 0020.
        assertFalse(out.contains("workcardtitle=0020"), out);
    }

    @Test
    void otherOperationsOpenTheirDialogsOrRefresh() {
        // companytask first opens its dialog; once a task has begun, it is refused with a tip.
        // tobeinspected fails for user 11 and opens for inspector 12.
        String out = run("11", "row 701/721\nop userinfo\nclose\nop companytask\nclose\nop beginwork\nop companytask\n"
            + "op tobeinspected\nuser 12 1\nop tobeinspected\nop resstatusrefresh\nop deletework");
        has(out, "sfc_dailyplan_userinfo Modal ADDNEW callback=userinfoclose", "sfc_dailyplan_company Modal ADDNEW callback=dailyplan_company",
            "op[sfc_dailyplan_user]: refresh ok", "tip[sfc_dailyplan_user]: 存在已开工的标准检修任务或者项目日常任务:[拆解发动机]。",
            "KDBizException: 当前用户不是检验人员。", "sfc_dailyplan_inspected Modal ADDNEW callback=inspectedclose");
    }
}
