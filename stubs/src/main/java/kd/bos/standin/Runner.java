// Stand-in helper: the runner, which plays the person at the screen from a script and prints what the person sees.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.botp.Push;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Reads a script, one command a line ('#' starts a comment), and prints after each command what the person
 * sees: the events (messages, notifications, confirm boxes, forms shown, operations) and the top form (in full
 * when another form came on top, else the lines that changed). Run: mvn -q compile exec:java -Dexec.args=FILE.
 */
public class Runner {
    private final Session session;
    private final StringBuilder out = new StringBuilder();
    private FormView lastTop;
    private List<String> lastScreen = new ArrayList<>();

    /** A runner on an empty store, with a new session, as user 1 of org 1. */
    public Runner() {
        Store.reset();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(1L);
        session = new Session();
    }

    public static void main(String[] args) throws IOException {
        String script = args.length == 0 || "-".equals(args[0]) ? new String(System.in.readAllBytes(), StandardCharsets.UTF_8)
            : Files.readString(Path.of(args[0]));
        Runner r = new Runner();
        r.base = args.length == 0 || "-".equals(args[0]) ? Path.of(".") : Path.of(args[0]).toAbsolutePath().getParent();
        System.out.print(r.run(script));
    }

    private Path base = Path.of(".");

    /** The form on top. */
    public FormView top() {
        return session.top();
    }

    /** Runs the commands and returns what was printed for them. */
    public String run(String script) {
        int start = out.length();
        for (String line : script.split("\\r?\\n")) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            out.append("> ").append(l).append('\n');
            try {
                command(words(l));
            } catch (RuntimeException e) {
                session.event(null, "failed", e.toString());
                Throwable c = e;
                while (c.getCause() != null && c.getCause() != c) {
                    c = c.getCause();
                }
                StackTraceElement[] st = c.getStackTrace();
                if (st.length > 0) {
                    session.event(null, "at", st[0].toString());
                }
            }
            print();
        }
        return out.substring(start);
    }

    private static List<String> words(String line) {
        List<String> w = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        int depth = 0;
        for (char c : line.toCharArray()) {
            if (c == '"' && depth == 0) {
                quoted = !quoted;
            }
            if (!quoted && (c == '{' || c == '[')) {
                depth++;
            } else if (!quoted && (c == '}' || c == ']')) {
                depth--;
            }
            if (c == ' ' && !quoted && depth == 0) {
                if (cur.length() > 0) {
                    w.add(cur.toString());
                    cur.setLength(0);
                }
                continue;
            }
            cur.append(c);
        }
        if (cur.length() > 0) {
            w.add(cur.toString());
        }
        return w;
    }

    @SuppressWarnings("unchecked")
    private void command(List<String> w) {
        String cmd = w.get(0);
        FormView top = top();
        switch (cmd) {
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(w.get(1)));
                if (w.size() > 2) {
                    RequestContext.get().setOrgId(Long.parseLong(w.get(2)));
                }
                break;
            case "data":
                Store.loadData(w.get(1).startsWith("{") ? w.get(1) : read(String.valueOf(value(w.get(1)))));
                break;
            case "open":
            case "child": {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(w.get(1));
                int i = 2;
                if (w.size() > 2 && w.get(2).matches("\\d+")) {
                    p.setPkId(Long.parseLong(w.get(2)));
                    i = 3;
                }
                params(p, w, i);
                if ("child".equals(cmd)) {
                    p.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
                    top.showForm(p);
                } else {
                    session.open(p, null);
                }
                break;
            }
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setBillFormId(w.get(1));
                params(p, w, 2);
                session.open(p, null);
                break;
            }
            case "set": {
                String key = w.get(1);
                int row = w.size() > 3 ? Integer.parseInt(w.get(3)) : -1;
                Object value = value(w.get(2));
                BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(top.getControl(key), key, value, row);
                top.fire(p -> p.beforeFieldPostBack(e));
                if (!e.isCancel()) {
                    top.getModel().setValue(key, value, row);
                }
                break;
            }
            case "addrow":
                for (int n = w.size() > 2 ? Integer.parseInt(w.get(2)) : 1; n > 0; n--) {
                    top.getModel().createNewEntryRow(w.get(1));
                }
                break;
            case "delrow": {
                int[] rows = w.subList(2, w.size()).stream().mapToInt(Integer::parseInt).toArray();
                top.getModel().deleteEntryRows(w.get(1), rows);
                break;
            }
            case "row":
                row(top, w);
                break;
            case "click": {
                Control c = top.getControl(w.get(1));
                for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                    l.click(new EventObject(c));
                }
                break;
            }
            case "item": {
                Toolbar bar = top.getControl(w.get(1));
                String opKey = w.size() > 3 ? w.get(3) : top.itemOperation(w.get(1), w.get(2));
                if (opKey == null) {
                    // only an item the toolbar holds can be clicked
                    session.event(top, "failed", "no item " + w.get(2) + " on " + w.get(1));
                    break;
                }
                ItemClickEvent e = new ItemClickEvent(bar, w.get(2), opKey);
                for (ItemClickListener l : new ArrayList<>(bar.getItemClickListeners())) {
                    l.itemClick(e);
                }
                if (!opKey.isEmpty()) {
                    top.invokeOperation(opKey);
                }
                break;
            }
            case "op": {
                OperateOption o = OperateOption.create();
                for (String kv : w.subList(2, w.size())) {
                    o.setVariableValue(kv.substring(0, kv.indexOf('=')), String.valueOf(value(kv.substring(kv.indexOf('=') + 1))));
                }
                top.invokeOperation(w.get(1), o);
                break;
            }
            case "custom": {
                Control c = top.getControl(w.get(1));
                CustomEventArgs e = new CustomEventArgs(c, w.get(1), w.get(2), w.size() > 3 ? w.get(3) : null);
                top.fire(p -> p.customEvent(e));
                break;
            }
            case "link":
                link(top, w.get(1), Integer.parseInt(w.get(2)));
                break;
            case "cell": {
                int row = Integer.parseInt(w.get(2));
                EntryGrid grid = top.getControl(((AbstractFormDataModel) top.getModel()).entryOf(w.get(1)));
                CellClickEvent e = new CellClickEvent(grid, w.get(1), row);
                boolean dbl = w.size() > 3 && "double".equals(w.get(3));
                grid.getCellClickListeners().forEach(l -> {
                    if (dbl) {
                        l.cellDoubleClick(e);
                    } else {
                        l.cellClick(e);
                    }
                });
                break;
            }
            case "f7":
                f7(top, w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
                break;
            case "tab": {
                Tab tab = top.getControl(w.get(1));
                tab.selectTab(w.get(2));
                TabSelectEvent e = new TabSelectEvent(tab, w.get(2));
                new ArrayList<>(tab.getTabSelectListeners()).forEach(l -> l.tabSelected(e));
                break;
            }
            case "tree":
                tree(top, w);
                break;
            case "search": {
                Search s = top.getControl(w.get(1));
                SearchEnterEvent e = new SearchEnterEvent(s, w.size() > 2 ? w.get(2) : "");
                new ArrayList<>(s.getEnterListeners()).forEach(l -> l.search(e));
                break;
            }
            case "answer":
                if (!session.answer(answer(w.get(1)))) {
                    session.event(null, "failed", "no confirm box is open");
                }
                break;
            case "return":
                if (w.size() > 1) {
                    top.returnDataToParent(value(w.get(1)));
                } else if (top instanceof ListView && ((ListShowParameter) top.getFormShowParameter()).isLookUp()) {
                    if (((ListView) top).getSelectedRows().isEmpty()) {
                        // a picker returns only a selection: it stays open
                        session.event(top, "failed", "no row is selected");
                        break;
                    }
                    top.returnDataToParent(((ListView) top).getSelectedRows());
                } else if (top.getMeta().getBooleanValue("returnfields")) {
                    // a dialog whose OK hands its fields back: {field: value} (references as objects)
                    Map<String, Object> fields = new LinkedHashMap<>();
                    DynamicObject data = top.getModel().getDataEntity();
                    for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                        if (!"id".equals(p.getName()) && !(p instanceof EntryProp)) {
                            fields.put(p.getName(), data.get(p.getName()));
                        }
                    }
                    top.returnDataToParent(fields);
                }
                top.close();
                break;
            case "focus": {
                FormView found = null;
                for (FormView v : session.views()) {
                    if (!v.isClosed() && (w.get(1).equals(v.getPageId()) || w.get(1).equals(v.getEntityId()) || w.get(1).equals(v.getFormId()))) {
                        found = v;
                    }
                }
                if (found == null) {
                    throw new IllegalArgumentException("no open form " + w.get(1));
                }
                session.focus(found);
                break;
            }
            case "close":
                top.close();
                break;
            case "show":
                lastScreen = new ArrayList<>();
                lastTop = null;
                break;
            case "filter": {
                List<Object> values = new ArrayList<>();
                for (Object v : (List<Object>) value(w.get(2))) {
                    values.add(v instanceof Integer ? Long.valueOf((Integer) v) : v);
                }
                ((ListView) top).choose(w.get(1), values);
                break;
            }
            case "import": {
                ImportDataEventArgs e = new ImportDataEventArgs(top);
                top.fire(p -> p.afterImportData(e));
                session.event(top, "import", e.isCancel() ? "cancelled " + e.getCancelMessages() : "ok");
                break;
            }
            case "push":
                push(top, w.get(1), w.size() > 2 ? w.get(2) : null);
                break;
            case "dump":
                dump(w.get(1), w.size() > 2 ? w.get(2) : null);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    private String read(String file) {
        try (InputStream in = Runner.class.getClassLoader().getResourceAsStream(file)) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Path p = base.resolve(file);
            return Files.readString(Files.exists(p) ? p : Path.of(file));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** key=value words: custom params (status=VIEW sets the status). */
    private static void params(FormShowParameter p, List<String> w, int from) {
        for (String kv : w.subList(from, w.size())) {
            String k = kv.substring(0, kv.indexOf('='));
            Object v = value(kv.substring(kv.indexOf('=') + 1));
            if ("status".equals(k)) {
                p.setStatus(kd.bos.bill.OperationStatus.valueOf(String.valueOf(v)));
            } else {
                p.setCustomParam(k, v);
            }
        }
    }

    /** A value typed in a script: "text", null, true/false, a whole number (Long), a decimal, JSON {..} or [..], else text. */
    static Object value(String s) {
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        if ("null".equals(s)) {
            return null;
        }
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        if (s.matches("-?\\d{1,18}")) {
            return Long.parseLong(s);
        }
        if (s.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(s);
        }
        if (s.startsWith("{") || s.startsWith("[")) {
            return JSON.parse(s);
        }
        return s;
    }

    private static MessageBoxResult answer(String a) {
        for (MessageBoxResult r : MessageBoxResult.values()) {
            if (r.name().equalsIgnoreCase(a)) {
                return r;
            }
        }
        throw new IllegalArgumentException("answer yes, no, ok or cancel");
    }

    /** row: in a list, select shown bills by pk (pk/entryPk: an entry row); in a form, "row <entry> i [j..]" selects entry rows (entryRowClick). */
    private void row(FormView top, List<String> w) {
        if (top instanceof ListView) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (String pk : w.subList(1, w.size())) {
                long billPk = Long.parseLong(pk.split("/")[0]);
                // only a shown row can be selected
                if (((ListView) top).getRows().stream().noneMatch(x -> Values.toLong(x.get("id")) == billPk)) {
                    session.event(top, "failed", "row " + pk + " is not in the list");
                    continue;
                }
                // "pk/entryPk" selects an entry row of the bill (as a list showing entry rows does)
                ListSelectedRow r = new ListSelectedRow(billPk);
                if (pk.contains("/")) {
                    r.setEntryPrimaryKeyValue(Long.parseLong(pk.split("/")[1]));
                }
                rows.add(r);
            }
            ((ListView) top).billList().setSelectedRows(rows);
            return;
        }
        EntryGrid grid = top.getControl(w.get(1));
        int[] rows = w.subList(2, w.size()).stream().mapToInt(Integer::parseInt).toArray();
        grid.selectRows(rows, rows.length == 0 ? -1 : rows[0]);
        RowClickEvent e = new RowClickEvent(grid, rows.length == 0 ? -1 : rows[0]);
        new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowClick(e));
    }

    /** link: a hyperlink in a list (row = pk of the bill) or in an entry (row = index). */
    private void link(FormView top, String field, int row) {
        if (top instanceof ListView) {
            ListSelectedRow r = new ListSelectedRow((long) row);
            HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(top.getControl("billlistap"), field, row, r));
            top.fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            });
            if (!args.isCancel()) {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(top.getEntityId());
                p.setPkId(r.getPrimaryKeyValue());
                top.showForm(p);
            }
            return;
        }
        EntryGrid grid = top.getControl(((AbstractFormDataModel) top.getModel()).entryOf(field));
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        new ArrayList<>(grid.getHyperLinkClickListeners()).forEach(l -> l.hyperLinkClick(e));
    }

    /** f7: beforeF7Select on the field's listeners, then the picker's filter and the rows it offers. */
    private void f7(FormView top, String field, int row) {
        IDataEntityProperty p = top.getModel().getProperty(field);
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
            : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : field;
        // a basedata field declared {"type": "basedata", "multi": true} in "controls" picks several rows
        JSONObject controls = Meta.json(top.getEntityId()) == null ? null : Meta.json(top.getEntityId()).getJSONObject("controls");
        boolean multi = controls != null && controls.get(field) instanceof JSONObject && controls.getJSONObject(field).getBooleanValue("multi");
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entity, p instanceof MulBasedataProp || multi);
        BasedataEdit edit = top.getControl(field);
        String entry = top.getModel() instanceof AbstractFormDataModel ? ((AbstractFormDataModel) top.getModel()).entryOf(field) : null;
        if (entry != null && row >= 0) {
            // the person opens the picker in that row's cell: the row becomes the entry's current row
            top.getModel().setEntryCurrentRowIndex(entry, row);
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, lsp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            session.event(top, "f7", field + " cancelled");
            return;
        }
        FormShowParameter shown = e.getFormShowParameter();
        if (!(shown instanceof ListShowParameter)) {
            session.event(top, "f7", field + " shows " + Session.describe(shown));
            return;
        }
        ListShowParameter l = (ListShowParameter) shown;
        List<QFilter> filters = l.getListFilterParameter().getQFilters();
        StringBuilder rows = new StringBuilder();
        for (DynamicObject o : Store.find(l.getBillFormId(), filters.toArray(new QFilter[0]))) {
            rows.append(rows.length() == 0 ? "" : ", ").append(label(o));
        }
        session.event(top, "f7", field + " picks " + Session.describe(l));
        session.event(top, "f7", field + " offers [" + rows + "]");
    }

    /** push: the list's selected bills (or the form's bill) pushed to the target; the targets open, or the report shows. */
    private void push(FormView top, String target, String ruleId) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(top.getEntityId());
        args.setTargetEntityNumber(target);
        args.setRuleId(ruleId);
        List<ListSelectedRow> rows = new ArrayList<>();
        if (top instanceof ListView) {
            rows.addAll(((ListView) top).getSelectedRows());
        } else {
            rows.add(new ListSelectedRow(top.getModel().getDataEntity().getPkValue()));
        }
        args.setSelectedRows(rows);
        ConvertOperationResult r = ConvertServiceHelper.push(args);
        if (r.isSuccess()) {
            Push.showMultiTargetBills(top, args, r, false);
        } else {
            Push.showReport(top, args, r);
        }
    }

    private void tree(FormView top, List<String> w) {
        TreeView tv = top.getControl(w.get(1));
        String id = w.get(3);
        TreeNode node = tv.find(id);
        String parent = node == null ? "" : node.getParentid();
        if ("click".equals(w.get(2)) || "dblclick".equals(w.get(2))) {
            TreeNodeEvent e = new TreeNodeEvent(tv, parent, id);
            new ArrayList<>(tv.getTreeNodeClickListeners()).forEach(l -> {
                if ("click".equals(w.get(2))) {
                    l.treeNodeClick(e);
                } else {
                    l.treeNodeDoubleClick(e);
                }
            });
            return;
        }
        boolean check = "check".equals(w.get(2));
        tv.setChecked(id, check);
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(tv, parent, id, check);
        new ArrayList<>(tv.getTreeNodeCheckListeners()).forEach(l -> l.treeNodeCheck(e));
    }

    private void dump(String entity, String pk) {
        List<DynamicObject> list = pk == null ? Store.all(entity) : new ArrayList<>();
        if (pk != null && Store.load(entity, Long.parseLong(pk)) != null) {
            list.add(Store.load(entity, Long.parseLong(pk)));
        }
        List<String> lines = new ArrayList<>();
        for (DynamicObject o : list) {
            lines.add(entity + " " + o.getPkValue());
            object(lines, "  ", o);
        }
        if (lines.isEmpty()) {
            lines.add(entity + ": none");
        }
        lines.forEach(s -> session.event(null, "dump", s));
    }

    // ---- printing

    private void print() {
        for (String e : session.drainEvents()) {
            out.append("  ").append(e.replace("\n", "\\n")).append('\n');
        }
        FormView top = top();
        List<String> screen = top == null ? new ArrayList<>() : screen(top);
        if (top != lastTop) {
            screen.forEach(s -> out.append("  | ").append(s.replace("\n", "\\n")).append('\n'));
            if (top == null) {
                out.append("  | (no form open)\n");
            }
        } else {
            Set<String> old = new LinkedHashSet<>(lastScreen);
            for (String s : screen) {
                if (!old.contains(s)) {
                    out.append("  ~ ").append(s.replace("\n", "\\n")).append('\n');
                }
            }
        }
        lastTop = top;
        lastScreen = screen;
    }

    /** What the person sees of a form: its title, fields and entries, lists rows, control states. */
    public static List<String> screen(FormView v) {
        List<String> lines = new ArrayList<>();
        FormShowParameter p = v.getFormShowParameter();
        String head = v instanceof ListView ? "list " + ((ListView) v).getBillFormId() : v.getFormId();
        lines.add("[" + head + "] " + v.getPageId() + (v.getTitle() == null || v.getTitle().isEmpty() ? "" : " \"" + v.getTitle() + "\"")
            + (v instanceof ListView ? "" : " " + p.getStatus()) + (p.getCustomParams().isEmpty() ? "" : " " + Session.json(p.getCustomParams())));
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            lines.add("filter " + l.getFilters());
            for (FilterColumn c : l.getFilterColumns()) {
                if (c.getDefaultValue() != null || c.getDefaultValues() != null) {
                    lines.add("filter default " + c.getFieldName() + "=" + (c.getDefaultValues() != null ? c.getDefaultValues() : c.getDefaultValue()));
                }
            }
            for (DynamicObject r : l.getRows()) {
                StringBuilder sb = new StringBuilder("row");
                for (IDataEntityProperty prop : r.getDataEntityType().getProperties()) {
                    sb.append(' ').append(prop.getName()).append('=').append(text(r.get(prop.getName())));
                }
                lines.add(sb.toString());
            }
            if (!l.getSelectedRows().isEmpty()) {
                lines.add("selected " + l.getSelectedRows());
            }
        } else {
            object(lines, "", v.getModel().getDataEntity());
        }
        for (Map.Entry<String, Control> c : v.getControls().entrySet()) {
            String d = c.getValue().display();
            if (d != null) {
                lines.add(c.getKey() + ": " + d);
            }
        }
        if (!v.getVisibleStates().isEmpty()) {
            lines.add("visible " + v.getVisibleStates());
        }
        if (!v.getEnableStates().isEmpty()) {
            lines.add("enabled " + v.getEnableStates());
        }
        if (!v.getControlMetadata().isEmpty()) {
            lines.add("control metadata " + Session.json(v.getControlMetadata()));
        }
        if (!v.getPageCache().getAll().isEmpty()) {
            lines.add("cache keys " + new java.util.TreeSet<>(v.getPageCache().getAll().keySet()));
        }
        return lines;
    }

    private static void object(List<String> lines, String indent, DynamicObject o) {
        StringBuilder fields = new StringBuilder();
        List<String[]> entries = new ArrayList<>();
        DynamicObjectType t = o.getDataEntityType();
        for (IDataEntityProperty prop : t.getProperties()) {
            if (prop instanceof EntryProp) {
                entries.add(new String[] {prop.getName()});
                continue;
            }
            Object val = o.get(prop.getName());
            String s = text(val);
            if (!s.isEmpty() && !"seq".equals(prop.getName())) {
                fields.append(fields.length() == 0 ? "" : " ").append(prop.getName()).append('=').append(s);
            }
        }
        for (Map.Entry<String, Object> e : o.rawValues().entrySet()) {
            if (t.getProperty(e.getKey()) == null && !text(e.getValue()).isEmpty()) {
                fields.append(fields.length() == 0 ? "" : " ").append(e.getKey()).append('=').append(text(e.getValue()));
            }
        }
        if (fields.length() > 0) {
            lines.add(indent + fields);
        }
        for (String[] e : entries) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(e[0]);
            if (rows.isEmpty()) {
                continue;
            }
            lines.add(indent + e[0] + ": " + rows.size() + " rows");
            for (int i = 0; i < rows.size(); i++) {
                List<String> sub = new ArrayList<>();
                object(sub, indent + "    ", rows.get(i));
                if (!sub.isEmpty()) {
                    sub.set(0, indent + "  #" + i + " " + sub.get(0).trim());
                }
                lines.addAll(sub);
            }
        }
    }

    /** A value as the person reads it: a reference by its number (or name) and id, dates, plain decimals. */
    static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return label((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Object ref = row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row;
                items.add(text(ref));
            }
            return items.isEmpty() ? "" : items.toString();
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            return d.signum() == 0 ? "" : d.stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            String s = Values.str(v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof Collection || v instanceof Map || v.getClass().isArray()) {
            return Session.json(v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "true" : "";
        }
        if (v instanceof Number && ((Number) v).longValue() == 0 && !(v instanceof Double)) {
            return "";
        }
        return String.valueOf(v);
    }

    static String label(DynamicObject o) {
        Object no = o.containsProperty("number") ? o.get("number") : o.containsProperty("billno") ? o.get("billno") : null;
        String s = text(no);
        if (s.isEmpty() && o.containsProperty("name")) {
            s = text(o.get("name"));
        }
        return s.isEmpty() ? "#" + o.getPkValue() : s + "#" + o.getPkValue();
    }
}
