// Stand-in of the platform's time service: the server time (fixed by the system property standin.now, if set).
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.standin.Values;

public class TimeServiceHelper {
    public static Date now() {
        String fixed = System.getProperty("standin.now");
        return fixed == null || fixed.isEmpty() ? new Date() : Values.date(fixed);
    }
}
