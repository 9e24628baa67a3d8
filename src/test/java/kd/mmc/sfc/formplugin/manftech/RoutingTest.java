/*
 * Drives the routing bill sfc_manftech and its list through scripted sessions and checks the text
 * output for backflush picking, outsourcing reports, import and quantity edits. Each test passes
 * its script to the run helper, which puts the same user and routing data in front of it. Bill
 * 4101 is the one whose import and edits compute quantities, and 4102 is the one refused or left
 * unchanged.
 */
package kd.mmc.sfc.formplugin.manftech;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

/** The jobs of the routing bill sfc_manftech and its list, driven as a person would. */
class RoutingTest {
    static String run(String script) {
        // A new Runner is made for each call, and the user and data lines run before the test's
        // own steps.
        return new Runner().run("user 1 100\ndata manftech/routing.json\n" + script);
    }

    @Test
    void backflushPickingOpensForTheBillOrTheSelectedBillsOfOneOrg() {
        // Run from the open bill, the backflush works on that bill alone, giving one billentry row
        // sourced from MT-001.
        assertTrue(run("open sfc_manftech 4101\nop beginworkbfop").contains("| billentry: 1 rows\n  |   #0 srcbillno=MT-001"));
        // After closing, the org filter is widened to 100 and 200 so that 4103 can be selected
        // together with 4101.
        String out = run("list sfc_manftech\nrow 4101 4102\nop beginworkbfop\nclose\nfilter org.id [100,200]\nrow 4101 4103\nop beginworkbfop");
        assertTrue(out.contains("im_mdc_mftbackflushbill MainNewTabPage ADDNEW {\"botp_pushpage\""));
        // Both selected bills go into one push that carries org 100.
        assertTrue(out.contains("\"billnos\":[\"MT-001\",\"MT-002\"],\"org\":100}"));
        // The mixed-org selection ends in this tip.
        assertTrue(out.contains("tip[sfc_manftech]: 生产组织不同时，不支持批量执行倒冲领料。"));
    }

    @Test
    void outsourcingReportOpensWithTheCurrentOperationRow() {
        // The dialog parameters come from the header and from the current operation row: the plan
        // times, supplier, operation number and row status.
        assertTrue(run("open sfc_manftech 4101\nop outpurex").contains("show[sfc_manftech]: sfc_outpurex Modal ADDNEW {\"org\":100,"
            + "\"planbegintime\":\"2024-05-06 08:00:00\",\"planfinishtime\":\"2024-05-07 17:00:00\",\"supplier\":[1001],\"oprno\":[1101],"
            + "\"oprnumber\":\"0010\",\"manftechrowstatus\":\"B\",\"order\":\"MO-001\",\"manftechno\":[4101],\"material\":[501],\"isfromSFC\":\"true\"}"));
        // Bill 4102 has no operation row, so only the tip is shown and no dialog opens.
        String none = run("open sfc_manftech 4102\nop outpurex");
        assertTrue(none.contains("tip[sfc_manftech]: 缺少工序列表分录行。"));
        assertFalse(none.contains("show["));
    }

    @Test
    void importComputesTheRowQuantitiesOfAnInitialBillOnly() {
        String out = run("open sfc_manftech 4101\nimport");
        assertTrue(out.contains("import[sfc_manftech]: ok"));
        // qualified 10 + receive 2 + waste 1 + material 1 + rework 3 + repaired 1; base unit rate 2/1
        for (String v : new String[] {"pushreportqty=18", "oprtotalreportqty=18", "oprtotaljunkqty=2", "oprtotalreportbaseqty=36",
            "oprtotalinbaseqty=40", "reworkreportbaseqty=4", "oprtotaljunkbaseqty=4"}) {
            // Passing v as the message names the value that is missing. For example,
            // oprtotalreportbaseqty is the total of 18 taken at the rate 2, which gives 36.
            assertTrue(out.contains(v), v);
        }
        // Import into a bill whose initialization flag is no is cancelled, and the reason is
        // shown.
        assertTrue(run("open sfc_manftech 4102\nimport").contains("import[sfc_manftech]: cancelled [不允许导入“初始化”为“否”的单据。]"));
    }

    @Test
    void editingAQuantityOfAnInitialBillComputesHeaderAndRow() {
        String out = run("open sfc_manftech 4101\nset oprtotalqualifiedqty1 12");
        // Splitting the output at the row dump marker lets the header fields (suffix 1) and the
        // row fields be checked apart.
        String header = out.substring(out.indexOf("~ id=4101"), out.indexOf("~   #0"));
        String row = out.substring(out.indexOf("~   #0"));
        for (String v : new String[] {"pushreportqty1=20", "oprtotalreportqty1=20", "oprtotaljunkqty1=2", "oprtotalqualifiedbaseqty1=24",
            "pushreportbaseqty1=40"}) {
            assertTrue(header.contains(v), v);
            // The row holds the same value under the name without the trailing 1. Qualified 12
            // instead of 10 raises 18 to 20, and at rate 2 the base becomes 40.
            assertTrue(row.contains(v.replace("1=", "=")), v);
        }
        // On 4102 the same edit computes nothing.
        assertFalse(run("open sfc_manftech 4102\nset oprtotalqualifiedqty1 12").contains("pushreportqty1"));
    }
}
