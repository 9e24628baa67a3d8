// Replacement of the mpdm module's quality-org service: the quality orgs that an org's stored org relations give.
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OrderQualityOrgService {
    /** The to-orgs of view viewType related to the org by bos_orgrelation rows whose flag field (e.g. fisqc) is set. */
    public static List<Long> queryFisqcRangeList(Long orgId, String flagField, String viewType) {
        List<Long> ids = new ArrayList<>();
        QFilter f = new QFilter("fromorg", "=", orgId).and(new QFilter("toviewtype", "=", viewType))
            .and(new QFilter(flagField, "=", true));
        for (DynamicObject rel : Store.find("bos_orgrelation", new QFilter[]{f})) {
            Long id = rel.getLong("toorg_id");
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
