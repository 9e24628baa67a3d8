// Stand-in of the platform's form view: its model, plug-ins, controls, messages, confirm boxes, shown forms and cache.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Markdown;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.standin.Botp;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;
import kd.bos.standin.PageCache;
import kd.bos.standin.Session;
import kd.bos.standin.Store;

public class FormView implements IFormView, IClientViewProxy {
    protected final Session session;
    protected final FormShowParameter param;
    protected final String formId;
    /** The entity whose data the form shows: metadata key "entity" (a second form of an entity), else the form id. */
    protected final String entityId;
    protected final JSONObject meta;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new TreeMap<>();
    private final Map<String, Boolean> enabled = new TreeMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new TreeMap<>();
    private final PageCache pageCache = new PageCache();
    private final FormView parent;
    private Object returnData;
    private boolean closed;
    private String title;

    public FormView(Session session, FormShowParameter param, FormView parent, String formId, String pluginsKey) {
        this.session = session;
        this.param = param;
        this.parent = parent;
        this.formId = formId;
        JSONObject j = formId == null ? null : Meta.json(formId);
        this.meta = j == null ? new JSONObject() : j;
        this.entityId = meta.getString("entity") == null ? formId : meta.getString("entity");
        param.setPageId(session.newPageId());
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
        String target = param.getOpenStyle().getTargetKey();
        if (parent != null && target != null && parent.<Control>getControl(target) instanceof Tab) {
            // A form shown into a tab becomes a new page of that tab, keyed by its page id, and the current one.
            TabPage page = new TabPage();
            page.setKey(getPageId());
            page.setView(parent);
            parent.<Tab>getControl(target).getItems().add(page);
            parent.<Tab>getControl(target).selectTab(getPageId());
        }
        this.model = new AbstractFormDataModel(Meta.entity(formId == null ? "bos_form" : entityId));
        this.title = param.getCaption() != null && !param.getCaption().isEmpty() ? param.getCaption() : meta.getString("caption");
        JSONArray names = meta.getJSONArray(pluginsKey);
        for (int i = 0; names != null && i < names.size(); i++) {
            AbstractFormPlugin p = newPlugin(names.getString(i));
            p.setView(this);
            plugins.add(p);
            model.addDataModelChangeListener(p);
        }
    }

    private static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + className + " cannot be created: " + e, e);
        }
    }

    /** Opens the form: the plug-ins' events in the platform's order, around creating or loading the data. */
    public void open() {
        fire(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        loadData();
        bind();
    }

    protected void loadData() {
        EventObject e = new EventObject(this);
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject stored = pk == null ? null : Store.load(entityId, pk);
        model.beginInit();
        if (stored != null) {
            model.setDataEntity(stored);
            if (param.getStatus() == OperationStatus.ADDNEW) {
                param.setStatus(OperationStatus.EDIT);
            }
        } else if (Botp.pushed(param.getCustomParam(Botp.PUSH_PAGE)) != null) {
            model.setDataEntity(Botp.pushed(param.getCustomParam(Botp.PUSH_PAGE)));
        } else {
            model.createNewData();
        }
        model.endInit();
        if (stored != null) {
            fire(p -> p.afterLoadData(e));
        } else {
            createNewData(e);
        }
    }

    /** afterCreateNewData runs while the new data is initialised: values set then fire no propertyChanged. */
    private void createNewData(EventObject e) {
        model.beginInit();
        try {
            fire(p -> p.afterCreateNewData(e));
        } finally {
            model.endInit();
        }
    }

    protected void bind() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    /** Reloads the stored data (the refresh operation), or starts a new one (the new operation). */
    public void reload(boolean fresh) {
        EventObject e = new EventObject(this);
        Object pk = model.getDataEntity().getPkValue();
        if (!fresh && pk != null && Store.exists(entityId, pk)) {
            model.setDataEntity(Store.load(entityId, pk));
            fire(p -> p.afterLoadData(e));
        } else {
            model.createNewData();
            createNewData(e);
        }
        bind();
    }

    /** A new bill copied from the current one (no pks, no bill number, status A): afterCopyData, then the bind events. */
    public void copy() {
        DynamicObject copy = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(model.getDataEntity(), false, true);
        if (copy.getDataEntityType().getProperty("billno") != null) {
            copy.set("billno", "");
        }
        if (copy.getDataEntityType().getProperty("billstatus") != null) {
            copy.set("billstatus", "A");
        }
        model.setDataEntity(copy);
        param.setStatus(OperationStatus.ADDNEW);
        EventObject e = new EventObject(this);
        fire(p -> p.afterCopyData(e));
        bind();
    }

    /** Calls each plug-in of the form, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Session getSession() {
        return session;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getTitle() {
        return title;
    }

    public Object getReturnData() {
        return returnData;
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnableStates() {
        return enabled;
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    /** The controls made so far (those a plug-in or the person touched). */
    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public String getFormId() {
        return formId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** A control of the kind the form metadata declares ("controls": {key: kind}), or of the field or entry bound. */
    protected Control newControl(String key) {
        JSONObject decl = meta.getJSONObject("controls");
        Object spec = decl == null ? null : decl.get(key);
        String kind = spec instanceof String ? (String) spec : spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : null;
        if (kind == null) {
            IDataEntityProperty p = model.getProperty(key);
            kind = p instanceof EntryProp ? "entrygrid" : p instanceof BasedataProp || p instanceof MulBasedataProp ? "basedata"
                : p != null && "combo".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getKind()) ? "combo"
                : p != null ? "text" : "control";
        }
        switch (kind) {
            case "button":
                return new Button();
            case "label":
                return new Label();
            case "toolbar":
                return new Toolbar();
            case "search":
                return new Search();
            case "treeview":
                return new TreeView();
            case "tab":
                Tab tab = new Tab();
                JSONArray items = spec instanceof JSONObject ? ((JSONObject) spec).getJSONArray("items") : null;
                for (int i = 0; items != null && i < items.size(); i++) {
                    TabPage page = new TabPage();
                    page.setKey(items.getString(i));
                    page.setView(this);
                    controls.putIfAbsent(page.getKey(), page);
                    tab.getItems().add(controls.get(page.getKey()));
                }
                return tab;
            case "tabpage":
                return new TabPage();
            case "entrygrid":
                return new EntryGrid();
            case "cardentry":
                return new CardEntry();
            case "billlist":
                return new BillList();
            case "markdown":
                return new Markdown();
            case "custom":
                return new CustomControl();
            case "filtercontainer":
                return new FilterContainer();
            case "basedata":
                return new BasedataEdit();
            case "combo":
                return new ComboEdit();
            case "text":
                return new TextEdit();
            default:
                return new Control();
        }
    }

    /** The operation bound to a toolbar item in the form metadata (controls.<bar>.items.<item>), or null. */
    public String itemOperation(String barKey, String itemKey) {
        JSONObject decl = meta.getJSONObject("controls");
        Object spec = decl == null ? null : decl.get(barKey);
        JSONObject items = spec instanceof JSONObject ? ((JSONObject) spec).getJSONObject("items") : null;
        return items == null ? null : items.getString(itemKey);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return session.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return session.view(pageId);
    }

    /**
     * Returns this view when it is an instance of the type, else null, whereas the platform looks
     * the service up among those it provides for the view.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type.isInstance(this) ? (T) this : null;
    }

    /**
     * In this stub this only records the state per key in the visible map, while the platform also
     * pushes the change to the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            this.visible.put(k, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "@" + row, enable);
        }
    }

    /**
     * Does nothing in this stub, unlike the platform, where updating the view sends the model's
     * current values to the client for display.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /**
     * Merges the entries into the controlMetadata map only, while the platform sends the changed
     * metadata to the control on the client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new TreeMap<>()).putAll(metadata);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.getLocaleValue();
    }

    /**
     * The message is recorded as a session event of kind "message" rather than shown in a message
     * box as the platform does, and the notification methods below do the same with their own
     * kinds.
     */
    @Override
    public void showMessage(String message) {
        session.event(this, "message", message);
    }

    @Override
    public void showTipNotification(String message) {
        session.event(this, "tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        session.event(this, "success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        session.event(this, "error", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        session.confirm(this, message, options, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        session.confirm(this, message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        session.confirm(this, message + " (" + detail + ")", options, listener);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        session.show(parameter, this);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Operations.invoke(this, operateKey, option);
    }

    @Override
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /**
     * Closes the form unless a plug-in's beforeClosed cancels. A bill or basedata form whose data changed since it was
     * loaded, created or saved first asks (unless the plug-ins cleared checkDataChange) and closes only on yes. The
     * opener's callback then gets the data returned.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        String kind = param instanceof kd.bos.list.ListShowParameter ? null : meta.getString("kind");
        if (e.isCheckDataChange() && model.isDataChanged() && ("bill".equals(kind) || "basedata".equals(kind))) {
            session.ask(this, "data changed, close anyway?", this::closeNow);
            return;
        }
        closeNow();
    }

    private void closeNow() {
        closed = true;
        session.closed(this);
        String target = param.getOpenStyle().getTargetKey();
        if (parent != null && target != null && parent.<Control>getControl(target) instanceof Tab) {
            Tab tab = parent.getControl(target);
            tab.getItems().removeIf(page -> getPageId().equals(page.getKey()));
            if (getPageId().equals(tab.getCurrentTab())) {
                tab.selectTab(null);
            }
        }
        CloseCallBack cb = param.getCloseCallBack();
        if (cb != null && parent != null && !parent.isClosed()) {
            ClosedCallBackEvent ce = new ClosedCallBackEvent(this, cb.getActionId(), getReturnData());
            for (AbstractFormPlugin p : new ArrayList<>(parent.plugins)) {
                if (p == cb.getPlugin()) {
                    p.closedCallBack(ce);
                }
            }
        }
    }

    /**
     * Sends nothing in this stub, whereas the platform pushes the given view's pending actions to
     * the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** An action sent to the client: closeWindow closes the view (the one of its pageId); others are kept for the runner to show. */
    @Override
    public void addAction(String action, Object param) {
        // Here closeWindow closes the view at once, and other actions become session events,
        // whereas the platform queues every action for the client to carry out.
        if ("closeWindow".equals(action)) {
            Object pageId = param instanceof Map ? ((Map<?, ?>) param).get("pageId") : null;
            IFormView view = pageId == null ? this : session.view(pageId.toString());
            if (view != null) {
                view.close();
            }
        } else {
            session.event(this, "action", action + " " + param);
        }
    }
}
