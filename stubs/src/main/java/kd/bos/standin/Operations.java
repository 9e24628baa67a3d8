// Stand-in helper: operations as the platform runs them: the plug-ins' events around the platform's part on the store.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Operations {
    private static final List<String> EXECUTED = Arrays.asList("save", "draft", "submit", "unsubmit", "audit", "unaudit", "delete");
    private static final List<String> KNOWN = Arrays.asList("save", "draft", "submit", "unsubmit", "audit", "unaudit", "delete",
        "refresh", "new", "copy", "close");

    private Operations() {
    }

    /**
     * The operation type of a key: the entity's "operations": {key: type or {"type": type, "select": true, "name": shown name, "plugins": [class..]}}, else the
     * key itself when known, else donothing.
     */
    public static String type(String entity, String key) {
        Object spec = spec(entity, key);
        if (spec instanceof JSONObject) {
            return ((JSONObject) spec).getString("type");
        }
        if (spec != null) {
            return String.valueOf(spec);
        }
        return KNOWN.contains(key) ? key : "donothing";
    }

    private static Object spec(String entity, String key) {
        JSONObject meta = entity == null ? null : Meta.json(entity);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        return ops == null ? null : ops.get(key);
    }

    /** Whether the operation, run from a list, needs selected rows: bill operations do, others when "select" says so. */
    private static boolean needsSelection(String entity, String key, String type) {
        Object spec = spec(entity, key);
        if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("select")) {
            return ((JSONObject) spec).getBooleanValue("select");
        }
        return EXECUTED.contains(type);
    }

    /** A form's or list's operation: beforeDoOperation (may cancel), the platform's part, afterDoOperation. */
    public static OperationResult invoke(FormView view, String key, OperateOption option) {
        String entity = view.getEntityId();
        String type = type(entity, key);
        String kind = Meta.json(entity == null ? "" : entity) == null ? "form" : Meta.json(entity).getString("kind");
        FormOperate op = "bill".equals(kind) || "basedata".equals(kind) ? new EntityOperate(key, option)
            : new FormOperate(key, option);
        if (view instanceof ListView) {
            op.setListFocusRow(((ListView) view).billList().getCurrentSelectedRowInfo());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        view.fire(p -> p.beforeDoOperation(before));
        Session s = view.getSession();
        if (before.isCancel()) {
            s.event(view, "op", key + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return null;
        }
        OperationResult result;
        if (view instanceof ListView && needsSelection(entity, key, type) && ((ListView) view).getSelectedRows().isEmpty()) {
            type = "unselected";
        }
        switch (type) {
            case "unselected":
                result = new OperationResult();
                result.addError("no data selected");
                break;
            case "refresh":
            case "new":
                if (view instanceof ListView) {
                    ((ListView) view).refresh();
                } else {
                    view.reload("new".equals(type));
                }
                result = new OperationResult();
                break;
            case "copy":
                view.copy();
                result = new OperationResult();
                break;
            case "close":
                view.close();
                result = new OperationResult();
                break;
            case "donothing":
                result = new OperationResult();
                setRows(entity, key, bills(view), op.getOption());
                break;
            case "newentry":
            case "deleteentry":
            case "previousentry":
            case "nextentry":
                entryOperation(view, type, ((JSONObject) spec(entity, key)).getString("entry"));
                result = new OperationResult();
                break;
            default:
                result = execute(type, entity, bills(view), op.getOption());
                if (view instanceof ListView) {
                    ((ListView) view).refresh();
                } else if (result.isSuccess() && EXECUTED.contains(type)) {
                    // the form's data is stored: nothing left unsaved
                    view.getModel().setDataChanged(false);
                }
        }
        if (result.isSuccess()) {
            runPlugins(entity, key, bills(view), op.getOption());
        }
        s.event(view, "op", key + (type.equals(key) || "unselected".equals(type) ? "" : " (" + type + ")") + vars(op.getOption()) + " " + describe(result));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        view.fire(p -> p.afterDoOperation(after));
        return result;
    }

    /**
     * newentry adds a row to the entry named by the operation ("entry"); deleteentry deletes the entry grid's selected
     * rows; previousentry / nextentry move the grid's selection one row up or down (staying inside the rows).
     */
    private static void entryOperation(FormView view, String type, String entry) {
        EntryGrid grid = view.getControl(entry);
        if ("newentry".equals(type)) {
            view.getModel().createNewEntryRow(entry);
        } else if ("deleteentry".equals(type)) {
            view.getModel().deleteEntryRows(entry, grid.getSelectRows());
        } else {
            int rows = view.getModel().getEntryRowCount(entry);
            int now = grid.getSelectRows().length > 0 ? grid.getSelectRows()[0] : view.getModel().getEntryCurrentRowIndex(entry);
            if (rows > 0) {
                grid.selectRows(Math.max(0, Math.min(rows - 1, now + ("nextentry".equals(type) ? 1 : -1))), true);
            }
        }
    }

    /**
     * A donothing operation whose metadata has "setrows" {"entry": key, "variable": name, "set": {field: value}} stands
     * in for the owning app's operation plug-in: the entry rows whose ids the option variable lists (a JSON array) get
     * the values, and the bills (as given, with what the caller changed on them) are stored.
     */
    public static void setRows(String entity, String key, DynamicObject[] bills, OperateOption option) {
        Object spec = spec(entity, key);
        JSONObject rows = spec instanceof JSONObject ? ((JSONObject) spec).getJSONObject("setrows") : null;
        if (rows == null || !option.containsVariable(rows.getString("variable"))) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        JSONArray.parseArray(option.getVariableValue(rows.getString("variable"))).forEach(id -> ids.add(Values.toLong(id)));
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(rows.getString("entry"))) {
                if (ids.contains(Values.toLong(row.getPkValue()))) {
                    rows.getJSONObject("set").forEach(row::set);
                }
            }
            Store.save(bill);
        }
    }

    /** The operation plug-ins that the operation's metadata names ("plugins"), after its platform's part, with its option. */
    public static void runPlugins(String entity, String key, DynamicObject[] bills, OperateOption option) {
        Object spec = spec(entity, key);
        JSONArray classes = spec instanceof JSONObject ? ((JSONObject) spec).getJSONArray("plugins") : null;
        for (Object cls : classes == null ? new JSONArray() : classes) {
            AbstractOperationServicePlugIn plugin = Botp.newPlugin((String) cls);
            plugin.setOption(option);
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(bills));
        }
    }

    private static String vars(OperateOption option) {
        return option.getVariables().isEmpty() ? "" : " " + Session.json(option.getVariables());
    }

    public static String describe(OperationResult r) {
        if (r.isSuccess()) {
            return r.getSuccessPkIds().isEmpty() ? "ok" : "ok " + r.getSuccessPkIds();
        }
        return "failed " + r.getErrors();
    }

    /** The bills an operation works on: the form's data, or the list's selected bills. */
    private static DynamicObject[] bills(FormView view) {
        if (!(view instanceof ListView)) {
            return new DynamicObject[] {view.getModel().getDataEntity()};
        }
        List<DynamicObject> list = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        for (ListSelectedRow r : ((ListView) view).getSelectedRows()) {
            if (!seen.contains(r.getPrimaryKeyValue()) && Store.exists(view.getEntityId(), r.getPrimaryKeyValue())) {
                seen.add(r.getPrimaryKeyValue());
                list.add(Store.load(view.getEntityId(), r.getPrimaryKeyValue()));
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * The platform's part of an operation on bills: save and draft store them as they are; submit A->B, audit B->C, unsubmit B->A,
     * unaudit C->A (each then stored); delete removes bills in status A. A bill in the wrong status fails.
     * Every other type does nothing. Save, draft, submit, audit, unaudit and delete then run the bills' write-back.
     */
    public static OperationResult execute(String type, String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult r = new OperationResult();
        if (!EXECUTED.contains(type)) {
            return r;
        }
        if (bills.length == 0) {
            r.addError("no data selected");
            return r;
        }
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject bill : bills) {
            boolean hasStatus = bill.getDataEntityType().getProperty("billstatus") != null;
            String status = hasStatus ? bill.getString("billstatus") : "";
            String from = "submit".equals(type) ? "A" : "audit".equals(type) || "unsubmit".equals(type) ? "B"
                : "unaudit".equals(type) ? "C" : "delete".equals(type) ? "A" : null;
            if (hasStatus && from != null && !from.equals(status.isEmpty() ? "A" : status)) {
                r.addError(label(bill) + ": status " + status + ", " + type + " needs " + from);
                continue;
            }
            if ("delete".equals(type)) {
                Store.delete(entity, bill.getPkValue());
            } else {
                if (hasStatus && !"save".equals(type) && !"draft".equals(type)) {
                    bill.set("billstatus", "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "A");
                }
                Store.save(bill);
            }
            r.getSuccessPkIds().add(bill.getPkValue());
            done.add(bill);
        }
        if (!done.isEmpty() && !"unsubmit".equals(type)) {
            Botp.writeBack(entity, type, done.toArray(new DynamicObject[0]));
        }
        return r;
    }

    private static String label(DynamicObject bill) {
        Object no = bill.getDataEntityType().getProperty("billno") != null ? bill.get("billno") : bill.get("number");
        return no == null || "".equals(no) ? String.valueOf(bill.getPkValue()) : String.valueOf(no);
    }
}
