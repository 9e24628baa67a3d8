/*
 * Fills in the pm_outapplybill target bills produced by a conversion. On the field-mapping event
 * each target bill gets a currency loaded from the base accounting currency of its org's company,
 * and each entry's unit is replaced by its material's purchase unit. After conversion, each
 * entry's workproplanseqid is set to the id of the matching process entry of the sfc_manftech plan
 * named by the entry's workproplanid and workproplanseq, found with one query for all bills. Both
 * handlers first gather the target data entities and do nothing when there are none.
 */
package kd.mmc.sfc.formplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ManFtechToOutApplyBotpPlugIn extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // FindByEntityKey yields the target bills of this conversion; afterConvert repeats this
        // gathering because each event supplies its own argument set.
        ExtendedDataEntity[] outApplyBill = targetExtDataEntitySet.FindByEntityKey("pm_outapplybill");

        List<DynamicObject> dataEntitys = new ArrayList<>(outApplyBill.length);
        for (ExtendedDataEntity outApplyEntity : outApplyBill) {
            DynamicObject dataEntity = outApplyEntity.getDataEntity();
            dataEntitys.add(dataEntity);
        }
        // The guard skips the currency and unit lookups when the conversion produced no
        // pm_outapplybill bills.
        if (!dataEntitys.isEmpty())
            dealManFtechData(dataEntitys);
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] outApplyBill = targetExtDataEntitySet.FindByEntityKey("pm_outapplybill");
        List<DynamicObject> dataEntitys = new ArrayList<>(outApplyBill.length);
        for (ExtendedDataEntity outApplyEntity : outApplyBill) {
            DynamicObject dataEntity = outApplyEntity.getDataEntity();
            dataEntitys.add(dataEntity);
        }
        // Skipping empty input keeps dealProEntryId from running a query with empty in-lists.
        if (!dataEntitys.isEmpty())
            dealProEntryId(dataEntitys);
    }

    /**
     * Collects the in-lists from every entry, runs one query, then writes back; it changes the
     * passed entities in place and returns the same list.
     */
    private List<DynamicObject> dealProEntryId(List<DynamicObject> dataEntitys) {
        //作业计划序号
        Set<String> workProplanSet = new HashSet<>(16);
        //作业计划ID
        List<Long> manftechIds = new ArrayList<>(16);
        //作业计划序号、工序ID
        Map<Object, Object> resMap = new HashMap<>(16);
        for (DynamicObject dataEntity : dataEntitys) {
            // 分录
            DynamicObjectCollection billentryntry = dataEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentryntry) {
                String workProPlanSeq = billentry.getString("workproplanseq");
                Long manftechId = billentry.getLong("workproplanid");
                // Sequences go into a set, so repeats collapse, while plan ids go into a list and
                // may repeat; both only feed in-filters, so repeats change nothing.
                workProplanSet.add(workProPlanSeq);
                manftechIds.add(manftechId);
            }
        }
        // The two in-filters are matched independently, so a returned row may pair any requested
        // plan with any requested sequence; the composite key below then selects only the exact
        // pair.
        QFilter qFilter = new QFilter("proentryentity.processseq", "in", workProplanSet);
        qFilter.and(new QFilter("id", "in", manftechIds));
        //获取工艺路线中对应工序的ID、工序序号
        DynamicObjectCollection sfcManftech = QueryServiceHelper.query("sfc_manftech", "id, proentryentity.id, proentryentity.processseq",
                new QFilter[]{qFilter});
        for (DynamicObject manftech : sfcManftech) {
            Object id = manftech.get("proentryentity.id");
            Object processSeq = manftech.get("proentryentity.processseq");
            // The map is keyed by the plan id and the sequence, as plans share sequence numbers.
            resMap.put(manftech.getLong("id") + "_" + processSeq, id);
        }
        for (DynamicObject dataEntity : dataEntitys) {
            // 分录
            DynamicObjectCollection billentryntry = dataEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject billentry : billentryntry) {
                String workProPlanSeq = billentry.getString("workproplanseq");
                //将工序ID赋值到作业计划序号ID中
                billentry.set("workproplanseqid", resMap.get(billentry.getLong("workproplanid") + "_" + workProPlanSeq));
            }
        }
        return dataEntitys;
    }

    private List<DynamicObject> dealManFtechData(List<DynamicObject> dataEntitys) {
        for (DynamicObject dataEntity : dataEntitys) {
            // The org id is read per bill, so bills of different orgs can get different
            // currencies.
            dataEntity.set("currency", BusinessDataServiceHelper.loadSingle(getCurrency(dataEntity.getLong("org.id")),
                    "bd_currency"));
            DynamicObjectCollection billentryntry = dataEntity.getDynamicObjectCollection("billentry");
            billentryntry.forEach(
                    (billentry) -> {
                        setEntryValues(billentry);
                    }
            );
        }
        return dataEntitys;
    }

    /**
     * Resolves the org's company and returns its base accounting currency id, or null when the org
     * id is 0, no company id comes back, or the accounting info is empty. orgId must be non-null,
     * as it is unboxed for the comparison with 0.
     */
    public static Long getCurrency(Long orgId) {
        if (orgId != 0) {
            Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
            if (mapOrg != null && mapOrg.get("id") != null) {
                Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
                if (map == null || map.size() == 0)
                    return null;
                return map.get("baseCurrencyID");
            }
        }
        return null;
    }

    /**
     * When the entry has a material, its unit is overwritten with that material's purchase unit,
     * even if that unit is null; entries without a material keep the unit from field mapping.
     */
    private void setEntryValues(DynamicObject entryObj) {
        DynamicObject purMaterial = entryObj.getDynamicObject("material");
        if (purMaterial != null) {
            DynamicObject unit = purMaterial.getDynamicObject("purchaseunit");
            entryObj.set("unit", unit);
        }
    }
}
