/*
 * Drives the edit page of a daily publicize bill: it fills defaults from the current user, copies
 * a template bill, and opens one embedded child page per selected meeting module config, in
 * tab_mcentry or tab_mocentry. Shared state sits in the page cache: MCEntryTabPageIDMap and
 * MOCEntryTabPageIDMap are JSON maps from an entry key "mmcID mmcEntryID" to a child page id. The
 * tag fields mcentrytabs_tag and mocentrytabs_tag persist the tab list for reloads. Rows of
 * mcentry and mocentry are mirrored into the child models and matched by their id field.
 * Operations open modal dialogs whose results come back through closedCallBack under the same
 * action id.
 */
package kd.mmc.sfc.formplugin.manftech;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.sfc.common.utils.SFCUtils;

/**
 * 日常宣贯单编辑界面插件
 */
public class DailyPublicizeEdit extends AbstractBillPlugIn
{
    /** 从单据JSON复制数据时引用的属性名 */
    protected static String[] COPYDATAJSONPROPNAMES = new String[]{ "originator", "originatororg", "meetinglocation", "meetingbegintime", "meetingendtime"
            , "meetingduration", "project", "ovhldevice", "industry", "pers", "mcentrytabs_tag", "mocentrytabs_tag", "mcentry", "mocentry", "persentry" };
    
    /** 从模板复制数据时引用的属性名 */
    protected static String[] COPYTEMPLATEPROPNAMES = new String[]{ "originator", "originatororg", "meetinglocation", "meetingbegintime", "meetingendtime"
            , "meetingduration", "project", "ovhldevice", "industry", "pers", "persentry", "mcentry", "mocentry" };
    

    /**
     * <p>获取用户所属行业数据</p>
     * @param userID 用户(用户档案)ID
     * @return 行业档案数据包
     */
    protected DynamicObject getUserIndustry(long userID)
    {
        // A non-positive id is treated as no user, so no lookup is made and null is returned.
        // Callers write that null straight into the industry field, so the field ends up cleared.
        if (userID <= 0)
        {
            return null;
        }
        
        // Finds the manufacturing person record whose user field equals the given id, through the
        // cached single-row loader. It selects only the professiona reference with its number and
        // name, because that reference is the one value this method returns.
        DynamicObject doManuctureUser = BusinessDataServiceHelper.loadSingleFromCache("mpdm_manuperson"
                , "number,name,professiona.number,professiona.name"
                , new QFilter[]{ new QFilter("user", "=", userID) });
        // A user with no manufacturing person record has no derivable industry. The null returned
        // here makes afterCreateNewData and the originator branch of propertyChanged blank the
        // industry field.
        if (doManuctureUser == null)
        {
            return null;
        }
        
        // The person's professiona reference is taken as the bill's industry. It can itself be
        // null when the person record has no value there.
        DynamicObject doIndustry = doManuctureUser.getDynamicObject("professiona");
        
        return doIndustry;
    }
    

    /**
     * Builds a new bill in a fixed order: user defaults, cached launch flags, template copy
     * through the meeting type, child tab pages per selected config, then the DataJSON overlay.
     * The template rows must already be in mcentry/mocentry before getEntryData runs, because
     * those rows are what each new child page receives as EntryData.
     */
    @Override
    public void afterCreateNewData(EventObject eo)
    {
        super.afterCreateNewData(eo);
        
        // 页面 数据模型 上下文 参数 缓存
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        IPageCache pc = this.getPageCache();
        // The custom parameters of the show parameter carry everything the opener chose:
        // IsTemplate, IsPreview, MeetingTypeID, DataJSON and the MeetingModConfigs list that
        // drives which tabs are opened.
        FormShowParameter fsp = fv.getFormShowParameter();
        String formID = fsp.getFormId();
        RequestContext rc = RequestContext.get();
        
        // 获取当前用户 后续默认发起组织 和 所属行业 使用
        long userID = rc.getCurrUserId();
        // Defaults are derived only for a real logged-in user id. They are written inside
        // beginInit/endInit, so they are set in initialization mode rather than as ordinary user
        // edits.
        if (userID > 0)
        {
            DynamicObject doOriginatorOrg = SFCUtils.getUserFullTimeOrg(userID);
            DynamicObject doIndustry = this.getUserIndustry(userID);
            dm.beginInit();
            dm.setValue("originatororg", doOriginatorOrg);
            dm.setValue("industry", doIndustry);
            dm.endInit();
        }
        
        // 获取参数
        Map mCustParam = fsp.getCustomParams();
        // Each flag and id is read through an SFCUtils map helper. The values used later come
        // entirely from these reads, so an opener that omits a key gets the helper's default.
        boolean isTemplate = SFCUtils.getMapBooleanValue(mCustParam, "IsTemplate");
        boolean isPreview = SFCUtils.getMapBooleanValue(mCustParam, "IsPreview");
        long lMeetingTypeID = SFCUtils.getMapLongValue(mCustParam, "MeetingTypeID");
        String dataJSON = SFCUtils.getMapStringValue(mCustParam, "DataJSON");
        // IsPreview and IsTemplate are cached as "true"/"false" strings because beforeClosed and
        // beforeDoOperation read them from the page cache, not from the show parameters.
        pc.put("IsPreview", Boolean.toString(isPreview)); // 缓存
        pc.put("IsTemplate", Boolean.toString(isTemplate)); // 缓存
        
        // 缓存 会议类型ID
        pc.put("MeetingTypeID", Long.toString(lMeetingTypeID));
        
        // 设置字段值
        dm.beginInit();
        dm.setValue("istemplate", isTemplate); // 是否模板
        dm.endInit();
        
        // 如果选择了会议类型 则从会议类型中获取相关信息
        Long lTemplateDPubID = 0L;
        // A meeting type is applied only when a real bill is created, not a template. Its
        // dailymodid field is the id of a daily publicize bill whose data is copied further down.
        if (lMeetingTypeID > 0 && !isTemplate)
        {
            // Loads the meeting type with its dailymodid and the three switches project, trade and
            // materielmtc. propertyChanged turns those switches into must-input flags.
            DynamicObject doMT = BusinessDataServiceHelper.loadSingleFromCache(lMeetingTypeID, "sfc_meettype"
                    , "number,name,dailymodid,project,trade,materielmtc");
            // After setting the field, propertyChanged is called directly with a synthetic header
            // change (row -1, old value null). This applies the meeting type's must-input rules at
            // once.
            dm.setValue("meetingtype", doMT);
            // A meeting type that cannot be loaded leaves the template id at 0. That skips the
            // template copy block below.
            lTemplateDPubID = (doMT == null ? 0L : doMT.getLong("dailymodid"));
            
            // 触发更新会议类型
            this.propertyChanged(new PropertyChangedArgs(dm.getProperty("meetingtype"), new ChangeData[] { new ChangeData(-1, dm.getDataEntity(), null, doMT) }));
        }
        
        // In template mode the page hides submit buttons, images and org, and locks bill number
        // and meeting type. It also clears the originator and originator org set above from the
        // current user, and drops the must-input marks on header fields.
        if (isTemplate)
        {
            fv.setVisible(false, new String[]{"bar_submit", "bar_submitandnew", "imageap", "imageap1", "imageap2", "imageap3", "org"});
            fv.setEnable(false, new String[]{ "billno", "meetingtype" });
            // A fresh global id gives the unsaved template a positive id. beforeDoOperation
            // serializes the whole entity, this id included, into the JSON returned to the parent.
            dm.setValue("id", DBServiceHelper.genGlobalLongId()); // 生成单据ID
            dm.setValue("originator", null);
            dm.setValue("originatororg", null);
            SFCUtils.setMustInput(fv, false, new String[] { "billno", "originator", "originatororg", "meetingtype", "meetinglocation", "meetingbegintime" }); // 设置必录字段
        }
        // Preview hides every control that could change the bill: save, submit, entry add and
        // delete, tab modification, people editing and content import.
        if (isPreview)
        {
            fv.setVisible(false, new String[]{"bar_save", "bar_submit", "bar_submitandnew", "tb_newmcentry", "tb_delmcentry", "tb_newmocentry", "tb_delmocentry", "bar_modifyentrytabs", "bar_pers", "bar_importcontent"});
        }
        
        // 获取会议行业配置信息
        List<Map<String, Object>> lMMC = SFCUtils.getMapListValue(mCustParam, "MeetingModConfigs"); // 参数中可能包含 会议ID 会议分录 ID 选项卡名称
        // Three structures are filled from MeetingModConfigs. sMMCID holds the config ids to load.
        // mMMCEntryID maps a config id string to its chosen child entry id. mTabName maps a config
        // id string to the tab caption.
        Set<Long> sMMCID = new HashSet<Long>();
        Map<String, Long> mMMCEntryID = new HashMap<String, Long>();
        Map<String, String> mTabName = new HashMap<String, String>();
        if (lMMC != null)
        {
            // Each item is either a top-level config (no parentid; id is the config id) or a child
            // entry (parentid is the config id; id is the entry id). Example: {id:"205",
            // parentid:"100"} means config 100 with entry 205, and {id:"100"} means config 100
            // alone. A non-numeric id makes Long.parseLong throw.
            for (Map<String, Object> mMMC : lMMC)
            {
                String mID = SFCUtils.getMapStringValue(mMMC, "id"); // 会议行业配置ID 或 会议行业配置分录ID
                String mParentID = SFCUtils.getMapStringValue(mMMC, "parentid"); // 上级 ID
                String mText = SFCUtils.getMapStringValue(mMMC, "text"); // 选项卡名称
                String mmcID = (StringUtils.isEmpty(mParentID) ? mID : mParentID);
                Long lMMCID = Long.parseLong(mmcID);
                if (StringUtils.isNotEmpty(mParentID))
                {
                    Long lMMCEntryID = Long.parseLong(mID);
                    // The map is keyed by config id, so when several child entries of one config
                    // are selected only the last one is kept. Captions are overwritten the same
                    // way.
                    mMMCEntryID.put(mmcID, lMMCEntryID); // 缓存会议行业配置分录数据 ID
                }
                sMMCID.add(lMMCID); // 缓存会议行业配置数据 ID
                mTabName.put(mmcID, mText); // 缓存会议行业配置选项卡名称
            }
        }
        
        // Loads every selected config in one cached query keyed by primary key. Later,
        // ismeetcontent decides which tab container a config belongs to, and resource/datasrc are
        // read by importContent.
        Map<Object, DynamicObject> mMMC = BusinessDataServiceHelper.loadFromCache("sfc_meetmodconfig"
                , "number,name,resource,isallowedmodify,ismeetcontent,childitem,description,datasrc"
                , new QFilter[]{ new QFilter("id", "in", sMMCID) });
        Set<Map.Entry<Object, DynamicObject>> sMMC = (mMMC == null ? null : mMMC.entrySet());
        Boolean isShowMCEntry = false;
        Boolean isShowMOCEntry = false;
        List<Map<String, String>> lMCEntryTabs = new ArrayList<Map<String, String>>();
        List<Map<String, String>> lMOCEntryTabs = new ArrayList<Map<String, String>>();
        
        // 临时存储 会议类型对应的 会议行业配置分录数据对应缓存 ID
        List<String> lEntryPK = new ArrayList<String>();
        // The first pass only records the entry key of each loaded config, for example "100 205".
        // The template copy below keeps just the rows whose key is in this list.
        if (sMMC != null)
        {
            for (Map.Entry<Object, DynamicObject> eMMC : sMMC)
            {
                Object objMMCKey = eMMC.getKey();
                DynamicObject doMMC = eMMC.getValue();
                
                if (objMMCKey == null || doMMC == null)
                {
                    continue;
                }
                
                long lMMCID = SFCUtils.getDynamicObjectLongPK(doMMC);
                long lMMCEntryID = SFCUtils.getMapLongValue(mMMCEntryID, String.valueOf(lMMCID));
                String entryPK = String.valueOf(lMMCID) + " " + String.valueOf(lMMCEntryID);
                lEntryPK.add(entryPK);
            }
        }
        // The template copy runs only when the meeting type named a template bill and the page is
        // not itself a template.
        if (lTemplateDPubID > 0 && !isTemplate)
        {
            // Entry field names follow the pattern entry name plus suffix (persentryper,
            // mcentrycontent, mocentryotherdesc). The copy loop relies on this when it builds
            // field names from propName.
            String selProperties = "originator,originatororg,meetinglocation,meetingbegintime,meetingendtime,meetingduration,project,ovhldevice,industry,pers,persentryper,persentryisjoin,persentryjointime,persentryisnewjoin"
                    + ",mcentrycontent,mcentrymmc,mcentrymmcentryid,mcentryid"
                    + ",mocentrycontent,mocentryotherdesc,mocentrymmc,mocentrymmcentryid,mocentryid";
            DynamicObject doTemplateDPub = BusinessDataServiceHelper.loadSingleFromCache(lTemplateDPubID, "sfc_dailypublicize", selProperties);
            if (doTemplateDPub != null)
            {
                // One init block wraps the whole copy. Header values such as originator from the
                // template are therefore set in initialization mode, like the user defaults above.
                dm.beginInit();
                for (String propName : COPYTEMPLATEPROPNAMES)
                {
                    Object objValue = doTemplateDPub.get(propName);
                    // Header properties are copied with setValue directly. The three entry
                    // properties go through the row-by-row copy instead.
                    if (!"persentry".equalsIgnoreCase(propName) && !"mcentry".equalsIgnoreCase(propName) && !"mocentry".equalsIgnoreCase(propName))
                    {
                        dm.setValue(propName, objValue);
                    }
                    else
                    {
                        // The cast relies on COPYTEMPLATEPROPNAMES naming exactly persentry,
                        // mcentry and mocentry as its entry properties.
                        DynamicObjectCollection docEntry = (DynamicObjectCollection)objValue;
                        for (DynamicObject doEntry : docEntry)
                        {
                            int newEntryRowIndex = 0;
                            if (propName.equalsIgnoreCase("persentry"))
                            {
                                // Participant rows without a person are skipped. Only the person
                                // id is carried over, so join flags and times from the template
                                // are not copied.
                                DynamicObject doPersEntryPer = doEntry.getDynamicObject("persentryper");
                                long lPersEntryPerID = SFCUtils.getDynamicObjectLongPK(doPersEntryPer);
                                if (lPersEntryPerID <= 0)
                                {
                                    continue;
                                }
                                newEntryRowIndex = dm.createNewEntryRow(propName);
                                dm.setValue(propName + "per", lPersEntryPerID, newEntryRowIndex);
                            }
                            else if (propName.equalsIgnoreCase("mcentry") || propName.equalsIgnoreCase("mocentry"))
                            {
                                DynamicObject doEntryMMC = doEntry.getDynamicObject(propName + "mmc");
                                long lEntryMMCID = SFCUtils.getDynamicObjectLongPK(doEntryMMC);
                                // The row's entry id, row id and content are read before the
                                // checks. The entry id together with the config id forms the key
                                // compared against the selected tabs.
                                long lEntryMMCEntryID = doEntry.getLong(propName + "mmcentryid");
                                long lEntryID = doEntry.getLong(propName + "id");
                                String entryContent = doEntry.getString(propName + "content");
                                // Rows lacking a config or a positive row id are dropped. The
                                // template's row id is reused instead of generated, so the copied
                                // rows keep the template's ids.
                                if (lEntryMMCID <= 0 || lEntryID <= 0)
                                {
                                    continue;
                                }
                                
                                // 模板和 会议类型 中的会议行业配置可能不一样
                                String entryPK = String.valueOf(lEntryMMCID) + " " + String.valueOf(lEntryMMCEntryID);
                                // A template row survives only if its key was selected for this
                                // bill. Example: the template holds rows for "100 205" and "300 0"
                                // but only "100 205" was chosen, so the "300 0" rows are skipped.
                                if (!lEntryPK.contains(entryPK))
                                {
                                    continue;
                                }
                                
                                newEntryRowIndex = dm.createNewEntryRow(propName);
                                dm.setValue(propName + "id", lEntryID, newEntryRowIndex);
                                dm.setValue(propName + "mmc", lEntryMMCID, newEntryRowIndex);
                                dm.setValue(propName + "mmcentryid", lEntryMMCEntryID, newEntryRowIndex);
                                dm.setValue(propName + "content", entryContent, newEntryRowIndex);
                                // The checked flag is reset on every copied row, so nothing starts
                                // ticked. The otherdesc field exists only on mocentry rows, hence
                                // the extra branch.
                                dm.setValue(propName + "ischecked", false, newEntryRowIndex);
                                if(propName.equalsIgnoreCase("mocentry")){
                                    String entryOtherDesc = doEntry.getString(propName + "otherdesc");
                                    dm.setValue(propName + "otherdesc", entryOtherDesc, newEntryRowIndex);
                                }
                            }
                            else
                            {
                                continue;
                            }
                        }
                    }
                }
                dm.endInit();
            }
        }
        
        // 使用模板ID或会议类型中的日常宣贯单ID时也应该获取实体的数据
        DynamicObjectCollection docMCEntry = dm.getEntryEntity("mcentry");
        // getEntryData groups the rows by config id string. That list becomes the EntryData handed
        // to each child page opened below.
        Map<String, List<Map<String, String>>> mMCEntryData = this.getEntryData("mcentry", docMCEntry); // 会议内容分录数据临时存储数据包
        DynamicObjectCollection docMOCEntry = dm.getEntryEntity("mocentry");
        Map<String, List<Map<String, String>>> mMOCEntryData = this.getEntryData("mocentry", docMOCEntry); // 其他内容分录数据临时存储数据包
        // Merging the two maps lets one lookup by config id find rows whichever entry they sit in.
        // If both maps held the same config id, the mocentry list would replace the mcentry one.
        Map<String, List<Map<String, String>>> mEntryData = new HashMap<String, List<Map<String, String>>>();
        mEntryData.putAll(mMCEntryData);
        mEntryData.putAll(mMOCEntryData);
        
        // The second pass opens one child page per loaded config. Configs with ismeetcontent go to
        // form sfc_dailypublicize_mc in tab_mcentry; all others go to sfc_dailypublicize_moc in
        // tab_mocentry.
        if (sMMC != null)
        {
            Map<String, String> mMCEntryTabPageID = new HashMap<String, String>();
            Map<String, String> mMOCEntryTabPageID = new HashMap<String, String>();
            for (Map.Entry<Object, DynamicObject> eMMC : sMMC)
            {
                Object objMMCKey = eMMC.getKey();
                DynamicObject doMMC = eMMC.getValue();
                
                if (objMMCKey == null || doMMC == null)
                {
                    continue;
                }
                
                long lMMCID = SFCUtils.getDynamicObjectLongPK(doMMC);
                long lMMCEntryID = SFCUtils.getMapLongValue(mMMCEntryID, String.valueOf(lMMCID));
                String tabName = SFCUtils.getMapStringValue(mTabName, String.valueOf(lMMCID));
                boolean isMeetingContent = doMMC.getBoolean("ismeetcontent");
                // Rows are looked up by config id only. The child therefore receives every row of
                // that config, whatever entry id the rows carry.
                List<Map<String, String>> lEntryData = SFCUtils.getMapListValue(mEntryData, String.valueOf(lMMCID));
                String entryPK = String.valueOf(lMMCID) + " " + String.valueOf(lMMCEntryID);
                
                // 构建表单参数
                FormShowParameter lsp = new FormShowParameter();
                if (isMeetingContent)
                {
                    lsp.setFormId("sfc_dailypublicize_mc");
                    lsp.getOpenStyle().setTargetKey("tab_mcentry");
                    // The tab descriptor (caption, config id, entry id, all as strings) is
                    // serialized into mcentrytabs_tag. loadEntryTab reads it to rebuild the tabs
                    // whenever the saved bill is opened.
                    Map<String, String> mMCEntryTab = new HashMap<String, String>();
                    mMCEntryTab.put("TabName", tabName);
                    mMCEntryTab.put("MeetingModConfigID", String.valueOf(lMMCID));
                    mMCEntryTab.put("MeetingModConfigEntryID", String.valueOf(lMMCEntryID));
                    lMCEntryTabs.add(mMCEntryTab);
                    
                    // 标记需要显示会议内容分录
                    isShowMCEntry = true;
                }
                else
                {
                    lsp.setFormId("sfc_dailypublicize_moc");
                    lsp.getOpenStyle().setTargetKey("tab_mocentry");
                    Map<String, String> mMOCEntryTab = new HashMap<String, String>();
                    mMOCEntryTab.put("TabName", tabName);
                    mMOCEntryTab.put("MeetingModConfigID", String.valueOf(lMMCID));
                    mMOCEntryTab.put("MeetingModConfigEntryID", String.valueOf(lMMCEntryID));
                    lMOCEntryTabs.add(mMOCEntryTab);
                    
                    // 标记需要显示其他内容分录
                    isShowMOCEntry = true;
                }
                // IsCreateNew is true exactly when no rows exist for this config, for example when
                // no template rows were copied. The child plugin decides what to do with it.
                lsp.setCustomParam("IsCreateNew", SFCUtils.isEmptyList(lEntryData));
                lsp.setCustomParam("IsPreview", isPreview);
                lsp.setCustomParam("EntryData", lEntryData);
                lsp.setCustomParam("MeetingModConfigID", lMMCID);
                lsp.setCustomParam("MeetingModConfigEntryID", lMMCEntryID);
                // NewTabPage together with the target key set above places the child form inside
                // the named tab container.
                lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
                lsp.setParentFormId(formID);
                lsp.setCaption(tabName);
                
                // 显示子表单
                fv.showForm(lsp);
                // The page id is read only after showForm. An empty id is not recorded, so that
                // config has no entry in the map that save uses to keep rows.
                String tabPageID = lsp.getPageId();
                if (StringUtils.isNotEmpty(tabPageID))
                {
                    if (isMeetingContent)
                    {
                        mMCEntryTabPageID.put(entryPK, tabPageID);
                    }
                    else
                    {
                        mMOCEntryTabPageID.put(entryPK, tabPageID);
                    }
                }
            }
            
            // 把根据会议类型 MAP 构建的 会议内容、 其他内容 分录数据缓存ID MAP 序列化成 JSON 用于后续从页面缓存中获取方便
            String mMCEntryTabPageIDJSON = SerializationUtils.toJsonString(mMCEntryTabPageID);
            String mMOCEntryTabPageIDJSON = SerializationUtils.toJsonString(mMOCEntryTabPageID);
            // These two cache entries are the shared link from entry keys to child pages.
            // afterCopyData, closedCallBack, beforeDoOperation and importContent all read them,
            // and save deletes entry rows whose key is missing here.
            pc.put("MCEntryTabPageIDMap", mMCEntryTabPageIDJSON);
            pc.put("MOCEntryTabPageIDMap", mMOCEntryTabPageIDJSON);
        }
        // The tag field is written only when tabs of its kind exist. Otherwise the value already
        // in the model is left as it is.
        if (!SFCUtils.isEmptyList(lMCEntryTabs))
        {
            dm.beginInit();
            String mcEntryTabsJSON = SerializationUtils.toJsonString(lMCEntryTabs);
            dm.setValue("mcentrytabs_tag", mcEntryTabsJSON);
            dm.endInit();
        }
        if (!SFCUtils.isEmptyList(lMOCEntryTabs))
        {
            dm.beginInit();
            String mocEntryTabsJSON = SerializationUtils.toJsonString(lMOCEntryTabs);
            dm.setValue("mocentrytabs_tag", mocEntryTabsJSON);
            dm.endInit();
        }
        
        // 显示选项卡
        fv.setVisible(isShowMCEntry, new String[]{"advc_mcentry"});
        fv.setVisible(isShowMOCEntry, new String[]{"advc_mocentry"});
        
        // DataJSON overrides the fields in COPYDATAJSONPROPNAMES, tab tags and entries included.
        // loadEntryTab then opens pages from those tags and overwrites the page-id maps cached
        // above with its own.
        if (StringUtils.isNotEmpty(dataJSON))
        {
            DynamicObject doTemplate = SFCUtils.JSONToDynamicObject(dataJSON, "sfc_dailypublicize");
            dm.beginInit();
            for (String propName : COPYDATAJSONPROPNAMES)
            {
                dm.setValue(propName, doTemplate.get(propName));
            }
            dm.endInit();
            
            this.loadEntryTab("mcentry");
            this.loadEntryTab("mocentry");
        }
    }
    

    /**
     * After a copy, the child pages opened for the source bill are closed. Each is closed as a
     * server view, and a closeWindow client action carrying its pageId is queued. afterLoadData
     * then reopens the tabs from the copied tag fields and writes new page-id maps.
     */
    @Override
    public void afterCopyData(EventObject eo)
    {
        super.afterCopyData(eo);
        
        // 页面数据模型上下文
        IFormView fv = this.getView();
        IPageCache pc = fv.getPageCache();
        
        // 页面缓存中直接获取 行业分录数据临时存储数据包
        String mcEntryTabPageIDJSON = pc.get("MCEntryTabPageIDMap");
        String mocEntryTabPageIDJSON = pc.get("MOCEntryTabPageIDMap");
        // An empty cache string gives an empty map, so a bill without tabs closes nothing.
        Map mMCEntryTabPageID = (StringUtils.isEmpty(mcEntryTabPageIDJSON) ? new HashMap() : SerializationUtils.fromJsonString(mcEntryTabPageIDJSON, Map.class));
        Map mMOCEntryTabPageID = (StringUtils.isEmpty(mocEntryTabPageIDJSON) ? new HashMap() : SerializationUtils.fromJsonString(mocEntryTabPageIDJSON, Map.class));
        Map mEntryTabPageID = new HashMap();
        mEntryTabPageID.putAll(mMCEntryTabPageID);
        mEntryTabPageID.putAll(mMOCEntryTabPageID);
        Set<Map.Entry> sEntryTabPageID = mEntryTabPageID.entrySet();
        
        IClientViewProxy icvpFV = fv.getService(IClientViewProxy.class);
        
        // 关闭已有子页面
        for (Map.Entry eEntryTabPageID : sEntryTabPageID)
        {
            Object objEntryTabPageKey = eEntryTabPageID.getKey();
            Object objEntryTabPageValue = eEntryTabPageID.getValue();
            String entryTabPageKey = (objEntryTabPageKey == null ? null : objEntryTabPageKey.toString());
            String entryTabPageID = (objEntryTabPageValue == null ? null : objEntryTabPageValue.toString());
            
            // Entries with a blank key or a blank page id are skipped instead of being closed.
            if (StringUtils.isEmpty(entryTabPageKey) || StringUtils.isEmpty(entryTabPageID))
            {
                continue;
            }
            
            // Each child view is looked up by its cached page id, and close is called on that view
            // directly.
            IFormView fvTabPage = fv.getView(entryTabPageID);
            fvTabPage.close();
            Map<String, String> mCloseWindowArg = new HashMap<String, String>(1);
            mCloseWindowArg.put("pageId", entryTabPageID);
            icvpFV.addAction("closeWindow", mCloseWindowArg);
        }
        
        // 刷新界面
        this.afterLoadData(eo);
    }

    /**
     * Handles three header fields: originator, meeting begin/end time and meeting type.
     * afterCreateNewData also calls it directly for meetingtype. Every ChangeData in the set is
     * processed in turn, using its new and old values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs pca)
    {
        super.propertyChanged(pca);
        
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        IDataEntityProperty idep = pca.getProperty();
        ChangeData[] cds = pca.getChangeSet();
        String idepName = idep.getName();
        for (ChangeData cd : cds)
        {
            Object objNewValue = cd.getNewValue();
            Object objOldValue = cd.getOldValue();
            // New values that are not DynamicObjects, such as dates, become null here. Only the
            // originator and meeting type branches use this variable.
            DynamicObject doNewValue = (objNewValue instanceof DynamicObject ? (DynamicObject)objNewValue : null);
            
            if ("originator".equalsIgnoreCase(idepName))
            {
                // Clearing the originator clears the derived org and industry. Choosing one
                // recomputes both from that user's full-time org and the industry of their
                // manufacturing person record.
                if (doNewValue == null)
                {
                    dm.setValue("originatororg", null);
                    dm.setValue("industry", null);
                }
                else
                {
                    DynamicObject doOriginatorOrg = SFCUtils.getUserFullTimeOrg(SFCUtils.getDynamicObjectLongPK(doNewValue));
                    DynamicObject doIndustry = this.getUserIndustry(SFCUtils.getDynamicObjectLongPK(doNewValue));
                    dm.setValue("originatororg", doOriginatorOrg);
                    dm.setValue("industry", doIndustry);
                }
            }
            else if ("meetingbegintime".equalsIgnoreCase(idepName) || "meetingendtime".equalsIgnoreCase(idepName))
            {
                // The field being edited takes its value from the event, and the other field is
                // read from the model. This gives the begin/end pair to compare.
                Object objMeetingBeginTime = ("meetingbegintime".equalsIgnoreCase(idepName) ? objNewValue : dm.getValue("meetingbegintime"));
                Object objMeetingEndTime = ("meetingendtime".equalsIgnoreCase(idepName) ? objNewValue : dm.getValue("meetingendtime"));
                Date dMeetingBeginTime = (objMeetingBeginTime == null ? null : (objMeetingBeginTime instanceof Date ? (Date)objMeetingBeginTime : null));
                Date dMeetingEndTime = (objMeetingEndTime == null ? null : (objMeetingEndTime instanceof Date ? (Date)objMeetingEndTime : null));
                // A missing or non-date value counts as 0 ms. The checks below then treat it as
                // unset.
                long lMeetingBeginTime = (dMeetingBeginTime != null ? dMeetingBeginTime.getTime() : 0);
                long lMeetingEndTime = (dMeetingEndTime != null ? dMeetingEndTime.getTime() : 0);
                
                
                // 计算会议时长
                if (lMeetingEndTime > lMeetingBeginTime && (lMeetingEndTime - lMeetingBeginTime) > 1000)
                {
                    // A duration is written only when end is more than one second after begin.
                    // Example: 09:00:00 to 10:30:00 gives 5,400,000 ms, which is passed to
                    // timeFormat with the DHMS pattern.
                    long lMeetingDuration = lMeetingEndTime - lMeetingBeginTime;
                    String meetingDuration = SFCUtils.timeFormat(lMeetingDuration, "DHMS");
                     dm.setValue("meetingduration", meetingDuration);
                }
                else if (lMeetingEndTime < lMeetingBeginTime && lMeetingBeginTime > 0 && lMeetingEndTime > 0)
                {
                    // When both times are set and end is before begin, the edited field is put
                    // back to its old value in init mode. The view is refreshed and an error
                    // notification is shown.
                    dm.beginInit();
                    dm.setValue(idepName, objOldValue);
                    dm.endInit();
                    fv.updateView(idepName);
                    fv.showErrorNotification(ResManager.loadKDString("会议结束时间不能小于会议开始时间。", "DailyPublicizeEdit_7", "mmc-sfc-formplugin", new Object[0]));
                }
                else
                {
                    // The remaining cases blank the duration: one time missing, or a gap of one
                    // second or less.
                    dm.setValue("meetingduration", "");
                }
            }
            else if ("meetingtype".equalsIgnoreCase(idepName))
            {
                // The must-input flags default to false, so clearing the meeting type removes the
                // requirement on project, ovhldevice and industry.
                boolean isProjectMustInput = false;
                boolean isOVHLDeviceMustInput = false;
                boolean isIndustryMustInput = false;
                if (doNewValue != null)
                {
                    // The meeting type's project, materielmtc and trade switches map to the
                    // project, ovhldevice and industry fields, in that order.
                    isProjectMustInput = doNewValue.getBoolean("project");
                    isOVHLDeviceMustInput = doNewValue.getBoolean("materielmtc");
                    isIndustryMustInput = doNewValue.getBoolean("trade");
                }
                SFCUtils.setMustInput(fv, isProjectMustInput, new String[]{"project"});
                SFCUtils.setMustInput(fv, isOVHLDeviceMustInput, new String[]{"ovhldevice"});
                SFCUtils.setMustInput(fv, isIndustryMustInput, new String[]{"industry"});
            }
        }
    }

    /**
     * Skips the unsaved-changes check when the page closes after handing a template back
     * (IsSaveTemplate, set in beforeDoOperation) or when it is a preview.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent bce)
    {
        super.beforeClosed(bce);
        
        // 如果是保存数据为模板或预览 则不比较数据是否更改
        IPageCache pc = this.getPageCache();
        String isSaveTemplate = pc.get("IsSaveTemplate");
        String isPreview = pc.get("IsPreview");
        // A missing cache value counts as false, so an ordinary bill keeps the normal data-change
        // check.
        boolean bIsSaveTemplate = (StringUtils.isEmpty(isSaveTemplate) ? false : Boolean.parseBoolean(isSaveTemplate));
        boolean bIsPreview = (StringUtils.isEmpty(isPreview) ? false : Boolean.parseBoolean(isPreview));
        
        if (bIsSaveTemplate || bIsPreview)
        {
            bce.setCheckDataChange(false);
        }
    }

    /**
     * Dispatches on the action id of the closed dialog. Every branch requires the return data to
     * be a Map, so a dialog closed without a Map result changes nothing. The action ids are the
     * CloseCallBack names set in afterDoOperation.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent ccb)
    {
        super.closedCallBack(ccb);
        
        String actID = ccb.getActionId();
        Object objReturn = ccb.getReturnData();
        IFormView fv = this.getView();
        IPageCache pc = fv.getPageCache();
        FormShowParameter fsp = fv.getFormShowParameter();
        String formID = fsp.getFormId();
        String parentPageID = fsp.getParentPageId();
        IDataModel dm = this.getModel();
        RequestContext rc = RequestContext.get();
        long curUserID = rc.getCurrUserId();
        
        if (objReturn instanceof Map)
        {
            Map mReturn = (Map)objReturn;
            if ("beforenew".equals(actID))
            {
                // beforenew: the choices returned by the new-meeting dialog become the parameters
                // of a fresh bill, opened from the parent page as a main tab. Without a parent
                // page id nothing is opened.
                IFormView fvParent = (StringUtils.isEmpty(parentPageID) ? null : fv.getView(parentPageID));
                if (fvParent != null)
                {
                    FormShowParameter fspNew = SFCUtils.createShowParameter("sfc_dailypublicize", ShowType.MainNewTabPage, OperationStatus.ADDNEW
                            , -1, mReturn, null, fv);
                    fvParent.showForm(fspNew);
                    // The parent view's pending actions, the showForm just issued, are sent
                    // through this view.
                    fv.sendFormAction(fvParent);
                }
            }
            else if ("modifyentrytabs".equalsIgnoreCase(actID))
            {
                // modifyentrytabs reconciles the open tabs with the configs chosen in the dialog.
                // Tabs no longer chosen are closed and their rows are dropped at the next save.
                // Tabs still chosen are kept with their data, and configs without an open tab get
                // new pages.
                Tab tabMCEntry = (Tab)this.getControl("tab_mcentry");
                Tab tabMOCEntry = (Tab)this.getControl("tab_mocentry");
                // The active tab of each container is remembered. It is restored at the end, or
                // replaced by the first new tab when it is closed.
                String curMCEntryTabPageID = tabMCEntry.getCurrentTab();
                String curMOCEntryTabPageID = tabMOCEntry.getCurrentTab();
                String mcEntryTabPageIDJSON = pc.get("MCEntryTabPageIDMap");
                String mocEntryTabPageIDJSON = pc.get("MOCEntryTabPageIDMap");
                Map mMCEntryTabPageID = (StringUtils.isEmpty(mcEntryTabPageIDJSON) ? new HashMap() : SerializationUtils.fromJsonString(mcEntryTabPageIDJSON, Map.class));
                Map mMOCEntryTabPageID = (StringUtils.isEmpty(mocEntryTabPageIDJSON) ? new HashMap() : SerializationUtils.fromJsonString(mocEntryTabPageIDJSON, Map.class));
                Map mEntryTabPageID = new HashMap();
                mEntryTabPageID.putAll(mMCEntryTabPageID);
                mEntryTabPageID.putAll(mMOCEntryTabPageID);
                Set<Map.Entry> sEntryTabPageID = mEntryTabPageID.entrySet();
                
                // 要关闭的子页面合集
                Set<String> sCloseEntryTagPageID = new HashSet<String>();
                
                List<Map<String, Object>> lMMC = SFCUtils.getMapListValue(mReturn, "MeetingModConfigs");
                Set<Long> sMMCID = new HashSet<Long>();
                Map<String, Long> mMMCEntryID = new HashMap<String, Long>();
                Map<String, String> mTabName = new HashMap<String, String>();
                List<String> lEntryPK = new ArrayList<String>();
                if (lMMC != null)
                {
                    // 构建 会议行业配置数据ID 对应的 会议行业配置分录数据ID
                    for (Map<String, Object> mMMC : lMMC)
                    {
                        // The first pass only fills mMMCEntryID. The second pass needs it to know
                        // whether a top-level item's config also had a child entry selected.
                        String mID = SFCUtils.getMapStringValue(mMMC, "id"); // 会议行业配置ID 或 会议行业配置分录ID
                        String mParentID = SFCUtils.getMapStringValue(mMMC, "parentid"); // 上级 ID
                        String mmcID = (StringUtils.isEmpty(mParentID) ? mID : mParentID);
                        if (StringUtils.isNotEmpty(mParentID))
                        {
                            Long lMMCEntryID = Long.parseLong(mID);
                            mMMCEntryID.put(mmcID, lMMCEntryID); // 缓存会议行业配置分录数据 ID
                        }
                    }
                    
                    // 从列表中剔除掉已存在的选项卡 待后续加载数据到页面
                    for (Map<String, Object> mMMC : lMMC)
                    {
                        String mID = SFCUtils.getMapStringValue(mMMC, "id"); // 会议行业配置ID 或 会议行业配置分录ID
                        String mParentID = SFCUtils.getMapStringValue(mMMC, "parentid"); // 上级 ID
                        String mText = SFCUtils.getMapStringValue(mMMC, "text"); // 选项卡名称
                        String mmcID = (StringUtils.isEmpty(mParentID) ? mID : mParentID);
                        // The key format matches the page-id maps: top-level item 100 gives "100
                        // 0", and child 205 of config 100 gives "100 205".
                        String entryPK = (StringUtils.isEmpty(mParentID) ? mID + " 0" : mParentID + " " + mID);
                        
                        // 会议内容分录或其他内容分录中 之前不存在的会议行业配置分录 待后续需加载
                        lEntryPK.add(entryPK);
                        // A tab that is already open needs no new page. Skipping it here keeps its
                        // config out of sMMCID and out of the reload.
                        if (mEntryTabPageID.containsKey(entryPK))
                        {
                            continue;
                        }
                        Long lMMCID = Long.parseLong(mmcID);
                        
                        if (StringUtils.isEmpty(mParentID) )
                        {
                            // 只要会议行业配置不是分录数据 且分录缓存中已存在分录 则不需要加载的选项卡名称
                            if (mMMCEntryID.containsKey(mmcID))
                            {
                                continue;
                            }
                        }
                        else
                        {
                            Long lMMCEntryID = Long.parseLong(mID);
                            mMMCEntryID.put(mmcID, lMMCEntryID); // 缓存会议行业配置分录数据 ID
                        }
                        // Only configs that need a new page reach here, so sMMCID ends up as the
                        // set of tabs to open.
                        sMMCID.add(lMMCID); // 缓存会议行业配置数据 ID
                        mTabName.put(mmcID, mText); // 缓存会议行业配置选项卡名称
                    }
                }
                
                // 构建需要关闭的子页面列表
                for (Map.Entry eEntryTabPageID : sEntryTabPageID)
                {
                    // Walks the open pages of both containers, keyed by entry key, to find the
                    // ones the new selection no longer contains.
                    Object objEntryTabPageKey = eEntryTabPageID.getKey();
                    Object objEntryTabPageValue = eEntryTabPageID.getValue();
                    if (objEntryTabPageKey == null || objEntryTabPageValue == null)
                    {
                        continue;
                    }
                    String entryTabPageKey = objEntryTabPageKey.toString();
                    String entryTabPageID = objEntryTabPageValue.toString();
                    if (StringUtils.isEmpty(entryTabPageKey) || StringUtils.isEmpty(entryTabPageID))
                    {
                        continue;
                    }
                    
                    // 不在新选择的会议行业配置分录中的子页面需要关闭
                    if (!lEntryPK.contains(entryTabPageKey))
                    {
                        // A page whose key was not chosen is queued for closing and removed from
                        // both maps. Once the maps are cached again, beforeDoOperation deletes
                        // that key's rows on save.
                        sCloseEntryTagPageID.add(entryTabPageID);
                        mMCEntryTabPageID.remove(entryTabPageKey);
                        mMOCEntryTabPageID.remove(entryTabPageKey);
                        
                        // 当前激活的选项卡不存在于新行业分录对应的子页面合集 则把对应的选项卡选中状态重置
                        if (entryTabPageID.equalsIgnoreCase(curMCEntryTabPageID))
                        {
                            // Clearing the remembered active tab lets the first newly opened tab
                            // of that container become active.
                            curMCEntryTabPageID = "";
                        }
                        if (entryTabPageID.equalsIgnoreCase(curMOCEntryTabPageID))
                        {
                            curMOCEntryTabPageID = "";
                        }
                    }
                }
                
                // Serializes the pruned maps. The same strings are rebuilt further down after new
                // pages are added, and only those are written to the cache.
                mcEntryTabPageIDJSON = SerializationUtils.toJsonString(mMCEntryTabPageID);
                mocEntryTabPageIDJSON = SerializationUtils.toJsonString(mMOCEntryTabPageID);
                
                IClientViewProxy icvpFV = fv.getService(IClientViewProxy.class);
                
                // 关闭已失去用处的子页面
                for (String closeEntryTabPageID : sCloseEntryTagPageID)
                {
                    // 关闭子页面
                    IFormView fvTabPage = fv.getView(closeEntryTabPageID);
                    // Each page is closed as a server view, and a closeWindow action with its
                    // pageId is queued for the client.
                    fvTabPage.close();
                    Map<String, String> mCloseWindowArg = new HashMap<String, String>(1);
                    mCloseWindowArg.put("pageId", closeEntryTabPageID);
                    icvpFV.addAction("closeWindow", mCloseWindowArg);
                }
                
                // 删除没在会议行业配置分录上的选项卡标识
                String mcEntryTabs = SFCUtils.getDataModelStringValue(dm, "mcentrytabs_tag", -1);
                List lMCEntryTabs = (StringUtils.isEmpty(mcEntryTabs) ? new ArrayList() : SerializationUtils.fromJsonStringToList(mcEntryTabs, HashMap.class));
                String mocEntryTabs = SFCUtils.getDataModelStringValue(dm, "mocentrytabs_tag", -1);
                List lMOCEntryTabs = (StringUtils.isEmpty(mocEntryTabs) ? new ArrayList() : SerializationUtils.fromJsonStringToList(mocEntryTabs, HashMap.class));
                int lMCEntryTabsSize = lMCEntryTabs.size();
                int lMOCEntryTabsSize = lMOCEntryTabs.size();
                // Removing at index and then stepping index and size back keeps the scan on the
                // element that shifted into the freed slot. Example: with [A,B,C], B is removed at
                // 1, index goes back to 1 and reads C next.
                for (int index = 0; index < lMCEntryTabsSize; index++)
                {
                    Object objMCEntryTab = lMCEntryTabs.get(index);
                    Map mMCEntryTab = (objMCEntryTab instanceof Map ? (Map)objMCEntryTab : null);
                    if (SFCUtils.isEmptyMap(mMCEntryTab))
                    {
                        continue;
                    }
                    String mmcID = SFCUtils.getMapStringValue(mMCEntryTab, "MeetingModConfigID");
                    String mmcEntryID = SFCUtils.getMapStringValue(mMCEntryTab, "MeetingModConfigEntryID");
                    long lMMCID = (StringUtils.isEmpty(mmcID) ? 0 : Long.parseLong(mmcID));
                    long lMMCEntryID = (StringUtils.isEmpty(mmcEntryID) ? 0 : Long.parseLong(mmcEntryID));
                    
                    // Descriptors without a positive config id are kept, because they cannot form
                    // a key to test.
                    if (lMMCID <= 0)
                    {
                        continue;
                    }
                    
                    // 删除不在会议行业配置分录上的选项卡
                    String entryPK = String.valueOf(lMMCID) + " " + String.valueOf(lMMCEntryID);
                    if (!lEntryPK.contains(entryPK))
                    {
                        lMCEntryTabs.remove(index); // 删除一条
                        index--;
                        lMCEntryTabsSize--;
                    }
                }
                
                // The other-content descriptors are pruned the same way, with the same index
                // step-back after each removal.
                for (int index = 0; index < lMOCEntryTabsSize; index++)
                {
                    Object objMOCEntryTab = lMOCEntryTabs.get(index);
                    Map mMOCEntryTab = (objMOCEntryTab instanceof Map ? (Map)objMOCEntryTab : null);
                    if (SFCUtils.isEmptyMap(mMOCEntryTab))
                    {
                        continue;
                    }
                    String mmcID = SFCUtils.getMapStringValue(mMOCEntryTab, "MeetingModConfigID");
                    String mmcEntryID = SFCUtils.getMapStringValue(mMOCEntryTab, "MeetingModConfigEntryID");
                    long lMMCID = (StringUtils.isEmpty(mmcID) ? 0 : Long.parseLong(mmcID));
                    long lMMCEntryID = (StringUtils.isEmpty(mmcEntryID) ? 0 : Long.parseLong(mmcEntryID));
                    
                    if (lMMCID <= 0)
                    {
                        continue;
                    }
                    
                    // 删除不在会议行业配置分录上的选项卡
                    String entryPK = String.valueOf(lMMCID) + " " + String.valueOf(lMMCEntryID);
                    if (!lEntryPK.contains(entryPK))
                    {
                        lMOCEntryTabs.remove(index); // 删除一条
                        index--;
                        lMOCEntryTabsSize--;
                    }
                }
                
                // 获取会议行业配置信息
                Map<Object, DynamicObject> mMMC = BusinessDataServiceHelper.loadFromCache("sfc_meetmodconfig"
                        , "number,name,resource,isallowedmodify,ismeetcontent,childitem,description,datasrc"
                        , new QFilter[]{ new QFilter("id", "in", sMMCID) });
                Set<Map.Entry<Object, DynamicObject>> sMMC = (mMMC == null ? null : mMMC.entrySet());
                // Visibility starts from the pages that survived the pruning and becomes true as
                // soon as a new page of that kind is opened.
                Boolean isShowMCEntry = (SFCUtils.isEmptyMap(mMCEntryTabPageID) ? false : true);
                Boolean isShowMOCEntry = (SFCUtils.isEmptyMap(mMOCEntryTabPageID) ? false : true);
                
                // 构建各个会议行业配置实际对应的分录数据
                DynamicObjectCollection docMCEntry = dm.getEntryEntity("mcentry");
                // Rows still on the bill are grouped by config id and offered to the new pages. A
                // config chosen again before saving gets its remaining rows back.
                Map<String, List<Map<String, String>>> mMCEntryData = this.getEntryData("mcentry", docMCEntry); // 会议内容分录数据临时存储数据包
                DynamicObjectCollection docMOCEntry = dm.getEntryEntity("mocentry");
                Map<String, List<Map<String, String>>> mMOCEntryData = this.getEntryData("mocentry", docMOCEntry); // 其他内容分录数据临时存储数据包
                Map<String, List<Map<String, String>>> mEntryData = new HashMap<String, List<Map<String, String>>>();
                mEntryData.putAll(mMCEntryData);
                mEntryData.putAll(mMOCEntryData);
                
                if (sMMC != null)
                {
                    for (Map.Entry<Object, DynamicObject> eMMC : sMMC)
                    {
                        Object objMMCKey = eMMC.getKey();
                        DynamicObject doMMC = eMMC.getValue();
                        
                        if (objMMCKey == null || doMMC == null)
                        {
                            continue;
                        }
                        
                        long lMMCID = SFCUtils.getDynamicObjectLongPK(doMMC);
                        // The entry id comes from the map under the config id string of the loaded
                        // record's key, the same string stored in the first pass.
                        long lMMCEntryID = SFCUtils.getMapLongValue(mMMCEntryID, objMMCKey.toString());
                        String tabName = SFCUtils.getMapStringValue(mTabName, String.valueOf(lMMCID));
                        boolean isMeetingContent = doMMC.getBoolean("ismeetcontent");
                        List<Map<String, String>> lEntryData = SFCUtils.getMapListValue(mEntryData, String.valueOf(lMMCID));
                        String entryPK = String.valueOf(lMMCID) + " " + String.valueOf(lMMCEntryID);
                        
                        // 构建表单参数
                        FormShowParameter lsp = new FormShowParameter();
                        if (isMeetingContent)
                        {
                            lsp.setFormId("sfc_dailypublicize_mc");
                            lsp.getOpenStyle().setTargetKey("tab_mcentry");
                            Map<String, String> mMCEntryTab = new HashMap<String, String>();
                            mMCEntryTab.put("TabName", tabName);
                            mMCEntryTab.put("MeetingModConfigID", String.valueOf(lMMCID));
                            mMCEntryTab.put("MeetingModConfigEntryID", String.valueOf(lMMCEntryID));
                            lMCEntryTabs.add(mMCEntryTab);
                            
                            // 标记需要显示会议内容分录
                            isShowMCEntry = true;
                        }
                        else
                        {
                            lsp.setFormId("sfc_dailypublicize_moc");
                            lsp.getOpenStyle().setTargetKey("tab_mocentry");
                            Map<String, String> mMOCEntryTab = new HashMap<String, String>();
                            mMOCEntryTab.put("TabName", tabName);
                            mMOCEntryTab.put("MeetingModConfigID", String.valueOf(lMMCID));
                            mMOCEntryTab.put("MeetingModConfigEntryID", String.valueOf(lMMCEntryID));
                            lMOCEntryTabs.add(mMOCEntryTab);
                            
                            // 标记需要显示其他内容分录
                            isShowMOCEntry = true;
                        }
                        lsp.setCustomParam("IsCreateNew", SFCUtils.isEmptyList(lEntryData));
                        // New pages always open editable here (IsPreview false), because the tab
                        // dialog is reached only through the modifyentrytabs operation.
                        lsp.setCustomParam("IsPreview", false);
                        lsp.setCustomParam("EntryData", lEntryData);
                        lsp.setCustomParam("MeetingModConfigID", lMMCID);
                        lsp.setCustomParam("MeetingModConfigEntryID", lMMCEntryID);
                        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
                        lsp.setParentFormId(formID);
                        lsp.setCaption(tabName);
                        
                        // 显示子表单
                        fv.showForm(lsp);
                        String tabPageID = lsp.getPageId();
                        if (StringUtils.isNotEmpty(tabPageID))
                        {
                            if (isMeetingContent)
                            {
                                mMCEntryTabPageID.put(entryPK, tabPageID);
                                // The first newly opened page becomes the active tab when none is
                                // remembered for its container.
                                if (StringUtils.isEmpty(curMCEntryTabPageID))
                                {
                                    curMCEntryTabPageID = tabPageID;
                                }
                            }
                            else
                            {
                                mMOCEntryTabPageID.put(entryPK, tabPageID);
                                if (StringUtils.isEmpty(curMOCEntryTabPageID))
                                {
                                    curMOCEntryTabPageID = tabPageID;
                                }
                            }
                        }
                    }
                }
                
                // 把根据会议类型 MAP 构建的 会议内容、 其他内容 分录数据缓存ID MAP 序列化成 JSON 用于后续从页面缓存中获取方便
                mcEntryTabPageIDJSON = SerializationUtils.toJsonString(mMCEntryTabPageID);
                mocEntryTabPageIDJSON = SerializationUtils.toJsonString(mMOCEntryTabPageID);
                // The updated maps replace the cached ones, so save, copy and import work from the
                // new set of pages.
                pc.put("MCEntryTabPageIDMap", mcEntryTabPageIDJSON);
                pc.put("MOCEntryTabPageIDMap", mocEntryTabPageIDJSON);
                
                // 把根据会议类型 MAP 构对应的选项卡名称、会议行业配置、会议行业配置分录 MAP,序列化为 JSON 用于后续保存 会议内容、 其他内容 分录选项卡信息
                dm.beginInit();
                // Both tag fields are rewritten together from the pruned and extended descriptor
                // lists, inside init mode.
                String mcEntryTabsJSON = SerializationUtils.toJsonString(lMCEntryTabs);
                String mocEntryTabsJSON = SerializationUtils.toJsonString(lMOCEntryTabs);
                dm.setValue("mcentrytabs_tag", mcEntryTabsJSON);
                dm.setValue("mocentrytabs_tag", mocEntryTabsJSON);
                dm.endInit();
                
                
                // 显示出分录
                fv.setVisible(isShowMCEntry, new String[]{"advc_mcentry"});
                fv.setVisible(isShowMOCEntry, new String[]{"advc_mocentry"});
                // Restores or moves the selection. A container whose tabs were all closed and none
                // added has nothing selected.
                if (StringUtils.isNotEmpty(curMCEntryTabPageID))
                {
                    tabMCEntry.selectTab(curMCEntryTabPageID);
                }
                if (StringUtils.isNotEmpty(curMOCEntryTabPageID))
                {
                    tabMOCEntry.selectTab(curMOCEntryTabPageID);
                }
            }
            else if ("end".equalsIgnoreCase(actID))
            {
                // end: the end dialog returns BillID and MeetingEndTime. The stored bill is
                // reloaded and checked again: it must exist, have bill status C (the audited
                // notification), have the current user as originator, and not have meeting status
                // B. Each failed check shows a notification and stops.
                long billID = SFCUtils.getMapLongValue(mReturn, "BillID");
                String meetingEndTime = SFCUtils.getMapStringValue(mReturn, "MeetingEndTime");
                if (billID > 0 || StringUtils.isNotEmpty(meetingEndTime))
                {
                    if (!QueryServiceHelper.exists("sfc_dailypublicize", billID))
                    {
                        fv.showErrorNotification(ResManager.loadKDString("该日常宣贯单已被删除", "DailyPublicizeEdit_1", "mmc-sfc-formplugin", new Object[0]));
                        return;
                    }
                    
                    DynamicObject doBill = BusinessDataServiceHelper.loadSingleFromCache(billID, "sfc_dailypublicize", "billno,billstatus,originator,meetingbegintime,meetingendtime,meetingstatus");
                    DynamicObject doOriginator = doBill.getDynamicObject("originator");
                    long originatorPK = SFCUtils.getDynamicObjectLongPK(doOriginator);
                    String billStatus = doBill.getString("billstatus");
                    String meetingStatus = doBill.getString("meetingstatus");
                    Date dMeetingBeginTime = doBill.getDate("meetingbegintime");
                    
                    if (!"C".equalsIgnoreCase(billStatus))
                    {
                        fv.showErrorNotification(ResManager.loadKDString("该日常宣贯单不是审核状态", "DailyPublicizeEdit_2", "mmc-sfc-formplugin", new Object[0]));
                        return;
                    }
                    
                    if (Long.compare(curUserID, originatorPK) != 0)
                    {
                        fv.showErrorNotification(ResManager.loadKDString("当前用户不是该日常宣贯单的会议发起人", "DailyPublicizeEdit_3", "mmc-sfc-formplugin", new Object[0]));
                        return;
                    }
                    
                    if ("B".equalsIgnoreCase(meetingStatus))
                    {
                        fv.showErrorNotification(ResManager.loadKDString("该日常宣贯单已经会议结束", "DailyPublicizeEdit_4", "mmc-sfc-formplugin", new Object[0]));
                        return;
                    }
                    
                    // 标记单据会议结束状态
                    dm.setValue("meetingstatus", "B");
                    
                    Date dMeetingEndTime = null;
                    try
                    {
                        dMeetingEndTime = SFCUtils.formatDateTimeStringToDate(meetingEndTime);
                    }
                    catch (ParseException exc)
                    {
                        fv.showErrorNotification(String.format(ResManager.loadKDString("无效的会议结束时间：%s", "DailyPublicizeEdit_5", "mmc-sfc-formplugin", new Object[0]), meetingEndTime));
                        throw new RuntimeException(exc);
                    }
                    
                    // Duration and end time are written only when end is more than one second
                    // after the stored begin time. Otherwise the save carries only the status
                    // change.
                    if (dMeetingEndTime != null && dMeetingBeginTime != null)
                    {
                        long meetingBeginTimeLong = dMeetingBeginTime.getTime();
                        long meetingEndTimeLong = dMeetingEndTime.getTime();
                        
                        // 计算会议时长
                        if (meetingEndTimeLong > meetingBeginTimeLong && (meetingEndTimeLong - meetingBeginTimeLong) > 1000 )
                        {
                            long meetingDurationLong = meetingEndTimeLong - meetingBeginTimeLong;
                            String meetingDuration = SFCUtils.timeFormat(meetingDurationLong, "DHMS");
                            dm.setValue("meetingduration", meetingDuration);
                            dm.setValue("meetingendtime", dMeetingEndTime);
                        }
                    }
                    
                    // 保存并关闭
                    SFCUtils.saveFormViewData(fv);
                    fv.close();
                }
            }
            else if ("pers".equalsIgnoreCase(actID))
            {
                // pers: PerIDSet is the chosen participant set and PerNameMap maps them to names.
                // Existing rows are reconciled in place, and the ids not yet present are appended
                // afterwards.
                Set<Long> sPerID = SFCUtils.getMapSetValue(mReturn, "PerIDSet");
                Map mPerName = SFCUtils.getMapMapValue(mReturn, "PerNameMap");
                Set<Map.Entry> sPerName = (SFCUtils.isEmptyMap(mPerName) ? null : mPerName.entrySet());
                DynamicObjectCollection docPersEntry = dm.getEntryEntity("persentry");
                DynamicObjectType dotPersEntry = (docPersEntry == null ? null : docPersEntry.getDynamicObjectType());
                // Without an entry type for persentry there is nothing to rebuild, so the branch
                // returns before entering init mode.
                if (dotPersEntry == null)
                {
                    return;
                }
                
                dm.beginInit();
                // 剔除分录数据
                int persEntryRowCount = dm.getEntryRowCount("persentry");
                for (int rowIndex = 0; rowIndex < persEntryRowCount; rowIndex++)
                {
                    DynamicObject doPersEntry = dm.getEntryRowEntity("persentry", rowIndex);
                    DynamicObject doPersEntryPer = doPersEntry.getDynamicObject("persentryper");
                    long perEntryPerID = SFCUtils.getDynamicObjectLongPK(doPersEntryPer);
                    // remove returns false for a person who was not chosen, and that row is
                    // deleted. A row without a person is kept. Example: rows for 1, 2, 3 and set
                    // {2, 4}: rows 1 and 3 are deleted, row 2 is kept, and 4 is appended below.
                    if (perEntryPerID > 0 && sPerID != null && !sPerID.remove(perEntryPerID))
                    {
                        dm.deleteEntryRow("persentry", rowIndex);
                        rowIndex--;
                        persEntryRowCount--;
                    }
                }
                
                // After the loop the set holds only people who had no row, and each gets a new
                // row.
                if (sPerID != null)
                {
                    for (long perID : sPerID)
                    {
                        int newRowIndex = dm.createNewEntryRow("persentry");
                        dm.setValue("persentryper", perID, newRowIndex);
                    }
                }
                
                // pers_tag receives all names joined by commas. pers receives the longest run of
                // whole names that fits in 250 characters, plus "..." when the full text is
                // longer. Example: nine names reach 248 characters and the tenth makes 255, so
                // pers holds the nine names followed by "...".
                StringBuilder sbPers = new StringBuilder(); // 人员名称, 分隔
                String pers = null; // 人员名称, 分隔
                if (sPerName != null)
                {
                    for (Map.Entry ePerName : sPerName)
                    {
                        Object objPerName = ePerName.getValue();
                        String perName = (objPerName instanceof String ? (String)objPerName : null);
                        if (StringUtils.isEmpty(perName))
                        {
                            continue;
                        }
                        if (sbPers.length() > 0)
                        {
                            sbPers.append(',');
                        }
                        sbPers.append(perName);
                        
                        // 缓存小于 250 个有效字符
                        if (sbPers.length() <= 250)
                        {
                            pers = sbPers.toString();
                        }
                    }
                    if (sbPers.length() > 250)
                    {
                        pers = pers + "...";
                    }
                }
                
                // 设置人员文本属性
                dm.setValue("pers_tag", sbPers.toString());
                dm.setValue("pers", pers);
                
                dm.endInit();
                // Both fields are refreshed explicitly because the changes were made in init mode.
                fv.updateView("pers");
                fv.updateView("persentry");
            }
            else if ("newmcentry".equalsIgnoreCase(actID) || "newmocentry".equalsIgnoreCase(actID))
            {
                // 新增行业分录
                String entryName = ("newmcentry".equalsIgnoreCase(actID) ? "mcentry" : "mocentry");
                // newmcentry/newmocentry: contents chosen in the content dialog are appended to
                // the bill's entry and to the child page's model. Each pair of rows shares one
                // generated id, which lets a later delete find both.
                String tabPageID = SFCUtils.getMapStringValue(mReturn, "TabPageID");
                String mmcID = SFCUtils.getMapStringValue(mReturn, "MeetingModConfigID");
                String mmcEntryID = SFCUtils.getMapStringValue(mReturn, "MeetingModConfigEntryID");
                long lMMCID = (mmcID == null ? 0 : Long.parseLong(mmcID));
                long lMMCEntryID = (mmcEntryID == null ? 0 : Long.parseLong(mmcEntryID));
                List lMeetingContent = SFCUtils.getMapListValue(mReturn, "MeetingContentList"); // 返回的会议内容列表
                
                // Nothing is added when the config id, the target page id or the content list is
                // missing.
                if (lMMCID <= 0 || StringUtils.isEmpty(tabPageID) || SFCUtils.isEmptyList(lMeetingContent))
                {
                    return;
                }
                
                IFormView fvTabPage = fv.getView(tabPageID);
                IPageCache pcTabPage = fvTabPage.getPageCache();
                // Editability comes from the child page's own cache key isAllowEditContent. A
                // missing value means the content is not editable.
                String isAllowEditContentStr = pcTabPage.get("isAllowEditContent");
                boolean isAllowEditContent = (StringUtils.isEmpty(isAllowEditContentStr) ? false : Boolean.parseBoolean(isAllowEditContentStr));
                // 获取与其 tabPageID 对应的子页面数据模型
                IDataModel dmTabPage = fvTabPage.getModel();
                // Both models stay in init mode while the paired rows are created, and the views
                // are refreshed afterwards.
                dm.beginInit();
                dmTabPage.beginInit();
                for (Object objMeetingContent : lMeetingContent)
                {
                    String meetingContent = (objMeetingContent instanceof String ? (String)objMeetingContent : "");
                    long lPK = DBServiceHelper.genGlobalLongId();
                    // 为原页面加入一行数据
                    int newEntryRowIndex = dm.createNewEntryRow(entryName);
                    dm.setValue(entryName + "id", lPK, newEntryRowIndex);
                    dm.setValue(entryName + "mmc", lMMCID, newEntryRowIndex);
                    dm.setValue(entryName + "mmcentryid", lMMCEntryID, newEntryRowIndex);
                    dm.setValue(entryName + "content", meetingContent, newEntryRowIndex);
                    
                    // 为子页面的分录数据中新增行
                    int newTabPageEntryRowIndex = dmTabPage.createNewEntryRow(entryName);
                    dmTabPage.setValue(entryName + "id", lPK, newTabPageEntryRowIndex);
                    dmTabPage.setValue(entryName + "mmc", lMMCID, newTabPageEntryRowIndex);
                    dmTabPage.setValue(entryName + "mmcentryid", lMMCEntryID, newTabPageEntryRowIndex);
                    dmTabPage.setValue(entryName + "content", meetingContent, newTabPageEntryRowIndex);
                }
                dmTabPage.endInit();
                dm.endInit();
                
                fvTabPage.updateView(entryName);
                int tabPageEntryRowCount = dmTabPage.getEntryRowCount(entryName);
                for (int tabPageEntryRowIndex = 0; tabPageEntryRowIndex < tabPageEntryRowCount; tabPageEntryRowIndex++)
                {
                    // The enable state is reapplied to every row of the child entry, not only to
                    // the rows just added.
                    fvTabPage.setEnable(isAllowEditContent, tabPageEntryRowIndex, new String[]{ entryName + "content" });
                }
                // The child page's refresh and enable actions are sent through this view.
                fv.sendFormAction(fvTabPage);
            }
        }
    }

    /**
     * Handles only the importcontent confirmation. A Yes answer runs importContent, which clears
     * both content entries and refills them.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce)
    {
        super.confirmCallBack(mbce);
        
        if (mbce == null)
        {
            return;
        }
        
        MessageBoxResult mbr = mbce.getResult();
        String callBackID = mbce.getCallBackId();
        if (mbr == null || StringUtils.isEmpty(callBackID))
        {
            return;
        }
        else if ("importcontent".equalsIgnoreCase(callBackID))
        {
            if (mbr.getValue() == MessageBoxResult.Yes.getValue())
            {
                // 重新加载行业分录内容
                this.importContent();
            }
        }
    }
    
    /**
     * Before save, rows of mcentry/mocentry whose key has no open child page are deleted, so rows
     * of closed tabs are not stored. Rows without a config are kept.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs bdoea)
    {
        super.beforeDoOperation(bdoea);
        
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        IPageCache pc = this.getPageCache();
        
        Object objSrc = bdoea.getSource();
        FormOperate foSrc = (objSrc == null ? null : (objSrc instanceof FormOperate ? (FormOperate)objSrc : null));
        String opKey = (foSrc == null ? null : foSrc.getOperateKey());
        
        if ("save".equalsIgnoreCase(opKey))
        {
            // 保存前删除已没有对应选项卡子页面的会议内容、其他内容分录行
            String mcEntryTabPageIDJSON = pc.get("MCEntryTabPageIDMap");
            String mocEntryTabPageIDJSON = pc.get("MOCEntryTabPageIDMap");
            Map mMCEntryTabPageID = (StringUtils.isEmpty(mcEntryTabPageIDJSON) ? new HashMap() : SerializationUtils.fromJsonString(mcEntryTabPageIDJSON, Map.class));
            Map mMOCEntryTabPageID = (StringUtils.isEmpty(mocEntryTabPageIDJSON) ? new HashMap() : SerializationUtils.fromJsonString(mocEntryTabPageIDJSON, Map.class));
            Map mEntryTabPageID = new HashMap();
            mEntryTabPageID.putAll(mMCEntryTabPageID);
            mEntryTabPageID.putAll(mMOCEntryTabPageID);
            
            int docMCEntrySize = dm.getEntryRowCount("mcentry");
            int docMOCEntrySize = dm.getEntryRowCount("mocentry");
            
            for (int rowIndex = 0; rowIndex < docMCEntrySize; rowIndex++)
            {
                DynamicObject doMCEntryMMC = SFCUtils.getDataModelDynamicObjectValue(dm, "mcentrymmc", rowIndex);
                long lMMCID = SFCUtils.getDynamicObjectLongPK(doMCEntryMMC);
                long lMMCEntryID = SFCUtils.getDataModelLongValue(dm, "mcentrymmcentryid", rowIndex);
                // Example: a row with config 100 and entry 0, while the map holds only "100 205",
                // is deleted. The index step-back then rereads the row that shifted into its
                // place.
                if (lMMCID > 0)
                {
                    String entryPK = String.valueOf(lMMCID) + " " + String.valueOf(lMMCEntryID);
                    if (!mEntryTabPageID.containsKey(entryPK))
                    {
                        dm.deleteEntryRow("mcentry", rowIndex); // 删除一条
                        rowIndex--;
                        docMCEntrySize--;
                    }
                }
            }
            
            for (int rowIndex = 0; rowIndex < docMOCEntrySize; rowIndex++)
            {
                DynamicObject doMOCEntryMMC = SFCUtils.getDataModelDynamicObjectValue(dm, "mocentrymmc", rowIndex);
                long lMMCID = SFCUtils.getDynamicObjectLongPK(doMOCEntryMMC);
                long lMMCEntryID = SFCUtils.getDataModelLongValue(dm, "mocentrymmcentryid", rowIndex);
                if (lMMCID > 0)
                {
                    // 删除对应会议行业配置的分录数据
                    String entryPK = String.valueOf(lMMCID) + " " + String.valueOf(lMMCEntryID);
                    if (!mEntryTabPageID.containsKey(entryPK))
                    {
                        dm.deleteEntryRow("mocentry", rowIndex);
                        rowIndex--;
                        docMOCEntrySize--;
                    }
                }
            }
            
            // 如果是保存模板，则取消保存，把数据序列化成 JSON 返回给父页面
            String isTemplate = pc.get("IsTemplate");
            // For a template, the save is cancelled. The entity, already pruned above, is
            // serialized to JSON and returned to the parent, and the page closes.
            boolean bIsTemplate = (!StringUtils.isEmpty(isTemplate) && Boolean.parseBoolean(isTemplate));
            if (bIsTemplate)
            {
                bdoea.setCancel(true);
                DynamicObject doData = dm.getDataEntity(true);
                String dataJSON = SFCUtils.DynamicObjectToJSON(doData);
                fv.setReturnData(dataJSON);
                fv.returnDataToParent(dataJSON);
                // IsSaveTemplate is cached before close, so beforeClosed skips the data-change
                // check for this close.
                pc.put("IsSaveTemplate", "true");
                fv.close();
            }
        }
    }

    /**
     * Acts only on successful operations. Most branches open a modal dialog whose CloseCallBack
     * action id matches a branch of closedCallBack. The delete and submit/audit branches work on
     * the child pages directly.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs adoea)
    {
        super.afterDoOperation(adoea);
        
        // 操作结果
        OperationResult or = adoea.getOperationResult();
        String opKey = adoea.getOperateKey();
        
        if (!or.isSuccess())
        {
            return;
        }
        
        IFormView fv = this.getView();
        FormShowParameter fsp = fv.getFormShowParameter();
        String appID = (fsp == null ? null : fsp.getAppId());
        OperationStatus os = (fsp == null ? null : fsp.getStatus());
        IDataModel dm = this.getModel();
        RequestContext rc = RequestContext.get();
        long curUserID = rc.getCurrUserId();
        
        if ("new".equalsIgnoreCase(opKey))
        {
            // new opens the new-meeting dialog. Its result arrives in closedCallBack as beforenew,
            // which opens the actual bill.
            FormShowParameter fspNew = SFCUtils.createShowParameter("sfc_dailypublicize_addnew", ShowType.Modal, OperationStatus.ADDNEW
                    , -1, null, new CloseCallBack(this, "beforenew"), fv);
            fspNew.setCaption(ResManager.loadKDString("新增会议", "DailyPublicizeEdit_8", "mmc-sfc-formplugin", new Object[0]));
            fv.showForm(fspNew);
        }
        else if ("importcontent".equalsIgnoreCase(opKey))
        {
            // 自动导入会议内容 二次提醒
            fv.showConfirm(ResManager.loadKDString("【自动导入会议内容】功能会先清空掉现有的会议内容，确定要继续？", "DailyPublicizeEdit_15", "mmc-sfc-formplugin", new Object[0])
                    , MessageBoxOptions.YesNo, new ConfirmCallBackListener(opKey));
        }
        else if ("modifyentrytabs".equalsIgnoreCase(opKey))
        {
            // The current tab descriptor JSON of both containers is handed to the dialog, along
            // with IsModifyEntryTabs set to "true".
            String mcEntryTabs = SFCUtils.getDataModelStringValue(dm, "mcentrytabs_tag", -1);
            String mocEntryTabs = SFCUtils.getDataModelStringValue(dm, "mocentrytabs_tag", -1);
            Map<String, String> mParam = new HashMap<String, String>();
            mParam.put("IsModifyEntryTabs", String.valueOf(true));
            mParam.put("MCEntryTabs", mcEntryTabs);
            mParam.put("MOCEntryTabs", mocEntryTabs);
            
            FormShowParameter fspNew = SFCUtils.createShowParameter("sfc_dailypublicize_addnew", ShowType.Modal, OperationStatus.ADDNEW
                    , -1, mParam, new CloseCallBack(this, opKey), fv);
            fspNew.setCaption(ResManager.loadKDString("修改会议模板", "DailyPublicizeEdit_9", "mmc-sfc-formplugin", new Object[0]));
            fv.showForm(fspNew);
        }
        else if ("deletemcentry".equalsIgnoreCase(opKey) || "deletemocentry".equalsIgnoreCase(opKey))
        {
            // 删除行业分录
            String tabName = ("deletemcentry".equalsIgnoreCase(opKey) ? "tab_mcentry" : "tab_mocentry");
            String entryName = ("deletemcentry".equalsIgnoreCase(opKey) ? "mcentry" : "mocentry");
            Tab tab = (Tab)this.getControl(tabName);
            String tabPageID = tab.getCurrentTab();
            
            // 获取与其 tabPageID 对应的子页面(不加载页面插件)
            IFormView fvTabPage = fv.getViewNoPlugin(tabPageID);
            if (fvTabPage == null)
            {
                return;
            }
            IDataModel dmTabPage = fvTabPage.getModel();
            
            // 获取子页面分录控件中的选中行，即要删除目标行
            EntryGrid egTabPage = (EntryGrid)fvTabPage.getControl(entryName);
            // The selected rows are read from the child grid, because the user selects them in the
            // embedded page.
            int[] deleteRows = egTabPage.getSelectRows();
            if (ArrayUtils.isEmpty(deleteRows))
            {
                return;
            }
            
            // 获取指定分录中要删除的行(数据主键ID)
            Set<Long> sPK = new HashSet<Long>(deleteRows.length);
            // Selected rows are turned into row ids, since the parent and child entries are
            // matched by id rather than by position.
            for (int rowIndex : deleteRows)
            {
                // 结合根据主键ID删除的思路，应该从子页面中找到要删除的对象，然后从主页面中找出对应行对象删除
                Long lPK = SFCUtils.getDataModelLongValue(dmTabPage, entryName + "id", rowIndex);
                sPK.add(lPK);
            }
            
            // 删除父页面中的相关数据
            int entryRowCount = dm.getEntryRowCount(entryName);
            int entryTabPageEntryRowCount = dmTabPage.getEntryRowCount(entryName);
            dm.beginInit();
            dmTabPage.beginInit();
            int deleteCount = 0;
            // Each entry is scanned by id, with index step-back after a removal. The scan stops
            // once as many rows as were selected have been removed.
            for (int entryRowIndex = 0; entryRowIndex < entryRowCount && deleteCount < deleteRows.length; entryRowIndex++)
            {
                long lParentPK = SFCUtils.getDataModelLongValue(dm, entryName + "id", entryRowIndex);
                if (sPK.contains(lParentPK))
                {
                    dm.deleteEntryRow(entryName, entryRowIndex);
                    entryRowIndex--;
                    entryRowCount--;
                    deleteCount++;
                }
            }
            // The counter is reset so the child entry gets its own limit of deleteRows.length
            // removals.
            deleteCount = 0;
            // 删除子页面中的相关数据
            for (int entryTabPageEntryRowIndex = 0; entryTabPageEntryRowIndex < entryTabPageEntryRowCount && deleteCount < deleteRows.length; entryTabPageEntryRowIndex++)
            {
                long lTabPagePK = SFCUtils.getDataModelLongValue(dmTabPage, entryName + "id", entryTabPageEntryRowIndex);
                if (sPK.contains(lTabPagePK))
                {
                    dmTabPage.deleteEntryRow(entryName, entryTabPageEntryRowIndex);
                    entryTabPageEntryRowIndex--;
                    entryTabPageEntryRowCount--;
                    deleteCount++;
                }
            }
            dm.endInit();
            dmTabPage.endInit();
            fv.updateView(entryName);
            fvTabPage.updateView(entryName);
            fv.sendFormAction(fvTabPage);
        }
        else if ("newmcentry".equalsIgnoreCase(opKey) || "newmocentry".equalsIgnoreCase(opKey))
        {
            // 新增行业分录
            String tabName = ("newmcentry".equalsIgnoreCase(opKey) ? "tab_mcentry" : "tab_mocentry");
            // 项目
            DynamicObject doProject = SFCUtils.getDataModelDynamicObjectValue(dm, "project",-1);
            // newmcentry/newmocentry collects the ids of project, industry, ovhldevice, mrtype and
            // originator org (0 when empty). Together with the active tab's config and entry ids,
            // they are passed to the content picker.
            long lProjectID = SFCUtils.getDynamicObjectLongPK(doProject);
            // 所属行业
            DynamicObject doIndustry = SFCUtils.getDataModelDynamicObjectValue(dm, "industry", -1);
            long lIndustryID = SFCUtils.getDynamicObjectLongPK(doIndustry);
            DynamicObject  doOVHLDevice= SFCUtils.getDataModelDynamicObjectValue(dm, "ovhldevice", -1);
            long lOVHLDeviceID = SFCUtils.getDynamicObjectLongPK(doOVHLDevice);
            DynamicObject doMRType = SFCUtils.getDataModelDynamicObjectValue(dm, "mrtype", -1);
            long lMRTypeID = SFCUtils.getDynamicObjectLongPK(doMRType);
            // 发起组织
            DynamicObject doOriginatorOrg = SFCUtils.getDataModelDynamicObjectValue(dm, "originatororg", -1);
            long lOriginatorOrgID = SFCUtils.getDynamicObjectLongPK(doOriginatorOrg);
            Tab tab = (Tab)this.getControl(tabName);
            String tabPageID = tab.getCurrentTab();
            // The config and entry ids come from the active child page's cache, not from the bill,
            // so the picker works for the tab the user is on.
            IFormView fvTabPage = fv.getView(tabPageID);
            IPageCache pcTabPage = fvTabPage.getPageCache();
            String mmcID = pcTabPage.get("MeetingModConfigID");
            String mmcEntryID = pcTabPage.get("MeetingModConfigEntryID");
            Map<String, String> mParam = new HashMap<String, String>();
            mParam.put("TabPageID", tabPageID);
            mParam.put("MeetingModConfigID", mmcID);
            mParam.put("MeetingModConfigEntryID", mmcEntryID);
            mParam.put("ProjectID", String.valueOf(lProjectID));
            mParam.put("IndustryID", String.valueOf(lIndustryID));
            mParam.put("OVHLDeviceID", String.valueOf(lOVHLDeviceID));
            mParam.put("OriginatorOrgID", String.valueOf(lOriginatorOrgID));
            mParam.put("MRTypeID", String.valueOf(lMRTypeID));
            FormShowParameter fspContentF7 = SFCUtils.createShowParameter("sfc_dailypublicize_c_f7", ShowType.Modal, OperationStatus.ADDNEW, -1
                    , mParam, new CloseCallBack(this, opKey), fv); 
            fspContentF7.setCaption(ResManager.loadKDString("日常宣贯单内容", "DailyPublicizeEdit_10", "mmc-sfc-formplugin", new Object[0]));
            fv.showForm(fspContentF7);
        }
        else if ("pers".equalsIgnoreCase(opKey))
        {
            // 填充人员清单信息
            long billID = SFCUtils.getDataModelLongValue(dm, "id", -1);
            String billNo = SFCUtils.getDataModelStringValue(dm, "billno", -1);
            DynamicObject doMeetingType = SFCUtils.getDataModelDynamicObjectValue(dm, "meetingtype", -1);
            long lMeetingTypeID = SFCUtils.getDynamicObjectLongPK(doMeetingType);
            Date dMeetingBeginTime = SFCUtils.getDataModelDateValue(dm, "meetingbegintime", -1);
            String meetingBeginTime = (dMeetingBeginTime == null ? "" : SFCUtils.dateToFormatDateTimeString(dMeetingBeginTime));
            Date dMeetingEndTime = SFCUtils.getDataModelDateValue(dm, "meetingendtime", -1);
            String meetingEndTime = (dMeetingEndTime == null ? "" : SFCUtils.dateToFormatDateTimeString(dMeetingEndTime));
            
            Map<String, Object> mParam = new HashMap<String, Object>();
            // An unsaved bill (id of 0 or less) is not loaded. Creator, org and originator ids
            // then come out as 0.
            DynamicObject doBill = (billID <= 0 ? null : BusinessDataServiceHelper.loadSingleFromCache(billID, "sfc_dailypublicize", "billno,billstatus,creator,originator,org,ovhldevice,industry,meetingbegintime"));
            DynamicObject doCreator = (doBill == null ? null : doBill.getDynamicObject("creator"));
            long lCreatorID = SFCUtils.getDynamicObjectLongPK(doCreator);
  
            DynamicObject doOrg = (doBill == null ? null : doBill.getDynamicObject("org"));
            long lOrgID = SFCUtils.getDynamicObjectLongPK(doOrg);
            DynamicObject doOriginator = (doBill == null ? null : doBill.getDynamicObject("originator"));
            long lOriginator = SFCUtils.getDynamicObjectLongPK(doOriginator);
            // ovhldevice, industry and begin time are added as filter parameters only for a saved
            // bill, and only when each one has a value.
            if(doBill != null){
            DynamicObject ovhldevice = doBill.getDynamicObject("ovhldevice");
            if(ovhldevice!=null){
                long lovhldevice = SFCUtils.getDynamicObjectLongPK(ovhldevice);
                mParam.put("lovhldevice",lovhldevice);
            }
            // 所属行业
            DynamicObject industry = doBill.getDynamicObject("industry");
            if(industry!=null){
                long lindustry = SFCUtils.getDynamicObjectLongPK(industry);
                mParam.put("lindustry",lindustry);
            }
            Date meetingbegintime = doBill.getDate("meetingbegintime");
            if(meetingbegintime!=null){
                mParam.put("meetingbegintime",meetingbegintime);
            }
            }
            // Permission is checked for the current user in the stored bill's org and app, with
            // the item identifier passed as written. A return of 1 counts as granted.
            int modifyPermFlag = PermissionServiceHelper.checkPermission(curUserID, lOrgID, appID, "sfc_dailypublicize", "4715a0df000000ac");
            OperationStatus osPers = os;
            if (doBill != null)
            {
                // For a saved bill, the stored bill number replaces the model value in the dialog
                // caption.
                billNo = doBill.getString("billno");
                billNo = (billNo == null ? "" : billNo);
                String billStatus = doBill.getString("billstatus");
                osPers = ("A".equalsIgnoreCase(billStatus) && (Long.compare(lCreatorID, curUserID) == 0 || (Long.compare(lOriginator, curUserID) == 0 && modifyPermFlag == 1)) ? OperationStatus.ADDNEW : OperationStatus.VIEW);
            }

            
            // 获取原人员分录信息
            DynamicObjectCollection docPersEntry = dm.getEntryEntity("persentry");
            // The ids of current participants are handed over, so the dialog starts from the
            // people already on the bill.
            List<Long> lPersEntryPerID = new ArrayList<Long>();
            for (DynamicObject doPersEntry : docPersEntry)
            {
                DynamicObject doPersEntryPer = doPersEntry.getDynamicObject("persentryper");
                long persEntryPerID = SFCUtils.getDynamicObjectLongPK(doPersEntryPer);
                if (persEntryPerID <= 0)
                {
                    continue;
                }
                lPersEntryPerID.add(persEntryPerID);
            }
            mParam.put("PersEntryPerIDList", lPersEntryPerID);
            mParam.put("BillID", billID);
            mParam.put("MeetingTypeID", lMeetingTypeID);
            mParam.put("MeetingBeginTime", meetingBeginTime);
            mParam.put("MeetingEndTime", meetingEndTime);
            
            
            FormShowParameter fspPers = SFCUtils.createShowParameter("sfc_dailypublicize_pers", ShowType.Modal, osPers, -1
                    , mParam, new CloseCallBack(this, opKey), fv);
            // The caption includes the bill number only when there is one.
            if (StringUtils.isEmpty(billNo))
            {
                fspPers.setCaption(ResManager.loadKDString("日常宣贯单 人员清单", "DailyPublicizeEdit_13", "mmc-sfc-formplugin", new Object[0]));
            }
            else
            {
                fspPers.setCaption(String.format(ResManager.loadKDString("日常宣贯单【%1$s】人员清单", "DailyPublicizeEdit_14", "mmc-sfc-formplugin", new Object[0]), billNo));
            }
            fv.showForm(fspPers);
        }
        else if ("end".equalsIgnoreCase(opKey))
        {
            // 会议结束，录入会议结束时间
            long billID = SFCUtils.getDataModelLongValue(dm, "id", -1);
            // end checks the stored bill rather than the model: bill status C, originator equal to
            // the current user, and meeting status not B.
            DynamicObject doBill = BusinessDataServiceHelper.loadSingleFromCache(billID, "sfc_dailypublicize", "billno,billstatus,originator,meetingstatus,org.name");
            String billNo = doBill.getString("billno");
            billNo = (billNo == null ? "" : billNo);
            DynamicObject doOriginator = doBill.getDynamicObject("originator");
            long originatorPK = SFCUtils.getDynamicObjectLongPK(doOriginator);
            DynamicObject doOrg = doBill.getDynamicObject("org");
            String orgName = doOrg.getString("name");
            long lOrgID = SFCUtils.getDynamicObjectLongPK(doOrg);
            String billStatus = doBill.getString("billstatus");
            String meetingStatus = doBill.getString("meetingstatus");
            
            if (!"C".equalsIgnoreCase(billStatus))
            {
                fv.showErrorNotification(ResManager.loadKDString("该日常宣贯单不是审核状态", "DailyPublicizeEdit_2", "mmc-sfc-formplugin", new Object[0]));
                return;
            }
            
            if (Long.compare(curUserID, originatorPK) != 0)
            {
                fv.showErrorNotification(ResManager.loadKDString("当前用户不是该日常宣贯单的会议发起人", "DailyPublicizeEdit_3", "mmc-sfc-formplugin", new Object[0]));
                return;
            }
            
            if ("B".equalsIgnoreCase(meetingStatus))
            {
                fv.showErrorNotification(ResManager.loadKDString("该日常宣贯单已经会议结束", "DailyPublicizeEdit_4", "mmc-sfc-formplugin", new Object[0]));
                return;
            }
            
            // 校验当前用户的修改权限，有修改权限才打开会议结束页面
            int modifyPermFlag = PermissionServiceHelper.checkPermission(curUserID, lOrgID, appID, "sfc_dailypublicize", "4715a0df000000ac");
            if (modifyPermFlag != 1)
            {
                fv.showErrorNotification(String.format(ResManager.loadKDString("当前用户没有日常宣贯单【%1$s】的组织【%2$s】对应的【修改】权限", "DailyPublicizeEdit_12", "mmc-sfc-formplugin", new Object[0])
                        , billNo, orgName));
                return;
            }
            
            Map<String, Object> mParam = new HashMap<String, Object>();
            mParam.put("BillID", billID);
            FormShowParameter fspEnd = SFCUtils.createShowParameter("sfc_dailypublicize_end", ShowType.Modal, OperationStatus.ADDNEW
                    , -1, mParam, new CloseCallBack(this, opKey), fv);
            fv.showForm(fspEnd);
        }
        else if ("submit".equalsIgnoreCase(opKey) || "unsubmit".equalsIgnoreCase(opKey) || "audit".equalsIgnoreCase(opKey) || "unaudit".equalsIgnoreCase(opKey))
        {
            // 获取状态
            String billStatus = SFCUtils.getDataModelStringValue(dm, "billstatus", -1);
            DynamicObject doOriginator = SFCUtils.getDataModelDynamicObjectValue(dm, "originator", -1);
            long originatorID = SFCUtils.getDynamicObjectLongPK(doOriginator);
            
            DynamicObjectCollection docPersEntry = dm.getEntryEntity("persentry");
            boolean isCurUserInPersEntry = false;
            for (DynamicObject doPersEntry : docPersEntry)
            {
                DynamicObject doPersEntryPer = doPersEntry.getDynamicObject("persentryper");
                long persEntryPerID = SFCUtils.getDynamicObjectLongPK(doPersEntryPer);
                // The current user counts as a participant only when a participant row holds the
                // same id as the current user id.
                if (persEntryPerID > 0 && Long.compare(curUserID, persEntryPerID) == 0)
                {
                    isCurUserInPersEntry = true; // 标记当前用户存在于参会人员列表里
                    break;
                }
            }
            
            // Example: status C for the originator makes content read-only and shows the ischecked
            // column. Status A shows no checked column and leaves content editable wherever the
            // config allows it.
            Boolean isEnableEntryContent = ("B".equalsIgnoreCase(billStatus) || "C".equalsIgnoreCase(billStatus) ? false : true);
            Boolean isShowChecked = ("C".equalsIgnoreCase(billStatus) && (Long.compare(curUserID, originatorID) == 0 || isCurUserInPersEntry) ? true : false);
            
            Tab tabMCEntry = (Tab)this.getControl("tab_mcentry");
            Tab tabMOCEntry = (Tab)this.getControl("tab_mocentry");
            List<Control> lTabMCEntryItems = tabMCEntry.getItems();
            List<Control> lTabMOCEntryItems = tabMOCEntry.getItems();
            List<Control> lEntryItems = new ArrayList<Control>();
            lEntryItems.addAll(lTabMCEntryItems);
            lEntryItems.addAll(lTabMOCEntryItems);
            
            for (Control entryItem : lEntryItems)
            {
                // Each tab item is treated as a TabPage whose key is the child page id.
                TabPage tpEntry = (TabPage)entryItem;
                String tpEntryKey = tpEntry.getKey();
                if (StringUtils.isEmpty(tpEntryKey))
                {
                    continue;
                }
                IFormView fvEntry = fv.getView(tpEntryKey);
                if (null != fvEntry)
                {
                    IPageCache pcEntry = fvEntry.getPageCache();
                    IDataModel dmEntry = fvEntry.getModel();
                    String mmcID = pcEntry.get("MeetingModConfigID");
                    long lMMCID = (StringUtils.isEmpty(mmcID) ? 0 : Long.parseLong(mmcID));
                    // The config id comes back from the child page's cache. When no config loads,
                    // that page is skipped.
                    DynamicObject doMMC = BusinessDataServiceHelper.loadSingleFromCache(lMMCID, "sfc_meetmodconfig", "number,name,isallowedmodify,ismeetcontent");
                    if (doMMC == null)
                    {
                        continue;
                    }
                    boolean isAllowModify = doMMC.getBoolean("isallowedmodify");
                    boolean isMeetContent = doMMC.getBoolean("ismeetcontent");
                    String entryName = (isMeetContent ? "mcentry" : "mocentry");
                    
                    fvEntry.setVisible(isShowChecked, new String[]{entryName + "ischecked"});
                    int dmEntryRowCount = dmEntry.getEntryRowCount(entryName);
                    for (int dmEntryRowIndex = 0; dmEntryRowIndex < dmEntryRowCount; dmEntryRowIndex++)
                    {
                        // 删除掉分录中没内容的行
                        String entryContent = SFCUtils.getDataModelStringValue(dmEntry, entryName + "content", dmEntryRowIndex);
                        // Rows with empty content are removed from the child model only. The
                        // parent entry keeps them.
                        if (StringUtils.isEmpty(entryContent))
                        {
                            dmEntry.deleteEntryRow(entryName, dmEntryRowIndex);
                            dmEntryRowIndex--;
                            dmEntryRowCount--;
                        }
                        else
                        {
                            fvEntry.setEnable((isAllowModify && isEnableEntryContent), dmEntryRowIndex, new String[]{ entryName + "content" });
                            if ("mocentry".equalsIgnoreCase(entryName))
                            {
                                fvEntry.setEnable(isEnableEntryContent, dmEntryRowIndex, new String[]{ entryName + "otherdesc" });
                            }
                        }
                    }
                    // Each child page's pending actions are sent through this view.
                    fv.sendFormAction(fvEntry);
                }
            }
        }
    }
    
    
    
    /**
     * <p>获取当前页面所有选项卡链接页面ID(会议行业配置分录键 ->  PageID)</p>
     * @return 选项卡分录键对应子页面ID的映射
     */
    protected Map getEntryTabPageIDMap()
    {
        // Merges both cached maps into one, from entry key to page id. A key present in both would
        // take the mocentry page id.
        IFormView fv = this.getView();
        IPageCache pc = fv.getPageCache();
        
        // 页面缓存中直接获取 行业分录数据临时存储数据包
        String mcEntryTabPageIDJSON = pc.get("MCEntryTabPageIDMap");
        String mocEntryTabPageIDJSON = pc.get("MOCEntryTabPageIDMap");
        Map mMCEntryTabPageID = (StringUtils.isEmpty(mcEntryTabPageIDJSON) ? new HashMap() : SerializationUtils.fromJsonString(mcEntryTabPageIDJSON, Map.class));
        Map mMOCEntryTabPageID = (StringUtils.isEmpty(mocEntryTabPageIDJSON) ? new HashMap() : SerializationUtils.fromJsonString(mocEntryTabPageIDJSON, Map.class));
        Map mEntryTabPageID = new HashMap();
        mEntryTabPageID.putAll(mMCEntryTabPageID);
        mEntryTabPageID.putAll(mMOCEntryTabPageID);
        
        return mEntryTabPageID;
    }
    
    
    
    /**
     * <p>获取已加载的选项卡页面ID集合</p>
     * @return 已加载的选项卡页面ID集合
     */
    protected Set<String> getLoadedTabEntryPageIDSet()
    {
        // Collects the page ids of the tab pages currently in both containers. importContent uses
        // them to decide which child models to refill.
        Tab tabMCEntry = (Tab)this.getControl("tab_mcentry");
        Tab tabMOCEntry = (Tab)this.getControl("tab_mocentry");
        List<Control> lTabMCEntryItems = tabMCEntry.getItems();
        List<Control> lTabMOCEntryItems = tabMOCEntry.getItems();
        List<Control> lEntryItems = new ArrayList<Control>();
        lEntryItems.addAll(lTabMCEntryItems);
        lEntryItems.addAll(lTabMOCEntryItems);
        
        Set<String> sLoadedTabEntryPageID = new HashSet<String>(lEntryItems.size());
        for (Control entryItem : lEntryItems)
        {
            TabPage tpEntry = (TabPage)entryItem;
            String tpEntryKey = tpEntry.getKey();
            if (StringUtils.isEmpty(tpEntryKey))
            {
                continue;
            }
            sLoadedTabEntryPageID.add(tpEntryKey);
        }
        
        return sLoadedTabEntryPageID;
    }
    
    
    
    /**
     * <p>自动导入会议内容</p>
     */
    protected void importContent()
    {
        // Replaces every content row with data fetched from external sources. For each open tab it
        // finds the data source, fetches the items and keeps those matching the bill header under
        // the config's matchitem rules. Then it clears mcentry/mocentry and refills the parent and
        // any loaded child pages.
        IFormView fv = this.getView();
        IDataModel dm = fv.getModel();
        
        // 获取当前页面所有选项卡链接页面ID(MMC 分录ID)，根据缓存数据遍历子节点并过滤值
        Map mEntryTabPageID = this.getEntryTabPageIDMap();
        Set<Map.Entry> sEntryTabPageID = mEntryTabPageID.entrySet();
        Set<Long> sMMCID = new HashSet<Long>(sEntryTabPageID.size());
        Map<Long, Long> mMMCEntryID = new HashMap<Long, Long>();
        
        // 遍历选项卡链接页面数据，获取 mmcID mmcEntryID(键格式为 "mmcID mmcEntryID")
        for (Map.Entry eEntryTabPageID : sEntryTabPageID)
        {
            Object objEntryTabPageKey = eEntryTabPageID.getKey();
            if (objEntryTabPageKey == null)
            {
                continue;
            }
            String entryTabPageKey = objEntryTabPageKey.toString();
            if (StringUtils.isEmpty(entryTabPageKey))
            {
                continue;
            }
            
            // The key is split at its first space: "100 205" gives 100 and 205. A key with no
            // space, or one starting with a space, is skipped, and a non-numeric part makes
            // parseLong throw.
            int splitSymbolIndex = entryTabPageKey.indexOf(' ');
            if (splitSymbolIndex <= 0)
            {
                continue;
            }
            
            // 先尝试从 MeetingModConfigEntry 缓存键中获取 MeetingModConfigEntryID
            String mmcID = entryTabPageKey.substring(0, splitSymbolIndex);
            String mmcEntryID = entryTabPageKey.substring(splitSymbolIndex + 1, entryTabPageKey.length());
            long lMMCID = (StringUtils.isEmpty(mmcID) ? 0 : Long.parseLong(mmcID));
            long lMMCEntryID = (StringUtils.isEmpty(mmcEntryID) ? 0 : Long.parseLong(mmcEntryID));
            
            if (lMMCID <= 0)
            {
                continue;
            }
            
            sMMCID.add(lMMCID);
            // An entry id of 0 is not stored. Such a config later draws from its own resource
            // instead of a child entry's datasrc.
            if (lMMCEntryID > 0)
            {
                mMMCEntryID.put(lMMCID, lMMCEntryID);
            }
        }
        
        // 根据这些 MMCID 和 MMCEntryID 获取会议行业配置数据
        Map<Object, DynamicObject> mMMC = BusinessDataServiceHelper.loadFromCache("sfc_meetmodconfig"
                , "number,name,resource,isallowedmodify,ismeetcontent,matchitem,childitem,description,datasrc"
                , new QFilter[]{ new QFilter("id", "in", sMMCID) });
        Set<Map.Entry<Object, DynamicObject>> sMMC = (SFCUtils.isEmptyMap(mMMC) ? null : mMMC.entrySet());
        
        Set<Long> sDSID = new HashSet<Long>();
        // 获取 会议内容(数据源ID) 对应的 (会议行业配置ID 会议行业配置分录ID)
        Map<Long, Set<String>> mDSEntryKeySet = new HashMap<Long, Set<String>>();
        Map<Long, DynamicObject> mMMCIDMMC = new HashMap<Long, DynamicObject>(16);
        if (sMMC != null)
        {
            mMMCIDMMC = new HashMap<Long, DynamicObject>(sMMC.size());
        }
        if (sMMC != null)
        {
            for (Map.Entry<Object, DynamicObject> eMMC : sMMC)
            {
                DynamicObject doMMC = eMMC.getValue();
                if (doMMC == null)
                {
                    continue;
                }
                
                long lMMCID = SFCUtils.getDynamicObjectLongPK(doMMC);
                if (lMMCID <= 0)
                {
                    continue;
                }
                
                mMMCIDMMC.put(lMMCID, doMMC);
                
                long lMMCEntryID = SFCUtils.getMapLongValue(mMMCEntryID, lMMCID);
                String entryKey = String.valueOf(lMMCID) + " " + String.valueOf(lMMCEntryID);
                
                // 获取数据源
                DynamicObject doMMCDS = null;
                // With a child entry chosen, the source is the datasrc of the collection row whose
                // primary key equals that entry id. If no row matches, the source stays null and
                // the key is skipped.
                if (lMMCEntryID > 0)
                {
                    DynamicObjectCollection docMMCEntry = (doMMC == null ? null : doMMC.getDynamicObjectCollection("entryentity"));
                    if (docMMCEntry != null)
                    {
                        for (DynamicObject doMMCEntry : docMMCEntry)
                        {
                            long doMMCEntryID = SFCUtils.getDynamicObjectLongPK(doMMCEntry);
                            if (Long.compare(doMMCEntryID, lMMCEntryID) == 0)
                            {
                                doMMCDS = doMMCEntry.getDynamicObject("datasrc");
                            }
                        }
                    }
                }
                else
                {
                    doMMCDS = (doMMC == null ? null : doMMC.getDynamicObject("resource"));
                }
                
                // 从配置中获取的数据源
                long lMMCDSID = SFCUtils.getDynamicObjectLongPK(doMMCDS);
                if (lMMCDSID <= 0)
                {
                    continue;
                }
                
                // 合并缓存数据源对应的 会议行业配置-会议行业配置项
                sDSID.add(lMMCDSID);
                // Several keys can share one data source. Keeping a set per source lets one
                // fetched list feed every key that uses it.
                Set sEntryKey = SFCUtils.getMapSetValue(mDSEntryKeySet, lMMCDSID);
                if (sEntryKey == null)
                {
                    sEntryKey = new HashSet<String>();
                }
                sEntryKey.add(entryKey);
                mDSEntryKeySet.put(lMMCDSID, sEntryKey);
            }
        }
        
        // 获取过滤条件值
        DynamicObject doProject = SFCUtils.getDataModelDynamicObjectValue(dm, "project",-1);
        long lProjectID = SFCUtils.getDynamicObjectLongPK(doProject);
        DynamicObject doIndustry = SFCUtils.getDataModelDynamicObjectValue(dm, "industry", -1);
        long lIndustryID = SFCUtils.getDynamicObjectLongPK(doIndustry);
        DynamicObject  doOVHLDevice= SFCUtils.getDataModelDynamicObjectValue(dm, "ovhldevice", -1);
        long lOVHLDeviceID = SFCUtils.getDynamicObjectLongPK(doOVHLDevice);
        // 发起组织
        DynamicObject doOriginatorOrg = SFCUtils.getDataModelDynamicObjectValue(dm, "originatororg", -1);
        long lOriginatorOrgID = SFCUtils.getDynamicObjectLongPK(doOriginatorOrg);
        DynamicObject doMRType = SFCUtils.getDataModelDynamicObjectValue(dm, "mrtype", -1);
        long lMRTypeID = SFCUtils.getDynamicObjectLongPK(doMRType);
        // The mrtype is reloaded to get its four model strings. Without an mrtype, all four stay
        // empty.
        doMRType = BusinessDataServiceHelper.loadSingleFromCache(lMRTypeID, "mpdm_mrtype", "number,name,modelone,modelmpdone,modeltwo,modeltrd");
        String modelOne = (doMRType == null ? "" : doMRType.getString("modelone"));
        String modelOneMPD = (doMRType == null ? "" : doMRType.getString("modelmpdone"));
        String modelTwo = (doMRType == null ? "" : doMRType.getString("modeltwo"));
        String modelThree = (doMRType == null ? "" : doMRType.getString("modeltrd"));
        
        // 分录键 对应的 会议内容列表
        Map<String, List<String>> mEntryKeyContent = new HashMap<String, List<String>>();
        // One service call fetches data for all sources at once, returning a map from source id to
        // a JSON array of items.
        Map<Long, JSONArray> mMMCDS = (Map<Long, JSONArray>)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "DataFetcher", "getDataMap", new Object[]{ sDSID });
        if (!SFCUtils.isEmptyMap(mMMCDS))
        {
            for (long lMMCDSID : sDSID)
            {
                // 获取数据源对应的数据
                JSONArray jsonArrayData = mMMCDS.get(lMMCDSID);
                if (SFCUtils.isEmptyList(jsonArrayData))
                {
                    continue;
                }
                
                // 获取数据源对应的分录键集合
                Set sEntryKeyID = SFCUtils.getMapSetValue(mDSEntryKeySet, lMMCDSID);
                for (Object objData : jsonArrayData)
                {
                    JSONObject jsonObjData = (objData instanceof JSONObject ? (JSONObject) objData : null);
                    if (jsonObjData == null)
                    {
                        continue;
                    }
                    
                    // 数据源中每条内容对应的部门、项目、行业、设备、类型
                    long lMMCDSOriginatorOrgID = (jsonObjData.containsKey("department") ? jsonObjData.getLong("department") : 0);
                    long lMMCDSProjectID = (jsonObjData.containsKey("project") ? jsonObjData.getLong("project") : 0);
                    long lMMCDSIndustryID = (jsonObjData.containsKey("trade") ? jsonObjData.getLong("trade") : 0);
                    long lMMCDSOVHLDeviceMasterID = (jsonObjData.containsKey("materalregistnum") ? jsonObjData.getLong("materalregistnum") : 0);
                    // The item's materalregistnum is a master id. It is resolved to the device
                    // record so its primary key can be compared with the bill's ovhldevice.
                    DynamicObject doMMCDSOVHLDevice = BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialmtcinfo",
                            "number,name,masterid", new QFilter[]{ new QFilter("masterid", "=", lMMCDSOVHLDeviceMasterID) });
                    long lMMCDSOVHLDeviceID = SFCUtils.getDynamicObjectLongPK(doMMCDSOVHLDevice);
                    long lMMCDSMRTypeID = (jsonObjData.containsKey("mratype") ? jsonObjData.getLong("mratype") : 0);
                    DynamicObject doMMCDSMRType = BusinessDataServiceHelper.loadSingleFromCache(lMMCDSMRTypeID, "mpdm_mrtype", "number,name,modelone,modelmpdone,modeltwo,modeltrd");
                    String mmcdsModelOne = (doMMCDSMRType == null ? null : doMMCDSMRType.getString("modelone"));
                    String mmcdsModelOneMPD = (doMMCDSMRType == null ? null : doMMCDSMRType.getString("modelmpdone"));
                    String mmcdsModelTwo = (doMMCDSMRType == null ? null : doMMCDSMRType.getString("modeltwo"));
                    String mmcdsModelThree = (doMMCDSMRType == null ? null : doMMCDSMRType.getString("modeltrd"));
                    
                    // 遍历数据源对应的每个分录键，根据会议行业配置的匹配项与单据上的条件属性对比过滤
                    for (Object objEntryKey : sEntryKeyID)
                    {
                        if (objEntryKey == null)
                        {
                            continue;
                        }
                        String entryKey = objEntryKey.toString();
                        if (StringUtils.isEmpty(entryKey))
                        {
                            continue;
                        }
                        // 先尝试从 MMCEntry 缓存键中获取 MMCEntryID
                        int splitSymbolIndex = entryKey.indexOf(' ');
                        if (splitSymbolIndex <= 0)
                        {
                            continue;
                        }
                        String mmcID = entryKey.substring(0, splitSymbolIndex);
                        String mmcEntryID = entryKey.substring(splitSymbolIndex + 1, entryKey.length());
                        long lMMCID = (StringUtils.isEmpty(mmcID) ? 0 : Long.parseLong(mmcID));
                        long lMMCEntryID = (StringUtils.isEmpty(mmcEntryID) ? 0 : Long.parseLong(mmcEntryID));
                        if (lMMCID <= 0)
                        {
                            continue;
                        }
                        
                        // 构建对应内容列表
                        DynamicObject doMMC = SFCUtils.getMapDynamicObjectValue(mMMCIDMMC, lMMCID);
                        if (doMMC == null)
                        {
                            continue;
                        }
                        List lContent = SFCUtils.getMapListValue(mEntryKeyContent, entryKey);
                        if (SFCUtils.isEmptyList(lContent))
                        {
                            lContent = new ArrayList();
                        }
                        
                        // 根据设置的匹配项来匹配
                        String matchItems = (doMMC == null ? "" : doMMC.getString("matchitem"));
                        matchItems = (StringUtils.isEmpty(matchItems) ? "" : matchItems);
                        
                        // 是否需要 匹配
                        boolean isFilterProject = matchItems.contains("XM,");
                        boolean isFilterIndustry = matchItems.contains("HY,");
                        // 是否需要 匹配
                        boolean isFilterOVHLDevice = matchItems.contains("JXSBNO,");
                        boolean isFilterModelOne = matchItems.contains("XHL1,"); // 指定机型信息
                        boolean isFilterModelOneMPD = matchItems.contains("XHLIMPD,"); // 指定机型信息
                        boolean isFilterModelTwo = matchItems.contains("XHL2,"); // 指定机型信息
                        boolean isFilterModelThree = matchItems.contains("XHL3,"); // 指定机型信息
                        
                        // An item is rejected only when a comparison is on, both sides have a
                        // value, and they differ. Example: with HY on, bill industry 7 and item
                        // trade 9, the item is skipped. If the bill's industry is empty, the item
                        // is kept.
                        boolean isFilterOriginatorOrg = matchItems.contains("HYFQBM,");
                        
                        // 以下情况其中之一不匹配则跳过该内容
                        if ((isFilterIndustry && lMMCDSIndustryID > 0 && lIndustryID > 0 && Long.compare(lMMCDSIndustryID, lIndustryID) != 0)
                         || (isFilterProject && lMMCDSProjectID > 0 && lProjectID > 0 && Long.compare(lMMCDSProjectID, lProjectID) != 0)
                         || (isFilterOriginatorOrg && lMMCDSOriginatorOrgID > 0 && lOriginatorOrgID > 0 && Long.compare(lMMCDSOriginatorOrgID, lOriginatorOrgID) != 0)
                         || (isFilterOVHLDevice && lMMCDSOVHLDeviceID > 0 && lOVHLDeviceID > 0 && Long.compare(lMMCDSOVHLDeviceID, lOVHLDeviceID) != 0)
                         || (isFilterModelOne && StringUtils.isNotEmpty(modelOne) && StringUtils.isNotEmpty(mmcdsModelOne) && !modelOne.equalsIgnoreCase(mmcdsModelOne))
                         || (isFilterModelOneMPD && StringUtils.isNotEmpty(modelOneMPD) && StringUtils.isNotEmpty(mmcdsModelOneMPD) && !modelOneMPD.equalsIgnoreCase(mmcdsModelOneMPD))
                         || (isFilterModelTwo && StringUtils.isNotEmpty(modelTwo) && StringUtils.isNotEmpty(mmcdsModelTwo) && !modelTwo.equalsIgnoreCase(mmcdsModelTwo))
                         || (isFilterModelThree && StringUtils.isNotEmpty(modelThree) && StringUtils.isNotEmpty(mmcdsModelThree) && !modelThree.equalsIgnoreCase(mmcdsModelThree))
                           )
                        {
                            continue;
                        }
                        
                        // 把每条 content 内容加入列表
                        String content = (jsonObjData.containsKey("content") ? jsonObjData.getString("content") : null);
                        if (StringUtils.isEmpty(content))
                        {
                            continue;
                        }
                        lContent.add(content);
                        // The list is stored under the entry key, so each tab receives only the
                        // items that passed its own config's filter.
                        mEntryKeyContent.put(entryKey, lContent);
                    }
                }
            }
        }
        
        // 获取已加载的选项卡页面ID集合
        Set<String> sLoadedTabEntryPageID = this.getLoadedTabEntryPageIDSet();
        
        // 重构父页面会议行业配置对应的分录行，同时对应加载过的页面也进行重构
        dm.beginInit();
        // Both parent entries are cleared entirely inside init mode. A key whose source yields
        // nothing therefore ends up with no parent rows.
        dm.deleteEntryData("mcentry");
        dm.deleteEntryData("mocentry");
        for (Map.Entry eEntryTabPageID : sEntryTabPageID)
        {
            Object objEntryTabPageKey = eEntryTabPageID.getKey();
            Object objEntryTabPageID = eEntryTabPageID.getValue();
            if (objEntryTabPageKey == null || objEntryTabPageID == null)
            {
                continue;
            }
            String entryTabPageKey = objEntryTabPageKey.toString();
            String entryTabPageID = objEntryTabPageID.toString();
            if (StringUtils.isEmpty(entryTabPageKey) || StringUtils.isEmpty(entryTabPageID))
            {
                continue;
            }
            
            // 先尝试从 MMCEntry 缓存键中获取 MMCEntryID
            int splitSymbolIndex = entryTabPageKey.indexOf(' ');
            if (splitSymbolIndex <= 0)
            {
                continue;
            }
            String mmcID = entryTabPageKey.substring(0, splitSymbolIndex);
            String mmcEntryID = entryTabPageKey.substring(splitSymbolIndex + 1, entryTabPageKey.length());
            long lMMCID = (StringUtils.isEmpty(mmcID) ? 0 : Long.parseLong(mmcID));
            long lMMCEntryID = (StringUtils.isEmpty(mmcEntryID) ? 0 : Long.parseLong(mmcEntryID));
            if (lMMCID <= 0)
            {
                continue;
            }
            
            DynamicObject doMMC = SFCUtils.getMapDynamicObjectValue(mMMCIDMMC, lMMCID);
            if (doMMC == null)
            {
                continue;
            }
            boolean isMeetContent = doMMC.getBoolean("ismeetcontent");
            String entryName = (isMeetContent ? "mcentry" : "mocentry");
            if (StringUtils.isEmpty(entryName))
            {
                continue;
            }
            
            // 获取对应的内容(new 分录行)
            List lContent = SFCUtils.getMapListValue(mEntryKeyContent, entryTabPageKey);
            if (SFCUtils.isEmptyList(lContent))
            {
                continue;
            }
            
            IFormView fvEntry = fv.getView(entryTabPageID);
            IDataModel dmEntry = (fvEntry == null ? null : fvEntry.getModel());
            IPageCache pcEntry = (fvEntry == null ? null : fvEntry.getPageCache());
            String isAllowEditContentStr = (pcEntry == null ? null : pcEntry.get("isAllowEditContent"));
            boolean isAllowEditContent = (StringUtils.isEmpty(isAllowEditContentStr) ? false : Boolean.parseBoolean(isAllowEditContentStr));
            
            // 加载主页面及子页面数据
            if (dmEntry != null)
            {
                // A child model found for the page is cleared before it is refilled.
                dmEntry.beginInit();
                dmEntry.deleteEntryData(entryName);
            }
            for (Object objContent : lContent)
            {
                String content = (objContent == null ? null : objContent.toString());
                int newEntryRowIndex = dm.createNewEntryRow(entryName);
                // One generated id is shared by the parent row and the child row, which keeps them
                // paired for the delete operation.
                long lPK = DBServiceHelper.genGlobalLongId();
                dm.setValue(entryName + "id", lPK, newEntryRowIndex);
                dm.setValue(entryName + "content", content, newEntryRowIndex);
                dm.setValue(entryName + "mmc", lMMCID, newEntryRowIndex);
                dm.setValue(entryName + "mmcentryid", lMMCEntryID, newEntryRowIndex);
                
                // 加载过子页面的才处理
                if (sLoadedTabEntryPageID.contains(entryTabPageID) && dmEntry != null)
                {
                    // 加载子页面数据
                    newEntryRowIndex = dmEntry.createNewEntryRow(entryName);
                    dmEntry.setValue(entryName + "id", lPK, newEntryRowIndex);
                    dmEntry.setValue(entryName + "content", content, newEntryRowIndex);
                    dmEntry.setValue(entryName + "mmc", lMMCID, newEntryRowIndex);
                    dmEntry.setValue(entryName + "mmcentryid", lMMCEntryID, newEntryRowIndex);
                }
            }
            
            if (dmEntry != null)
            {
                dmEntry.endInit();
            }
            
            // 加载过子页面的才处理
            if (sLoadedTabEntryPageID.contains(entryTabPageID) && fvEntry != null && dmEntry != null)
            {
                // Loaded pages are refreshed, and every row's content enable state is set from the
                // page's isAllowEditContent flag.
                fvEntry.updateView(entryName);
                int entryTabEntryRowCount = dmEntry.getEntryRowCount(entryName);
                for (int entryTabEntryRowIndex = 0; entryTabEntryRowIndex < entryTabEntryRowCount; entryTabEntryRowIndex++)
                {
                    fvEntry.setEnable(isAllowEditContent, entryTabEntryRowIndex, new String[]{ entryName + "content" });
                }
                fv.sendFormAction(fvEntry);
            }
        }
        // The parent's init mode ends only after every tab has been processed.
        dm.endInit();
    }
    

    @Override
    public void afterLoadData(EventObject eo)
    {
        // Runs when a saved bill is loaded, and from afterCopyData. It re-caches IsTemplate,
        // applies template-mode UI, overlays DataJSON, and rebuilds both tab containers from the
        // tag fields.
        super.afterLoadData(eo);
        
        IFormView fv = this.getView();
        IPageCache pc = this.getPageCache();
        IDataModel dm = this.getModel();
        
        FormShowParameter fsp = fv.getFormShowParameter();
        
        // 获取参数
        Map mCustParam = fsp.getCustomParams();
        boolean isTemplate = SFCUtils.getMapBooleanValue(mCustParam, "IsTemplate");
        String dataJSON = SFCUtils.getMapStringValue(mCustParam, "DataJSON");
        // IsTemplate is cached again so beforeDoOperation treats a reopened template correctly.
        pc.put("IsTemplate", (isTemplate ? "true" : "false")); // 缓存
        
        if (isTemplate)
        {
            // A loaded template also hides new, delete, end and modify. A template page never
            // offers them.
            fv.setVisible(false, new String[]{"bar_submit", "bar_submitandnew", "bar_new", "bar_del", "bar_end", "bar_modify", "imageap", "imageap1", "imageap2", "imageap3"});
            fv.setEnable(false, new String[]{ "billno", "meetingtype" });
            SFCUtils.setMustInput(fv, false, new String[] { "billno", "originator", "originatororg", "meetingtype", "meetinglocation", "meetingbegintime" }); // 设置必录字段
        }
        
        if (StringUtils.isNotEmpty(dataJSON))
        {
            DynamicObject doTemplate = SFCUtils.JSONToDynamicObject(dataJSON, "sfc_dailypublicize");
            dm.beginInit();
            for (String propName : COPYDATAJSONPROPNAMES)
            {
                dm.setValue(propName, doTemplate.get(propName));
            }
            dm.endInit();
        }
        
        // 加载会议内容、其他内容分录页面
        this.loadEntryTab("mcentry");
        this.loadEntryTab("mocentry");
    }
    
    
    /**
     * <p>加载选项卡内容分录</p>
     * @param entryName 分录设置名称
     */
    protected void loadEntryTab(String entryName)
    {
        // 页面数据模型上下文
        IFormView fv = this.getView();
        // Opens one child page per descriptor in the entry's tag JSON, passing that config's rows,
        // the bill status and the page's operation status. It then replaces the cached page-id map
        // for this container.
        IPageCache pc = fv.getPageCache();
        FormShowParameter fsp = fv.getFormShowParameter();
        OperationStatus os = fsp.getStatus();
        String formID = fsp.getFormId();
        IDataModel dm = this.getModel();
        
        String billStatus = SFCUtils.getDataModelStringValue(dm, "billstatus", -1);
        // Appending "tabs_tag" to the entry name gives the tag field, so "mcentry" reads
        // mcentrytabs_tag.
        String entryTabs = SFCUtils.getDataModelStringValue(dm, entryName + "tabs_tag", -1);
        List lEntryTabs = (StringUtils.isEmpty(entryTabs) ? new ArrayList() : SerializationUtils.fromJsonStringToList(entryTabs, HashMap.class));
        
        // 获取与行业配置关联的行业分录行，缓存为 Map 方便后续通过 MMCID 获取对应行业配置分录数据
        DynamicObjectCollection docEntry = dm.getEntryEntity(entryName);
        Map<String, List<Map<String, String>>> mEntryData = this.getEntryData(entryName, docEntry);
        
        Boolean isShowTab = false;
        Map<String, String> mEntryTabPageID = new HashMap<String, String>();
        for (Object objEntryTab : lEntryTabs)
        {
            Map<String, String> mEntryTab = (Map<String, String>) objEntryTab;
            String tabName = SFCUtils.getMapStringValue(mEntryTab, "TabName");
            String mmcID = SFCUtils.getMapStringValue(mEntryTab, "MeetingModConfigID");
            String mmcEntryID = SFCUtils.getMapStringValue(mEntryTab, "MeetingModConfigEntryID");
            long lMMCID = (StringUtils.isEmpty(mmcID) ? 0 : Long.parseLong(mmcID));
            long lMMCEntryID = (StringUtils.isEmpty(mmcEntryID) ? 0 : Long.parseLong(mmcEntryID));
            List<Map<String, String>> lEntryData = SFCUtils.getMapListValue(mEntryData, mmcID);
            // The key is built from the parsed ids. An empty entry id gives "100 0", which matches
            // the form used elsewhere.
            String entryPK = String.valueOf(lMMCID) + " " + String.valueOf(lMMCEntryID);
            
            // 构建表单参数
            FormShowParameter lsp = new FormShowParameter();
            if ("mcentry".equalsIgnoreCase(entryName))
            {
                lsp.setFormId("sfc_dailypublicize_mc");
                lsp.getOpenStyle().setTargetKey("tab_mcentry");
            }
            else
            {
                lsp.setFormId("sfc_dailypublicize_moc");
                lsp.getOpenStyle().setTargetKey("tab_mocentry");
            }
            lsp.setCustomParam("EntryData", lEntryData);
            lsp.setCustomParam("MeetingModConfigID", lMMCID);
            lsp.setCustomParam("MeetingModConfigEntryID", lMMCEntryID);
            lsp.setCustomParam("BillStatus", billStatus);
            lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
            lsp.setParentFormId(formID);
            lsp.setCaption(tabName);
            // The page's own operation status is passed on, so a bill opened read-only gets
            // read-only child pages.
            lsp.setStatus(os);
            fv.showForm(lsp);
            String tabPageID = lsp.getPageId();
            if (StringUtils.isNotEmpty(tabPageID))
            {
                mEntryTabPageID.put(entryPK, tabPageID);
            }
            // The container is marked visible once any descriptor exists, even when the page id
            // came back empty.
            isShowTab = true;
        }
        
        // 记录选项卡分录 Tab 与 PageID 的对应关系
        String mEntryTabPageIDJSON = SerializationUtils.toJsonString(mEntryTabPageID);
        // Only the map for this container is replaced. The other container's cached map is left
        // alone.
        if (entryName.equalsIgnoreCase("mcentry"))
        {
            pc.put("MCEntryTabPageIDMap", mEntryTabPageIDJSON);
        }
        else if (entryName.equalsIgnoreCase("mocentry"))
        {
            pc.put("MOCEntryTabPageIDMap", mEntryTabPageIDJSON);
        }
        fv.setVisible(isShowTab, new String[] { "advc_" + entryName });
    }
    
    
    /**
     * <p>根据会议内容分录生成数据集合</p>
     * @param entryName 分录编码
     * @param docEntry 分录集合
     * @return 会议内容分录数据集合
     */
    protected Map<String, List<Map<String, String>>> getEntryData(String entryName, DynamicObjectCollection docEntry)
    {
        // Groups rows by config id string into lists of string maps holding id, content, otherdesc
        // (mocentry only) and ischecked as "true"/"false". Example: rows (11, config 100), (12,
        // config 100), (13, config 200) give {"100": [11, 12], "200": [13]}.
        Map<String, List<Map<String, String>>> mEntryData = new HashMap<String, List<Map<String, String>>>();
        for (DynamicObject doEntry : docEntry)
        {
            Object objMMCID = doEntry.get(entryName + "mmc");
            // The config field may hold a Long or a DynamicObject reference. When the first form
            // gives no id, the primary key of the second is used.
            long lMMCID = (objMMCID instanceof Long ? (Long)objMMCID : 0);
            long lPK = doEntry.getLong(entryName + "id");
            if (lMMCID <= 0)
            {
                DynamicObject doMMC = doEntry.getDynamicObject(entryName + "mmc");
                lMMCID = SFCUtils.getDynamicObjectLongPK(doMMC);
            }
            
            // Rows without a config or a positive id are left out, so they are never passed to a
            // child page.
            if (lMMCID <= 0 || lPK <= 0)
            {
                continue;
            }
            String mmcID = String.valueOf(lMMCID);
            
            List lEntryData = SFCUtils.getMapListValue(mEntryData, mmcID);
            if (lEntryData == null)
            {
                lEntryData = new ArrayList();
            }
            
            Map<String, String> mEntryRowData = new HashMap<String, String>();
            mEntryRowData.put(entryName + "id", String.valueOf(lPK));
            String content = doEntry.getString(entryName + "content");
            mEntryRowData.put(entryName + "content", content);
            if("mocentry".equalsIgnoreCase(entryName)){
                String otherDesc = doEntry.getString(entryName + "otherdesc");
                mEntryRowData.put(entryName + "otherdesc", otherDesc);
            }
            boolean isChecked = doEntry.getBoolean(entryName + "ischecked");
            // The boolean is stored as text because every value in the row map is a String.
            mEntryRowData.put(entryName + "ischecked", isChecked ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
            lEntryData.add(mEntryRowData);
            mEntryData.put(mmcID, lEntryData);
        }
        
        return mEntryData;
    }
}
