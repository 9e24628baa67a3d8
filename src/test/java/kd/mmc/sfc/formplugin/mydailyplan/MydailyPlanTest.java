package kd.mmc.sfc.formplugin.mydailyplan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;

/** The worker's daily plan jobs, driven from the plan list as a person would. */
class MydailyPlanTest {
    @BeforeAll
    static void clock() {
        System.setProperty("standin.now", "2024-05-10 09:00:00");
    }

    private static String run(String user, String script) {
        return Runner.script("user " + user + " 1\ndata mydailyplan/data.json\nlist sfc_dailyplan_user\n" + script);
    }

    @Test
    void checkUsersArePickedByRangeAndAddedWithTheirRows() {
        String out = run("11", "row 701/721\nop checkusers\nf7 mulhispersion 0\nset mulhispersion [102] 0\nclick btnok\n"
            + "dump sfc_dailyplan 701");
        // range A: the inspectors of the user's class group
        assertTrue(out.contains("filter [user in [12, 13]]"), out);
        assertTrue(out.contains("mulcheckuser=[P2#102]"), out);
        assertTrue(out.contains("jobsrctype=B issure=B userincharge=P2#102 handoveruser=P1#101"), out);
    }
}
