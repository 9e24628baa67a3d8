package kd.mmc.sfc.formplugin.dailyplan;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Runner;

/** Drives the daily-plan workbench (DailyPlanEdit) as a planner would, on 2030-01-07 09:00 (window 01-07..01-11). */
abstract class WorkbenchTestBase {
    /** Cells of the two-shift scheme: 01-07 08:00, 01-07 13:00, 01-08 13:00. */
    static final long MON_AM = 1894003200000L, MON_PM = 1894021200000L, TUE_PM = 1894107600000L;
    static final String OPEN = "user 100 1\ndata dailyplan/workbench.json\nopen sfc_dailyplan_workbench\n";
    Runner r;

    @BeforeEach
    void now() {
        System.setProperty("standin.now", "2030-01-07 09:00:00");
    }

    @AfterEach
    void clock() {
        System.clearProperty("standin.now");
    }

    String run(String script) {
        r = new Runner();
        return r.run(OPEN + script);
    }

    JSONObject calendar(String key) {
        return JSON.parseObject(r.top().getPageCache().get(key));
    }

    /** The task ids in a cell of the main calendar: slot row, day 1..5. */
    List<String> cell(int slot, int day) {
        JSONArray tasks = calendar("calendarData").getJSONArray("tableData").getJSONObject(slot)
                .getJSONObject("row_" + day).getJSONArray("tasks");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < tasks.size(); i++) {
            ids.add(tasks.getJSONObject(i).getString("taskId"));
        }
        return ids;
    }

    String grid(String entry, String field) {
        List<String> values = new ArrayList<>();
        r.top().getModel().getEntryEntity(entry).forEach(row -> values.add(String.valueOf(row.get(field))));
        return String.join(",", values);
    }

    /** The id of the plan made from routing operation 0010 (the task grid's second row after a query). */
    String planOf0010() {
        return String.valueOf(r.top().getModel().getEntryEntity("taskentryentity").get(1).get("dailyplanid"));
    }

}
