/*
 * Handles dispatching the operation entries of maintenance technics bills: it opens a modal
 * dispatch page and the dispatch log list, snapshots entries before dispatch, writes the new
 * assignor, receivers and plan times into them, and builds log records. Everything runs off the
 * map that the dispatch page returns: entryids picks the entries, assignor and receiver hold
 * persons as objects, numbers or text, and planbegintime and planendtime hold the times.
 * getSrcBillInfo has to run on the bills before dodisptachprocess changes them, because
 * doMromanuftechlog takes each log's src values from that snapshot. Entry ids are compared as
 * strings throughout. Nothing here saves; the changed bills and the log lists are returned to the
 * caller.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 检修工艺派工工具类：派工页面、派工日志及派工数据处理
 */
public class MroManuftechUtil {

    /**
     * 派工日志
     */
    public static final String DISPATCH_LOG = "sfc_dispatchlog";

    /**
     * Entity that loadUser reads every user from, whether for the assignor, the receivers or the
     * current user.
     */
    private static final String USER = "bos_user";

    /**
     * Key of the operation entry collection on a technics bill, read by getSrcBillInfo and
     * dodisptachprocess.
     */
    private static final String ENTRY = "oprentryentity";

    /**
     * 打开派工页面，关闭时回调 dispatchCallback
     *
     * @param plugin    回调插件
     * @param view      当前页面
     * @param entryId   工序分录id
     * @param formId    派工页面
     * @param assignor  当前派工人
     * @param receivers 当前接收人
     */
    public static void opDispatchPage(AbstractFormPlugin plugin, IFormView view, String entryId, String formId, DynamicObject assignor, DynamicObjectCollection receivers) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dispatch page returns the entry id it was opened for under "entryids".
        showParameter.setCustomParam("entryids", entryId);
        // A missing assignor is passed as null. The receivers go as a list of user ids built by
        // getPkList, which is empty when receivers is null.
        showParameter.setCustomParam("assignor", assignor == null ? null : assignor.getPkValue());
        showParameter.setCustomParam("receiver", getPkList(receivers));
        // When the page closes, the platform calls the plugin's close callback with the action id
        // dispatchCallback.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "dispatchCallback"));
        view.showForm(showParameter);
    }

    /**
     * 打开工序分录的派工日志
     *
     * @param view    当前页面
     * @param entryId 工序分录id
     */
    public static void showLogForm(IFormView view, String entryId) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(DISPATCH_LOG, false);
        // Only this entry's logs are listed, but both the latest and the older ones appear,
        // because islatest is not filtered.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("entryid", "=", entryId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 取派工前的工序数据，按工序分录id存放
     *
     * @param bills 检修工艺
     * @param map   派工数据，entryids 为工序分录id
     * @return 工序分录id -> 派工前的单号、工序号、派工人、接收人、计划时间
     */
    public static Map<String, Map<String, Object>> getSrcBillInfo(DynamicObject[] bills, Map<String, Object> map) {
        // The pk is turned into a string with String.valueOf before the lookup, so a Long 1001
        // matches the id "1001".
        List<String> entryIds = getEntryIds(map);
        Map<String, Map<String, Object>> srcInfo = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
                String entryId = String.valueOf(entry.getPkValue());
                // An id in the map that matches no entry of these bills gets no snapshot, and
                // doMromanuftechlog later writes no log for it.
                if (!entryIds.contains(entryId)) {
                    continue;
                }
                // Only ids and copies of the dates are kept, so the dispatch that follows on the
                // same objects cannot change them.
                Map<String, Object> info = new HashMap<>(8);
                info.put("billno", bill.getString("billno"));
                info.put("oprno", entry.getString("oprno"));
                info.put("oprassignor", getPk(entry.getDynamicObject("oprassignor")));
                info.put("oprmulreceiver", getPkList(entry.getDynamicObjectCollection("oprmulreceiver")));
                info.put("oprplanbegintime", copyDate(entry.getDate("oprplanbegintime")));
                info.put("oprplanfinishtime", copyDate(entry.getDate("oprplanfinishtime")));
                srcInfo.put(entryId, info);
            }
        }
        return srcInfo;
    }

    /**
     * 派工：设置所选工序的派工人、接收人、计划开始/完成时间及修改人
     *
     * @param bills 检修工艺
     * @param map   派工数据
     * @return 待保存的检修工艺
     */
    public static DynamicObject[] dodisptachprocess(DynamicObject[] bills, Map<String, Object> map) {
        List<String> entryIds = getEntryIds(map);
        // loadUser accepts the assignor as an object, a number or text. A missing or zero id gives
        // null, which clears oprassignor on each selected entry.
        DynamicObject user = loadUser(RequestContext.get().getCurrUserId());
        DynamicObject assignor = loadUser(toPk(map.get("assignor")));
        // A missing receiver value gives an empty list, so setUsers empties oprmulreceiver.
        List<Long> receiverIds = toPkList(map.get("receiver"));
        Date now = new Date();
        for (DynamicObject bill : bills) {
            boolean dispatched = false;
            for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
                if (!entryIds.contains(String.valueOf(entry.getPkValue()))) {
                    continue;
                }
                entry.set("oprassignor", assignor);
                setUsers(entry.getDynamicObjectCollection("oprmulreceiver"), receiverIds);
                // The times are stored exactly as the map holds them; a missing key sets the field
                // to null.
                entry.set("oprplanbegintime", map.get("planbegintime"));
                entry.set("oprplanfinishtime", map.get("planendtime"));
                entry.set("oprmodifier", user);
                dispatched = true;
            }
            // Only bills with at least one matched entry get a new modifier and modifytime. All
            // bills are still returned, the same array changed in place.
            if (dispatched) {
                bill.set("modifier", user);
                bill.set("modifytime", now);
            }
        }
        return bills;
    }

    /**
     * 生成派工日志：每次派工新增一条最新日志，原最新日志改为非最新
     *
     * @param map     派工数据
     * @param srcInfo 派工前的工序数据
     * @return saveLogs 新增日志，updateLogs 更新日志
     */
    public static Map<String, List<DynamicObject>> doMromanuftechlog(Map<String, Object> map, Map<String, Map<String, Object>> srcInfo) {
        List<DynamicObject> saveLogs = new ArrayList<>(16);
        List<DynamicObject> updateLogs = new ArrayList<>(16);
        DynamicObject user = loadUser(RequestContext.get().getCurrUserId());
        // One timestamp is shared by every log written in a single call.
        Date now = new Date();
        for (String entryId : getEntryIds(map)) {
            Map<String, Object> src = srcInfo.get(entryId);
            // An entry with no snapshot is skipped, so ids that matched no bill entry get no log.
            if (src == null) {
                continue;
            }
            // Every log of the entry still marked latest is loaded with just islatest and flipped
            // to false in updateLogs. The new log goes into saveLogs as latest, so once both lists
            // are saved it is the entry's only latest log.
            QFilter filter = new QFilter("entryid", "=", entryId).and(new QFilter("islatest", "=", Boolean.TRUE));
            for (DynamicObject lastLog : BusinessDataServiceHelper.load(DISPATCH_LOG, "islatest", filter.toArray())) {
                lastLog.set("islatest", Boolean.FALSE);
                updateLogs.add(lastLog);
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(DISPATCH_LOG);
            log.set("entryid", entryId);
            log.set("mftbillno", src.get("billno"));
            log.set("oprno", src.get("oprno"));
            // The snapshot holds the assignor as a Long id, or null, which is loaded back into a
            // user object here.
            log.set("srcassignor", loadUser((Long) src.get("oprassignor")));
            log.set("assignor", loadUser(toPk(map.get("assignor"))));
            // The snapshot's receivers are a List<Long>, which toPkList passes through item by
            // item.
            setUsers(log.getDynamicObjectCollection("srcreceiver"), toPkList(src.get("oprmulreceiver")));
            setUsers(log.getDynamicObjectCollection("receiver"), toPkList(map.get("receiver")));
            log.set("srcplanbegintime", src.get("oprplanbegintime"));
            log.set("planbegintime", map.get("planbegintime"));
            log.set("srcplanendtime", src.get("oprplanfinishtime"));
            log.set("planendtime", map.get("planendtime"));
            log.set("dispatcher", user);
            log.set("dispatchtime", now);
            log.set("islatest", Boolean.TRUE);
            saveLogs.add(log);
        }
        Map<String, List<DynamicObject>> logMap = new HashMap<>(2);
        logMap.put("saveLogs", saveLogs);
        logMap.put("updateLogs", updateLogs);
        return logMap;
    }

    @SuppressWarnings("unchecked")
    private static List<String> getEntryIds(Map<String, Object> map) {
        List<String> entryIds = new ArrayList<>(16);
        // Any value that is not a Collection, such as the single string "1001", gives an empty
        // list, so nothing is dispatched or logged for it.
        Object ids = map.get("entryids");
        if (ids instanceof Collection) {
            for (Object id : (Collection<Object>) ids) {
                entryIds.add(String.valueOf(id));
            }
        }
        return entryIds;
    }

    private static void setUsers(DynamicObjectCollection users, List<Long> userIds) {
        // The collection is cleared first so that it ends up holding only the given users, in the
        // given order. Ids that load no user are dropped.
        users.clear();
        for (Long userId : userIds) {
            DynamicObject user = loadUser(userId);
            if (user != null) {
                users.addNew().set("fbasedataid", user);
            }
        }
    }

    private static DynamicObject loadUser(Long userId) {
        // A null or 0 id counts as no user and never reaches the cache lookup.
        return userId == null || userId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(userId, USER);
    }

    private static Long getPk(DynamicObject obj) {
        return obj == null ? null : (Long) obj.getPkValue();
    }

    private static Date copyDate(Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    /**
     * 多选基础资料（或其主键）转成主键列表
     */
    private static List<Long> getPkList(DynamicObjectCollection rows) {
        List<Long> pks = new ArrayList<>(16);
        if (rows != null) {
            for (DynamicObject row : rows) {
                // Each multi-basedata row holds its base data under fbasedataid. Rows without it
                // are skipped.
                Long pk = getPk(row.getDynamicObject("fbasedataid"));
                if (pk != null) {
                    pks.add(pk);
                }
            }
        }
        return pks;
    }

    /**
     * 页面返回的人员：主键、主键文本或基础资料
     */
    private static Long toPk(Object value) {
        // Values are checked in this order: a DynamicObject gives its pk, a Number gives its long
        // value, and text is trimmed and parsed, so " 1001 " becomes 1001. Blank text and null
        // give null. Non-numeric text throws NumberFormatException.
        if (value instanceof DynamicObject) {
            return getPk((DynamicObject) value);
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            return Long.parseLong(value.toString().trim());
        }
        return null;
    }

    /**
     * 页面返回的多个人员：集合或逗号分隔的主键
     */
    @SuppressWarnings("unchecked")
    private static List<Long> toPkList(Object value) {
        List<Long> pks = new ArrayList<>(16);
        // Each item of a collection goes through toPk. Items that give null are dropped.
        if (value instanceof Collection) {
            for (Object item : (Collection<Object>) value) {
                Long pk = toPk(item);
                if (pk != null) {
                    pks.add(pk);
                }
            }
        } else if (value != null) {
            // Any other value is split on commas: "1001,,1002" gives [1001, 1002] because the
            // empty piece is blank, and "1001, 1002" gives the same because toPk trims. A single
            // Long becomes the text "1001" and gives [1001].
            for (String item : value.toString().split(",")) {
                Long pk = toPk(item);
                if (pk != null) {
                    pks.add(pk);
                }
            }
        }
        return pks;
    }
}
