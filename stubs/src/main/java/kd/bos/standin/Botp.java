// Stand-in engine of the platform's business flow: runs write-back bindings (and conversion rules) from metadata.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.plugin.args.RollbackSaveEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Write-back binding, in the target bill's metadata (one object or a list):
 * "writeback": {"plugin": class, "source": source entity, "sourceEntry": source entry (none: the link holds the
 * source bill id), "entry": target entry (none: the bill itself links), "link": target field holding the source
 * row id, "rules": [{"target": target field, "source": source field, "on": "save" (default) | "audit"}]}.
 * A rule adds to the source field the change of the target field's amount that is in force: "save" counts every
 * stored bill, "audit" only audited ones (billstatus C), a deleted bill counts nothing. What each target row has
 * committed is kept in the store (entity botp_ledger_<target>), so a re-save commits only the difference.
 * See /work/notes/BOTP.md.
 */
public final class Botp {
    /** Raw field of a pushed target: the source rows it comes from, recorded as botp_link rows when it is saved. */
    static final String LINKS = "botp_links";
    /** Custom parameter of a bill form opened on a pushed target: the target's cache page (see Push). */
    public static final String PUSH_PAGE = "botp_pushpage";
    private static final Map<String, DynamicObject> PUSHED = new HashMap<>();

    private Botp() {
    }

    /**
     * Runs the write-back bindings of the bill after the operation: call it after save/submit/audit/unaudit, and for
     * delete BEFORE the bills leave the store (the platform writes back inside the delete's transaction).
     */
    public static void writeBack(String entity, String operationKey, DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        boolean delete = "delete".equalsIgnoreCase(operationKey);
        links(entity, bills, delete);
        JSONObject meta = Meta.json(entity);
        Object bindings = meta == null ? null : meta.get("writeback");
        if (bindings == null) {
            return;
        }
        // the platform writes back inside the delete's transaction: the deleted bills are still readable
        List<DynamicObject> gone = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (delete && !Store.exists(entity, bill.getPkValue())) {
                Store.save(bill);
                gone.add(bill);
            }
        }
        try {
            for (Object b : bindings instanceof JSONArray ? (JSONArray) bindings : List.of(bindings)) {
                new WriteBack(entity, operationKey, bills, (JSONObject) b).run();
            }
        } finally {
            gone.forEach(bill -> Store.delete(entity, bill.getPkValue()));
        }
    }

    /** Records the source rows that the bills were pushed from (botp_link), or forgets them when the bills go. */
    private static void links(String entity, DynamicObject[] bills, boolean delete) {
        for (DynamicObject bill : bills) {
            QFilter mine = new QFilter("tentity", "=", entity).and(new QFilter("tbillid", "=", bill.getPkValue()));
            List<DynamicObject> known = Store.find("botp_link", new QFilter[]{mine});
            if (delete) {
                known.forEach(l -> Store.delete("botp_link", l.getPkValue()));
            } else if (known.isEmpty() && bill.getRaw(LINKS) instanceof List) {
                for (Object src : (List<?>) bill.getRaw(LINKS)) {
                    DynamicObject l = new DynamicObject(Meta.entity("botp_link"));
                    ((Map<?, ?>) src).forEach((k, v) -> l.set((String) k, v));
                    l.set("tentity", entity);
                    l.set("tbillid", bill.getPkValue());
                    Store.save(l);
                }
            }
        }
    }

    /** True when a stored bill was pushed from the source row (a bill's row, or the bill when entryKey is null). */
    public static boolean isPushed(String entity, String entryKey, Object billId, Object entryId) {
        QFilter f = new QFilter("sentity", "=", entity).and(new QFilter("sbillid", "=", billId));
        if (entryKey != null) {
            f.and(new QFilter("sentrykey", "=", entryKey)).and(new QFilter("sentryid", "=", entryId));
        }
        for (DynamicObject l : Store.find("botp_link", new QFilter[]{f})) {
            if (Store.exists(l.getString("tentity"), l.get("tbillid"))) {
                return true;
            }
        }
        return false;
    }

    /** The unsaved target that a push left in a cache page. */
    public static DynamicObject pushed(String pageId) {
        return pageId == null ? null : PUSHED.get(pageId);
    }

    public static void putPushed(String pageId, DynamicObject target) {
        PUSHED.put(pageId, target);
    }

    /**
     * Pushes the selected source rows ({bill pk, entry pk or null}) by the rule (ruleId, else botp_<source>_<target>):
     * one target per source bill, one target row per selected source row, the rule's field map, then the convert
     * plug-ins' afterFieldMapping and afterConvert. autoSave saves the targets (save operation), else each target
     * waits in a cache page.
     */
    public static ConvertOperationResult push(String source, String target, String ruleId, List<Object[]> selected, boolean autoSave) {
        ConvertOperationResult result = new ConvertOperationResult();
        result.setTargetEntityNumber(target);
        JSONObject rule = Meta.json(ruleId != null && !ruleId.isEmpty() ? ruleId : "botp_" + source + "_" + target);
        if (rule == null || !source.equals(rule.getString("source")) || !target.equals(rule.getString("target"))) {
            result.setMessage(ResManager.loadKDString("没有从%1$s到%2$s的转换规则。", "Botp_0", "bos-botp", source, target));
            return result;
        }
        String srcEntry = rule.getString("sourceEntry");
        String tgtEntry = rule.getString("targetEntry");
        Map<Object, List<Object>> rowsByBill = new LinkedHashMap<>();
        for (Object[] sel : selected) {
            rowsByBill.computeIfAbsent(Values.toLong(sel[0]), k -> new ArrayList<>()).add(sel[1]);
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (Map.Entry<Object, List<Object>> e : rowsByBill.entrySet()) {
            DynamicObject src = Store.load(source, e.getKey());
            if (src == null) {
                continue;
            }
            List<DynamicObject> srcRows = new ArrayList<>();
            for (DynamicObject r : srcEntry == null ? List.of(src) : src.getDynamicObjectCollection(srcEntry)) {
                if (srcEntry == null || e.getValue().contains(null) || e.getValue().stream().anyMatch(id -> Values.toLong(id) == Values.toLong(r.getPkValue()))) {
                    srcRows.add(r);
                }
            }
            if (!srcRows.isEmpty()) {
                targets.add(map(rule, src, srcRows, target));
            }
        }
        if (targets.isEmpty()) {
            result.setMessage(ResManager.loadKDString("没有可以下推的源单数据。", "Botp_1", "bos-botp"));
            return result;
        }
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        Object cls = rule.get("plugins") != null ? rule.get("plugins") : rule.get("plugin");
        for (Object c : cls == null ? List.of() : cls instanceof JSONArray ? (JSONArray) cls : List.of(cls)) {
            plugins.add(newPlugin((String) c));
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        ExtendedDataEntity[] ext = new ExtendedDataEntity[targets.size()];
        for (int i = 0; i < ext.length; i++) {
            ext[i] = new ExtendedDataEntity(targets.get(i));
        }
        set.AddExtendedDataEntities(target, ext);
        plugins.forEach(p -> p.afterFieldMapping(new AfterFieldMappingEventArgs(set)));
        plugins.forEach(p -> p.afterConvert(new AfterConvertEventArgs(set)));
        if (autoSave) {
            OperationResult saved = OperationServiceHelper.executeOperate("save", target, targets.toArray(new DynamicObject[0]), OperateOption.create());
            if (!saved.isSuccess()) {
                result.setMessage(saved.getMessage());
                return result;
            }
            targets.forEach(t -> result.getTargetBillIds().add(t.getPkValue()));
        } else {
            for (DynamicObject t : targets) {
                String pageId = "push" + Store.newId();
                putPushed(pageId, t);
                result.getCachePageIds().add(pageId);
            }
        }
        result.setMessage(ResManager.loadKDString("下推成功，生成%1$s张%2$s。", "Botp_2", "bos-botp", targets.size(), target));
        result.setSuccess(true);
        return result;
    }

    /** A new target from one source bill and its selected rows, by the rule's field map {target path: source path}. */
    private static DynamicObject map(JSONObject rule, DynamicObject src, List<DynamicObject> srcRows, String target) {
        String srcEntry = rule.getString("sourceEntry");
        String tgtEntry = rule.getString("targetEntry");
        JSONObject fields = rule.getJSONObject("fields") == null ? new JSONObject() : rule.getJSONObject("fields");
        DynamicObject t = new DynamicObject(Meta.entity(target));
        List<Map<String, Object>> links = new ArrayList<>();
        for (DynamicObject srcRow : srcRows) {
            Map<String, DynamicObject> pin = new HashMap<>();
            if (srcEntry != null) {
                pin.put(srcEntry, srcRow);
            }
            DynamicObject tRow = tgtEntry == null ? t : t.getDynamicObjectCollection(tgtEntry).addNew();
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                boolean rowField = tgtEntry != null && f.getKey().startsWith(tgtEntry + ".");
                if (!rowField && srcRow != srcRows.get(0)) {
                    continue;
                }
                List<Object> v = Query.resolve(src, (String) f.getValue(), pin);
                Object value = v.isEmpty() ? null : v.get(0);
                (rowField ? tRow : t).set(rowField ? f.getKey().substring(tgtEntry.length() + 1) : f.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            JSONObject values = rule.getJSONObject("values");
            for (String key : values == null || srcRow != srcRows.get(0) ? new ArrayList<String>() : values.keySet()) {
                // a fixed target value; a reference may be named by its number: {"number": "..."}
                Object v = values.get(key);
                IDataEntityProperty p = t.getDataEntityType().getProperty(key);
                if (v instanceof JSONObject && p instanceof BasedataProp) {
                    List<DynamicObject> found = Store.find(((BasedataProp) p).getBaseEntityId(),
                        new QFilter[] {new QFilter("number", "=", ((JSONObject) v).getString("number"))});
                    v = found.isEmpty() ? null : found.get(0).getPkValue();
                }
                t.set(key, v);
            }
            Map<String, Object> link = new LinkedHashMap<>();
            link.put("sentity", src.getDataEntityType().getName());
            link.put("sbillid", src.getPkValue());
            link.put("sentrykey", srcEntry);
            link.put("sentryid", srcEntry == null ? null : srcRow.getPkValue());
            links.add(link);
        }
        t.set(LINKS, links);
        return t;
    }

    @SuppressWarnings("unchecked")
    static <T> T newPlugin(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + className + " cannot be created", e);
        }
    }

    /** One binding's write-back run over the operated bills. */
    private static final class WriteBack {
        private final String entity;
        private final String opType;
        private final DynamicObject[] bills;
        private final JSONObject binding;
        private final AbstractWriteBackPlugIn plugin;
        private final String source;
        private final String sourceEntry;
        private final List<JSONObject> rules = new ArrayList<>();

        WriteBack(String entity, String opType, DynamicObject[] bills, JSONObject binding) {
            this.entity = entity;
            this.opType = opType;
            this.bills = bills;
            this.binding = binding;
            String cls = binding.getString("plugin");
            this.plugin = cls == null ? new AbstractWriteBackPlugIn() { } : newPlugin(cls);
            this.source = binding.getString("source");
            this.sourceEntry = binding.getString("sourceEntry");
            JSONArray r = binding.getJSONArray("rules");
            if (r != null) {
                r.forEach(x -> rules.add((JSONObject) x));
            }
            if (rules.isEmpty()) {
                rules.add(null);
            }
        }

        void run() {
            String entryKey = binding.getString("entry");
            String link = binding.getString("link");
            // The plug-in gets a new, empty link-set element here rather than the conversion link
            // configuration that the platform supplies.
            plugin.setContext((BillEntityType) Meta.entity(entity), opType, new LinkSetItemElement());
            // Each event argument in this run is created empty and never read after the call, so a
            // plug-in cannot add fields to load or cancel a step as it can on the platform.
            plugin.preparePropertys(new PreparePropertysEventArgs());
            plugin.beforeTrack(new BeforeTrackEventArgs());
            // the target rows that link to a source row
            List<Object[]> links = new ArrayList<>();
            for (DynamicObject bill : bills) {
                Iterable<DynamicObject> rows = entryKey == null ? List.of(bill) : bill.getDynamicObjectCollection(entryKey);
                for (DynamicObject row : rows) {
                    long srcRowId = Values.toLong(row.get(link));
                    BFRowId rowId = new BFRowId(entity, Values.toLong(bill.getPkValue()), entryKey, Values.toLong(row.getPkValue()));
                    if (srcRowId == 0L) {
                        continue;
                    }
                    // The event fires once for each linked row, but its argument is never read
                    // afterwards, so a plug-in cannot leave the row out here.
                    plugin.beforeCreateArticulationRow(new BeforeCreateArticulationRowEventArgs());
                    links.add(new Object[]{bill, row, rowId, srcRowId});
                }
            }
            if (links.isEmpty()) {
                return;
            }
            Object checkpoint = Store.checkpoint();
            try {
                commit(links);
            } catch (RuntimeException ex) {
                Store.rollback(checkpoint);
                plugin.rollbackSave(new RollbackSaveEventArgs());
                throw ex;
            }
        }

        private void commit(List<Object[]> links) {
            String ledgerEntity = "botp_ledger_" + entity;
            Map<Long, DynamicObject> ledgers = new LinkedHashMap<>();
            List<Object[]> commits = new ArrayList<>();
            for (Object[] l : links) {
                DynamicObject bill = (DynamicObject) l[0];
                DynamicObject row = (DynamicObject) l[1];
                DynamicObject ledger = ledgers.computeIfAbsent(((BFRowId) l[2]).getBillId(), id -> {
                    DynamicObject o = Store.load(ledgerEntity, id);
                    if (o == null) {
                        o = new DynamicObject(Meta.entity(ledgerEntity));
                        o.set("id", id);
                    }
                    o.set("amounts", o.get("amounts") == null ? new HashMap<String, Object>() : new HashMap<>((Map<?, ?>) o.get("amounts")));
                    return o;
                });
                for (int i = 0; i < rules.size(); i++) {
                    JSONObject rule = rules.get(i);
                    plugin.beforeExecWriteBackRule(new BeforeExecWriteBackRuleEventArgs());
                    BigDecimal delta = BigDecimal.ZERO;
                    String key = binding.getString("source") + "." + i + "." + ((BFRowId) l[2]).getEntryId();
                    if (rule != null) {
                        BigDecimal now = inForce(rule, bill) ? nz(row.getBigDecimal(rule.getString("target"))) : BigDecimal.ZERO;
                        delta = now.subtract(nz(Values.decimal(amounts(ledger).get(key))));
                    }
                    plugin.afterCalcWriteValue(new AfterCalcWriteValueEventArgs());
                    commits.add(new Object[]{l, rule, delta, key, ledger});
                }
            }
            plugin.beforeReadSourceBill(new BeforeReadSourceBillEventArgs());
            Set<Long> srcRowIds = new LinkedHashSet<>();
            links.forEach(l -> srcRowIds.add((Long) l[3]));
            String idPath = sourceEntry == null ? "id" : sourceEntry + ".id";
            DynamicObject[] srcs = Store.find(source, new QFilter[]{new QFilter(idPath, "in", srcRowIds)}).toArray(new DynamicObject[0]);
            Map<Long, DynamicObject> srcRows = new HashMap<>();
            for (DynamicObject src : srcs) {
                for (DynamicObject r : sourceEntry == null ? List.of(src) : src.getDynamicObjectCollection(sourceEntry)) {
                    srcRows.put(Values.toLong(r.getPkValue()), r);
                }
            }
            plugin.afterReadSourceBill(new AfterReadSourceBillEventArgs());
            Set<DynamicObject> touched = new LinkedHashSet<>();
            for (Object[] c : commits) {
                Object[] l = (Object[]) c[0];
                JSONObject rule = (JSONObject) c[1];
                BigDecimal delta = (BigDecimal) c[2];
                DynamicObject srcRow = srcRows.get((Long) l[3]);
                if (srcRow != null && rule != null) {
                    String f = rule.getString("source");
                    srcRow.set(f, nz(srcRow.getBigDecimal(f)).add(delta));
                    Map<String, Object> amounts = amounts((DynamicObject) c[4]);
                    amounts.put((String) c[3], nz(Values.decimal(amounts.get(c[3]))).add(delta));
                    touched.add(srcRow);
                }
                AfterCommitAmountEventArgs committed = new AfterCommitAmountEventArgs();
                committed.setTargetRow((DynamicObject) l[1], (BFRowId) l[2]);
                plugin.afterCommitAmount(committed);
            }
            // The excess-check and row-closing events are only raised, one set for each changed
            // source row: in between, the stub checks no excess and closes no source row, unlike
            // the platform.
            for (DynamicObject srcRow : touched) {
                plugin.beforeExcessCheck(new BeforeExcessCheckEventArgs());
                plugin.afterExcessCheck(new AfterExcessCheckEventArgs());
                plugin.beforeCloseRow(new BeforeCloseRowEventArgs());
                plugin.afterCloseRow(new AfterCloseRowEventArgs());
            }
            // The source bills are written straight to the store, with no save operation and none
            // of its validations or plug-ins, as the platform would run.
            plugin.beforeSaveSourceBill(new BeforeSaveSourceBillEventArgs());
            for (DynamicObject src : srcs) {
                Store.save(src);
            }
            ledgers.values().forEach(Store::save);
            plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs());
            plugin.finishWriteBack(new FinishWriteBackEventArgs());
        }

        private boolean inForce(JSONObject rule, DynamicObject bill) {
            if ("delete".equalsIgnoreCase(opType)) {
                return false;
            }
            return !"audit".equals(rule.getString("on")) || "C".equals(bill.getString("billstatus"));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> amounts(DynamicObject ledger) {
        return (Map<String, Object>) ledger.get("amounts");
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
