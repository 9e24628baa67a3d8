/*
 * Drives the workbench dialogs through Runner scripts and checks both the printed event log and
 * the views' return data. Each script logs in as user 1 in org 100, and most also load
 * dailyplan/shift.json. The tests cover the coordination filter's save-and-close flow, the user
 * pickers of the information filter, and the task detail dialog: its grids, member adds and
 * deletes, the unsaved-change prompt and the history read-only case.
 */
package kd.mmc.sfc.formplugin.dailyplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Runner;

/** The daily plan workbench's dialogs: coordination filter, information filter and task detail. */
class DailyPlanDialogsTest {
    /**
     * %s inserts extra JSON fields before the closing brace, for example ",'history':true"; person
     * 99 is listed on purpose to check unknown members.
     */
    private static final String DETAIL = "open sfc_dailyplandetail param=\"{'text':'Fit panel','taskId':'61','taskTime':1714550400000,"
        + "'persons':[{'personId':'12'},{'personId':'99'}]%s}\"\n";

    /**
     * Adds the login and shift data ahead of each test's script.
     */
    private static String run(String script) {
        return new Runner().run("user 1 100\ndata dailyplan/shift.json\n" + script);
    }

    @Test
    void coordinationFilterReturnsTrueAndClosesOnlyAfterASave() {
        Runner r = new Runner();
        // A refresh alone must not close the filter; only the later save does.
        String out = r.run("user 1 100\nopen sfc_dailycoor_filter\nset couser 1\nop refresh");
        assertFalse(out.contains("closed["));
        // The view is kept before the save so its return data can still be read after it is
        // closed.
        FormView filter = r.top();
        assertTrue(r.run("op save").contains("closed[sfc_dailycoor_filter]"));
        assertEquals(Boolean.TRUE, filter.getReturnData());
    }

    @Test
    void informationFilterPickersListOnlyUsersOfEnabledManufacturingPersons() {
        String out = run("open sfc_dailyinfo_filter\nf7 informer\nf7 receiveuser");
        assertTrue(out.contains("informer picks list bos_user filter [id in [1, 2]] Modal ADDNEW \"制造人员\""));
        assertTrue(out.contains("receiveuser offers [u1#1, u2#2]"));
    }

    @Test
    void taskDetailShowsOperationsOrderStatesAndKnownMembers() {
        String out = run(String.format(DETAIL, ""));
        // Only person 12 appears as a member row, so person 99, unknown in the data, is left out.
        assertTrue(out.contains("| title=Fit panel tasktime=2024年05月01日 08:00:00 taskstate=开工\n"));
        assertTrue(out.contains("|   #0 processgroup=G51#51 orderno=MO1 workcardtitle=WC1 project=PJ41#41 orderstate=部分完工\n"
            + "  |   #1 orderno=MO2 workcardtitle=WC2 project=PJ42#42 orderstate=废弃\n"
            + "  | cardentryentity: 1 rows\n  |   #0 userno=u2 userid=12 username=Bob\n"));
    }

    @Test
    void membersAddedAndRemovedAreReturnedOrConfirmedOnClose() {
        Runner r = new Runner();
        // Picking rows 21 and 22 adds only the new person, because 22 is already a member.
        String out = r.run("user 1 100\ndata dailyplan/shift.json\n" + String.format(DETAIL, "") + "click addnew\nrow 21 22\nreturn");
        assertTrue(out.contains("list sfc_dailyplanpersons multi Modal ADDNEW callback=add_new"));
        // member 12 is picker row 22
        assertTrue(out.contains("| row id=23 number=D23 name=\n  | selected [22]\n"));
        assertTrue(out.contains("| cardentryentity: 2 rows\n  |   #0 userpic=a.png userno=u1 userid=11 username=Ann\n  |   #1 userno=u2 userid=12"));
        FormView detail = r.top();
        // Deleting member row 1 (Bob) marks the form as changed, so closing asks for confirmation
        // and names the changed field.
        out = r.run("delrow cardentryentity 1\nclose");
        assertTrue(out.contains("confirm[sfc_dailyplandetail]: 检测到您有更改内容，是否不保存直接退出？\\n若不保存，将丢失这些更改。 (变更字段：任务成员)"));
        assertTrue(r.run("click btnok").contains("closed[sfc_dailyplandetail]"));
        // After confirming, only Ann remains, and taskTime comes back as a string rather than the
        // number that was passed in.
        assertEquals("{\"text\":\"Fit panel\",\"taskId\":\"61\",\"taskTime\":\"1714550400000\",\"persons\":[{\"name\":\"Ann\",\"personId\":\"11\","
            + "\"personType\":\"AAA\"}]}", detail.getReturnData());
    }

    @Test
    void historyTaskDetailKeepsItsMembers() {
        Runner r = new Runner();
        // In history mode the row delete is ignored and closing needs no confirmation.
        r.run("user 1 100\ndata dailyplan/shift.json\n" + String.format(DETAIL, ",'history':true") + "delrow cardentryentity 0");
        assertEquals(1, r.top().getModel().getEntryRowCount("cardentryentity"));
        assertTrue(r.run("close").contains("closed[sfc_dailyplandetail]"));
    }
}
