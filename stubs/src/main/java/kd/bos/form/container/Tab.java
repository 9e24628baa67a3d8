// Stand-in of the platform's tab: its pages (declared in the form metadata), the current page and its listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public List<Control> getItems() {
        return items;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }

    public String getCurrentTab() {
        if (currentTab == null && !items.isEmpty()) {
            return items.get(0).getKey();
        }
        return currentTab;
    }

    /** Shows the page (the platform then tells the listeners, as when the person selects it). */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        new ArrayList<>(tabSelectListeners).forEach(l -> l.tabSelected(e));
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
    }

    @Override
    public String display() {
        return getCurrentTab();
    }
}
