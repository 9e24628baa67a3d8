// Replacement of the mpdm module's page-scoped object cache.
package kd.bd.mpdm.common.gantt.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GanttBigObjectCache {
    private static final Map<String, Map<String, Object>> PAGES = new ConcurrentHashMap<>();

    public static void put(String pageId, String key, Object value) {
        PAGES.computeIfAbsent(pageId, k -> new HashMap<>()).put(key, value);
    }

    public static Object get(String pageId, String key) {
        Map<String, Object> page = PAGES.get(pageId);
        return page == null ? null : page.get(key);
    }
}
