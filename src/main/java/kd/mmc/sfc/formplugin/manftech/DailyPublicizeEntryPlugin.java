/*
 * Runs on the child form opened from a daily publicize bill and shows one entry of that parent
 * bill, either "mcentry" or "mocentry" depending on the form id. When the form is created,
 * afterCreateNewData takes rows from the opener's custom parameters, or filters the parent's entry
 * by the meeting mode config ids, and copies them into this form's entry. It also mirrors them
 * into the parent when a new bill is being made. Afterwards propertyChanged copies each field edit
 * back to the parent row with the same id. The config ids are shared through the page cache, and
 * the parent view is pushed to the client after each batch of parent writes.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.common.utils.SFCUtils;

/**
 * 日公示-单据编辑插件
 */
public class DailyPublicizeEntryPlugin extends AbstractFormPlugin {

    /**
     * 获取父单据下的分录名称
     */
    protected String getEntryName() {
        //获取视图对象
        IFormView view = this.getView();

        // Every entry field key is this prefix plus a suffix such as "id" or "content", so the
        // form id alone picks the field set; any other form id gives null and both event handlers
        // return early.
        FormShowParameter showParam = view.getFormShowParameter();
        String formId = showParam.getFormId();
        String entryName = "sfc_dailypublicize_mc".equalsIgnoreCase(formId) ? "mcentry" : ("sfc_dailypublicize_moc".equalsIgnoreCase(formId) ? "mocentry" : null);
        return entryName;
    }

    /**
     * 获取父单据分录数据
     */
    protected List<Map<String, String>> getEntryData(String entryName, DynamicObjectCollection docEntry) {
        //获取视图对象
        IFormView view = this.getView();
        IPageCache pageCache = view.getPageCache();

        // These keys are written by afterCreateNewData before it calls this method, so calling it
        // earlier finds no ids and returns an empty list.
        String mmcId = pageCache.get("MeetingModConfigID");
        String mmcEntryId = pageCache.get("MeetingModConfigEntryID");

        // A missing cached value becomes 0; a config id of 0 returns the empty list below, while
        // an entry id of 0 still takes part in the match.
        long lMmcId = StringUtils.isEmpty(mmcId) ? 0 : Long.parseLong(mmcId);
        long lMmcEntryId = StringUtils.isEmpty(mmcEntryId) ? 0 : Long.parseLong(mmcEntryId);

        List<Map<String, String>> lEntryData = new ArrayList();

        if (lMmcId <= 0) {
            return lEntryData;
        }

        for (DynamicObject doEntry : docEntry) {
            Object objMmcId = doEntry.get(entryName + "mmc");
            Object objMmcEntryId = doEntry.get(entryName + "mmcentryid");

            // A value that is not a Long counts as 0; for the config field this falls back to the
            // primary key of the referenced object read below.
            long lTmpMmcId = objMmcId instanceof Long ? (Long) objMmcId : 0;
            long lTmpMmcEntryId = objMmcEntryId instanceof Long ? (Long) objMmcEntryId : 0;
            long lPk = doEntry.getLong(entryName + "id");

            if (lTmpMmcId <= 0) {
                DynamicObject doMmc = doEntry.getDynamicObject(entryName + "mmc");
                lTmpMmcId = SFCUtils.getDynamicObjectLongPK(doMmc);
            }
            // Rows with no config or no saved primary key cannot be matched back to the parent
            // later, so they are dropped.
            if (lTmpMmcId <= 0 || lPk <= 0) {
                continue;
            }

            // Both ids must be equal: with cached ids 10 and 0, a row with config 10 and no entry
            // id is kept, but a row with config 10 and entry id 5 is skipped.
            if (Long.compare(lTmpMmcId, lMmcId) == 0 && Long.compare(lTmpMmcEntryId, lMmcEntryId) == 0) {
                Map<String, String> mEntryRowData = new HashMap();
                mEntryRowData.put(entryName + "id", String.valueOf(lPk));

                String content = doEntry.getString(entryName + "content");
                mEntryRowData.put(entryName + "content", content);

                if ("mocentry".equalsIgnoreCase(entryName)) {
                    String otherDesc = doEntry.getString(entryName + "otherdesc");
                    mEntryRowData.put(entryName + "otherdesc", otherDesc);
                }

                boolean isChecked = doEntry.getBoolean(entryName + "ischecked");
                // The map holds only strings, so the flag is stored as "true" or "false" and
                // parsed back with Boolean.parseBoolean when rows are built.
                mEntryRowData.put(entryName + "ischecked", isChecked ? Boolean.TRUE.toString() : Boolean.FALSE.toString());

                lEntryData.add(mEntryRowData);
            }
        }

        return lEntryData;
    }

    @Override
    public void afterCreateNewData(EventObject eo) {
        super.afterCreateNewData(eo);

        // 当前登录用户id
        final RequestContext requestContext = RequestContext.get();
        // Compared below with the parent's originator and participant rows to decide whether the
        // check box is shown.
        final long curUserId = requestContext.getCurrUserId();

        //获取视图对象
        IFormView view = this.getView();
        IPageCache pageCache = view.getPageCache();
        IDataModel dm = this.getModel();

        //获取单据参数
        FormShowParameter showParam = view.getFormShowParameter();
        String parentPageId = showParam.getParentPageId();

        //获取分录名称
        String entryName = this.getEntryName();
        if (StringUtils.isEmpty(entryName)) {
            return;
        }

        //根据父页面id获取父单据模型
        IFormView parentView = view.getView(parentPageId);
        IDataModel dmParent = parentView.getModel();

        Map mCustParam = showParam.getCustomParams();
        Boolean bIsCreateNew = SFCUtils.getMapBooleanValue(mCustParam, "IsCreateNew");
        Boolean bIsPreview = SFCUtils.getMapBooleanValue(mCustParam, "IsPreview");
        // Rows passed by the opener take priority; the parent entry is read only when this list is
        // empty.
        List<Map<String, String>> lEntryData = SFCUtils.getMapListValue(mCustParam, "EntryData");
        // 获取传递进来的数据
        long lMmcId = SFCUtils.getMapLongValue(mCustParam, "MeetingModConfigID");
        long lMmcEntryId = SFCUtils.getMapLongValue(mCustParam, "MeetingModConfigEntryID");

        String billStatus = SFCUtils.getMapStringValue(mCustParam, "BillStatus");

        // Status B or C locks content and otherdesc; any other status, including none, leaves them
        // editable.
        Boolean isEnableEntryContent = !"B".equalsIgnoreCase(billStatus) && !"C".equalsIgnoreCase(billStatus) ? Boolean.TRUE : Boolean.FALSE;

        // Must run before getEntryData is called below, since that method reads these cache keys.
        pageCache.put("MeetingModConfigID", String.valueOf(lMmcId));
        pageCache.put("MeetingModConfigEntryID", String.valueOf(lMmcEntryId));

        // 获取发起人
        DynamicObject doOriginator = SFCUtils.getDataModelDynamicObjectValue(dmParent, "originator", -1);
        long originatorId = SFCUtils.getDynamicObjectLongPK(doOriginator);

        //判断当前用户id是否在参与人分录中
        DynamicObjectCollection docPersEntry = dmParent.getEntryEntity("persentry");
        boolean isCurUserInPersEntry = false;
        // Stops at the first participant whose user id equals the current user's; rows without a
        // person have id 0 and never match.
        for (DynamicObject doPersEntry : docPersEntry) {
            DynamicObject doPersEntryPer = doPersEntry.getDynamicObject("persentryper");
            long persEntryPerId = SFCUtils.getDynamicObjectLongPK(doPersEntryPer);
            if (persEntryPerId > 0 && Long.compare(curUserId, persEntryPerId) == 0) {
                isCurUserInPersEntry = true;
                break;
            }
        }
        // 单据状态为C，且当前用户是发起人或参与人时，显示ischecked复选框字段
        Boolean isShowChecked = "C".equalsIgnoreCase(billStatus) && (Long.compare(curUserId, originatorId) == 0 || isCurUserInPersEntry);
        view.setVisible(isShowChecked, entryName + "ischecked");

        DynamicObject doMmc = BusinessDataServiceHelper.loadSingleFromCache(lMmcId, "sfc_meetmodconfig",
                "number,name,resource,isallowedmodify,ismeetcontent,childitem,description,datasrc");
        // 内容是否允许修改
        boolean isAllowEditContent = doMmc == null ? false : doMmc.getBoolean("isallowedmodify");
        pageCache.put("isAllowEditContent", Boolean.toString(isAllowEditContent));

        if (SFCUtils.isEmptyList(lEntryData)) {
            DynamicObjectCollection docParentEntry = dmParent.getEntryEntity(entryName);
            lEntryData = this.getEntryData(entryName, docParentEntry);
        }
        // 根据分录数据，给分录赋值
        if (!SFCUtils.isEmptyList(lEntryData)) {
            // Both models are put in init mode around the bulk writes, so these values are loaded
            // as initial data rather than handled as user edits.
            dm.beginInit();
            dmParent.beginInit();
            for (Map<String, String> mEntryData : lEntryData) {
                String pk = SFCUtils.getMapStringValue(mEntryData, entryName + "id");
                long lPk = StringUtils.isEmpty(pk) ? 0 : Long.parseLong(pk);
                String content = SFCUtils.getMapStringValue(mEntryData, entryName + "content");
                String otherDesc = SFCUtils.getMapStringValue(mEntryData, entryName + "otherdesc");
                String isChecked = SFCUtils.getMapStringValue(mEntryData, entryName + "ischecked");

                // Without a config id or a row primary key the row could not be tied to a parent
                // row, so it is skipped.
                if (lMmcId <= 0 || lPk <= 0) {
                    continue;
                }
                int newEntryRowIndex = dm.createNewEntryRow(entryName);
                dm.setValue(entryName + "id", lPk, newEntryRowIndex);
                dm.setValue(entryName + "mmc", lMmcId, newEntryRowIndex);
                dm.setValue(entryName + "mmcentryid", lMmcEntryId, newEntryRowIndex);
                dm.setValue(entryName + "content", content, newEntryRowIndex);
                // A missing flag string parses as false.
                dm.setValue(entryName + "ischecked", Boolean.parseBoolean(isChecked), newEntryRowIndex);

                if ("mocentry".equalsIgnoreCase(entryName)) {
                    dm.setValue(entryName + "otherdesc", otherDesc, newEntryRowIndex);
                    view.setEnable(isEnableEntryContent, newEntryRowIndex, entryName + "otherdesc");
                }

                if (bIsCreateNew) {
                    // For a new bill the parent receives a matching row with the same id, so later
                    // edits find it; the checked flag is not copied to the parent.
                    int newParentEntryRowIndex = dmParent.createNewEntryRow(entryName);
                    dmParent.setValue(entryName + "id", lPk, newParentEntryRowIndex);
                    dmParent.setValue(entryName + "content", content, newParentEntryRowIndex);
                    dmParent.setValue(entryName + "mmc", lMmcId, newParentEntryRowIndex);
                    dmParent.setValue(entryName + "mmcentryid", lMmcEntryId, newParentEntryRowIndex);
                    if ("mocentry".equalsIgnoreCase(entryName)) {
                        dmParent.setValue(entryName + "otherdesc", otherDesc, newParentEntryRowIndex);
                    }
                }
                // Content stays editable only when the config allows changes and the status is not
                // B or C.
                view.setEnable(isAllowEditContent && isEnableEntryContent, newEntryRowIndex, entryName + "content");
            }
            dm.endInit();
            dmParent.endInit();

            if (bIsCreateNew) {
                // Sends the parent rows added above to the parent page on the client.
                view.sendFormAction(parentView);
            }
        }
        if (bIsPreview) {
            // Preview disables the whole entry, overriding the per-cell settings made above.
            view.setEnable(Boolean.FALSE, entryName);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        super.propertyChanged(pca);

        //获取视图对象
        IFormView view = this.getView();
        // 获取父页面id
        FormShowParameter showParam = view.getFormShowParameter();
        String parentPageId = showParam.getParentPageId();

        // 获取分录名称
        String entryName = this.getEntryName();
        if (StringUtils.isEmpty(entryName)) {
            return;
        }

        // 获取父单据模型
        IFormView parentView = view.getView(parentPageId);
        IDataModel dmParent = parentView.getModel();

        // Parent rows are matched by scanning up to this count for each change below.
        int parentEntryRowCount = dmParent.getEntryRowCount(entryName);

        // 字段发生改变的时候，同时更新父单据分录数据
        //获取数据模型
        IDataModel dm = this.getModel();

        // 获取发生数据改变的字段，修改的是什么数据
        IDataEntityProperty idep = pca.getProperty();
        String pName = idep.getName();
        // 按照约定，分录id字段名称都是：entryName+ "id"
        if (pName.equalsIgnoreCase(entryName + "id")) {
            return;
        }

        // 改变的数据
        ChangeData[] cdArray = pca.getChangeSet();
        boolean isUpdateParent = false;

        for (ChangeData cd : cdArray) {

            // 修改了哪一个分录的字段？
            int rowIndex = cd.getRowIndex();
            // 修改后的数据
            Object objNewValue = cd.getNewValue();
            // The parent field receives the new value as a string, so a checked box arrives as
            // "true" and a cleared value as null.
            String newValue = objNewValue == null ? null : objNewValue.toString();
            // 修改的是哪一个分录的 主键id 字段
            Long lPk = SFCUtils.getDataModelLongValue(dm, entryName + "id", rowIndex);

            // Only rows with a saved id are mirrored; for child row 0 with id 1001 and parent ids
            // [1000, 1001], the value is written to parent row 1.
            if (lPk > 0) {
                // 匹配父单据的分录id
                for (int parentEntryRowIndex = 0; parentEntryRowIndex < parentEntryRowCount; parentEntryRowIndex++) {
                    Long lParentPk = SFCUtils.getDataModelLongValue(dmParent, entryName + "id", parentEntryRowIndex);
                    if (lPk.compareTo(lParentPk) == 0) {
                        dmParent.setValue(pName, newValue, parentEntryRowIndex);
                        isUpdateParent = true;
                        break;
                    }
                }
            }
        }
        if (isUpdateParent) {
            // One push to the client covers every parent row changed in this change set.
            view.sendFormAction(parentView);
        }
    }

}
