/*
 * Loads routing data (sfc_manftech) for a set of operation-entry IDs. selectProperties reads an
 * entity's metadata and builds a comma-separated select list of header fields plus one level of
 * entry fields. getManftechByEntryId passes that list to BusinessDataServiceHelper.load, filtered
 * to routings that contain any of the IDs. It then hands each requested entry, together with its
 * routing, to OprUnitHelper.getManftechMap and keys the result by the entry's ID.
 */
package kd.mmc.sfc.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 订单及工艺路线查询工具类
 */
public class QueryOrderUtil {

    /**
     * <p>实体的查询字段：表头字段及各分录字段（分录标识.字段），逗号分隔，末尾无逗号</p>
     * @param entityNumber 实体标识，如 sfc_manftech
     * @return 查询字段
     */
    public static String selectProperties(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> fields = new ArrayList<>(64);
        for (IDataEntityProperty property : entityType.getProperties()) {
            // An entry property contributes each of its child fields as "entry.field" instead of
            // its own name, and entries nested inside an entry are skipped, so only one level is
            // selected. For example, header field billno and entry oprentryentity with field id
            // give "billno,oprentryentity.id".
            if (property instanceof EntryProp) {
                for (IDataEntityProperty entryProperty : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (!(entryProperty instanceof EntryProp)) {
                        fields.add(property.getName() + '.' + entryProperty.getName());
                    }
                }
            } else {
                fields.add(property.getName());
            }
        }
        return String.join(",", fields);
    }

    /**
     * <p>按工艺路线工序分录ID查询工序的单位换算信息</p>
     * @param oprEntryIds 工序分录ID
     * @return 工序分录ID → OprUnitHelper.getBaseQty 所用的单位信息；没有ID时为空，未找到的ID没有键
     */
    public static Map<Long, Map<String, Object>> getManftechByEntryId(Set<Long> oprEntryIds) {
        Map<Long, Map<String, Object>> manftechMaps = new HashMap<>(16);
        // No query is made when there are no IDs; the caller gets an empty, modifiable map.
        if (oprEntryIds == null || oprEntryIds.isEmpty()) {
            return manftechMaps;
        }
        // The filter matches whole routings that have at least one listed entry, so their other
        // entries are loaded as well.
        DynamicObject[] manftechs = BusinessDataServiceHelper.load("sfc_manftech", selectProperties("sfc_manftech"),
                new QFilter[] {new QFilter("oprentryentity.id", "in", oprEntryIds)});
        for (DynamicObject manftech : manftechs) {
            for (DynamicObject oprEntry : manftech.getDynamicObjectCollection("oprentryentity")) {
                // Only the requested entries are kept; other entries of the same routing are not
                // put into the map.
                if (oprEntryIds.contains(oprEntry.getLong("id"))) {
                    manftechMaps.put(oprEntry.getLong("id"), OprUnitHelper.getManftechMap(manftech, oprEntry));
                }
            }
        }
        return manftechMaps;
    }
}
