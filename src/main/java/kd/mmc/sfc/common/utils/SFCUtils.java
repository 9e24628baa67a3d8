package kd.mmc.sfc.common.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 车间管理通用工具类
 */
public class SFCUtils
{
    /** 日期格式 */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /** 日期时间格式 */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";


    /**
     * <p>获取 Map 中的布尔值(Boolean 或 文本 "true")</p>
     * @param map 数据包
     * @param key 键
     * @return 布尔值，Map 为空或键不存在时为 false
     */
    public static boolean getMapBooleanValue(Map map, Object key)
    {
        // Only a real Boolean, or text equal to "true" ignoring case and surrounding spaces, gives
        // true; " TRUE " gives true, while "1" or the number 1 give false.
        Object objValue = (map == null ? null : map.get(key));
        if (objValue instanceof Boolean)
        {
            return (Boolean)objValue;
        }
        return (objValue != null && "true".equalsIgnoreCase(objValue.toString().trim()));
    }

    /**
     * <p>获取 Map 中的长整型值(Long、Integer 等数值 或 数字文本)</p>
     * @param map 数据包
     * @param key 键
     * @return 长整型值，Map 为空、键不存在或值不是数字时为 0
     */
    public static long getMapLongValue(Map map, Object key)
    {
        Object objValue = (map == null ? null : map.get(key));
        // Numbers are truncated by longValue, so 12.9 gives 12. Data packages yield their primary
        // key, and anything else goes through toLong, so "42" gives 42 and "abc" gives 0.
        if (objValue instanceof Number)
        {
            return ((Number)objValue).longValue();
        }
        if (objValue instanceof DynamicObject)
        {
            return getDynamicObjectLongPK((DynamicObject)objValue);
        }
        return toLong(objValue);
    }

    /**
     * <p>获取 Map 中的文本值</p>
     * @param map 数据包
     * @param key 键
     * @return 文本值，Map 为空或键不存在时为 null
     */
    public static String getMapStringValue(Map map, Object key)
    {
        Object objValue = (map == null ? null : map.get(key));
        // Any non-null value is turned into text with toString, so a number 5 gives "5".
        return (objValue == null ? null : objValue.toString());
    }

    /**
     * <p>获取 Map 中的列表(原列表，可修改)</p>
     * @param map 数据包
     * @param key 键
     * @return 列表，不存在或不是列表时为 null
     */
    public static List getMapListValue(Map map, Object key)
    {
        Object objValue = (map == null ? null : map.get(key));
        return (objValue instanceof List ? (List)objValue : null);
    }

    /**
     * <p>获取 Map 中的集合(不是 Set 的集合转换为 HashSet)</p>
     * @param map 数据包
     * @param key 键
     * @return 集合，不存在时为 null
     */
    public static Set getMapSetValue(Map map, Object key)
    {
        Object objValue = (map == null ? null : map.get(key));
        // An existing Set is returned as is, so changes to it change the map's value. Other
        // collections are copied into a new HashSet, so duplicates collapse and changes do not
        // flow back.
        if (objValue instanceof Set)
        {
            return (Set)objValue;
        }
        return (objValue instanceof Collection ? new HashSet((Collection)objValue) : null);
    }

    /**
     * <p>获取 Map 中的 Map</p>
     * @param map 数据包
     * @param key 键
     * @return Map，不存在时为 null
     */
    public static Map getMapMapValue(Map map, Object key)
    {
        Object objValue = (map == null ? null : map.get(key));
        return (objValue instanceof Map ? (Map)objValue : null);
    }

    /**
     * <p>获取 Map 中的数据包</p>
     * @param map 数据包
     * @param key 键
     * @return 数据包，不存在或不是数据包时为 null
     */
    public static DynamicObject getMapDynamicObjectValue(Map map, Object key)
    {
        Object objValue = (map == null ? null : map.get(key));
        return (objValue instanceof DynamicObject ? (DynamicObject)objValue : null);
    }

    /**
     * <p>列表是否为空(null 也为空)</p>
     */
    public static boolean isEmptyList(Collection list)
    {
        return (list == null || list.isEmpty());
    }

    /**
     * <p>Map 是否为空(null 也为空)</p>
     */
    public static boolean isEmptyMap(Map map)
    {
        return (map == null || map.isEmpty());
    }

    /**
     * <p>集合是否为空(null 也为空)</p>
     */
    public static boolean isEmptySet(Collection set)
    {
        return (set == null || set.isEmpty());
    }

    /**
     * <p>获取数据模型中的字段值</p>
     * @param dm 数据模型
     * @param key 字段标识
     * @param rowIndex 分录行号，小于 0 时取单据头字段
     */
    protected static Object getDataModelValue(IDataModel dm, String key, int rowIndex)
    {
        if (dm == null)
        {
            return null;
        }
        return (rowIndex < 0 ? dm.getValue(key) : dm.getValue(key, rowIndex));
    }

    /**
     * <p>获取数据模型中的文本值</p>
     */
    public static String getDataModelStringValue(IDataModel dm, String key, int rowIndex)
    {
        Object objValue = getDataModelValue(dm, key, rowIndex);
        // Multilingual text returns its value for the current locale rather than the object's
        // toString.
        if (objValue instanceof ILocaleString)
        {
            return ((ILocaleString)objValue).getLocaleValue();
        }
        return (objValue == null ? null : objValue.toString());
    }

    /**
     * <p>获取数据模型中的长整型值(数据包取其主键)</p>
     * @return 长整型值，为空时为 0
     */
    public static Long getDataModelLongValue(IDataModel dm, String key, int rowIndex)
    {
        Object objValue = getDataModelValue(dm, key, rowIndex);
        if (objValue instanceof DynamicObject)
        {
            return getDynamicObjectLongPK((DynamicObject)objValue);
        }
        // The result is a boxed Long that is never null; a missing value becomes 0 through toLong.
        return (objValue instanceof Number ? ((Number)objValue).longValue() : toLong(objValue));
    }

    /**
     * <p>获取数据模型中的数据包(基础资料)值</p>
     */
    public static DynamicObject getDataModelDynamicObjectValue(IDataModel dm, String key, int rowIndex)
    {
        Object objValue = getDataModelValue(dm, key, rowIndex);
        return (objValue instanceof DynamicObject ? (DynamicObject)objValue : null);
    }

    /**
     * <p>获取数据模型中的日期值</p>
     */
    public static Date getDataModelDateValue(IDataModel dm, String key, int rowIndex)
    {
        Object objValue = getDataModelValue(dm, key, rowIndex);
        return (objValue instanceof Date ? (Date)objValue : null);
    }

    /**
     * <p>获取数据包的长整型主键</p>
     * @return 主键，数据包或主键为空、主键不是数字时为 0
     */
    public static long getDynamicObjectLongPK(DynamicObject dataEntity)
    {
        Object objPK = (dataEntity == null ? null : dataEntity.getPkValue());
        // Keys that are not numbers, such as text IDs, go through toLong, so "1001" gives 1001 and
        // non-numeric text gives 0.
        return (objPK instanceof Number ? ((Number)objPK).longValue() : toLong(objPK));
    }

    /**
     * 数字文本转换为长整型，空或不是数字时为 0
     */
    private static long toLong(Object objValue)
    {
        String value = (objValue == null ? null : objValue.toString().trim());
        // The value is trimmed first, so null, empty or all-blank text gives 0.
        if (StringUtils.isEmpty(value))
        {
            return 0L;
        }
        try
        {
            // Parsing through BigDecimal accepts decimal and exponent text and truncates the
            // fraction: "12.7" gives 12, and "1E3" gives 1000.
            return new BigDecimal(value).longValue();
        }
        catch (NumberFormatException exc)
        {
            return 0L;
        }
    }

    /**
     * <p>获取用户全职(非兼职)任职的部门</p>
     * @param userID 用户ID
     * @return 部门数据包，没有全职任职时为 null
     */
    public static DynamicObject getUserFullTimeOrg(long userID)
    {
        // Non-positive IDs return null without a lookup.
        if (userID <= 0)
        {
            return null;
        }
        // Only the department and part-time flag of the user's position rows are loaded, and they
        // are read through the cache.
        DynamicObject doUser = BusinessDataServiceHelper.loadSingleFromCache(userID, "bos_user", "entryentity.dpt,entryentity.ispartjob");
        if (doUser == null)
        {
            return null;
        }
        for (DynamicObject doUserEntry : doUser.getDynamicObjectCollection("entryentity"))
        {
            // The first full-time row in entry order that has a department wins; full-time rows
            // without a department are skipped.
            if (!doUserEntry.getBoolean("ispartjob") && doUserEntry.getDynamicObject("dpt") != null)
            {
                return doUserEntry.getDynamicObject("dpt");
            }
        }
        return null;
    }

    /**
     * <p>设置字段是否必录</p>
     * @param fv 页面
     * @param mustInput 是否必录
     * @param keys 字段标识
     */
    public static void setMustInput(IFormView fv, boolean mustInput, String... keys)
    {
        if (fv == null || keys == null)
        {
            return;
        }
        for (String key : keys)
        {
            Control control = fv.getControl(key);
            // Keys whose control is missing or is not an editable field are ignored.
            if (control instanceof FieldEdit)
            {
                ((FieldEdit)control).setMustInput(mustInput);
            }
        }
    }

    /**
     * <p>时长(毫秒)格式化为可读文本，如 "1天2小时30分钟"</p>
     * @param millis 毫秒数
     * @param format 使用的单位：D 天、H 小时、M 分钟、S 秒；最大的单位包含超出部分，值为 0 的单位不显示
     * @return 时长文本
     */
    public static String timeFormat(long millis, String format)
    {
        // A null or empty format selects all four units. The format is upper-cased, so "hm" works
        // the same as "HM".
        String units = (StringUtils.isEmpty(format) ? "DHMS" : format.toUpperCase());
        char[] unitChars = { 'D', 'H', 'M', 'S' };
        long[] unitMillis = { 86400000L, 3600000L, 60000L, 1000L };
        String[] unitNames = { ResManager.loadKDString("天", "SFCUtils_0", "mmc-sfc-formplugin", new Object[0])
                , ResManager.loadKDString("小时", "SFCUtils_1", "mmc-sfc-formplugin", new Object[0])
                , ResManager.loadKDString("分钟", "SFCUtils_2", "mmc-sfc-formplugin", new Object[0])
                , ResManager.loadKDString("秒", "SFCUtils_3", "mmc-sfc-formplugin", new Object[0]) };
        StringBuilder sbTime = new StringBuilder();
        // Negative durations are treated as zero.
        long rest = Math.max(millis, 0L);
        String lastUnitName = "";
        // Units are visited from largest to smallest, and only the selected ones take a share, so
        // the remainder flows into the next selected unit and any remainder below the smallest
        // selected unit is dropped. For example, 95,400,000 ms with "HM" skips days and gives 26
        // hours; the remainder of 1,800,000 ms gives 30 minutes.
        for (int index = 0; index < unitChars.length; index++)
        {
            if (units.indexOf(unitChars[index]) < 0)
            {
                continue;
            }
            long value = rest / unitMillis[index];
            rest = rest % unitMillis[index];
            lastUnitName = unitNames[index];
            if (value > 0)
            {
                sbTime.append(value).append(unitNames[index]);
            }
        }
        // When every selected unit comes out as zero, the result is "0" plus the name of the
        // smallest selected unit, so 500 ms with the default format gives zero seconds. If the
        // format selects none of D, H, M or S, lastUnitName stays empty and the result is just
        // "0".
        return (sbTime.length() > 0 ? sbTime.toString() : "0" + lastUnitName);
    }

    /**
     * <p>整数时间(当天的秒数)转换为 "HH:mm" 文本，有秒时为 "HH:mm:ss"</p>
     */
    public static String IntTimeToString(int time)
    {
        // Hours do not wrap at 24: 90061 gives 25 hours, 1 minute and 1 second, "25:01:01", while
        // 3600 gives "01:00".
        int hour = time / 3600;
        int minute = (time % 3600) / 60;
        int second = time % 60;
        return (second == 0 ? String.format("%02d:%02d", hour, minute) : String.format("%02d:%02d:%02d", hour, minute, second));
    }

    /**
     * <p>日期转换为 "yyyy-MM-dd" 文本</p>
     */
    public static String dateToFormatDateString(Date date)
    {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe.
        return (date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date));
    }

    /**
     * <p>日期转换为 "yyyy-MM-dd HH:mm:ss" 文本</p>
     */
    public static String dateToFormatDateTimeString(Date date)
    {
        return (date == null ? null : new SimpleDateFormat(DATE_TIME_FORMAT).format(date));
    }

    /**
     * <p>"yyyy-MM-dd HH:mm:ss" 文本转换为日期</p>
     */
    public static Date formatDateTimeStringToDate(String dateTime) throws ParseException
    {
        if (StringUtils.isEmpty(dateTime))
        {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them over;
        // such text, or text that does not match the pattern, throws ParseException.
        sdf.setLenient(false);
        return sdf.parse(dateTime);
    }

    /**
     * <p>数据包序列化为 JSON (基础资料存主键，分录逐行序列化)</p>
     * @param dataEntity 数据包
     * @return JSON 文本，数据包为空时为 null
     */
    public static String DynamicObjectToJSON(DynamicObject dataEntity)
    {
        return (dataEntity == null ? null : toJSONObject(dataEntity).toJSONString());
    }

    private static JSONObject toJSONObject(DynamicObject dataEntity)
    {
        // Passing true makes the JSON object keep its keys in the order of the entity's
        // properties.
        JSONObject jsonObj = new JSONObject(true);
        for (IDataEntityProperty idep : dataEntity.getDataEntityType().getProperties())
        {
            Object objValue = dataEntity.get(idep.getName());
            // Entry collections become arrays of recursively converted rows, referenced data
            // packages are reduced to their primary key, and dates become epoch milliseconds;
            // fromJSONObject reverses each of these.
            if (objValue instanceof DynamicObjectCollection)
            {
                JSONArray jsonRows = new JSONArray();
                for (DynamicObject doRow : (DynamicObjectCollection)objValue)
                {
                    jsonRows.add(toJSONObject(doRow));
                }
                objValue = jsonRows;
            }
            else if (objValue instanceof DynamicObject)
            {
                objValue = ((DynamicObject)objValue).getPkValue();
            }
            else if (objValue instanceof Date)
            {
                objValue = ((Date)objValue).getTime();
            }
            // Any other value, including null, is stored under the property name unchanged.
            jsonObj.put(idep.getName(), objValue);
        }
        return jsonObj;
    }

    /**
     * <p>JSON 反序列化为实体的数据包(DynamicObjectToJSON 的逆过程，基础资料按主键加载)</p>
     * @param json JSON 文本
     * @param entityName 实体标识
     * @return 数据包，JSON 为空时为 null
     */
    public static DynamicObject JSONToDynamicObject(String json, String entityName)
    {
        if (StringUtils.isEmpty(json))
        {
            return null;
        }
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(entityName);
        // The target starts as a new object of entityName, so properties the JSON lacks keep that
        // object's defaults.
        fromJSONObject(dataEntity, JSONObject.parseObject(json));
        return dataEntity;
    }

    private static void fromJSONObject(DynamicObject dataEntity, JSONObject jsonObj)
    {
        for (IDataEntityProperty idep : dataEntity.getDataEntityType().getProperties())
        {
            String name = idep.getName();
            // A property absent from the JSON is left untouched, while a key that is present with
            // a null value clears the field.
            if (!jsonObj.containsKey(name))
            {
                continue;
            }
            Object objValue = jsonObj.get(name);
            if (idep instanceof DynamicCollectionProperty)
            {
                DynamicObjectCollection docRows = dataEntity.getDynamicObjectCollection(name);
                // Existing rows are removed so the collection holds exactly the JSON rows; a value
                // that is not an array leaves the collection empty.
                docRows.clear();
                JSONArray jsonRows = (objValue instanceof JSONArray ? (JSONArray)objValue : new JSONArray());
                for (Object objRow : jsonRows)
                {
                    // Each array element is read as a JSON object and fills a new row by the same
                    // rules.
                    fromJSONObject(docRows.addNew(), (JSONObject)objRow);
                }
                continue;
            }
            if (objValue == null)
            {
                dataEntity.set(name, null);
            }
            else if (idep instanceof BasedataProp)
            {
                // Reference fields are reloaded from the cache by their stored primary key, using
                // the referenced entity's ID.
                dataEntity.set(name, BusinessDataServiceHelper.loadSingleFromCache(objValue, ((BasedataProp)idep).getBaseEntityId()));
            }
            else if (ILocaleString.class.isAssignableFrom(idep.getPropertyType()))
            {
                LocaleString lsValue = new LocaleString();
                // A JSON object is read as pairs of language and text; any other value is set as
                // the text for the current locale.
                if (objValue instanceof Map)
                {
                    ((Map<String, Object>)objValue).forEach((lang, text) -> lsValue.put(lang, text == null ? null : text.toString()));
                }
                else
                {
                    lsValue.setLocaleValue(objValue.toString());
                }
                dataEntity.set(name, lsValue);
            }
            else if (idep.getPropertyType() == Date.class)
            {
                // Dates, longs and integers arrive as JSON numbers; a date is rebuilt from its
                // epoch milliseconds.
                dataEntity.set(name, new Date(((Number)objValue).longValue()));
            }
            else if (idep.getPropertyType() == Long.class)
            {
                dataEntity.set(name, ((Number)objValue).longValue());
            }
            else if (idep.getPropertyType() == Integer.class)
            {
                dataEntity.set(name, ((Number)objValue).intValue());
            }
            else if (idep.getPropertyType() == BigDecimal.class)
            {
                // The BigDecimal is built from the value's text, so both JSON numbers and numeric
                // strings are accepted.
                dataEntity.set(name, new BigDecimal(objValue.toString()));
            }
            else
            {
                dataEntity.set(name, objValue);
            }
        }
    }

    /**
     * <p>构建页面显示参数</p>
     * @param formId 表单标识
     * @param showType 打开方式
     * @param status 页面状态
     * @param pkId 单据主键，大于 0 时打开该单据
     * @param customParams 自定义参数，可为空
     * @param closeCallBack 关闭回调，可为空
     * @param parentView 父页面，用于取应用 ID
     */
    public static FormShowParameter createShowParameter(String formId, ShowType showType, OperationStatus status, long pkId
            , Map customParams, CloseCallBack closeCallBack, IFormView parentView)
    {
        FormShowParameter fsp;
        // A positive pkId, or a form whose metadata is a bill entity, selects BillShowParameter,
        // which can carry the record key; every other form gets a plain FormShowParameter.
        if (pkId > 0 || EntityMetadataCache.getDataEntityType(formId) instanceof BillEntityType)
        {
            BillShowParameter bsp = new BillShowParameter();
            if (pkId > 0)
            {
                bsp.setPkId(pkId);
            }
            fsp = bsp;
        }
        else
        {
            fsp = new FormShowParameter();
        }
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(showType);
        fsp.setStatus(status);
        if (customParams != null)
        {
            for (Object objEntry : customParams.entrySet())
            {
                Map.Entry eParam = (Map.Entry)objEntry;
                // Keys are turned into text with String.valueOf, so a null key becomes "null".
                fsp.setCustomParam(String.valueOf(eParam.getKey()), eParam.getValue());
            }
        }
        if (closeCallBack != null)
        {
            fsp.setCloseCallBack(closeCallBack);
        }
        // The app ID is copied only when the parent page has a non-empty one; otherwise the
        // parameter keeps its own.
        FormShowParameter fspParent = (parentView == null ? null : parentView.getFormShowParameter());
        if (fspParent != null && StringUtils.isNotEmpty(fspParent.getAppId()))
        {
            fsp.setAppId(fspParent.getAppId());
        }
        return fsp;
    }

    /**
     * <p>直接保存页面数据(不走保存操作，已审核单据也可保存)，并清除数据修改标记</p>
     */
    public static void saveFormViewData(IFormView fv)
    {
        IDataModel dm = fv.getModel();
        // The model's data entity is written directly through SaveServiceHelper. The changed flag
        // is cleared afterwards so the page no longer treats the saved values as pending edits.
        SaveServiceHelper.save(new DynamicObject[]{ dm.getDataEntity(true) });
        dm.setDataChanged(false);
    }
}
