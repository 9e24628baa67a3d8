package kd.mmc.sfc.business.manuftech;

import java.math.BigDecimal;
import java.util.Map;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序计划单位换算，与工序单位助手同一实现
 */
public class SfcTechnicsHelper {

    /**
     * <p>工序行的单位换算数据（物料、工序单位、基本单位、换算率）</p>
     * @param bill 工序计划 sfc_manftech
     * @param oprRow 工序分录行 oprentryentity
     * @return 换算数据
     */
    public static Map<String, Object> getManftechMap(DynamicObject bill, DynamicObject oprRow) {
        return OprUnitHelper.getManftechMap(bill, oprRow);
    }

    /**
     * <p>根据单位换算到基本单位下的数量</p>
     * @param map 换算数据
     * @param qty 工序单位数量
     * @return 基本单位数量
     */
    public static BigDecimal getBaseQty(Map<String, Object> map, BigDecimal qty) {
        return OprUnitHelper.getBaseQty(map, qty);
    }
}
