/*
 * Drives the resource adjustment bill form through field and operation events. It restricts
 * ecostcenter lookups to a single pick and copies the unit from a chosen repactivity value into
 * its row. It also recomputes adjustbaseqty from adjustqty using the operation data found for the
 * row's manftechentry id. Before save or submit, it rejects a sumentry that repeats a
 * manftechentry value. After data binding, it locks docbilltype once sumentry has rows.
 */
package kd.mmc.sfc.formplugin.resourceadjust;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ResourcesAdjustEdit extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener, RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both lookup fields report to this plugin, but beforeF7Select only changes the show
        // parameters for ecostcenter.
        BasedataEdit manufactureorderText = (BasedataEdit)this.getView().getControl("manftechno");
        manufactureorderText.addBeforeF7SelectListener(this);
        BasedataEdit edit=(BasedataEdit)this.getControl("ecostcenter");
        edit.addBeforeF7SelectListener(this);
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name tells which registered field opened the lookup. Only ecostcenter is
        // limited to single selection.
        String fileName = beforeF7SelectEvent.getProperty().getName();
        if ("ecostcenter".equals(fileName)) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.setMultiSelect(false);
        }
    }

    /**
     * 字段变化联动
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeArr = e.getChangeSet();
        switch (propertyName) {
            case "repactivity":
                // Each change carries its own row index, so a batch change updates every affected
                // row. A cleared repactivity (null) leaves that row's unit unchanged.
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject newValue = (DynamicObject) changedata.getNewValue();
                    if (newValue != null) {
                        DynamicObject unit = newValue.getDynamicObject("unit");
                        model.setValue("unit", unit, changedata.getRowIndex());
                    }
                }
                break;
            case "adjustqty":
                this.adjustQtyChange(changeArr, model);
                break;
            case "manftechno":
                this.manftechnoChange(changeArr, model);
                break;

        }
    }

    
    private void manftechnoChange(ChangeData[] changeArr, IDataModel model) {

    }

    private void adjustQtyChange(ChangeData[] changeArr, IDataModel model) {
        for (int i = 0; i < changeArr.length; i++) {
            ChangeData changedata = changeArr[i];
            // Each changed row is converted on its own, using the operation entry referenced on
            // that same row.
            int rowIndex = changedata.getRowIndex();
            BigDecimal newValue = (BigDecimal)changedata.getNewValue();
            // manftechentry holds the entry id as a string. NumberUtils.toLong returns 0 for blank
            // or non-numeric text, so such a row queries id 0.
            String oprEntryId = (String)model.getValue("manftechentry", rowIndex);
            long id = NumberUtils.toLong(oprEntryId);
            // Runs one query per changed row. The result is keyed by entry id, so map is null when
            // the id is not found, and it is passed on as is.
            Map<Long, Map<String,Object>> manftechByEntryId = QueryOrderUtil.getManftechByEntryId(Sets.newHashSet(id));
            Map<String, Object> map = manftechByEntryId.get(id);
            // Clearing adjustqty also clears adjustbaseqty, so no base quantity is left over from
            // the old value.
            if(newValue != null) {
                model.setValue("adjustbaseqty", OprUnitHelper.getBaseQty(map, newValue), rowIndex);
            }else {
                model.setValue("adjustbaseqty", null, rowIndex);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);



    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Save and submit run the same duplicate check. Every other operation key skips it.
        switch (operateKey){
            case "save":
                this.checkManftechEntry(args);
                break;
            case "submit":
                this.checkManftechEntry(args);
                break;
            default:
                break;
        }
    }

    private void checkManftechEntry(BeforeDoOperationEventArgs args){
        //检查工序分录是否有重复的，有则弹出提示并阻断保存或提交操作
        IDataModel model = this.getModel();
        if (model != null) {
            int rowCount = this.getModel().getEntryRowCount("sumentry");
            List<String> oprEntryIds = new ArrayList<>(10);
            for (int i = 0; i < rowCount; i++) {
                oprEntryIds.add((String) this.getModel().getValue("manftechentry", i));
            }
            // Counts occurrences per entry id. For rows A, B, A the result is A=2 and B=1. HashMap
            // accepts null keys, so two rows with an empty manftechentry also count as a repeat.
            Map<String, Integer> map = new HashMap<>(16);
            for (String str : oprEntryIds) {
                Integer count = 1;
                if (map.get(str) != null) {
                    count = map.get(str) + 1;
                }
                map.put(str, count);
            }

            Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> entry = it.next();
                // For a repeated id, the first row holding it is reported, numbered from 1: ids A,
                // B, A report row 1. StringUtils.equals treats two nulls as equal, so empty
                // entries are found the same way. Throwing stops at the first repeated id met, and
                // HashMap iteration order decides which id that is when several repeat.
                if (entry.getValue() > 1) {
                    for (int i = 0; i < rowCount; i++) {
                        if (StringUtils.equals(entry.getKey(), (String) this.getModel().getValue("manftechentry", i))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("第%d行工序分录重复，请删除。", "ResourcesAdjustEdit_1", "mmc-sfc-formplugin",  new Object[0]), i + 1));
                        }
                    }
                }
            }
        }
    }




    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Checked again on every bind: docbilltype stays editable only while sumentry is empty.
        int rowcount = this.getModel().getEntryRowCount("sumentry");
        if(rowcount >0){
            this.getView().setEnable(Boolean.FALSE,new String[]{"docbilltype"});
        }else{
            this.getView().setEnable(Boolean.TRUE,new String[]{"docbilltype"});
        }
    }

}
