// Stand-in of the platform's list data provider: the rows of the listed entity that pass the list's filters.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class ListDataProvider {
    private String entityId;
    private List<String> columns;
    private List<QFilter> filters;
    private String orderBy;

    /** Set by the list before it asks for data. */
    public void setContext(String entityId, List<String> columns, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.columns = columns;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** Rows start..start+limit: one per bill (or entry row when a column names an entry), with id and the columns. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection flat = Query.query(entityId, "id," + String.join(",", columns),
            filters.toArray(new QFilter[0]), orderBy == null ? "id" : orderBy, 0);
        DynamicObjectType type = new DynamicObjectType(entityId);
        type.addProperty(new DynamicProperty("id", "object"));
        for (String c : columns) {
            type.addProperty(new DynamicProperty(c, "object"));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (int i = start; i < flat.size() && (limit <= 0 || i < start + limit); i++) {
            DynamicObject r = new DynamicObject(type);
            r.set("id", flat.get(i).get("id"));
            for (String c : columns) {
                r.set(c, flat.get(i).get(c));
            }
            rows.add(r);
        }
        return rows;
    }
}
