// Stand-in of the platform's empty-value marker for filters (the plug-ins only test a value for it).
package kd.bos.orm.query;

import java.io.Serializable;

public final class QEmptyValue implements Serializable {
    private QEmptyValue() {
    }
}
