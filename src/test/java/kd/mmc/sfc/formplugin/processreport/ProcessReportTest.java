/*
 * Drives process report 901 through scripted form sessions, then checks the printed output, the
 * open form's model and the stored rows. The run helper logs in, loads the data and opens the
 * bill. Later r.run calls go on with the same Runner, so value reads the top form as the last
 * script left it. eq compares BigDecimals by value, and row loads a stored entry, so tests can see
 * what save, draft, delete, audit and unaudit write back to the routing, production order and MRO
 * order.
 */
package kd.mmc.sfc.formplugin.processreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Runner;
import kd.bos.standin.Store;

/** The process report's jobs (report 901 of routing 701, order 801, MRO order 851), driven as a person would. */
class ProcessReportTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Runner that keeps its
     * forms across its run calls.
     */
    private final Runner r = new Runner();

    private String run(String script) {
        return r.run("user 1 100\ndata processreport/p.json\nopen sfc_processreportbill 901\n" + script);
    }

    private Object value(String field, int row) {
        // Tests pass row -1 for the header fields, such as entryoprno, that follow the current
        // summary row.
        return r.top().getModel().getValue(field, row);
    }

    private static void eq(String expected, Object actual) {
        // compareTo ignores scale, so "3.34" matches 3.340. A value that is not a BigDecimal fails
        // with a ClassCastException.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private static DynamicObject row(String entity, long pk, String entry, int i) {
        // Reads the stored bill rather than the open form, so it shows only what the operations
        // have written.
        return Store.load(entity, pk).getDynamicObjectCollection(entry).get(i);
    }

    @Test
    void openShowsTheFirstRowAndLotFieldsAndFollowsTheOpeningList() {
        String out = run("");
        // Opening shows summary row 0, whose operation number 10 appears on the header.
        assertEquals("10", value("entryoprno", -1));
        // The lot field batchno3 is enabled on in-storage row 0 only.
        assertTrue(out.contains("enabled {batchno3@0=true, batchno3@1=false"));
        // Opened from the list with billFormId sfc_mroprocessreport, the child form gets
        // staffreport=hours.
        assertTrue(r.run("list sfc_processreportbill billFormId=sfc_mroprocessreport\nchild sfc_processreportbill").contains("staffreport=hours"));
        // Opened from a list with isOmSfc set, the bill link opens under the outsourcing report
        // caption.
        assertTrue(r.run("list sfc_processreportbill isOmSfc=\"true\"\nlink billno 901").contains("\"工序委外汇报单\" EDIT"));
    }

    @Test
    void rowsAreNavigatedAndHeaderEditsGoBackToTheRow() {
        // Selecting summary row 1 moves the header to operation 20, and previousentry brings back
        // 10.
        run("row sumentry 1");
        assertEquals("20", value("entryoprno", -1));
        r.run("op previousentry");
        assertEquals("10", value("entryoprno", -1));
        // The header remark goes to row 0, where it was typed, before nextentry moves on. The
        // second nextentry stays on operation 20.
        r.run("set entryremark \"done\"\nop nextentry\nop nextentry");
        assertEquals("done", value("remarks", 0));
        assertEquals("20", value("entryoprno", -1));
    }

    @Test
    void quantitiesGiveBaseQuantitiesAndActivityQuantities() {
        // Completed 3 at rate 10 gives base 30 on the row and on the header. The activity quantity
        // follows at 6.
        run("set completqty 3 0");
        eq("30", value("completbaseqty", 0));
        eq("30", value("entrycompletbaseqty", -1));
        eq("6", value("repactualqty", 0));
        // Qualified 2 on row 1 gives base 10, so the rate on that row is 5.
        r.run("row sumentry 1\nset qualifyqty 2 1");
        eq("10", value("qualifybaseqty", 1));
        // With activity formula 612 set, editing scrap runs the formula. Its failure is a tip
        // naming activity row 1, sequence 1 and operation 10.
        String out = r.run("row sumentry 0\nset actstandardformula 612 0\nset scrapqty 1 0");
        assertTrue(out.contains("tip[sfc_processreportbill]: 工序活动分录第1行活动公式执行失败,请检查公式语法是否正确（工序序列：1；工序号：10）。"));
    }

    @Test
    void workHoursFollowTheTimeSpanAndAreTotalled() {
        // The new close time gives 3.34 consumed hours, which the total takes. actchours shows
        // 200.4, which is 3.34 times 60.
        run("set closetime \"2024-05-06 11:20:00\" 0");
        eq("3.34", value("actconsumedhours", 0));
        eq("3.34", value("totalconsumedhours", 0));
        eq("200.4", value("actchours", 0));
        // A new activity row of type B gets unit hour and operator 501. Its 0.5 hours go to the
        // inspection total, not the consumed total.
        r.run("addrow childreportentity\nset opactivity B 1\nset actconsumedhours 0.5 1");
        assertEquals("hour", ((DynamicObject) value("repworkunit", 1)).getString("number"));
        assertEquals(501L, ((DynamicObject) value("operator", 1)).getPkValue());
        eq("0.5", value("totalinspectionhours", 0));
        // Deleting activity row 0 brings consumed hours and actchours to 0, while actihours stays
        // 30.
        r.run("row childreportentity 0\nop deleteentryuser");
        eq("0", value("totalconsumedhours", 0));
        eq("0", value("actchours", 0));
        eq("30", value("actihours", 0));
    }

    @Test
    void storageFieldsFollowEachOtherAndReworkFillsTheQuantities() {
        // A warehouse with locations enables position3. Changing the warehouse after a location is
        // picked disables the field and clears it.
        assertTrue(run("set warehouse3 401 0").contains("position3@0=true"));
        assertTrue(r.run("set position3 411 0\nset warehouse3 402 0").contains("position3@0=false"));
        assertNull(value("position3", 0));
        // Changing the in-storage org clears the warehouse.
        r.run("set inwarehouseorg3 100 0");
        assertNull(value("warehouse3", 0));
        // Inspection type 1011 and the rework flag fill completed and qualified with 4, base 40.
        r.run("set inspectiontype 1011 0\nset isreworkreport true 0");
        eq("4", value("completqty", 0));
        eq("4", value("qualifyqty", 0));
        eq("40", value("completbaseqty", 0));
    }

    @Test
    void pickersAreLimitedAsTheReportNeeds() {
        // The warehouse picker on row 1 is refused before an in-storage org is set, while row 0
        // offers WH1 and WH2. The position picker is refused until a warehouse with locations is
        // set. An org-type consigner is limited to org 100.
        String out = run("f7 warehouse3 1\nf7 warehouse3 0\nf7 position3 0\nset warehouse3 401 0\nf7 position3 0\nf7 inwarehouseorg3 0"
            + "\nset ownertype3 bos_org 0\nf7 inwarconsigner3 0\nf7 qualityorg 0");
        assertTrue(out.contains("tip[sfc_processreportbill]: 请先填写“入库组织”的值。\n  f7[sfc_processreportbill]: warehouse3 cancelled"));
        assertTrue(out.contains("warehouse3 offers [WH1#401, WH2#402]"));
        assertTrue(out.contains("tip[sfc_processreportbill]: 仓库为空，或此仓库未启用仓位。"));
        assertTrue(out.contains("position3 offers [L1#411, L2#412]"));
        assertTrue(out.contains("inwarehouseorg3 offers [W1#110]"));
        assertTrue(out.contains("inwarconsigner3 picks list bos_org filter [id in [100]] Modal ADDNEW \"核算组织\""));
        assertTrue(out.contains("qualityorg offers [Q1#120]"));
    }

    @Test
    void serialNumberButtonsOpenTheFormForTheCurrentRow() {
        // Each serial number button sends its mode, the material, the quantity and the source
        // bill, with the current summary row's entry id: 911, then 912 after moving to row 1.
        String out = run("item advcontoolbarap checksnnumber\nclose\nrow sumentry 1\nitem advcontoolbarap importsnnumber");
        assertTrue(out.contains("mpdm_serialnumber Modal ADDNEW {\"mode\":\"check\",\"material\":301,\"qty\":1,\"srcbillentity\":\"sfc_processreportbill\",\"srcbillid\":901,\"srcbillno\":\"PR1\",\"srcentryid\":911}"));
        assertTrue(out.contains("{\"mode\":\"import\",\"material\":301,\"qty\":1,\"srcbillentity\":\"sfc_processreportbill\",\"srcbillid\":901,\"srcbillno\":\"PR1\",\"srcentryid\":912}"));
    }

    @Test
    void saveAsksForTheLotAndAuditPassesItsFlag() {
        // Save stops while in-storage row 1 of summary row 1 has no lot.
        assertTrue(run("op save").contains("error[sfc_processreportbill]: 工序汇报单（编号：PR1）汇总明细第1行的完工入库列表第1行，请填写“批号”。\n  op[sfc_processreportbill]: save cancelled"));
        // After audit, editing a remark and closing raises no confirm.
        String out = r.run("set batchno3 1301 0\nop save\nop submit\nop audit\nset remarks x 0\nclose");
        assertFalse(out.contains("error["));
        // Audit passes processreportaudit=true as an option.
        assertTrue(out.contains("op[sfc_processreportbill]: audit {\"processreportaudit\":\"true\"} ok [901]"));
        assertTrue(out.contains("closed[sfc_processreportbill]") && !out.contains("  confirm"));
    }

    @Test
    void saveAndDeleteWriteTheReportedQuantitiesBack() {
        // Saving writes base reported quantities of 10 and 5 to the routing rows and 1 to each
        // tree row of the production order. Deleting takes them back to 0.
        run("set batchno3 1301 0\nop save");
        eq("10", row("sfc_manftech", 701, "oprentryentity", 0).getBigDecimal("pushreportbaseqty"));
        eq("5", row("sfc_manftech", 701, "oprentryentity", 1).getBigDecimal("pushreportbaseqty"));
        eq("1", row("pom_mftorder", 801, "treeentryentity", 0).getBigDecimal("rptqty"));
        eq("1", row("pom_mftorder", 801, "treeentryentity", 1).getBigDecimal("rptqty"));
        r.run("op delete");
        eq("0", row("sfc_manftech", 701, "oprentryentity", 0).getBigDecimal("pushreportbaseqty"));
        eq("0", row("pom_mftorder", 801, "treeentryentity", 0).getBigDecimal("rptqty"));
        eq("0", row("pom_mftorder", 801, "treeentryentity", 1).getBigDecimal("rptqty"));
    }

    @Test
    void aSummaryRowWithoutOperationIsLeftOutOfTheOperationWriteBack() {
        // Report 5901 holds a summary row without an operation. After its save, routing row 1
        // shows 5, and audit still brings the MRO row's hours to 3.
        r.run("user 1 100\ndata processreport/p.json\nopen sfc_processreportbill 5901\nop save");
        eq("5", row("sfc_manftech", 701, "oprentryentity", 1).getBigDecimal("pushreportbaseqty"));
        r.run("op submit\nop audit");
        eq("3", row("pom_mroorder", 851, "treeentryentity", 0).getBigDecimal("actualhours"));
    }

    @Test
    void draftStoresTheReportAsItIsAndWritesBackAsSaveDoes() {
        // Draft stores the edited remark as typed and writes back the same quantities as save.
        run("set remarks x 0\nop draft");
        assertEquals("x", row("sfc_processreportbill", 901, "sumentry", 0).getString("remarks"));
        eq("10", row("sfc_manftech", 701, "oprentryentity", 0).getBigDecimal("pushreportbaseqty"));
        eq("1", row("pom_mftorder", 801, "treeentryentity", 1).getBigDecimal("rptqty"));
    }

    @Test
    void auditStartsAndFinishesTheOperationsAndUnauditTakesItBack() {
        // Audit starts routing row 711 and finishes 712 through service operations, setting status
        // E and F with actual times. It also sets the qualified and unreported quantities on the
        // order and brings the MRO hours to 3.
        String out = run("op submit\nop audit");
        assertTrue(out.contains("service op: donothing_start sfc_manftech [701]") && out.contains("\"operateOption\":\"[711]\"} ok"));
        assertTrue(out.contains("service op: donothing_finish sfc_manftech [701]") && out.contains("\"operateOption\":\"[712]\"} ok"));
        DynamicObject started = row("sfc_manftech", 701, "oprentryentity", 0);
        assertEquals("E", started.getString("oprstatus"));
        assertEquals("2024-05-06 08:00", String.format("%tF %<tR", started.getDate("opractualbegintime")));
        DynamicObject finished = row("sfc_manftech", 701, "oprentryentity", 1);
        assertEquals("F", finished.getString("oprstatus"));
        assertEquals("2024-05-06 00:00", String.format("%tF %<tR", finished.getDate("opractualfinishtime")));
        DynamicObject order = row("pom_mftorder", 801, "treeentryentity", 0);
        eq("1", order.getBigDecimal("qualifiedqty"));
        eq("4", order.getBigDecimal("unreportqty"));
        eq("1", row("pom_mftorder", 801, "treeentryentity", 1).getBigDecimal("qualifiedqty"));
        eq("3", row("pom_mroorder", 851, "treeentryentity", 0).getBigDecimal("actualhours"));
        // Unaudit sets row 712 back to E, restores unreported 5 and brings the MRO hours back to
        // 1.
        assertTrue(r.run("op unaudit").contains("\"operateOption\":\"[712]\"} ok"));
        assertEquals("E", row("sfc_manftech", 701, "oprentryentity", 1).getString("oprstatus"));
        eq("5", row("pom_mftorder", 801, "treeentryentity", 0).getBigDecimal("unreportqty"));
        eq("1", row("pom_mroorder", 851, "treeentryentity", 0).getBigDecimal("actualhours"));
    }

    @Test
    void aFullyReportedOperationFinishesAndAChargeOffTakesHoursBack() {
        // Qualified 2 on row 0 reports operation 711 fully, so audit finishes 711 as well as 712.
        String out = run("set qualifyqty 2 0\nop submit\nop audit");
        assertTrue(out.contains("donothing_finish sfc_manftech [701]") && out.contains("\"operateOption\":\"[711,712]\"} ok"));
        assertEquals("F", row("sfc_manftech", 701, "oprentryentity", 0).getString("oprstatus"));
        // A charge-off report starts no operation and takes its hours back, leaving the MRO row at
        // -1.
        out = run("set ischargeoff true\nop submit\nop audit");
        assertFalse(out.contains("donothing_start"));
        eq("-1", row("pom_mroorder", 851, "treeentryentity", 0).getBigDecimal("actualhours"));
    }
}
