/*
 * Drives the MRO routing bill sfc_mromanuftech, its lists, its work instructions, hour summaries
 * and the route sync dialog. Scripts go through RoutingTest.run and are checked by substring on
 * the transcript. Several tests compare the operation rows, shown in a display entry, with the
 * stored source rows and header hours after edits, dispatches and row operations.
 */
package kd.mmc.sfc.formplugin.manftech;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The jobs of the MRO routing sfc_mromanuftech, its lists and the route sync dialog, driven as a person would. */
class MroRoutingTest {
    /**
     * Routing 4201: the header has 8 hours, operation rows 42011 of 5 hours and 42012 of 3, and
     * group rows for each.
     */
    private static final String OPEN = "open sfc_mromanuftech 4201\n";

    private static String run(String script) {
        return RoutingTest.run(script);
    }

    @Test
    void pickersAreSingleSelectAndLoadLocksReceiversAndHidesPanels() {
        // onlyShowEntry=true hides the info panels and the insert button and locks the receiver
        // cell. Without it, the panels stay shown.
        String out = run("open sfc_mromanuftech 4201 onlyShowEntry=true\nf7 oprassignor4 0\nf7 oprchecker4 0");
        assertTrue(out.contains("oprassignor4 picks list bos_user Modal") && out.contains("oprchecker4 picks list bos_user Modal"));
        assertTrue(out.contains("enabled {oprmulreceiver4@0=false}"));
        assertTrue(out.contains("fs_baseinfo=false") && out.contains("planpage=false") && out.contains("donothing_insert=false"));
        assertFalse(run(OPEN).contains("fs_baseinfo=false"));
    }

    @Test
    void dispatchSavesTheRowAndItsLogThatTheLogListShows() {
        // The first dispatch has no row selected, the second has two, and both are refused. With
        // row 0 selected, the dispatch modal opens for entry 42011. The last dispatch passes a
        // single receiver as a string and no end time.
        String out = run(OPEN + "op processdispatch\nrow oprentryentity1 0 1\nop processdispatch\nrow oprentryentity1 0\nop processdispatch\n"
            + "return {\"assignor\":3,\"receiver\":[3,4],\"planbegintime\":\"2024-05-06 08:00:00\",\"planendtime\":\"2024-05-06 17:00:00\",\"entryids\":\"42011\"}\n"
            + "op processdispatch\nreturn {\"assignor\":4,\"receiver\":\"4\",\"planbegintime\":\"2024-05-07 08:00:00\",\"entryids\":\"42011\"}\n"
            + "op dispatchlog\nclose\ndump sfc_mromanuftech 4201");
        assertTrue(out.contains("message[sfc_mromanuftech]: 请选择要操作的数据") && out.contains("message[sfc_mromanuftech]: 此操作只支持单条分录"));
        assertTrue(out.contains("sfc_processdispatch Modal ADDNEW callback=dispatchCallback {\"entryids\":\"42011\",\"assignor\":2,\"receiver\":[3]}"));
        assertTrue(out.contains("success[sfc_mromanuftech]: 派工完成"));
        // The first log loses its islatest flag once a second dispatch is made. The second log's
        // srcassignor is 3, the previous assignor.
        assertTrue(out.contains("mftbillno=MR-001 oprno=0010 srcassignor=2 assignor=3 receiver=[u3#3, u4#4] planbegintime=2024-05-06 "
            + "08:00:00 planendtime=2024-05-06 17:00:00 dispatcher=1 islatest=\n"));
        assertTrue(out.contains("srcassignor=3 assignor=4 receiver=[u4#4] planbegintime=2024-05-07 08:00:00 planendtime= dispatcher=1 islatest=true"));
        String stored = out.substring(out.lastIndexOf("> dump"));
        // The stored row takes the last dispatch: its begin time, receiver 4 and assignor 4,
        // modified by admin.
        assertTrue(stored.contains("oprplanbegintime=2024-05-07 08:00:00") && stored.contains("oprmulreceiver=[u4#4]")
            && stored.contains("oprassignor=u4#4 oprmodifier=admin#1") && stored.contains("modifier=admin#1"));
    }

    @Test
    void groupOperationsGetTheSelectedGroupRows() {
        String out = run(OPEN + "op groupfinish\nrow groentryentity 1 0\nop groupfinish");
        assertTrue(out.contains("groupfinish (donothing) ok\n"));
        // With no row selected, the operation runs with no option. With group rows 1 and 0
        // selected, their ids are passed in that selection order.
        assertTrue(out.contains("groupfinish (donothing) {\"groupOperateOption\":\"[1000010,1000009]\"} ok"));
    }

    @Test
    void anOperationIsAddedToAnAuditedRoutingOnlyForAnOngoingProjectAndReleasedOrder() {
        // Routing 4203 accepts the new operation and auditsave stores it. After switching to order
        // task 802, the next add is cancelled on the order's task status. On 4202, it is cancelled
        // because the project is not ongoing.
        String out = run("open sfc_mromanuftech 4203\naddrow oprentryentity\naddrow oprentryentity1\nset row4 1 1\nop newentry_opr\nop auditsave\n"
            + "set mftentryseq 802\naddrow oprentryentity\nop newentry_opr\nopen sfc_mromanuftech 4202\naddrow oprentryentity\nop newentry_opr\n"
            + "dump sfc_mromanuftech 4203");
        // Captures the id given to the row appended before auditsave, so the dump can be checked
        // for that same row.
        java.util.regex.Matcher added = java.util.regex.Pattern.compile("D row4=1\n  ~   #1 (id=\\d+)\n  ~ cache keys \\[auditNewRows]").matcher(out);
        assertTrue(added.find());
        assertTrue(out.contains("auditsave (save) ok [4203]\n  op[sfc_mromanuftech]: refresh ok"));
        assertTrue(out.contains("message[sfc_mromanuftech]: 检修工单任务状态不为“重下达”、“开工”。\n  op[sfc_mromanuftech]: newentry_opr cancelled\n"
            + "  ~ oprentryentity: 2 rows"));
        assertTrue(out.contains("message[sfc_mromanuftech]: 项目状态不为“进行中”。\n  op[sfc_mromanuftech]: newentry_opr cancelled\n"
            + "  ~ oprentryentity: 1 rows"));
        assertTrue(out.substring(out.lastIndexOf("> dump")).contains("oprentryentity: 2 rows\n  dump:     #0 id=42031 oprno=0010\n  dump:     #1 " + added.group(1)));
    }

    @Test
    void displayEditsReachTheSourceRowAndTheHeaderHours() {
        // 8 hours on the header, rows of 5 and 3: 5 -> 7 makes 10; clearing the 3 makes 7
        String out = run(OPEN + "set oprworkhours4 7 0\nset oprworkhours4 0 1\nset oprassignor4 4 0\nset oprprocessgroup4 4602 0\n"
            + "set oprmulreceiver4 [3,4] 1");
        // 5 to 7 on row 0 gives 7 + 3 = 10, and clearing row 1 gives 7 + 0 = 7.
        assertTrue(out.contains("actualhours=10 "), "the header holds the sum of the rows");
        assertTrue(out.contains("actualhours=7 "));
        assertTrue(out.contains("#0 id=42011 oprstatus=B oprno=0010 oprprocessgroup=G1#4601 oprworkhours=7 oprprofessiona=T1#4701 oprmulreceiver=[u3#3] "
            + "oprswsentryid=45011 oprassignor=u4#4"));
        // Group 4602 is refused for row 0, so row 0 keeps group 4601 while row 1 takes it.
        assertTrue(out.contains("tip[sfc_mromanuftech]: 工序组装配已完工，不能再加入工序。"));
        assertTrue(out.contains("~   #0 id=42011 oprstatus=B oprno=0010 oprworkhours=7 "));
        assertTrue(out.contains("~   #1 id=42012 oprno=0020 oprprocessgroup=G2#4602 oprprofessiona=T2#4702 oprmulreceiver=[u3#3, u4#4]\n"));
    }

    @Test
    void hoursOfAClosedProjectAreLockedAndGroupsWithPushedOperationsStay() {
        // For 4202, whose project is closed, the hours edit is refused, and that tip ends the
        // transcript.
        assertTrue(run("open sfc_mromanuftech 4202\nset oprworkhours4 4 0")
            .endsWith("tip[sfc_mromanuftech]: 项目状态为业务关闭或财务关闭，不允许编辑。\n"));
        String out = run(OPEN + "delrow groentryentity 1\ndelrow groentryentity 0");
        // Group row 1 cannot be deleted because operation row 2 has a downstream bill. Deleting
        // group row 0 removes operation 42011, so the hours fall from 8 to 3.
        assertTrue(out.contains("tip[sfc_mromanuftech]: “工序组”第2行对应“工序”分录第2行存在对应下游单据不允许删除。\n> delrow groentryentity 0"));
        assertTrue(out.contains("actualhours=3 ") && out.contains("~ oprentryentity: 1 rows\n  ~   #0 id=42012"));
    }

    @Test
    void workInstructionsOfTheSelectedOperationsAndTheirRowOperations() {
        // Adds instruction 4512 with entry 45021 to the data mid-session, to see when stored
        // instructions become visible.
        String added = "data {\"pom_mrosws\":[{\"id\":4512,\"srcbillid\":4501,\"billentry\":[{\"id\":45021,\"progroup\":4602,\"professiona\":4702,\"workdesc\":\"new\"}]}]}\n";
        String out = run(OPEN + "row oprentryentity1 1\nop donothing_confirm_sws\nrow entryentity 0\nop donothing_unfinish_sws\n" + added
            + "row oprentryentity1 1\nop refresh\nrow groentryentity 0\nopen sfc_mromanuftech 4202");
        assertTrue(out.contains("|   #0 orderno=WO-1 orderstatus=下达/已开工/正常/未领料 entrystatus=C progroup=G1#4601 workdesc=拆左舱门 swsentryid=45011 "
            + "professiona=T1#4701 workstatus=B mrosws=4511\n  |   #1 entrystatus=D progroup=G2#4602"));
        assertTrue(out.contains("> row oprentryentity1 1\n  ~ entryentity: 1 rows\n  ~   #0 entrystatus=D progroup=G2#4602"));
        assertTrue(out.contains("tip[sfc_mromanuftech]: 请选择工作内容分录行。"));
        // Unfinishing with instruction row 0 selected passes entry 45012 of instruction 4511.
        assertTrue(out.contains("{\"selectmroswsentryids\":\"45012\",\"selectmroswsids\":\"4511\"} ok\n  success[sfc_mromanuftech]: 反完工操作成功。"));
        assertTrue(out.contains("~ entryentity: 3 rows") && out.contains("workdesc=new swsentryid=45021"));
        // instructions stored after a row operation or before a refresh show; an entry of status A does not
        assertTrue(out.contains("> row oprentryentity1 1\n  ~ entryentity: 2 rows"));
        assertTrue(run(OPEN + added + "op refresh").contains("~ entryentity: 3 rows"));
        assertFalse(out.contains("草拟"));
        // Of the two routings shown, one hides the abandon buttons and the other shows them.
        assertTrue(out.contains("visible {btn_abandon=false, detailtoolabandon=false}") && out.contains("visible {btn_abandon=true, detailtoolabandon=true}"));
    }

    @Test
    void hourSummaryPerProfessionAndPanelRows() {
        String out = run(OPEN + "tab infotabap hoursumap\naddrow mromanfpanelentry");
        assertTrue(out.contains("| mromanfpanelentry: 1 rows\n  |   #0 panelshow=PN1#4801 panelchangetime=2024-05-01 10:00:00 panelchanger=u2#2 panelplanhour=3.5\n"));
        // Each profession row sums standard and actual hours from the operations. The added panel
        // row gets the current time and admin as changer.
        assertTrue(out.contains("~   #0 standardhour=5 sumindus=T1#4701 stanhoursumup=6 swstanhour=1 actualconshour=3.5 validhour=4\n"
            + "  ~   #1 standardhour=3 sumindus=T2#4702 stanhoursumup=3 validhour=3"));
        assertTrue(out.contains("~   #1 panelchangetime=") && out.contains("panelchanger=admin#1"));
    }

    @Test
    void routeSyncDialogHandsTheExpandTimeToItsParent() {
        String out = run("open sfc_manftech 4102\nchild sfc_routesyncdialog\nclick btnok\nset expandtime \"2024-05-06 08:00:00\"\nclick btnok");
        // OK without an expand time is refused. With a time, the parent runs its synchronization,
        // the dialog closes and the time reaches the parent page.
        assertTrue(out.contains("error[sfc_routesyncdialog]: 展开时间不能为空。\n> set"));
        assertTrue(out.contains("op[sfc_manftech]: donothing_synchronization (donothing) ok\n  closed[sfc_routesyncdialog]: page2\n"
            + "  | [sfc_manftech] page1 EDIT {\"expandtime\":\"2024-05-06 08:00:00\"}"));
    }

    @Test
    void mroListsTakeTheParentFiltersAndShowBindingOrdersAndTasks() {
        String out = run("list pmpd_project\nfilter projectnum.name [\"大修一\"]\nfilter trade.id [4701]\nfilter planarea.name [\"东区\"]\n"
            + "list sfc_mromanuftech isShowFilter=false parentPageid=page1\nfilter headprofessiona.id [4702]\nfilter boundcardstatus [\"A\"]\nshow\n"
            + "link mftentryseq_headbillno 4201\nclose\nrow 4201/42011\nop donothing");
        // The project list's filters become default filters of the routing list opened with
        // parentPageid page1.
        assertTrue(out.contains("| filter default project.name=[4301, 4302]\n  | filter default planningarea.name=[4961]\n"
            + "  | filter default headprofessiona.name=[4701]"));
        assertTrue(out.contains("oprentryentity.id=42011 oprentryentity.oprno=0010 oprentryentity.oprstatus=已绑定"));
        assertTrue(out.contains("visible {cardview=false, flexpanelap=false, oprstatus=true}"));
        String shown = out.substring(out.indexOf("> show"), out.indexOf("> link"));
        assertTrue(shown.contains("filter [oprentryentity.oprprofessiona.id in [4702], org = 100]\n  | filter default"));
        assertTrue(shown.contains("oprentryentity.id=42012 oprentryentity.oprno=0020 oprentryentity.oprstatus=未绑定\n  | visible"));
        // The header bill number link opens MRO order 4501 read-only. An operation on row
        // 4201/42011 lists its task 4901.
        assertTrue(out.contains("pom_mroorder pk=4501 MainNewTabPage VIEW {\"status\":false}"));
        assertTrue(out.contains("show[sfc_mromanuftech]: list pmts_task filter [id in [4901]] Modal"));
    }

    @Test
    void displayFiltersOfTheMroListBecomeFiltersOnStoredFields() {
        String out = run("list sfc_mromanuftech\nfilter largemajordesc [\"结构\"]\nfilter traderelation.id [4701]\nfilter planningarea.id [4961]\nshow");
        // Display-only filters turn into filters on stored fields: workcard ids, the area of the
        // order task and the org. With them, 4201 shows and 4202 does not.
        assertTrue(out.contains("| filter [workcard.id in [4401], workcard.id in [4401], mftentryseq.area.id in [901], org = 100]\n  | row id=4201"));
        assertFalse(out.substring(out.indexOf("> show")).contains("id=4202"));
    }
}
