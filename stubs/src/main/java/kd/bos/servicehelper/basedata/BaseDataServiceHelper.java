// Stand-in of the platform's base-data service: a company's accounting info from its bos_org record.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class BaseDataServiceHelper {
    /** {"baseCurrencyID": the company's base currency}, empty when the company or its currency is unknown. */
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject company = companyId == null ? null : Store.load("bos_org", companyId);
        if (company != null && company.getLong("basecurrency_id") != 0L) {
            info.put("baseCurrencyID", company.getLong("basecurrency_id"));
        }
        return info;
    }
}
