// Stand-in helper: the person's session at the screen: the open views, what they were shown, the pending confirm boxes.
package kd.bos.standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.report.ReportShowParameter;

public class Session {
    private static Session current;
    private final Map<String, FormView> views = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    private final Deque<Object[]> confirms = new ArrayDeque<>();
    private int pages;
    private FormView focus;

    static {
        // the platform's server configuration: the context URL that icon and link paths start from
        System.getProperties().putIfAbsent("domain.contextUrl", "http://localhost:8080/ierp/");
    }

    public Session() {
        current = this;
    }

    /** The session that runs now (one is made when none was). */
    public static Session current() {
        if (current == null) {
            current = new Session();
        }
        return current;
    }

    public String newPageId() {
        return "page" + (++pages);
    }

    /** Records what the person is shown: kind (message, tip, success, error, confirm, show, op, ...) and text. */
    public void event(FormView view, String kind, String text) {
        events.add(kind + (view == null ? "" : "[" + view.getEntityId() + "]") + ": " + text);
    }

    /** What was shown since the last call. */
    public List<String> drainEvents() {
        List<String> list = new ArrayList<>(events);
        events.clear();
        return list;
    }

    /** Opens a form (a list for a ListShowParameter) and fires its opening events; a form without metadata is refused. */
    public FormView open(FormShowParameter p, FormView parent) {
        if (refused(p, parent)) {
            return null;
        }
        FormView v = p instanceof ListShowParameter ? new ListView(this, (ListShowParameter) p, parent)
            : new FormView(this, p, parent, p.getFormId(), "plugins");
        views.put(v.getPageId(), v);
        v.open();
        return v;
    }

    /** A plug-in shows a form: recorded with its parameters, then opened. */
    public void show(FormShowParameter p, FormView parent) {
        if (refused(p, parent)) {
            return;
        }
        event(parent, "show", describe(p));
        open(p, parent);
    }

    /** The platform opens no form that has no metadata (a list: its list form and its bill form): an error line, nothing shown. */
    private boolean refused(FormShowParameter p, FormView parent) {
        String bill = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        for (String id : new String[] {p.getFormId(), bill}) {
            if (id == null || Meta.json(id) == null) {
                event(parent, "error", "form \"" + id + "\" does not exist");
                return true;
            }
        }
        return false;
    }

    public static String describe(FormShowParameter p) {
        StringBuilder sb = new StringBuilder();
        if (p instanceof ListShowParameter) {
            sb.append("list ").append(((ListShowParameter) p).getBillFormId()).append(((ListShowParameter) p).isMultiSelect() ? " multi" : "");
            if (!((ListShowParameter) p).getListFilterParameter().getQFilters().isEmpty()) {
                sb.append(" filter ").append(((ListShowParameter) p).getListFilterParameter().getQFilters());
            }
        } else {
            sb.append(p.getFormId());
        }
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            sb.append(" pk=").append(((BillShowParameter) p).getPkId());
        }
        sb.append(' ').append(p.getOpenStyle().getShowType());
        if (p.getStatus() != null) {
            sb.append(' ').append(p.getStatus());
        }
        if (p.getCaption() != null && !p.getCaption().isEmpty()) {
            sb.append(" \"").append(p.getCaption()).append('"');
        }
        if (p instanceof ReportShowParameter && ((ReportShowParameter) p).getQueryParam() != null) {
            sb.append(" query ").append(((ReportShowParameter) p).getQueryParam().getFilter());
        }
        if (p.getCloseCallBack() != null) {
            sb.append(" callback=").append(p.getCloseCallBack().getActionId());
        }
        if (!p.getCustomParams().isEmpty()) {
            sb.append(' ').append(json(p.getCustomParams()));
        }
        return sb.toString();
    }

    public static String json(Object o) {
        // data entities (e.g. a custom parameter holding a reference) print as the person reads them
        ValueFilter entities = (owner, name, v) -> v instanceof DynamicObject || v instanceof DynamicObjectCollection ? Runner.text(v) : v;
        return JSON.toJSONString(o, entities, SerializerFeature.MapSortField, SerializerFeature.WriteDateUseDateFormat,
            SerializerFeature.DisableCircularReferenceDetect);
    }

    public void confirm(FormView view, String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.push(new Object[] {view, listener});
        event(view, "confirm", message + " [" + options + "] id=" + (listener == null ? null : listener.getCallBackId()));
    }

    /** The platform's own confirm box: yes runs the action, another answer nothing. */
    public void ask(FormView view, String message, Runnable onYes) {
        confirms.push(new Object[] {view, null, onYes});
        event(view, "confirm", message + " [YesNo]");
    }

    /** The person answers the latest confirm box: its listener's plug-in (or every plug-in of the form) is told. */
    public boolean answer(MessageBoxResult result) {
        Object[] c = confirms.poll();
        if (c == null) {
            return false;
        }
        if (c.length > 2) {
            if (result == MessageBoxResult.Yes) {
                ((Runnable) c[2]).run();
            }
            return true;
        }
        FormView view = (FormView) c[0];
        ConfirmCallBackListener l = (ConfirmCallBackListener) c[1];
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l == null ? null : l.getCallBackId(), result);
        for (AbstractFormPlugin p : new ArrayList<>(view.getPlugins())) {
            if (l == null || l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
        return true;
    }

    public void closed(FormView view) {
        event(view, "closed", view.getPageId());
    }

    /**
     * The form on top: the one focused (runner's focus) while it is open, else the last opened that is still open
     * and not embedded in its opener (a form shown into a container, open style with a target key).
     */
    public FormView top() {
        if (focus != null && !focus.isClosed()) {
            return focus;
        }
        FormView top = null;
        for (FormView v : views.values()) {
            if (!v.isClosed() && v.getFormShowParameter().getOpenStyle().getTargetKey() == null) {
                top = v;
            }
        }
        return top;
    }

    /** Puts a form on top (an embedded one, to drive it), until it closes. */
    public void focus(FormView view) {
        focus = view;
    }

    public FormView view(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public List<FormView> views() {
        return new ArrayList<>(views.values());
    }
}
