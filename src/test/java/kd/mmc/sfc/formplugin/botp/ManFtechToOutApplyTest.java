package kd.mmc.sfc.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

/** Routing 701 (org 100, company currency CNY) pushed to an outsourcing application. */
class ManFtechToOutApplyTest {
    @Test
    void pushGivesCurrencyPurchaseUnitsAndSequenceEntries() {
        String out = new Runner().run("user 1 100\ndata processreport/p.json\nlist sfc_manftech\nrow 701/711 701/712\npush pm_outapplybill");
        assertTrue(out.contains("currency=CNY#1"));
        assertTrue(out.contains("#0 workproplanseqid=721 workproplanid=701 unit=box#2 workproplanseq=1"));
        assertTrue(out.contains("#1 workproplanseqid=722 workproplanid=701 unit=box#2 workproplanseq=2"));
    }
}
