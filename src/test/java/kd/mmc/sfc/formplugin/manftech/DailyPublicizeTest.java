/*
 * Drives the daily publicize bill, its new-meeting dialog, its content and other-content tab
 * pages, the participant dialog, the end-meeting dialog and the meeting type's template editing.
 * Each run starts a new Runner as user 11 in org 100 over dailypublicize.json. The tests follow
 * how tab pages open, close and reopen as modules, status or content change, and how edits on a
 * page and on the bill reach each other.
 */
package kd.mmc.sfc.formplugin.manftech;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

/**
 * The daily publicize meeting jobs, driven as a person would. Data: config 201 (meeting content, items 2011/2012,
 * matches project and model two), 202 (other content), template bill 401 of type 302, audited bill 402 of user 11.
 */
class DailyPublicizeTest {
    private static String run(String script) {
        return new Runner().run("user 11 100\ndata manftech/dailypublicize.json\n" + script);
    }

    /**
     * Asserts every part appears in the transcript. The failure message names the missing part and
     * prints the whole transcript, and it is built only when the assertion fails.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing: " + part + "\n" + out);
        }
    }

    @Test
    void newMeetingTakesTheTypesTemplateAndOpensOneTabPerChosenModule() {
        // Choosing type 302 checks item 2011 from that type's template 401. Its content "模板内容"
        // goes to the new bill, with one tab page per chosen module, on pages 5 and 6.
        String out = run("list sfc_dailypublicize\nchild sfc_dailypublicize\nop new\nset meetingtype 302\ntree tv_mm check 202\nop ok");
        // the first bill: org and industry of the user's full-time position
        has(out, "industry=P1#41 originatororg=D01#3001", "~ tv_mm: checked [2011]");
        has(out, "sfc_dailypublicize_mc NewTabPage ADDNEW \"安全交底\" {\"IsCreateNew\":false,\"IsPreview\":false,\"EntryData\":[{\"mcentrycontent\":\"模板内容\"",
            "\"MeetingModConfigID\":201,\"MeetingModConfigEntryID\":2011}",
            "mcentrytabs_tag=[{\"TabName\":\"安全交底\",\"MeetingModConfigID\":\"201\",\"MeetingModConfigEntryID\":\"2011\"}]",
            "#0 mcentrymmc=MC1#201 mcentrycontent=模板内容 mcentrymmcentryid=2011 mcentryid=9001", "#0 persentryper=u12#12",
            "meetinglocation=三号库", "industry: must-input", "tab_mcentry: page5", "tab_mocentry: page6");
        // A preview opens the bill in preview with save and participant buttons hidden. Closing
        // after an edit closes it without asking.
        String preview = run("open sfc_dailypublicize_addnew\ntree tv_mm check 202\nop preview\nset meetinglocation x\nclose");
        has(preview, "sfc_dailypublicize MainNewTabPage ADDNEW \"预览-日常宣贯单\"", "bar_save=false", "bar_pers=false",
            "> close\n  closed[sfc_dailypublicize]");
        // with no module configured, choosing the type leaves the empty tree alone
        String noModule = run("list sfc_meetmodconfig\nrow 201 202 204\nop delete\nopen sfc_dailypublicize_addnew\nset meetingtype 302");
        // With configs 201, 202 and 204 deleted, setting the type prints only the type change and
        // no failure.
        has(noModule, "> set meetingtype 302\n  ~ meetingtype=MT2#302");
        assertFalse(noModule.contains("failed"));
    }

    @Test
    void moduleTreeKeepsOneItemPerModuleAndSearchesInTreeOrderWrappingAround() {
        String out = run("open sfc_dailypublicize_addnew\ntree tv_mm check 2011\ntree tv_mm check 2012\n"
            + "search s_mm 消防\nsearch s_mm 消防\nsearch s_mm 消防");
        // Checking 2012 replaces 2011, an item of the same module 201. Three searches focus 2012,
        // then 204, then wrap back to 2012.
        has(out, "~ tv_mm: checked [2012]\n", "~ tv_mm: checked [2012] focus 2012\n> search s_mm 消防\n  ~ tv_mm: checked [2012] focus 204\n"
            + "> search s_mm 消防\n  ~ tv_mm: checked [2012] focus 2012\n");
        // After a double click on 2012, the next search prints nothing.
        assertTrue(run("open sfc_dailypublicize_addnew\nsearch s_mm 消防\ntree tv_mm dblclick 2012\nsearch s_mm 消防").endsWith("> search s_mm 消防\n"));
    }

    @Test
    void storedBillRebuildsItsTabPagesAndATemplateHidesTheBillButtons() {
        // Stored bill 402 reopens one EDIT page per tab, passing its content rows, their ids and
        // bill status C. A template opened with IsTemplate hides new and submit and locks billno
        // and type.
        has(run("open sfc_dailypublicize 402"), "sfc_dailypublicize_mc NewTabPage EDIT \"安全生产\" {\"EntryData\":[{\"mcentrycontent\":\"旧内容\",\"mcentryid\":\"9011\"",
            "\"BillStatus\":\"C\"}", "sfc_dailypublicize_moc NewTabPage EDIT \"其他事项\"", "tab_mcentry: page2", "tab_mocentry: page3");
        has(run("open sfc_dailypublicize 401 IsTemplate=true"), "bar_new=false", "bar_submit=false", "enabled {billno=false, meetingtype=false}");
    }

    @Test
    void copyClosesTheSourcePagesAndOpensTheCopys() {
        // Copying closes pages 2 and 3 of the source bill and opens ADDNEW pages 4 and 5 for the
        // copy.
        has(run("open sfc_dailypublicize 402\nop copy"), "closed[sfc_dailypublicize_mc]: page2", "closed[sfc_dailypublicize_moc]: page3",
            "sfc_dailypublicize_mc NewTabPage ADDNEW \"安全生产\"", "~ tab_mcentry: page4", "~ tab_mocentry: page5");
    }

    @Test
    void originatorGivesOrgAndTimesGiveTheDuration() {
        String out = run("open sfc_dailypublicize 402\nset originator 12\nset meetingendtime \"2024-05-06 09:30:15\"\n"
            + "set meetingendtime \"2024-05-06 07:00:00\"\nset originator null");
        // From a begin time of 08:00:00, an end of 09:30:15 gives 1 hour 30 minutes 15 seconds. An
        // end of 07:00 is rejected as earlier than the begin time.
        has(out, "originator=u12#12 meetingbegintime=2024-05-06 08:00:00 originatororg=D02#3002", "meetingduration=1小时30分钟15秒",
            "error[sfc_dailypublicize]: 会议结束时间不能小于会议开始时间。\n> set originator");
        // Clearing the originator prints no org change.
        assertFalse(out.substring(out.lastIndexOf("> set originator")).contains("originatororg="));
    }

    @Test
    void modifiedTabsCloseTheDroppedPagesAndSaveDropsTheirRows() {
        String out = run("open sfc_dailypublicize 402\nop modifyentrytabs\ntree tv_mm uncheck 202\ntree tv_mm uncheck 201\n"
            + "tree tv_mm check 2012\nop ok\nop save\ndump sfc_dailypublicize 402");
        // The dialog starts with 202 and 201 checked. Unchecking both closes their pages 3 and 2,
        // and 2012 opens a new page. After save, the tab tags hold only 2012 and no content rows
        // remain.
        has(out, "| tv_mm: checked [202, 201]", "closed[sfc_dailypublicize_moc]: page3", "closed[sfc_dailypublicize_mc]: page2",
            "sfc_dailypublicize_mc NewTabPage ADDNEW \"消防演练\"", "tab_mcentry: page5",
            "dump:   id=402 billno=DP402 billstatus=C", "mcentrytabs_tag=[{\"TabName\":\"消防演练\",\"MeetingModConfigID\":\"201\",\"MeetingModConfigEntryID\":\"2012\"}] mocentrytabs_tag=[]");
        assertFalse(out.substring(out.indexOf("> dump")).contains("entrycontent="));
    }

    @Test
    void pickedContentGoesToTheBillAndItsPageWithOneIdAndPickerMatchesTheBill() {
        // The picker gets the bill's MR type 81 and project 71. Picked rows 1 and 2 are added to
        // the bill with ids 1000016 and 1000017, and page 2 shows the same ids.
        String out = run("open sfc_dailypublicize 402\nop newmcentry\nrow meetingcontent 1 2\nop ok\nfocus page2");
        has(out, "\"MRTypeID\":\"81\",\"ProjectID\":\"71\"", "#1 ovhlbillno=MO7 number=C1 project=PJ1#71 expiredate=2024-06-30 content=A项目安全交底\n  |   #2 mrtype=T1#81 content=CFM机型须知\n  |   #3 content=通用安全须知\n> ",
            "#1 mcentrymmc=MC1#201 mcentrycontent=A项目安全交底 mcentryid=1000016\n  |   #2 mcentrymmc=MC1#201 mcentrycontent=CFM机型须知 mcentryid=1000017\n  | persentry",
            "| [sfc_dailypublicize_mc] page2", "#2 mcentrymmc=MC1#201 mcentrycontent=CFM机型须知 mcentryid=1000017\n  | visible");
    }

    @Test
    void deletedRowsLeaveThePageAndTheBillAndPageEditsReachTheBill() {
        // An edit on page 2 reaches bill row 1. Deleting bill row 0 then leaves one row on both
        // the bill and page 2.
        String out = run("open sfc_dailypublicize 402\nop newmcentry\nrow meetingcontent 1\nop ok\nfocus page2\nset mcentrycontent 改过 1\n"
            + "row mcentry 0\nfocus page1\nop deletemcentry\nfocus page2");
        has(out, "> focus page1\n", "|   #1 mcentrymmc=MC1#201 mcentrycontent=改过 mcentryid=1000016\n",
            "op[sfc_dailypublicize]: deletemcentry (donothing) ok\n  ~ mcentry: 1 rows\n  ~   #0 mcentrymmc=MC1#201 mcentrycontent=改过 mcentryid=1000016\n",
            "| mcentry: 1 rows\n  |   #0 mcentrymmc=MC1#201 mcentrycontent=改过 mcentryid=1000016\n");
    }

    @Test
    void importRebuildsTheContentOfEveryTabFromItsDataSource() {
        // After the confirm, the content tab is rebuilt to three rows and the other-content tab to
        // one row, which page 3 shows.
        String out = run("open sfc_dailypublicize 402\nop importcontent\nanswer yes\nfocus page3");
        has(out, "confirm[sfc_dailypublicize]: 【自动导入会议内容】", "~ mcentry: 3 rows\n  ~   #0 mcentrymmc=MC1#201 mcentrycontent=A项目安全交底 mcentryid=1000016\n"
            + "  ~   #1 mcentrymmc=MC1#201 mcentrycontent=CFM机型须知 mcentryid=1000017\n  ~   #2 mcentrymmc=MC1#201 mcentrycontent=通用安全须知",
            "#0 mocentryid=1000019 mocentrymmc=MC2#202 mocentrycontent=灭火器使用", "| [sfc_dailypublicize_moc] page3", "|   #0 mocentryid=1000019 mocentrymmc=MC2#202 mocentrycontent=灭火器使用");
    }

    @Test
    void participantsOfASavedBillAreListedAndTheChoiceComesBack() {
        // For saved bill 402, the participant dialog opens in VIEW with its billno in the title.
        // The chosen names come back as "pers".
        String out = run("open sfc_dailypublicize 402\nop pers\nset persentryper 13 1\nop ok");
        has(out, "sfc_dailypublicize_pers Modal VIEW \"日常宣贯单【DP402】人员清单\"",
            "#0 meetingtype=MT1#301 persentryper=u11#11 meetingbegintime=2024-05-06 08:00:00 persentryperorg=D01#3001",
            "pers=张三,王五", "#1 persentryper=u13#13");
        // For an unsaved bill, the dialog opens ADDNEW. Its rows are taken from the bill's person
        // rows with the begin time and org D02.
        has(run("open sfc_dailypublicize\naddrow persentry\nset persentryper 12 0\nset meetingbegintime \"2024-05-07 08:00:00\"\nop pers"),
            "sfc_dailypublicize_pers Modal ADDNEW \"日常宣贯单 人员清单\"", "#0 persentryper=u12#12 meetingbegintime=2024-05-07 08:00:00 persentryperorg=D02#3002");
    }

    @Test
    void endMeetingIsForTheOriginatorOfAnAuditedBillAndSavesTheEnd() {
        // Ending is refused for a user who is not the originator and for a bill that is not
        // audited.
        has(run("user 12\nopen sfc_dailypublicize 402\nop end"), "error[sfc_dailypublicize]: 当前用户不是该日常宣贯单的会议发起人");
        has(run("open sfc_dailypublicize 402\nop unaudit\nop end"), "error[sfc_dailypublicize]: 该日常宣贯单不是审核状态");
        String out = run("open sfc_dailypublicize 402\nop end\nset meetingendtime \"2024-05-06 10:00:00\"\nop ok\ndump sfc_dailypublicize 402\n"
            + "open sfc_dailypublicize 402\nop end");
        // The end dialog saves an end of 10:00, which gives 2 hours and status B. Ending again is
        // refused.
        has(out, "closed[sfc_dailypublicize]: page1", "meetingduration=2小时 meetingstatus=B", "meetingendtime=2024-05-06 10:00:00",
            "error[sfc_dailypublicize]: 该日常宣贯单已经会议结束");
    }

    @Test
    void statusChangesSetTheEditabilityOfTheTabPages() {
        // Each status change is checked on page 2: content editable after unaudit, locked with the
        // check column hidden after submit, and locked with it shown after audit.
        String out = run("open sfc_dailypublicize 402\nop unaudit\nfocus page2\nfocus page1\nop submit\nfocus page2\nfocus page1\nop audit\nfocus page2");
        has(out, "enabled {mcentrycontent@0=true}", "visible {mcentryischecked=false}\n  | enabled {mcentrycontent@0=false}",
            "visible {mcentryischecked=true}\n  | enabled {mcentrycontent@0=false}");
    }

    @Test
    void meetingTypeEditsSavesAndDeletesItsTemplate() {
        // The first save of the template is cancelled and the second closes it. The dumps show
        // template 1000016 with status A before deletion and none after.
        String out = run("open sfc_meettype 301\nop edittemplate\ntree tv_mm check 2011\nop ok\nset meetinglocation 一号库\nop save\nop save\n"
            + "dump sfc_dailypublicize 1000016\nop deletetemplate\nanswer yes\nclose\ndump sfc_meettype 301\ndump sfc_dailypublicize 1000016");
        // the template and the meeting type close after edits without asking
        has(out, "> op save\n  closed[sfc_dailypublicize]: page3", "> close\n  closed[sfc_meettype]");
        has(out, "callback=BeforeEditDPubTemplate {\"IsTemplate\":true,\"MeetingModConfigs\":[],\"MeetingTypeID\":301}",
            "sfc_dailypublicize Modal ADDNEW \"日常宣贯单模板\" callback=EditDPubTemplate", "op[sfc_dailypublicize]: save cancelled",
            "visible {bar_deletetemplate=true}\n  | cache keys [DPubTemplateJSON]", "dailymodid=1000016 status=A",
            "dump:   id=1000016 billno=MT1 billstatus=A meetinglocation=一号库", "meetingtype=MT1#301 mcentrytabs_tag=[{\"TabName\":\"安全交底\"",
            "confirm[sfc_meettype]: 确定要删除模板？", "dump:   id=301 number=MT1 name=班前会 project=true status=A\n", "sfc_dailypublicize: none");
        // For type 302, which has template 401, the button reads "查看模板" and the template opens in
        // VIEW.
        has(run("open sfc_meettype 302\nop edittemplate"), "control metadata {\"bar_edittemplate\":{\"text\":{\"zh_CN\":\"查看模板\"}}}",
            "sfc_dailypublicize pk=401 Modal VIEW callback=EditDPubTemplate");
        String noTemplate = run("open sfc_meettype 303\nop edittemplate\nop deletetemplate");
        // Type 303 has no template, so both actions only show a message and nothing fails.
        has(noTemplate, "message[sfc_meettype]: 没有设置模板", "message[sfc_meettype]: 不是暂存状态不能删除模板");
        assertFalse(noTemplate.contains("failed"));
    }
}
