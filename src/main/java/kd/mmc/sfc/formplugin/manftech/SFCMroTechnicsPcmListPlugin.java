/*
 * Shows maintenance technics records in a bill list and marks each operation entry as bound or
 * unbound to a task. Before data is bound, beforeBindData reads every source-to-target entry pair
 * from fmm_task_relations into a map and caches it in GanttBigObjectCache under the page id.
 * setFilter caches the chosen bound-status value under the same page id and rewrites several
 * quick-filter conditions into workcard, area and professional id conditions. The data provider
 * set up in beforeCreateListDataProvider reads both cached values for each page of rows, writes
 * the localized bound or unbound text into the status column, and drops rows whose status does not
 * match the filter. filterContainerInit copies the project, trade and planning-area selections
 * from the parent page's filter panel into the common filter defaults.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SFCMroTechnicsPcmListPlugin extends AbstractListPlugin {
    /**
     * 未绑定
     */
    private String nobindcard = ResManager.loadKDString("未绑定", "SFCMroTechnicsPcmListPlugin_0", "mmc-sfc-formplugin");
    /**
     * 已绑定
     */
    private String bindcard = ResManager.loadKDString("已绑定", "SFCMroTechnicsPcmListPlugin_1", "mmc-sfc-formplugin");

    /**
     * 按参数隐藏过滤面板，并隐藏卡片视图
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> custParam = this.getView().getFormShowParameter().getCustomParams();
        // A missing isShowFilter parameter leaves the filter panel visible; only an explicit false
        // hides it.
        if (custParam.get("isShowFilter") != null && !(Boolean) custParam.get("isShowFilter")) {
            this.getView().setVisible(false, new String[] {"flexpanelap"});
        }
        // The card view is hidden whatever parameters were passed.
        this.getView().setVisible(false, new String[] {"cardview"});
    }

    /**
     * 根据父页面的过滤条件设置常用过滤的默认值
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        Map<String, Object> custParam = this.getView().getFormShowParameter().getCustomParams();
        // The opener passes its own page id; if that view cannot be found, the common filters keep
        // their configured defaults.
        String parentPageid = (String) custParam.get("parentPageid");
        if (this.getView().getViewNoPlugin(parentPageid) == null) {
            return;
        }
        FilterContainer filterContainer =
            (FilterContainer) this.getView().getViewNoPlugin(parentPageid).getControl("filtercontainerap");
        if (filterContainer == null) {
            return;
        }
        // The parent's filter container view is cast to ListView, so the parent page must be a
        // list.
        ControlFilters controlFilter = ((ListView) filterContainer.getView()).getControlFilters();
        // Each call returns the ids the parent had selected for the property, or ids resolved from
        // the selected names when no ids were selected.
        List<Object> projectnumList = this.tranFilterConditon(controlFilter, "projectnum.id");
        List<Object> hyList = this.tranFilterConditon(controlFilter, "trade.id");
        List<Object> planareaList = this.tranFilterConditon(controlFilter, "planarea.id");
        List<FilterColumn> filtercolumn = args.getCommonFilterColumns();
        for (FilterColumn column : filtercolumn) {
            String fieldName = column.getFieldName();
            if ("project.name".equals(fieldName)) {
                // Ids can arrive as strings (resolved from names) or as Longs (taken from the
                // parent's id filter), so both forms are turned into Long for the query; values of
                // any other type are skipped.
                List<Long> tmpProject = new ArrayList<>(16);
                for (Object obj : projectnumList) {
                    if (obj instanceof String) {
                        tmpProject.add(Long.parseLong((String) obj));
                    } else if (obj instanceof Long) {
                        tmpProject.add((Long) obj);
                    }
                }
                // Widens the project selection through resource plans: if project 1 is selected
                // and a plan's project entries list projects 1 and 2, then project 2 is added to
                // the defaults as a string id.
                QFilter projectFilter = new QFilter("entry_project.projcet.id", "in", tmpProject);
                DynamicObject[] resourceplans = BusinessDataServiceHelper.load("pmpd_resourceplan", "projcet.id", new QFilter[] {projectFilter});
                for (DynamicObject resplan : resourceplans) {
                    DynamicObjectCollection colls = resplan.getDynamicObjectCollection("entry_project");
                    for (DynamicObject obj : colls) {
                        String projectid = String.valueOf(obj.getLong("projcet.id"));
                        if (!projectnumList.contains(projectid)) {
                            projectnumList.add(projectid);
                        }
                    }
                }
                column.setDefaultValues(projectnumList);
            } else if ("org.name".equals(fieldName)) {
                // The organization filter is cleared instead of inherited.
                column.setDefaultValue(null);
            } else if ("planningarea.name".equals(fieldName)) {
                // The parent's planarea selection becomes the default for planningarea, and its
                // trade selection becomes the default for headprofessiona.
                column.setDefaultValues(planareaList);
            } else if ("headprofessiona.name".equals(fieldName)) {
                column.setDefaultValues(hyList);
            }
        }
    }

    /**
     * Only projectnum.id, trade.id and planarea.id are handled, and any other property returns an
     * empty list. Ids from the parent's id filter are copied as they are. When that filter is
     * empty, the names from the matching .name filter are looked up in the base-data table and the
     * ids are returned as strings.
     */
    private List<Object> tranFilterConditon(ControlFilters controlFilter, String propid) {
        List<Object> resList = new ArrayList<>(16);
        if ("projectnum.id".equals(propid)) {
            List<Object> ids = controlFilter.getFilter("projectnum.id");
            // Example: no project ids were selected but the name filter holds two project names,
            // so pmpd_project is queried by name and both ids come back as strings.
            if (ids == null || ids.size() == 0) {
                ids = controlFilter.getFilter("projectnum.name");
                QFilter filter = new QFilter("name", "in", ids);
                DynamicObjectCollection colls = QueryServiceHelper.query("pmpd_project", "id", new QFilter[] {filter});
                if (colls != null && colls.size() > 0) {
                    for (DynamicObject obj : colls) {
                        resList.add(String.valueOf(obj.getLong("id")));
                    }
                }
            } else {
                resList.addAll(ids);
            }
        } else if ("trade.id".equals(propid)) {
            List<Object> ids = controlFilter.getFilter("trade.id");
            if (ids == null || ids.size() == 0) {
                ids = controlFilter.getFilter("trade.name");
                QFilter filter = new QFilter("name", "in", ids);
                DynamicObjectCollection colls =
                    QueryServiceHelper.query("mpdm_professiona", "id", new QFilter[] {filter});
                if (colls != null && colls.size() > 0) {
                    for (DynamicObject obj : colls) {
                        resList.add(String.valueOf(obj.getLong("id")));
                    }
                }
            } else {
                resList.addAll(ids);
            }
        } else if ("planarea.id".equals(propid)) {
            List<Object> ids = controlFilter.getFilter("planarea.id");
            if (ids == null || ids.size() == 0) {
                ids = controlFilter.getFilter("planarea.name");
                QFilter filter = new QFilter("name", "in", ids);
                DynamicObjectCollection colls =
                    QueryServiceHelper.query("fmm_planningarea", "id", new QFilter[] {filter});
                if (colls != null && colls.size() > 0) {
                    for (DynamicObject obj : colls) {
                        resList.add(String.valueOf(obj.getLong("id")));
                    }
                }
            } else {
                resList.addAll(ids);
            }
        }
        return resList;
    }

    /**
     * 点击运维任务跳转到运维工单
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Only the task-number column gets custom handling. The default link action is cancelled,
        // the row's sfc_mromanuftech record is loaded by its primary key, and the pom_mroorder
        // bill whose key is that record's manufactureorderid opens read-only in a new main tab.
        if ("mftentryseq_headbillno".equals(fieldName)) {
            // 跳转到运维工单
            args.setCancel(true);
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = event.getCurrentRow();
            DynamicObject sfc_mromanuftech =
                BusinessDataServiceHelper.loadSingle(currentRow.getPrimaryKeyValue(), "sfc_mromanuftech");
            FormShowParameter formShowParameter = null;
            formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("pom_mroorder");
            ((BillShowParameter) formShowParameter).setPkId(sfc_mromanuftech.getLong("manufactureorderid"));
            formShowParameter.setStatus(OperationStatus.VIEW);
            formShowParameter.setCustomParam("status", Boolean.FALSE);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The query has no filter, so every relation row is read. Each source entry id maps to its
        // target entry id, and when a source id repeats, the last row read wins.
        Map<String, String> bindCardMap = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-SFCMroTechnicsPcmListPlugin-bindCardCache",
            "fmm_task_relations", "sourcebillentryid,targetbillentryid", null, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String sourcebillentryid = row.getString("sourcebillentryid");
                String targetbillentryid = row.getString("targetbillentryid");
                // 已绑定
                bindCardMap.put(sourcebillentryid, targetbillentryid);
            }
        }
        // Cached by page id because the data provider only holds the page id and reads the map
        // from here on every getData call.
        GanttBigObjectCache.put(this.getView().getPageId(), "bindCardCache", bindCardMap);
        BillList billList = (BillList) this.getControl("billlistap");
        // Syncs the oprstatus column with its configured visibility: a visible value of 10 hides
        // the column and keeps 10, and any other value shows it and stores 13.
        List<Map<String, Object>> list = billList.getListFieldsControlColumns();
        for (Map<String, Object> map : list) {
            Integer visible = (Integer) map.get("visible");

            Boolean userListColumnsVisible = this.getListColumnVisible(true, true, visible);
            String listFieldKey = (String) map.get("listFieldKey");
            if (StringUtils.equals("oprstatus", listFieldKey) && !userListColumnsVisible) {
                billList.getView().setVisible(false, new String[] {"oprstatus"});
                map.put("visible", 10);
            } else if (StringUtils.equals("oprstatus", listFieldKey) && userListColumnsVisible) {
                billList.getView().setVisible(true, new String[] {"oprstatus"});
                map.put("visible", 13);
            }
        }
    }

    /**
     * Only visibleValue decides the result, false for exactly 10 and true otherwise; the two
     * boolean arguments are not read.
     */
    public boolean getListColumnVisible(boolean isList, boolean isLookUp, int visibleValue) {
        return visibleValue != 10;
    }

    /**
     * Bound to one page id so that it reads the relation map and status filter cached for that
     * page.
     */
    class CustomListDataProviderImpl extends ListDataProvider {
        private String pageid = null;

        public CustomListDataProviderImpl(String m_pageid) {
            this.pageid = m_pageid;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // For each row from the default provider, finds the oprentryentity.oprstatus property,
            // stores code A when the entry id has no relation and B when it has one, then turns
            // the code into localized text. With no status filter every row is kept; with a filter
            // only rows whose code equals the filter value are kept. Example: filter "B", entry
            // 100 in the map and entry 101 not in it, so row 100 is kept showing the bound text
            // and row 101 is dropped.
            DynamicObjectCollection newColls = new DynamicObjectCollection();
            DynamicObjectCollection colls = super.getData(start, limit);
            Map<String,String> bindCardMap = (Map<String, String>)GanttBigObjectCache.get(this.pageid, "bindCardCache");
            Object bindCardStatus = GanttBigObjectCache.get(this.pageid, "bindCardStatus");
            for (int n = 0; n < colls.size(); n++) {
                DynamicObject obj = colls.get(n);
                DataEntityPropertyCollection propcolls = obj.getDataEntityType().getProperties();
                for (int i = 0; i < propcolls.size(); i++) {
                    IDataEntityProperty prop = propcolls.get(i);
                    String propName = prop.getName();
                    if ("oprentryentity.oprstatus".equals(propName)) {
                        String entryid = obj.getString("oprentryentity.id");
                        // The entry id is read as a string because the map keys come from
                        // getString on the relation rows.
                        String sValue = bindCardMap.get(entryid);
                        obj.set("oprentryentity.oprstatus", sValue == null ? "A" : "B");
                        String oprstatusStr = obj.getString("oprentryentity.oprstatus");
                        if (bindCardStatus == null) {
                            obj.set("oprentryentity.oprstatus", "A".equals(obj.get("oprentryentity.oprstatus")) ? nobindcard : bindcard);
                            newColls.add(obj);
                        } else if (oprstatusStr != null && oprstatusStr.equals(bindCardStatus)) {
                            obj.set("oprentryentity.oprstatus", "A".equals(obj.get("oprentryentity.oprstatus")) ? nobindcard : bindcard);
                            newColls.add(obj);
                        }
                        // Stops scanning properties once the status property has been handled;
                        // rows whose type lacks that property are never added to the result.
                        break;
                    }
                }
            }
            // When no row survives, the original page is cleared and returned, so the list shows
            // an empty page.
            if (!newColls.isEmpty()) {
                return newColls;
            } else {
                colls.clear();
                return colls;
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider with one keyed by this page's id, the same key that
        // beforeBindData and setFilter write under.
        args.setListDataProvider(new CustomListDataProviderImpl(this.getView().getPageId()));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Picks out filters by a substring of their property name, and the last match of each kind
        // wins. Each picked filter is removed from the list and replaced by an equivalent
        // condition on fields the list can query.
        List<QFilter> filters = e.getQFilters();
        QFilter delFilter = null;
        QFilter delHyFilter = null;
        QFilter bodFilter = null;
        QFilter traderelation = null;
        QFilter traderelationdesc = null;
        for (QFilter filter : filters) {
            String selectField = filter.getProperty();
            if (selectField.contains("planningarea")) {
                delFilter = filter;
            } else if (selectField.contains("headprofessiona")) {
                delHyFilter = filter;
            } else if (selectField.contains("boundcardstatus")) {
                bodFilter = filter;
            } else if (selectField.contains("traderelation.id")) {
                traderelation = filter;
            } else if (selectField.contains("largemajordesc")) {
                traderelationdesc = filter;
            }
        }
        // The large-major description is matched against card routes: "is not null" with no value
        // keeps routes with a description, an empty value keeps routes without one, and any other
        // value is a case-insensitive like. The matching route ids then filter workcard.id, and no
        // match gives an empty in list.
        if (traderelationdesc != null) {
            filters.remove(traderelationdesc);
            String cp = traderelationdesc.getCP();
            Object delValues = traderelationdesc.getValue();
            QFilter traderelationfilter = null;
            if (delValues == null) {
                if ("is not null".equals(cp)) {
                    traderelationfilter = new QFilter("largemajordesc", "is not null", null);
                }
            } else if (delValues instanceof QEmptyValue) {
                traderelationfilter = new QFilter("largemajordesc", "is null", null);
            } else {
                traderelationfilter = new QFilter("largemajordesc", "ilike", delValues);
            }
            DynamicObjectCollection cards =
                QueryServiceHelper.query("mpdm_mrocardroute", "id", new QFilter[] {traderelationfilter});
            List<Object> cardpk = new ArrayList<>(16);
            if (cards.size() > 0) {
                for (int i = 0; i < cards.size(); i++) {
                    cardpk.add(cards.get(i).getLong("id"));
                }
            }
            QFilter newFilter = new QFilter("workcard.id", "in", cardpk);
            filters.add(newFilter);
        }
        // Selected trade relation ids, either a list or a single Long, are turned into strings to
        // match the multi-select field traderelation.fbasedataid on card routes; the matching
        // route ids then filter workcard.id.
        if (traderelation != null) {
            filters.remove(traderelation);
            Object delValues = traderelation.getValue();
            List<String> values = new ArrayList<>(16);
            if (delValues instanceof List) {
                List<Long> valueList = (List<Long>) delValues;
                for (Long id : valueList) {
                    values.add(String.valueOf(id));
                }
            } else if (delValues instanceof Long) {
                values.add(String.valueOf((Long) delValues));
            }
            QFilter traderelationfilter = new QFilter("traderelation.fbasedataid", "in", values);
            DynamicObjectCollection cards =
                    QueryServiceHelper.query("mpdm_mrocardroute", "id", new QFilter[] {traderelationfilter});
            List<Object> cardpk = new ArrayList<>(16);
            if (cards.size() > 0) {
                for (int i = 0; i < cards.size(); i++) {
                    cardpk.add(cards.get(i).getLong("id"));
                }
            }
            QFilter newFilter = new QFilter("workcard.id", "in", cardpk);
            filters.add(newFilter);
        }

        // Planning areas are mapped to their work areas through fmm_planareaworkarea entries, and
        // the list is filtered on the operation-sequence area id instead.
        if (delFilter != null) {
            filters.remove(delFilter);
            Object delValues = delFilter.getValue();
            List<Long> values = new ArrayList<>(16);
            if (delValues instanceof List) {
                values.addAll((ArrayList<Long>)delValues);
            } else if (delValues instanceof Long) {
                values.add((Long)delValues);
            }
            QFilter mpdmareafilter = new QFilter("planningarea.id", "in", values);
            DynamicObjectCollection areas =
                QueryServiceHelper.query("fmm_planareaworkarea", "entryentity.mpdmarea.id", new QFilter[] {mpdmareafilter});
            List<Object> areaspk = new ArrayList<>(16);
            if (areas.size() > 0) {
                for (int i = 0; i < areas.size(); i++) {
                    areaspk.add(areas.get(i).getLong("entryentity.mpdmarea.id"));
                }
            }
            QFilter newFilter = new QFilter("mftentryseq.area.id", "in", areaspk);
            filters.add(newFilter);
        }
        // The head professional selection is moved onto the operation entry's professional id with
        // the same values.
        if (delHyFilter != null) {
            filters.remove(delHyFilter);
            Object delValues = delHyFilter.getValue();
            List<Long> values = new ArrayList<>(16);
            if (delValues instanceof List) {
                values.addAll((ArrayList<Long>)delValues);
            } else if (delValues instanceof Long) {
                values.add((Long)delValues);
            }
            QFilter newFilter = new QFilter("oprentryentity.oprprofessiona.id", "in", values);
            filters.add(newFilter);
        }
        // The bound status is not a stored column, so its condition is removed from the query and
        // its value is cached for the data provider to filter rows after loading. Without this
        // filter the cache is set to null, so an earlier choice does not carry over.
        if (bodFilter != null) {
            filters.remove(bodFilter);
            GanttBigObjectCache.put(this.getView().getPageId(), "bindCardStatus", bodFilter.getValue());
        } else {
            GanttBigObjectCache.put(this.getView().getPageId(), "bindCardStatus", null);
        }
    }

}
