/*
 * Runs one scripted session on bill 1101 and checks the log text and the model values: docbilltype
 * is locked, each row gets a unit and a base quantity, a repeated operation is refused on submit,
 * and docbilltype is open on a new bill.
 */
package kd.mmc.sfc.formplugin.resourceadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.standin.Runner;

/** The resource adjustment bill (1101 of p.json: rows of routing operations 711 and 712), driven as a person would. */
class ResourcesAdjustTest {
    @Test
    void rowsTakeUnitAndBaseQuantityAndARepeatedOperationIsRefused() {
        Runner r = new Runner();
        // Row 1 gets operation 711, which repeats an operation already on the bill, so the submit
        // at the end must fail.
        String out = r.run("user 1 100\ndata processreport/p.json\nopen sfc_resourcesadjust 1101\nf7 ecostcenter\nset repactivity 601 0"
            + "\nset adjustqty 2 0\nset adjustqty 3 1\nset manftechentry 711 1\nop submit");
        IDataModel m = r.top().getModel();
        assertTrue(out.contains("enabled {docbilltype=false}"));
        assertTrue(out.contains("ecostcenter picks list bd_costcenter Modal ADDNEW"));
        assertEquals("minute", ((DynamicObject) m.getValue("unit", 0)).getString("number"));
        // compareTo ignores scale, which equals would not; quantity 2 gives base 20, and quantity
        // 3 on row 1 gives 15.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) m.getValue("adjustbaseqty", 0)));
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) m.getValue("adjustbaseqty", 1)));
        assertTrue(out.contains("failed: kd.bos.exception.KDBizException: 第1行工序分录重复，请删除。"));
        // Clearing the quantity must clear its base quantity too, to null rather than to zero.
        r.run("set adjustqty null 1");
        assertNull(m.getValue("adjustbaseqty", 1));
        assertTrue(r.run("open sfc_resourcesadjust").contains("enabled {docbilltype=true}"));
    }
}
