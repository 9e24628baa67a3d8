/*
 * Runs scripted sessions that log in as user 1 in org 100, load processreport/p.json, select
 * sfc_manftech rows written as plan/entry, and push them to pm_outapplybill. Each test checks the
 * printed text of the pushed bill.
 */
package kd.mmc.sfc.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

/** Routing 701 (org 100, company currency CNY) pushed to an outsourcing application. */
class ManFtechToOutApplyTest {
    @Test
    void pushGivesCurrencyPurchaseUnitsAndSequenceEntries() {
        // Rows 711 and 712 of plan 701 become entries #0 and #1, each linked to its sequence entry
        // 721 or 722.
        String out = new Runner().run("user 1 100\ndata processreport/p.json\nlist sfc_manftech\nrow 701/711 701/712\npush pm_outapplybill");
        assertTrue(out.contains("currency=CNY#1"));
        assertTrue(out.contains("#0 workproplanseqid=721 workproplanid=701 unit=box#2 workproplanseq=1"));
        assertTrue(out.contains("#1 workproplanseqid=722 workproplanid=701 unit=box#2 workproplanseq=2"));
    }

    @Test
    void eachPlanGetsItsOwnProcessOfASharedSequence() {
        // Routing 702 reuses sequence "1", so entry 731 must resolve to 741 of its own plan, not
        // to 721 of plan 701.
        String out = new Runner().run("user 1 100\ndata processreport/p.json\ndata {\"sfc_manftech\":[{\"id\":702,\"org\":100,"
            + "\"oprentryentity\":[{\"id\":731,\"oprprocessseq\":\"1\"}],\"proentryentity\":[{\"id\":741,\"processseq\":\"1\"}]}]}\n"
            + "list sfc_manftech\nrow 701/711 702/731\npush pm_outapplybill\nclose");
        assertTrue(out.contains("#0 workproplanseqid=741 workproplanid=702"), out);
        assertTrue(out.contains("#0 workproplanseqid=721 workproplanid=701"), out);
    }
}
