// Stand-in of the platform's empty-value marker for filters: matches null, empty text and a zero id.
package kd.bos.orm.query;

import java.io.Serializable;

public final class QEmptyValue implements Serializable {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "<empty>";
    }
}
