// Stand-in of the platform's data-set row: values by field name (case-insensitive).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

import kd.bos.standin.Values;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (values.containsKey(field)) {
            return values.get(field);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field) || e.getKey().toLowerCase(Locale.ROOT).endsWith("." + field.toLowerCase(Locale.ROOT))) {
                return e.getValue();
            }
        }
        return null;
    }

    public String getString(String field) {
        return Values.str(get(field));
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Values.toLong(v);
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.decimal(get(field));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
