// Stand-in of the platform's list view: the rows of an entity that pass the list's filters, the selection, the list plug-ins.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Session;
import kd.bos.standin.Values;

public class ListView extends FormView implements IListView {
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ListView(Session session, ListShowParameter param, FormView parent) {
        super(session, param, parent, param.getBillFormId(), "listplugins");
        JSONArray cols = meta.getJSONArray("filtercolumns");
        for (int i = 0; cols != null && i < cols.size(); i++) {
            filterColumns.add(new FilterColumn(cols.getString(i)));
        }
    }

    @Override
    protected void loadData() {
        EventObject e = new EventObject(this);
        fire(p -> p.afterCreateNewData(e));
        FilterContainerInitArgs args = new FilterContainerInitArgs(filterColumns);
        list(p -> p.filterContainerInit(args));
    }

    @Override
    protected void bind() {
        super.bind();
        refresh();
        // the rows the opener preselected by pk (setSelectedRows) come checked, among the rows shown
        Object[] pks = ((ListShowParameter) param).getSelectedRows();
        ListSelectedRowCollection checked = new ListSelectedRowCollection();
        for (DynamicObject r : rows) {
            if (pks != null && Arrays.stream(pks).anyMatch(pk -> Values.toLong(pk) == Values.toLong(r.get("id")))) {
                checked.add(new ListSelectedRow(r.get("id")));
            }
        }
        if (!checked.isEmpty()) {
            billList().setSelectedRows(checked);
        }
    }

    private void list(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Reads the rows again: setFilter, beforeCreateListDataProvider, then the provider's data. */
    @Override
    public void refresh() {
        List<QFilter> given = new ArrayList<>(((ListShowParameter) param).getListFilterParameter().getQFilters());
        controlFilters.getFilters().forEach((path, values) -> given.add(values.size() == 1
            ? new QFilter(path, "=", values.get(0)) : new QFilter(path, "in", values)));
        SetFilterEvent sfe = new SetFilterEvent(this, given);
        // a bill list's main org: the login org, unless the person chose orgs in the filter panel
        if (!"basedata".equals(meta.getString("kind")) && Meta.entity(getBillFormId()).getProperty("org") != null
            && !controlFilters.getFilters().containsKey("org.id")) {
            sfe.setMainOrgQFilter(new QFilter("org", "=", RequestContext.get().getOrgId()));
        }
        list(p -> p.setFilter(sfe));
        filters = sfe.allFilters();
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        list(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setContext(getBillFormId(), columns(), filters, meta.getString("listorder"));
        // Limit 0 reads every matching row at once, with no paging, unlike the platform's list,
        // which loads its rows a page at a time.
        rows = provider.getData(0, 0);
    }

    /** The list's columns: "listfields" of the entity's metadata, or its number/name or bill number and status. */
    public List<String> columns() {
        JSONArray cols = meta.getJSONArray("listfields");
        List<String> list = new ArrayList<>();
        if (cols != null) {
            cols.forEach(c -> list.add(String.valueOf(c)));
        } else if ("bill".equals(meta.getString("kind"))) {
            list.add("billno");
            list.add("billstatus");
        } else if ("basedata".equals(meta.getString("kind"))) {
            list.add("number");
            list.add("name");
        }
        return list;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The person chooses values in the filter panel: kept in the control filters and applied as "path in values". */
    public void choose(String path, List<Object> values) {
        controlFilters.setFilter(path, values);
        refresh();
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    protected Control newControl(String key) {
        if ("billlistap".equals(key) && (meta.getJSONObject("controls") == null || !meta.getJSONObject("controls").containsKey(key))) {
            BillList list = new BillList();
            list.getColumns().addAll(columns());
            return list;
        }
        if ("filtercontainerap".equals(key)) {
            return new FilterContainer();
        }
        return super.newControl(key);
    }

    public BillList billList() {
        return getControl("billlistap");
    }

    @Override
    public String getFormId() {
        return param.getFormId();
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) param).getBillFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return billList().getSelectedRows();
    }
}
