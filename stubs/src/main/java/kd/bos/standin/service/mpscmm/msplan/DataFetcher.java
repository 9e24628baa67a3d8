// Replacement of the MRO planning app's data fetcher: the stored rows of each data source (msplan_datasource).
package kd.bos.standin.service.mpscmm.msplan;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class DataFetcher {
    private static final String[] IDS = {"department", "project", "trade", "materalregistnum", "mratype"};
    private static final String[] STORED = {"number", "mroorderno", "expdate"};

    /**
     * Per known data source id, its rows: content, the stored number, mroorderno and expdate, and the non-zero ids of
     * department, project, trade, materalregistnum, mratype.
     */
    public Map<Long, JSONArray> getDataMap(Set<Long> dataSourceIds) {
        Map<Long, JSONArray> data = new HashMap<>();
        for (Long id : dataSourceIds) {
            DynamicObject source = Store.load("msplan_datasource", id);
            if (source == null) {
                continue;
            }
            JSONArray rows = new JSONArray();
            for (DynamicObject row : source.getDynamicObjectCollection("entryentity")) {
                JSONObject json = new JSONObject();
                json.put("content", row.getString("content"));
                for (String key : STORED) {
                    if (row.get(key) != null && !"".equals(row.get(key))) {
                        json.put(key, row.get(key));
                    }
                }
                for (String key : IDS) {
                    if (row.getLong(key) != 0L) {
                        json.put(key, row.getLong(key));
                    }
                }
                rows.add(json);
            }
            data.put(id, rows);
        }
        return data;
    }
}
