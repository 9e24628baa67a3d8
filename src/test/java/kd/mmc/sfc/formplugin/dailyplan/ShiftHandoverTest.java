/*
 * Drives the shift handover bill through scripted sessions and checks the printed transcript for
 * field values, control states, list filters and messages. Each test builds a command script,
 * often starting from NEW, and hands it to run. run prefixes a login and the shift.json data set
 * and replays the whole script on a new Runner. No state carries between calls, except in
 * feedbackNeedsOtherFeedbackOnEveryContentRow, which keeps one Runner and sends it a second script
 * that continues the same session.
 */
package kd.mmc.sfc.formplugin.dailyplan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.standin.Runner;

/** The shift handover bill (ShiftHandoverEdit), driven as a person would. User 1 hands over; person 12 (user 2) receives. */
class ShiftHandoverTest {
    /**
     * Setting receivedby 12 puts person 12 into person row 0, so rows added later start at index
     * 1. The tests below show that this row 0 can be neither changed nor deleted.
     */
    private static final String NEW = "open sfc_shifthandover\nset org 100\nset receivedby 12\nset handovertime 2024-05-02\n";

    /**
     * The login line names the user and org 100. A new Runner per call means the returned
     * transcript covers only this script.
     */
    private static String run(long user, String script) {
        return new Runner().run("user " + user + " 100\ndata dailyplan/shift.json\n" + script);
    }

    /** What the last command printed. */
    private static String shown(String out) {
        // Each command is echoed behind "\n> ", so this keeps only the last command's echo and its
        // output. With no echo, lastIndexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        return out.substring(out.lastIndexOf("\n> "));
    }

    @Test
    void newBillTakesTheCurrentUsersPersonPhoneAndProfession() {
        String out = run(1, "open sfc_shifthandover");
        // The default handover time is today's date, formatted the same way the transcript prints
        // dates.
        assertTrue(out.contains("handovertime=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        // A new bill is filled from user 1's person 11: its industry 31, mobile and handover
        // status A.
        assertTrue(out.contains("industry=PF1#31 hopersmobile=111 handoverstatus=A handoverperson=P11#11 handoveruser=u1#1"));
    }

    @Test
    void onlyTheReceiverMayGiveFeedbackAndAClosedBillHidesItsButtons() {
        String other = run(1, "open sfc_shifthandover 91");
        // For a user other than the receiver, the feedback button is hidden and the other-feedback
        // cells of both content rows, 0 and 1, are disabled.
        assertTrue(other.contains("| visible {bar_feedback=false}\n  | enabled {contentryothfdbk@0=false, contentryothfdbk@1=false}"));
        assertFalse(other.contains("must-input"));
        String receiver = run(2, "open sfc_shifthandover 91\naddrow contentry");
        assertTrue(receiver.contains("| contentryothfdbk: must-input"));
        assertFalse(receiver.contains("visible"));
        // For the receiver, the column becomes must-input and a newly added row 2 gets its cell
        // enabled without any visibility change. Bill 92 hides all six bar buttons.
        assertTrue(receiver.contains("~ enabled {contentryothfdbk@2=true}"));
        assertTrue(run(2, "open sfc_shifthandover 92").contains(
            "visible {bar_del=false, bar_feedback=false, bar_new=false, bar_save=false, bar_submit=false, bar_submitandnew=false}"));
    }

    @Test
    void personCountFollowsThePersonRows() {
        // The count label tracks the rows: 1 after NEW's receiver row, 3 after newpersentry and
        // addrow, and 2 once row 1 is deleted, which must be the final output.
        String out = run(1, NEW + "op newpersentry\naddrow persentry\nrow persentry 1\nop deletepersentry");
        assertTrue(out.contains("~ l_perscount: 总共人数：1"));
        assertTrue(out.contains("~ l_perscount: 总共人数：3"));
        assertTrue(out.endsWith("perscount=2 hopersmobile=111 handoverstatus=A handoverperson=P11#11 handoveruser=u1#1\n  ~ persentry: 2 rows\n  ~ l_perscount: 总共人数：2\n"));
    }

    @Test
    void pickedPlansOfTheDayFillTheContentAndProjectLists() {
        // Adding person 11 beside receiver 12 gives the user-in-charge filter [11, 12]. The
        // exclusion list is empty because no content row holds a plan yet. Picking plans 61 and 65
        // yields two content rows, with DP61 first.
        String out = run(1, NEW + "addrow persentry\nset persentryperson 11 1\naddrow contentry\nrow contentry 0\nclick contentrycontent\nrow 61 65\nreturn");
        assertTrue(out.contains("list sfc_dailyplan multi filter [id in [64, 65, 61] and (id not in []) and (planentryentity.allocsubentryentity.userincharge.id in [11, 12])]"));
        assertTrue(out.contains("| row id=61 billno=DP61"));
        assertTrue(out.contains("| contentry: 2 rows\n  |   #0 contentrycontent=Fit panel contentrytaskno=T61 contentrytaskstatus=B contentrydp=DP61#61\n"));
        // The plans' two projects (41 is on both), in no set order.
        assertTrue(out.contains("| projentry: 2 rows\n") && out.contains("projentryproj=PJ41#41\n") && out.contains("projentryproj=PJ42#42\n"));
    }

    @Test
    void pickedPrecautionsFillTheNoticeRowsOfTheirType() {
        // Row 83 is outside the filtered list, so picking it fails; returning with nothing
        // selected fails too. Picking 81 and 82 then fills notice rows 0 and 1 with type A, the
        // industry 31 in the filter coming from user 1. Setting row 1 to B changes only that row.
        String out = run(1, NEW + "addrow spntcentry\nset spntcentrytype A 0\nclick spntcentrycontent\nrow 83\nreturn\nrow 81 82\nreturn\n"
            + "set spntcentrytype B 1");
        assertTrue(out.contains("failed[sfc_precautions]: row 83 is not in the list\n> return\n  failed[sfc_precautions]: no row is selected\n"));
        assertTrue(out.contains("filter [type = 'A' and (professiona.id = 31) and (org = 100 or (ctrlstrategy = '5'))]\n  | row id=81 number=N81 name=\n  | row id=82"));
        assertTrue(out.contains("|   #0 spntcentrytype=A spntcentrycontent=Mind the step\n  |   #1 spntcentrytype=A spntcentrycontent=Wear gloves\n"));
        assertTrue(out.endsWith("~   #1 spntcentrytype=B\n"));
    }

    @Test
    void furtherWorkContentNoticesBecomeNoticeRowsOfTheCurrentType() {
        // With content row 2 focused, picked notice 81 fills that row's notice, while the further
        // pick, 82, becomes notice row 1 with the current type A.
        String out = run(1, NEW + "addrow contentry 3\nset contentrynotice Own 1\naddrow spntcentry\nset spntcentrytype A 0\nrow contentry 2\n"
            + "click contentrynotice\nrow 81 82\nreturn");
        assertTrue(out.contains("|   #0 spntcentrytype=A\n  |   #1 spntcentrytype=A spntcentrycontent=Wear gloves\n"));
        assertTrue(out.contains("|   #1 contentrynotice=Own\n  |   #2 contentrynotice=Mind the step\n"));
    }

    @Test
    void pickedMroOrderSetsTheBillNumberAndClosingWithoutAPickKeepsIt() {
        // The picker lists only bills of status C in org 100. Picking 71 sets MO1, and closing a
        // second picker without a pick leaves MO1 in place.
        String out = run(1, NEW + "addrow ovhlentry\nclick ovhlentryovhlbillno\nrow 71\nreturn\nclick ovhlentryovhlbillno\nclose");
        assertTrue(out.contains("list pom_mroorder filter [billstatus = 'C' and (org = 100)]"));
        assertTrue(shown(out).contains("|   #0 ovhlentryovhlbillno=MO1\n"));
    }

    @Test
    void feedbackNeedsOtherFeedbackOnEveryContentRow() {
        Runner r = new Runner();
        String out = r.run("user 2 100\ndata dailyplan/shift.json\nopen sfc_shifthandover 91\nitem tbmain bar_feedback");
        assertTrue(out.contains("op[sfc_shifthandover]: feedback cancelled: 工作内容第2行未填写【其他反馈】"));
        EntryGrid grid = r.top().getControl("contentry");
        // The check stops at content row 2 (index 1), selects that row and focuses its
        // other-feedback cell.
        assertArrayEquals(new int[] {1}, grid.getSelectRows());
        assertTrue(out.contains("contentry: focus contentryothfdbk"));
        out = r.run("set contentryothfdbk fine 1\nitem tbmain bar_feedback");
        // Once row 1 has feedback, the feedback runs as a save of bill 91 and then hides its own
        // button.
        assertTrue(out.contains("feedback (save) ok [91]\n  ~ visible {bar_feedback=false}"));
    }

    @Test
    void changesThatClearTheContentListAskFirst() {
        // Shared prefix that picks plan 61 into content row 0, so each change below has a content
        // list to clear.
        String pick = NEW + "addrow contentry\nrow contentry 0\nclick contentrycontent\nrow 61\nreturn\n";
        String out = run(1, pick + "set handovertime 2024-05-03\nanswer no");
        assertTrue(out.contains("confirm[sfc_shifthandover]: 修改【交接日期】会清空【内容清单】，确定要继续？ [OKCancel] id=handovertime"));
        // Answering no restores the handover date to 2024-05-02; the transcript then ends with the
        // header line.
        assertTrue(out.endsWith("handovertime=2024-05-02 org=O1#100 industry=PF1#31 perscount=1 hopersmobile=111 handoverstatus=A handoverperson=P11#11 handoveruser=u1#1\n"));
        assertFalse(shown(run(1, pick + "set handovertime 2024-05-03\nanswer yes\nshow")).contains("contentry:"));
        out = run(1, pick + "set receivedby 11\nanswer yes\nshow");
        // A new receiver replaces person row 0 with P11 and clears the content list once
        // confirmed.
        assertTrue(shown(out).contains("| persentry: 1 rows\n  |   #0 persentryperson=P11#11\n"));
        assertFalse(shown(out).contains("contentry:"));
        out = run(1, pick + "addrow persentry\nset persentryperson 11 1\nset persentryperson 13 1\nanswer no\ndelrow persentry 0");
        assertTrue(out.contains("confirm[sfc_shifthandover]: 修改【人员清单】的【工号】会清空【内容清单】，确定要继续？ [OKCancel] id=persentryperson"));
        // Answering no puts back P11 in row 1 instead of 13. Deleting row 0 is then refused
        // because it holds the receiver.
        assertTrue(out.contains("> answer no\n  ~   #1 persentryperson=P11#11\n"));
        assertTrue(out.endsWith("message[sfc_shifthandover]: 人员清单第1行为接收人，不能删除\n"));
        out = run(1, NEW + "set persentryperson 11 0\nshow");
        assertTrue(out.contains("message[sfc_shifthandover]: 人员清单第1行为接收人，不能修改\n"));
        assertTrue(shown(out).contains("|   #0 persentryperson=P12#12\n"));
    }

    @Test
    void handoverPersonAndShiftsFillTheirTexts() {
        String out = run(1, NEW + "set handoverperson 12\naddrow persentry\nset persentrycs 101 1\nset persentryshift 102 1");
        // Choosing handover person 12 brings in that person's industry 32 and mobile 222.
        assertTrue(out.contains("industry=PF2#32 perscount=1 hopersmobile=222"));
        assertTrue(out.contains("persentrycs=S1#101 persentrycstimes_tag=08:00-12:00;13:00-17:30; persentrycstimes=08:00-12:00;13:00-17:30;"));
        // Setting the shift leaves the shift times text blank while the earlier cs times stay.
        assertTrue(out.contains("persentryshift=G1#102 persentrycstimes_tag=08:00-12:00;13:00-17:30; persentryshifttimes_tag=  persentryshifttimes=  "));
    }

    @Test
    void pickersLeaveOutWhatIsEnteredAndKeepTheReceiverInTheIndustry() {
        String out = run(1, NEW + "addrow projentry\nset projentryproj 41 0\nf7 projentryproj 0\nf7 persentryperson 0\nf7 receivedby");
        // The project picker leaves out entered project 41. The person picker on row 0 leaves out
        // the entered receiver 12. The receiver picker keeps to industry 31.
        assertTrue(out.contains("projentryproj picks list pmpd_project filter [id not in [41]]"));
        assertTrue(out.contains("persentryperson offers [P11#11, P13#13]"));
        assertTrue(out.contains("receivedby picks list mpdm_manuperson filter [professiona.id = 31]"));
    }
}
