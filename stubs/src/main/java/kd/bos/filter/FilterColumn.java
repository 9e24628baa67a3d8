// Stand-in of the platform's common filter column of a list's filter panel: its field and default values.
package kd.bos.filter;

import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private Object defaultValue;
    private List<Object> defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @SuppressWarnings("unchecked")
    public void setDefaultValues(List<?> defaultValues) {
        this.defaultValues = (List<Object>) defaultValues;
    }
}
