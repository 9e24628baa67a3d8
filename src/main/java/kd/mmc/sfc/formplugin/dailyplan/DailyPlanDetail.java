/*
 * Shows one daily-plan task and lets the user edit its member list, keeping the working state as
 * JSON strings in the page cache. The opener passes a JSON param with text, taskId, taskTime in
 * epoch milliseconds, persons and optionally history; afterCreateNewData caches these, rebuilds
 * persons through changePersons, snapshots them as originalPersons, then loads the task rows and
 * member cards. Adding goes through a modal sfc_dailyplanpersons picker handled in closedCallBack,
 * deleting a card edits the cached list, and OK returns the task with the current persons to the
 * parent. Closing with a changed list asks for confirmation unless the close flag is set.
 */
package kd.mmc.sfc.formplugin.dailyplan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DailyPlanDetail extends AbstractFormPlugin {
    /** Add new 按钮标识符。 */
    private static final String ADD_NEW = "addnew";
    /** OK 按钮标识符。 */
    private static final String OK = "btnok";
    /** ID 字段标识符。 */
    private static final String ID = "userid";
    /** PICTURE 字段标识符。 */
    private static final String PICTURE = "userpic";
    /** NAME 字段标识符。 */
    private static final String NAME = "username";
    /** NUMBER 字段标识符。 */
    private static final String NUMBER = "userno";

    @Override
    public void initialize() {
        super.initialize();
        // addnew gets its click listener here, while btnok is registered in registerListener; both
        // clicks arrive in click.
        this.addClickListeners(new String[]{ADD_NEW});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button ok = this.getControl(OK);
        ok.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String param = (String) this.getView().getFormShowParameter().getCustomParam("param");
        JSONObject jsonObject = JSON.parseObject(param);
        String title = jsonObject.getString("text");
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                ResManager.loadKDString("yyyy年MM月dd日 HH:mm:ss", "DailyPlanDetail_2", "mmc-sfc-formplugin", new Object[0]));
        // taskTime is read as epoch milliseconds, and only the formatted copy goes to the model;
        // the raw string is cached so that OK returns it unchanged.
        String taskTime = dateFormat.format(new Date(jsonObject.getLong("taskTime")));
        this.getPageCache().put("text", title);
        this.getPageCache().put("taskId", jsonObject.getString("taskId"));
        this.getPageCache().put("taskTime", jsonObject.getString("taskTime"));
        this.getPageCache().put("persons", jsonObject.getString("persons"));
        // Rebuilding persons from mpdm_manuperson before taking the originalPersons snapshot gives
        // both strings the same JSON shape, so beforeClosed compares like with like; person ids
        // with no record are dropped at this point.
        this.changePersons(this.getPersonIds());
        this.getPageCache().put("originalPersons", this.getPageCache().get("persons"));
        String history = jsonObject.getString("history");
        // Only the presence of history is used later: it blocks card deletion in beforeDeleteRow.
        if (Objects.nonNull(history)) {
            this.getPageCache().put("history", history);
        }
        this.getModel().setValue("title", title);
        this.getModel().setValue("tasktime", taskTime);
        this.loadTaskDetail();
        this.loadPersonCards();
    }

    private void loadTaskDetail() {
        long taskId = Long.parseLong(this.getPageCache().get("taskId"));
        //任务信息
        DynamicObjectCollection objects = QueryServiceHelper.query("sfc_dailyplan",
                "oprentryentity.orderno, oprentryentity.workcardtitle, oprentryentity.processgroup, oprentryentity.project",
                new QFilter[]{new QFilter("id", "=", taskId)});

        //任务状态
        DynamicObject taskStatus = QueryServiceHelper.queryOne("sfc_dailyplan",
                "taskstatus", new QFilter[]{new QFilter("id", "=", taskId)});
        // A missing plan is shown as state A; codes other than A, B or C leave the state blank.
        String key = taskStatus == null ? "A" : taskStatus.getString("taskstatus");
        String taskState = "";
        switch (key) {
            case "A":
                taskState = ResManager.loadKDString("未开工", "DailyPlanDetail_5", "mmc-sfc-formplugin", new Object[0]);
                break;
            case "B":
                taskState = ResManager.loadKDString("开工", "DailyPlanDetail_6", "mmc-sfc-formplugin", new Object[0]);
                break;
            case "C":
                taskState = ResManager.loadKDString("完工", "DailyPlanDetail_7", "mmc-sfc-formplugin", new Object[0]);
                break;
            default:
        }
        this.getModel().setValue("taskstate", taskState);

        //获取工单状态
        List<String> orderNos = new ArrayList<>(10);
        for (DynamicObject object : objects) {
            orderNos.add(object.getString("oprentryentity.orderno"));
        }
        // Order states are keyed by billno, so when an order returns several tree-entry rows, the
        // last row read decides the state shown.
        DynamicObjectCollection orders = QueryServiceHelper.query("pom_mroorder",
                "billno, treeentryentity.taskstatus", new QFilter[]{new QFilter("billno", "in", orderNos)});
        Map<String, String> orderMap = new HashMap<>(16);
        for (DynamicObject order : orders) {
            String orderState = "";
            switch (order.getString("treeentryentity.taskstatus")) {
                case "A":
                    orderState = ResManager.loadKDString("未开工", "DailyPlanDetail_5", "mmc-sfc-formplugin", new Object[0]);
                    break;
                case "B":
                    orderState = ResManager.loadKDString("开工", "DailyPlanDetail_6", "mmc-sfc-formplugin", new Object[0]);
                    break;
                case "C":
                    orderState = ResManager.loadKDString("完工", "DailyPlanDetail_7", "mmc-sfc-formplugin", new Object[0]);
                    break;
                case "D":
                    orderState = ResManager.loadKDString("部分完工", "DailyPlanDetail_8", "mmc-sfc-formplugin", new Object[0]);
                    break;
                case "E":
                    orderState = ResManager.loadKDString("取消", "DailyPlanDetail_9", "mmc-sfc-formplugin", new Object[0]);
                    break;
                case "F":
                    orderState = ResManager.loadKDString("保留", "DailyPlanDetail_10", "mmc-sfc-formplugin", new Object[0]);
                    break;
                case "G":
                    orderState = ResManager.loadKDString("重下达", "DailyPlanDetail_11", "mmc-sfc-formplugin", new Object[0]);
                    break;
                case "H":
                    orderState = ResManager.loadKDString("暂停", "DailyPlanDetail_12", "mmc-sfc-formplugin", new Object[0]);
                    break;
                case "J":
                    orderState = ResManager.loadKDString("废弃", "DailyPlanDetail_13", "mmc-sfc-formplugin", new Object[0]);
                    break;
                default:
            }
            orderMap.put(order.getString("billno"), orderState);
        }

        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // Task rows are created in one batch between beginInit and endInit; a row whose order
        // number found no order gets a null state.
        dataModel.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[]{"project", "workcardtitle", "processgroup", "orderno", "orderstate"});
        for (DynamicObject object : objects) {
            String orderNo = object.getString("oprentryentity.orderno");
            setter.addRow(new Object[]{object.getLong("oprentryentity.project"),
                    object.getString("oprentryentity.workcardtitle"),
                    object.getLong("oprentryentity.processgroup"),
                    orderNo, orderMap.get(orderNo)});
        }
        dataModel.batchCreateNewEntryRow("entryentity", setter);
        dataModel.endInit();
    }

    /**
     * Rebuilds the card entry from the ids now in the persons cache; afterCreateNewData and
     * closedCallBack call it after they change that cache.
     */
    private void loadPersonCards() {
        //获取任务成员选卡信息
        DynamicObjectCollection result = QueryServiceHelper.query("mpdm_manuperson",
                "id, user.name, user.number, user.picturefield",
                new QFilter[]{new QFilter("id", "in", this.getPersonIds())});

        TableValueSetter cards = new TableValueSetter(new String[]{ID, PICTURE, NAME, NUMBER});
        for (DynamicObject person : result) {
            cards.addRow(new Object[]{person.get("id"), person.get("user.picturefield"), person.get("user.name"), person.get("user.number")});
        }

        this.getModel().beginInit();
        // Existing cards are cleared first, so reloading after an add does not duplicate members.
        this.getModel().deleteEntryData("cardentryentity");
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("cardentryentity", cards);
        this.getModel().endInit();
        // updateView pushes the rebuilt rows to the card control.
        this.getView().updateView("cardentryentity");
    }

    //从页面缓存当前任务成员信息
    private List<Long> getPersonIds() {
        // The personId strings are parsed to Long; the result keeps the cached order and any
        // duplicates.
        List<JSONObject> persons = JSON.parseArray(this.getPageCache().get("persons"), JSONObject.class);
        List<Long> personIds = new ArrayList<>(8);
        for (JSONObject person : persons) {
            personIds.add(Long.parseLong(person.getString("personId")));
        }
        return personIds;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(ADD_NEW)) {
            // A multi-select list in a modal window; its result comes back to closedCallBack under
            // the action id add_new.
            ListShowParameter personList = ShowFormHelper.createShowListForm("sfc_dailyplanpersons", true);
            personList.getOpenStyle().setShowType(ShowType.Modal);
            personList.setCloseCallBack(new CloseCallBack(this, "add_new"));
            // Current members are preselected in the picker, by the picker's own row ids.
            DynamicObjectCollection memberRows = QueryServiceHelper.query("sfc_dailyplanpersons", "id",
                    new QFilter[]{new QFilter("person.id", "in", this.getPersonIds())});
            List<Object> memberRowIds = new ArrayList<>(8);
            for (DynamicObject memberRow : memberRows) {
                memberRowIds.add(memberRow.get("id"));
            }
            personList.setSelectedRows(memberRowIds.toArray());
            this.getView().showForm(personList);
        } else if (key.equals(OK)) {
            // A LinkedHashMap keeps the keys in insertion order in the returned JSON; persons is
            // parsed again so it is embedded as an array, not a quoted string, and history is not
            // sent back.
            Map<String, Object> param = new LinkedHashMap<>();
            param.put("text", this.getPageCache().get("text"));
            param.put("taskId", this.getPageCache().get("taskId"));
            param.put("taskTime", this.getPageCache().get("taskTime"));
            param.put("persons", JSON.parseArray(this.getPageCache().get("persons"), JSONObject.class));
            this.getView().returnDataToParent(JSON.toJSONString(new JSONObject(param)));
            // Setting the close flag before close() lets beforeClosed skip its unsaved-changes
            // prompt; only the key's presence counts, not its value.
            this.getPageCache().put("close", "");
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equals("add_new")) {
            ListSelectedRowCollection returnDataCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null return means the picker closed without a selection, so the members stay as
            // they are.
            if (Objects.isNull(returnDataCollection)) {
                return;
            }
            Set<Long> addIds = new HashSet<>(16);
            for (ListSelectedRow returnData : returnDataCollection) {
                addIds.add((Long) returnData.getPrimaryKeyValue());
            }
            // Translates the picker's row ids into mpdm_manuperson ids, reusing addIds to hold the
            // result.
            DynamicObjectCollection queryIds = QueryServiceHelper.query("sfc_dailyplanpersons", "person.id", new QFilter[]{new QFilter("id", "in", addIds)});

            addIds.clear();
            for (DynamicObject queryId : queryIds) {
                addIds.add(queryId.getLong("person.id"));
            }

            List<Long> personIds = this.getPersonIds();
            // Example: with members {1,2}, picking {2} returns early, while picking {3} gives
            // {1,2,3}. The result is a union, so a member unticked in the picker is not removed.
            if (personIds.containsAll(addIds)) {
                //如果添加的成员已存在，不处理
                return;
            }
            addIds.addAll(personIds);
            // changePersons rewrites the cache from a fresh query, then loadPersonCards redraws
            // the cards from it.
            this.changePersons(addIds);
            this.loadPersonCards();
        }
    }

    //变更任务成员缓存
    private void changePersons(Collection<Long> ids) {
        DynamicObjectCollection results = QueryServiceHelper.query("mpdm_manuperson", "id, user.name",
                new QFilter[]{new QFilter("id", "in", ids)});
        List<JSONObject> persons = new ArrayList<>();
        for (DynamicObject result : results) {
            JSONObject person = new JSONObject();
            person.put("name", result.get("user.name"));
            person.put("personId", result.get("id").toString());
            person.put("personType", "AAA");
            persons.add(person);
        }
        this.getPageCache().put("persons", JSON.toJSONString(persons));
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // When the form was opened with history, every deletion is cancelled, so the member list
        // can only grow.
        if (Objects.nonNull(this.getPageCache().get("history"))) {
            e.setCancel(true);
            return;
        }
        // 移除被删除的人员
        List<JSONObject> persons = JSON.parseArray(this.getPageCache().get("persons"), JSONObject.class);
        CardEntry entry = (CardEntry) this.getView().getControl("cardentryentity");
        // Only the first of the deleted row indexes is looked up, and its userid is matched as a
        // string against each cached personId.
        String id = (String) entry.getModel().getValue("userid", e.getRowIndexs()[0]);
        persons.removeIf(person -> person.getString("personId").equals(id));
        this.getPageCache().put("persons", JSON.toJSONString(persons));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String originalPersons = this.getPageCache().get("originalPersons");
        String persons = this.getPageCache().get("persons");
        // Example: an original [A] and a current [A,B] differ, so unless OK or a confirmed prompt
        // has set the close flag, the prompt is shown and this close is cancelled.
        if (!originalPersons.equals(persons) && Objects.isNull(this.getPageCache().get("close"))) {
            this.getView().showConfirm(
                    ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "DailyPlanDetail_3", "mmc-sfc-formplugin", new Object[0]),
                    ResManager.loadKDString("变更字段：任务成员", "DailyPlanDetail_4", "mmc-sfc-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirm", this)
            );
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // On confirmation the close flag is set first so that the repeated beforeClosed passes;
        // the form then closes without returning the changed members.
        if (messageBoxClosedEvent.getCallBackId().equals("confirm") && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getPageCache().put("close", "");
            this.getView().close();
        }
    }
}
