/*
 * Gathers the ids of every warehouse whose creating org is the given inventory org. It runs one
 * query on bd_warehouse that reads only the id column, and copies the ids into an array in query
 * order.
 */
package kd.mmc.sfc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库帮助类
 */
public class WarehouseHelper {

    /**
     * <p>获取库存组织的全部仓库ID</p>
     * @param inventoryOrgId 库存组织ID
     * @return 仓库ID数组，没有仓库时为空数组
     */
    public static Long[] getAllWarehouseIDs(long inventoryOrgId) {
        DynamicObjectCollection warehouses = QueryServiceHelper.query("bd_warehouse", "id",
                new QFilter[] {new QFilter("createorg", "=", inventoryOrgId)});
        Long[] warehouseIds = new Long[warehouses.size()];
        for (int i = 0; i < warehouseIds.length; i++) {
            DynamicObject warehouse = warehouses.get(i);
            // getLong reads the id column as a primitive long, which is then autoboxed into the
            // Long array.
            warehouseIds[i] = warehouse.getLong("id");
        }
        return warehouseIds;
    }
}
