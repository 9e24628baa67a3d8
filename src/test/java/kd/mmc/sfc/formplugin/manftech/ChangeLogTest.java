/*
 * Tests the change-log actions of the manftech list and bill, the X bill and its list, the log
 * list and the markdown log form, plus the publicize list's rights error. Each run starts a new
 * Runner as user 1 in org 100 over changelog.json and returns the transcript for substring checks.
 */
package kd.mmc.sfc.formplugin.manftech;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

/** The change-log jobs of manftech and its X bill, the log list and the log form, driven as a person would. */
class ChangeLogTest {
    private static String run(String script) {
        return new Runner().run("user 1 100\ndata manftech/changelog.json\n" + script);
    }

    @Test
    void logFormShowsTheMdlogTextOrLeavesTheMarkdownAlone() {
        // The mdlog parameter fills the markdown control. Without it, nothing is printed for
        // markdownap.
        assertTrue(run("open sfc_mdlogshow mdlog=\"# a\"").contains("| markdownap: # a"));
        assertFalse(run("open sfc_mdlogshow").contains("markdownap"));
    }

    @Test
    void manftechListOpensTheLogsOfTheDistinctSelectedBills() {
        // Selecting 12, 11, 12 passes [12,11]: the duplicate is dropped and first-seen order is
        // kept. The log list then filters on those ids.
        String out = run("list sfc_manftech\nrow 12 11 12\nop changelog");
        assertTrue(out.contains("show[sfc_manftech]: list sfc_xmanftechlog MainNewTabPage ADDNEW {\"srcbillids\":[12,11]}"));
        assertTrue(out.contains("| filter [srcbillid in [12, 11]]"));
        // With no row selected, no log list is shown.
        assertFalse(run("list sfc_manftech\nop changelog").contains("show["));
    }

    @Test
    void xListOpensTheLogsOfTheSelectedXBills() {
        String out = run("list sfc_xmanftech\nrow 23 21\nop changelog");
        assertTrue(out.contains("{\"xbillids\":[23,21]}"));
        // The log list shows the logs whose xbillid is 21 or 23.
        assertTrue(out.contains("| row id=31 srcbillid=11 xbillid=21\n  | row id=33 srcbillid=12 xbillid=23\n"));
    }

    @Test
    void manftechBillOpensItsLogList() {
        String out = run("open sfc_manftech 12\nop changelog");
        assertTrue(out.contains("| filter [srcbillid in [12]]\n  | row id=32 srcbillid=12 xbillid=22\n  | row id=33"));
    }

    @Test
    void xBillShowsItsStoredLogOrTellsThereIsNone() {
        // Bill 23 opens its stored log in the modal form. A newly saved bill only gets the no-log
        // tip, and bill 22 shows nothing.
        assertTrue(run("open sfc_xmanftech 23\nop changelog").contains("show[sfc_xmanftech]: sfc_mdlogshow Modal ADDNEW {\"mdlog\":\"# log 23\"}"));
        String none = run("open sfc_xmanftech\nop save\nop changelog");
        assertTrue(none.contains("tip[sfc_xmanftech]: 无变更日志可查看。"));
        assertFalse(run("open sfc_xmanftech 22\nop changelog").contains("show["));
    }

    @Test
    void logListShowsTheDetailOfTheFocusedLog() {
        String out = run("list sfc_xmanftechlog\nrow 32 31\nop changedetail");
        // Of rows 32 and 31, the detail shown is "# log 21", which matches row 31, the last row
        // named.
        assertTrue(out.contains("| markdownap: # log 21"));
        // a log deleted from another list page while this one still shows it
        assertTrue(run("list sfc_xmanftechlog\nlist sfc_xmanftechlog\nrow 32\nop delete\nclose\nrow 32\nop changedetail")
            .contains("tip[sfc_xmanftechlog]: 无变更日志可查看。"));
    }

    @Test
    void publicizeCountListTellsOfTheMissingRightAndListsTheTemplateFreeBillsOfTheOrgsShown() {
        String out = run("list sfc_dailypublicize isExistData=\"false\" filterOrg=一厂\nfilter org.id [200]");
        // isExistData false produces the missing-query-right error naming the org from filterOrg.
        assertTrue(out.contains("error[sfc_dailypublicize]: 无【一厂】下“日常宣贯单”的“查询”权限，请联系管理员。"));
        // The list first filters non-template bills of org 100. After filtering on org 200, the
        // transcript must end with bill DP1 of org 200.
        assertTrue(out.endsWith("| filter [istemplate = '0', org = 100]\n> filter org.id [200]\n  ~ filter [org.id = 200, istemplate = '0']\n"
            + "  ~ row id=41 billno=DP1 istemplate= org=200\n"));
        assertFalse(run("list sfc_dailypublicize isExistData=true filterOrg=一厂").contains("error["));
    }
}
