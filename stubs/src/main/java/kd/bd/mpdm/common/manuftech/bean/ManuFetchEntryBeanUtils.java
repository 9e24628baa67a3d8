// Replacement of the mpdm module's builder of an operation entry's actual time window from report rows.
package kd.bd.mpdm.common.manuftech.bean;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;

public class ManuFetchEntryBeanUtils {
    /** min = the earliest row's repactualbegintime, max = the latest row's repactualfinishtime; the report date when absent. */
    public static ManuFetchEntryBean buildBean(Long oprEntryId, Optional<DynamicObject> minRow, Optional<DynamicObject> maxRow, Date reportDate) {
        ManuFetchEntryBean bean = new ManuFetchEntryBean();
        bean.setOprEntry(oprEntryId);
        bean.setMin(minRow.map(r -> r.getDate("repactualbegintime")).orElse(reportDate));
        bean.setMax(maxRow.map(r -> r.getDate("repactualfinishtime")).orElse(reportDate));
        return bean;
    }
}
