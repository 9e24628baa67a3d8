/*
 * Drives production transfer bill 1001 and the transfer list through scripted sessions, checking
 * output, converted quantities in the model, and the unbackflush, backflushout and audit
 * operations. Each test has its own Runner, and eq reads the top form's model, so it sees the
 * state left by the last run call.
 */
package kd.mmc.sfc.formplugin.protransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Runner;

/** The production transfer bill and its list (bills 1001-1003 of p.json), driven as a person would. */
class ProtransferTest {
    private final Runner r = new Runner();

    private String run(String script) {
        return r.run("user 1 100\ndata processreport/p.json\n" + script);
    }

    private void eq(String expected, String field, int row) {
        // Row -1 reads header fields such as conformityqty1, and a value that is not a BigDecimal
        // fails the cast.
        BigDecimal v = (BigDecimal) r.top().getModel().getValue(field, row);
        assertEquals(0, new BigDecimal(expected).compareTo(v), field + ": " + v);
    }

    @Test
    void billShowsTheOutRowConvertsQuantitiesAndRunsItsOperations() {
        String out = run("open sfc_protransferbill 1001\nrow inentryentity 0");
        // Selecting an in row hides the inspection fields that the out row shows.
        assertTrue(out.contains("visible {inspectionbaseqty1=true, inspectiontype1=true, pushinspectionbaseqty1=true, qualityorg1=true, tabpageap3=true}"));
        assertTrue(out.endsWith("~ visible {inspectionbaseqty1=false, inspectiontype1=false, pushinspectionbaseqty1=false, qualityorg1=false, tabpageap3=false}\n"));
        // Transfer 2 and qualified 2 give base 20 each at rate 10, and receive 1 brings conformity
        // to 3, base 30. The header quality org 110 goes to row 0, and its picker offers only org
        // 120.
        out = r.run("row outentryentity 0\nset transferqty1 2\nset qualifyqty 2\nset receiveqty 1\nset qualityorg1 110\nf7 qualityorg1");
        eq("20", "transferbaseqty", 0);
        eq("20", "outqualifybaseqty", 0);
        eq("30", "conformitybaseqty", 0);
        eq("3", "conformityqty", 0);
        eq("3", "conformityqty1", -1);
        assertEquals(110L, ((DynamicObject) r.top().getModel().getValue("qualityorg", 0)).getPkValue());
        assertTrue(out.contains("qualityorg1 picks list bos_org filter [id in [120]] Modal ADDNEW {\"isIncludeAllSub\":true}"));
        // unbackflush sends both selected entry ids, backflushout pushes PT1, and audit is
        // followed by a refresh.
        out = r.run("row outentryentity 0 1\nop unbackflush\nop backflushout\nclose\nop submit\nop audit");
        assertTrue(out.contains("unbackflush (donothing) {\"unBackFlushEntryPks\":\"[1011,1012]\"} ok"));
        assertTrue(out.contains("show[sfc_protransferbill]: im_mdc_mftbackflushbill") && out.contains("\"billnos\":[\"PT1\"],\"org\":100}"));
        assertTrue(out.contains("audit ok [1001]\n  op[sfc_protransferbill]: refresh ok"));
    }

    @Test
    void anInRowWhoseOutRowIsDeletedClearsTheHeader() {
        // Deleting out row 1 and then selecting an in row does not fail and leaves the header
        // quality org empty.
        String out = run("open sfc_protransferbill 1001\ndelrow outentryentity 1\nrow inentryentity 0");
        assertFalse(out.contains("failed"));
        assertNull(r.top().getModel().getValue("qualityorg1"));
    }

    @Test
    void aNewBillConvertsTheQuantitiesOfItsFirstOutRow() {
        // On a new bill, header transfer quantity 2 is converted on the first out row at rate 10.
        run("open sfc_protransferbill\naddrow outentryentity\nset outprocessplan 701 0\nset outprocessid 711 0\nset transferqty 2 0\nset transferqty1 2");
        eq("20", "transferbaseqty", 0);
        eq("20", "transferbaseqty1", -1);
    }

    @Test
    void listKeepsTransferTypeElevenAndBackflushesOneOrgOnly() {
        // The protransfer bill type filters on transfer type 11 and the user's org 100.
        assertTrue(run("list sfc_protransferbill billtype=protransfer").contains("filter [outentryentity.transfertype = '11', org = 100]"));
        // Entries of 1001 and bill 1002 back flush together as PT1 and PT2. Bill 1001 together
        // with 1003 is refused because the production orgs differ.
        String out = r.run("list sfc_protransferbill\nrow 1001/1011 1001/1012 1002\nop unbackflush\nop backflushout\nclose\nfilter org.id [100,110]\nrow 1001 1003\nop backflushout");
        assertTrue(out.contains("{\"unBackFlushEntryPks\":\"[1011,1012]\"} ok"));
        assertTrue(out.contains("\"billnos\":[\"PT1\",\"PT2\"],\"org\":100}"));
        assertTrue(out.endsWith("tip[sfc_protransferbill]: 生产组织不同时，不支持批量执行倒冲领料。\n  op[sfc_protransferbill]: backflushout cancelled\n"));
    }
}
