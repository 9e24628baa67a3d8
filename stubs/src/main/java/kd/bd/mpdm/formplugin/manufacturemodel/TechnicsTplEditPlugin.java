// Replacement of the mpdm module's routing-template bill plug-in: current-operation mirror and order/stock views.
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The header fields "<field>1" mirror the current operation row (oprentryentity) whose index is in row2 and row10.
 * Operations vieworder / viewstock open the routing's order (getOrderBillType) / its stock bills (getStockBillType,
 * billentry.srcbillid = the order) of the routing's mftentryseq.headbillno.
 */
public class TechnicsTplEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {
    protected static final String OPR_ENTRY = "oprentryentity";

    /** The entity of the orders the routings come from. */
    protected String getOrderBillType() {
        return null;
    }

    /** The entity of the stock bills of those orders. */
    protected String getStockBillType() {
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getView().getControl(OPR_ENTRY);
        if (grid != null) {
            grid.addRowClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        mirror(this.getModel().getEntryRowCount(OPR_ENTRY) > 0 ? 0 : -1);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (evt.getSource() instanceof EntryGrid && OPR_ENTRY.equals(((EntryGrid) evt.getSource()).getKey())) {
            mirror(evt.getRow());
        }
    }

    /** A change of the current operation row shows in its header mirror. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String mirror = e.getProperty().getName() + "1";
        Object current = model.getValue("row2");
        if (e.getChangeSet().length > 0 && current instanceof Integer && e.getChangeSet()[0].getRowIndex() == (Integer) current
            && e.getProperty().getParent() != null && OPR_ENTRY.equals(e.getProperty().getParent().getName())
            && model.getProperty(mirror) != null) {
            model.beginInit();
            model.setValue(mirror, e.getChangeSet()[0].getNewValue());
            model.endInit();
            this.getView().updateView(mirror);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        showOrderOrStock(this.getView(), e.getOperateKey(), this.getModel().getDataEntity(), getOrderBillType(), getStockBillType());
    }

    /** vieworder: the routing's order bill; viewstock: the list of that order's stock bills. */
    static void showOrderOrStock(IFormView view, String operateKey, DynamicObject routing, String orderType, String stockType) {
        if (!"vieworder".equals(operateKey) && !"viewstock".equals(operateKey) || routing == null) {
            return;
        }
        DynamicObject seq = routing.getDynamicObject("mftentryseq");
        Object order = seq == null ? null : seq.get("headbillno");
        DynamicObject byNo = order instanceof String && orderType != null
            ? BusinessDataServiceHelper.loadSingle(orderType, "id", new QFilter[]{new QFilter("billno", "=", order)}) : null;
        Object orderId = order instanceof DynamicObject ? ((DynamicObject) order).getPkValue() : byNo == null ? null : byNo.getPkValue();
        if (orderId == null) {
            view.showTipNotification(ResManager.loadKDString("没有找到工序计划的生产订单。", "TechnicsTplEditPlugin_0", "bd-mpdm-formplugin"));
            return;
        }
        if ("vieworder".equals(operateKey)) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(orderType);
            p.setPkId(orderId);
            p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(p);
        } else {
            ListShowParameter p = new ListShowParameter();
            p.setBillFormId(stockType);
            p.getListFilterParameter().getQFilters().add(new QFilter("billentry.srcbillid", "=", orderId));
            p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(p);
        }
    }

    /** Points row2/row10 at the row and copies its fields into the header mirrors, without change events. */
    private void mirror(int row) {
        IDataModel model = this.getModel();
        model.beginInit();
        if (model.getProperty("row2") != null) {
            model.setValue("row2", row);
        }
        if (model.getProperty("row10") != null) {
            model.setValue("row10", row < 0 ? null : row);
        }
        DynamicObject entry = row < 0 ? null : model.getEntryRowEntity(OPR_ENTRY, row);
        if (entry != null) {
            for (IDataEntityProperty p : entry.getDataEntityType().getProperties()) {
                if (model.getProperty(p.getName() + "1") != null) {
                    model.setValue(p.getName() + "1", entry.get(p.getName()));
                }
            }
        }
        model.endInit();
        this.getView().updateView();
    }
}
