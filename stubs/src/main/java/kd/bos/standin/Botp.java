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
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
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
import kd.bos.entity.botp.plugin.args.WriteBackEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;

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
    private Botp() {
    }

    /**
     * Runs the write-back bindings of the bill after the operation: call it after save/submit/audit/unaudit, and for
     * delete BEFORE the bills leave the store (the platform writes back inside the delete's transaction).
     */
    public static void writeBack(String entity, String operationKey, DynamicObject[] bills) {
        JSONObject meta = Meta.json(entity);
        Object bindings = meta == null ? null : meta.get("writeback");
        if (bindings == null || bills == null || bills.length == 0) {
            return;
        }
        for (Object b : bindings instanceof JSONArray ? (JSONArray) bindings : List.of(bindings)) {
            new WriteBack(entity, operationKey, bills, (JSONObject) b).run();
        }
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

        private <A extends WriteBackEventArgs> A args(A a, DynamicObject row, BFRowId rowId, DynamicObject[] srcs,
                DynamicObject srcRow, JSONObject rule, BigDecimal val) {
            a.with(bills, row, rowId, source, srcs, srcRow, rule, val);
            return a;
        }

        void run() {
            String entryKey = binding.getString("entry");
            String link = binding.getString("link");
            plugin.setContext((BillEntityType) Meta.entity(entity), opType, new LinkSetItemElement(entryKey, link));
            PreparePropertysEventArgs prepare = args(new PreparePropertysEventArgs(), null, null, null, null, null, null);
            prepare.getFieldKeys().add(link);
            plugin.preparePropertys(prepare);
            BeforeTrackEventArgs track = args(new BeforeTrackEventArgs(), null, null, null, null, null, null);
            plugin.beforeTrack(track);
            if (track.isCancel()) {
                return;
            }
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
                    BeforeCreateArticulationRowEventArgs create = args(new BeforeCreateArticulationRowEventArgs(), row, rowId, null, null, null, null);
                    plugin.beforeCreateArticulationRow(create);
                    if (!create.isCancel()) {
                        links.add(new Object[]{bill, row, rowId, srcRowId});
                    }
                }
            }
            if (links.isEmpty()) {
                return;
            }
            Object checkpoint = Store.checkpoint();
            DynamicObject[] srcs = new DynamicObject[0];
            try {
                srcs = commit(links, entryKey);
            } catch (RuntimeException ex) {
                Store.rollback(checkpoint);
                RollbackSaveEventArgs rb = args(new RollbackSaveEventArgs(), null, null, srcs, null, null, null);
                rb.setException(ex);
                plugin.rollbackSave(rb);
                throw ex;
            }
        }

        private DynamicObject[] commit(List<Object[]> links, String entryKey) {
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
                    BeforeExecWriteBackRuleEventArgs exec = args(new BeforeExecWriteBackRuleEventArgs(), row, (BFRowId) l[2], null, null, rule, null);
                    plugin.beforeExecWriteBackRule(exec);
                    if (exec.isCancel()) {
                        continue;
                    }
                    BigDecimal delta = BigDecimal.ZERO;
                    String key = binding.getString("source") + "." + i + "." + ((BFRowId) l[2]).getEntryId();
                    if (rule != null) {
                        BigDecimal now = inForce(rule, bill) ? nz(row.getBigDecimal(rule.getString("target"))) : BigDecimal.ZERO;
                        delta = now.subtract(nz(Values.decimal(amounts(ledger).get(key))));
                    }
                    AfterCalcWriteValueEventArgs calc = args(new AfterCalcWriteValueEventArgs(), row, (BFRowId) l[2], null, null, rule, delta);
                    plugin.afterCalcWriteValue(calc);
                    commits.add(new Object[]{l, rule, nz(calc.getVal()), key, ledger});
                }
            }
            BeforeReadSourceBillEventArgs read = args(new BeforeReadSourceBillEventArgs(), null, null, null, null, null, null);
            rules.stream().filter(r -> r != null).forEach(r -> read.getFieldKeys().add(r.getString("source")));
            plugin.beforeReadSourceBill(read);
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
            plugin.afterReadSourceBill(args(new AfterReadSourceBillEventArgs(), null, null, srcs, null, null, null));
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
                plugin.afterCommitAmount(args(new AfterCommitAmountEventArgs(), (DynamicObject) l[1], (BFRowId) l[2], srcs, srcRow, rule, delta));
            }
            for (DynamicObject srcRow : touched) {
                BeforeExcessCheckEventArgs excess = args(new BeforeExcessCheckEventArgs(), null, null, srcs, srcRow, null, null);
                plugin.beforeExcessCheck(excess);
                if (!excess.isCancel()) {
                    plugin.afterExcessCheck(args(new AfterExcessCheckEventArgs(), null, null, srcs, srcRow, null, null));
                }
                BeforeCloseRowEventArgs close = args(new BeforeCloseRowEventArgs(), null, null, srcs, srcRow, null, null);
                plugin.beforeCloseRow(close);
                if (!close.isCancel()) {
                    plugin.afterCloseRow(args(new AfterCloseRowEventArgs(), null, null, srcs, srcRow, null, null));
                }
            }
            BeforeSaveSourceBillEventArgs save = args(new BeforeSaveSourceBillEventArgs(), null, null, srcs, null, null, null);
            plugin.beforeSaveSourceBill(save);
            if (!save.isCancel()) {
                for (DynamicObject src : srcs) {
                    Store.save(src);
                }
                ledgers.values().forEach(Store::save);
            }
            plugin.afterSaveSourceBill(args(new AfterSaveSourceBillEventArgs(), null, null, srcs, null, null, null));
            plugin.finishWriteBack(args(new FinishWriteBackEventArgs(), null, null, srcs, null, null, null));
            return srcs;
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
