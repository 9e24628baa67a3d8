/*
 * Adjusts the production-transfer bill list in two ways. When the list is opened with billtype
 * "protransfer", it is restricted to bills with out entries of transfertype "11". For unbackflush,
 * the selected entry ids are passed to the operation as JSON. For backflushout, the selected
 * bills' numbers and orgs are queried, batches spanning more than one production organization are
 * refused, and one new bill form is opened for all the bills.
 */
package kd.mmc.sfc.formplugin.protransfer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.manuftech.utils.MftOrderReportTplUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc 生产转移单列表
 */
public class ProtransferBillList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billtype = (String) showParameter.getCustomParam("billtype");
        List<QFilter> qFilters = new ArrayList<>();
        // The filter goes in as basedata core filters only for this exact custom parameter; any
        // other or absent billtype leaves the list unfiltered here.
        if(billtype != null  && "protransfer".equals(billtype)) {
            qFilters.add(new QFilter("outentryentity.transfertype", "=","11"));
            e.setBasedataCoreQFilters(qFilters);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        if ("unbackflush".equals(key)) {
            List<Long> entryPks = new ArrayList<>(16);
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            // Selected rows without an entry primary key are skipped. An empty selection still
            // sends "[]" and does not cancel the operation.
            for (ListSelectedRow listSelectedRow : selects) {
                if (listSelectedRow.getEntryPrimaryKeyValue() != null) { // 分录id
                    entryPks.add(Long.parseLong(listSelectedRow.getEntryPrimaryKeyValue().toString()));
                }
            }
            String entryPksJsonString = SerializationUtils.toJsonString(entryPks);
            formOperate.getOption().setVariableValue("unBackFlushEntryPks", entryPksJsonString);
        } else if ("backflushout".equals(key)) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            Object[] billPrimaryKeyValues = selects.getPrimaryKeyValues();
            QFilter qFilter[] = {new QFilter("id", "in", billPrimaryKeyValues)};
            String algoKey = "queryProtransfer";
            String select = "billno,billstatus,org";
            List<String> billnos = new ArrayList<>(16);
            Set<Long> proOrgSet = new HashSet<>(4);
            // The dataset is closed by try-with-resources. Each returned row contributes its
            // billno to the list and its org id to the set.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "sfc_protransferbill", select, qFilter, null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    billnos.add(next.getString("billno"));
                    proOrgSet.add(next.getLong("org"));
                }
            }
            // For example, bills from orgs 1 and 2 give a set size of 2, so the user is told and
            // the operation is cancelled.
            if (proOrgSet.size() > 1) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("生产组织不同时，不支持批量执行倒冲领料。", "ProtransferBillList_0",
                        "mmc-sfc-formplugin", new Object[] {}));
                e.setCancel(Boolean.TRUE);
                return;
            }
            // If the query finds no bills, no form opens and the operation is not cancelled; the
            // single org in the set is passed as the org key.
            if (billnos.size() > 0 && proOrgSet.size() == 1) {
                BillShowParameter showParameter =
                        MftOrderReportTplUtils.createAddNewBillShowParam(billnos, proOrgSet.toArray()[0]);
                this.getView().showForm(showParameter);
            }

        }
    }
}
