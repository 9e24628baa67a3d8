/*
 * Builds a two-level check tree of enabled meeting module configurations and their child items
 * when the window opens, and pre-checks the nodes named in entry-tab JSON passed by the caller. On
 * "ok" it hands the checked leaf selections back to the parent; on "preview" it opens a new daily
 * publicize form in a tab. Handlers share page-cache state: "IsTemplate", the serialized node list
 * "TreeViewNodes", and the search cursor "SearchTreeNodeID"/"SearchTreeNodeText".
 * afterCreateNewData must fill "TreeViewNodes" first, because the check, search and meeting-type
 * handlers rebuild the tree from that cache and do nothing when it is empty.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.common.utils.SFCUtils;

/**
 * 功能说明:日常宣贯单[新增窗口]
 */
public class DailyPublicizeAddNewPlugin extends AbstractFormPlugin implements TreeNodeCheckListener, TreeNodeClickListener, SearchEnterListener {

    /**
     * Reads the custom parameters and sets up the meeting type field. It then builds the tree from
     * configuration bills with status "C" and enable "1", ordered by sortcode descending. It
     * caches the nodes and checks those whose IDs appear in the passed MC and MOC entry tabs.
     */
    @Override
    public void afterCreateNewData(EventObject eo) {
        super.afterCreateNewData(eo);
        IFormView fv = this.getView();
        IPageCache pc = this.getPageCache();
        IDataModel dm = this.getModel();
        // 1.获取参数
        FormShowParameter fsp = fv.getFormShowParameter();
        Map mCustParam = fsp.getCustomParams();
        boolean isTemplate = SFCUtils.getMapBooleanValue(mCustParam, "IsTemplate");
        boolean isModifyEntryTabs = SFCUtils.getMapBooleanValue(mCustParam, "IsModifyEntryTabs");// 是否只做修改表格控件的调用
        String mcEntryTabs = SFCUtils.getMapStringValue(mCustParam, "MCEntryTabs");
        String mocEntryTabs = SFCUtils.getMapStringValue(mCustParam, "MOCEntryTabs");
        // The meeting type is mandatory only in plain mode, when neither flag is set. In template
        // or modify-tabs mode the field is hidden. The preview button is hidden only in
        // modify-tabs mode: with IsTemplate true and IsModifyEntryTabs false, meetingtype is
        // hidden and btnpreview stays visible.
        if (!isModifyEntryTabs && !isTemplate) {
            SFCUtils.setMustInput(fv, true, "meetingtype");
        } else {
            SFCUtils.setMustInput(fv, false, "meetingtype");
            fv.setVisible(Boolean.FALSE, "meetingtype");
            fv.setVisible(!isModifyEntryTabs, "btnpreview");
        }
        Long lMeetingTypeID = SFCUtils.getMapLongValue(mCustParam, "MeetingTypeID");
        pc.put("IsTemplate", Boolean.toString(isTemplate));
        pc.put("MeetingTypeID", lMeetingTypeID.toString());
        // A positive ID passed by the caller presets the meeting type and locks the field. This
        // setValue can also fire propertyChanged, which reads "TreeViewNodes", but that cache has
        // not been written yet at this point.
        if (lMeetingTypeID > 0) {
            DynamicObject doMT = BusinessDataServiceHelper.loadSingleFromCache(lMeetingTypeID, "sfc_meettype", "number,name,masterid");
            dm.setValue("meetingtype", doMT);
            fv.setEnable(Boolean.FALSE, "meetingtype");
        }
        Map<Object, DynamicObject> mMM = BusinessDataServiceHelper.loadFromCache("sfc_meetmodconfig", "number,name,resource,isallowedmodify,ismeetcontent,childitem,description",
                new QFilter[] {new QFilter("status", "=", "C").and("enable", "=", "1")}, "sortcode desc");
        // A null result is treated as an empty set. With no configurations the method returns
        // before the tree, the node cache and the check pass are set up, so later handlers find no
        // "TreeViewNodes".
        Set<Map.Entry<Object, DynamicObject>> sMM = (mMM == null) ? new HashSet<>(0) : mMM.entrySet();
        if (SFCUtils.isEmptySet(sMM)) {
            return;
        }
        RequestContext rc = RequestContext.get();
        Lang lLan = rc.getLang();
        List<TreeNode> lMM = new ArrayList<>(sMM.size());
        TreeNode tnMM;
        TreeNode tnMMEntry;
        Object objMMKey;
        DynamicObject doMM;
        // 遍历会议模块配置单据
        for (Map.Entry<Object, DynamicObject> eMM : sMM) {
            objMMKey = eMM.getKey();
            doMM = eMM.getValue();
            if (objMMKey == null || doMM == null) {
                continue;
            }
            DynamicObjectCollection docMMEntry = doMM.getDynamicObjectCollection("entryentity");
            String mmNumber = doMM.getString("number");
            ILocaleString lsMMName = doMM.getLocaleString("name");
            // The config name is localized to the current request language; a missing name leaves
            // the text null and the long text reads "number null".
            String mmName = (lsMMName == null) ? null : lsMMName.get(lLan.toString());
            // Each top-level node uses the config primary key as its ID and an empty parent ID.
            // treeNodeCheck uses that empty parent ID to ignore checks on top-level nodes.
            tnMM = new TreeNode();
            tnMM.setId(objMMKey.toString());
            tnMM.setLongNumber(mmNumber);
            tnMM.setText(mmName);
            tnMM.setLongText(mmNumber + " " + mmName);
            tnMM.setParentid("");
            // 遍历会议含量或会议项目
            List<TreeNode> lMMEntry = new ArrayList<>(docMMEntry.size());
            // Each entry row with a primary key becomes a checkable leaf whose parent ID is the
            // config key. Rows without a key are dropped.
            for (DynamicObject doMMEntry : docMMEntry) {
                Object objMMEntryPK = doMMEntry.getPkValue();
                if (objMMEntryPK == null) {
                    continue;
                }
                String mmEntryName = doMMEntry.getString("childitem");
                String mmEntryDescription = doMMEntry.getString("description");
                tnMMEntry = new TreeNode();
                tnMMEntry.setId(objMMEntryPK.toString());
                tnMMEntry.setIsOpened(false);
                tnMMEntry.setCheckable(true);
                tnMMEntry.setLongNumber(mmEntryName);
                tnMMEntry.setLeaf(true);
                tnMMEntry.setText(mmEntryName);
                tnMMEntry.setLongText(mmEntryName + " " + mmEntryDescription);
                tnMMEntry.setParentid(objMMKey.toString());
                lMMEntry.add(tnMMEntry);
            }
            // A config that has child items is expanded and disabled, so only its children are
            // picked. A config without children stays enabled and checkable, so the config itself
            // can be selected.
            if (!lMMEntry.isEmpty()) {
                tnMM.setIsOpened(true);
                tnMM.setCheckable(true);
                tnMM.setChildren(lMMEntry);
                tnMM.setExpend(true);
                tnMM.setDisabled(true);
            } else {
                tnMM.setIsOpened(false);
                tnMM.setCheckable(true);
                tnMM.setExpend(false);
                tnMM.setDisabled(false);
            }
            lMM.add(tnMM);
        }
        TreeView tvMM = this.getControl("tv_mm");
        if (!lMM.isEmpty()) {
            tvMM.addNodes(lMM);
        }
        // The full node list is serialized into the page cache so later events can walk the tree
        // without reloading the bills. Both search keys start empty.
        String lMMJSONString = SerializationUtils.toJsonString(lMM);
        pc.put("TreeViewNodes", lMMJSONString);
        pc.put("SearchTreeNodeID", "");
        pc.put("SearchTreeNodeText", "");
        // Both parameters are JSON arrays of maps; empty strings yield empty lists, and MC tabs
        // come before MOC tabs in the combined list.
        List lMCEntryTabs = StringUtils.isEmpty(mcEntryTabs) ? new ArrayList(0) : SerializationUtils.fromJsonStringToList(mcEntryTabs, HashMap.class);
        List lMOCEntryTabs = StringUtils.isEmpty(mocEntryTabs) ? new ArrayList(0) : SerializationUtils.fromJsonStringToList(mocEntryTabs, HashMap.class);
        List lEntryTabs = new ArrayList<>();
        lEntryTabs.addAll(lMCEntryTabs);
        lEntryTabs.addAll(lMOCEntryTabs);
        Set<String> sMMCID = new HashSet<>();
        Map<String, String> mEntryTab;
        String mmcID;
        String mmcEntryID;
        long lMMCID;
        long lMMCEntryID;
        // 记录表格信息选中的会议模块
        for (Object objEntryTab : lEntryTabs) {
            mEntryTab = (Map) objEntryTab;
            mmcID = SFCUtils.getMapStringValue(mEntryTab, "MeetingModConfigID");
            mmcEntryID = SFCUtils.getMapStringValue(mEntryTab, "MeetingModConfigEntryID");
            lMMCID = StringUtils.isEmpty(mmcID) ? 0 : Long.parseLong(mmcID);
            lMMCEntryID = StringUtils.isEmpty(mmcEntryID) ? 0 : Long.parseLong(mmcEntryID);
            if (lMMCID <= 0) {
                continue;
            }
            if (lMMCEntryID > 0) {
                sMMCID.add(mmcEntryID);// 二级-会议模块配置选中项ID
            } else {
                sMMCID.add(mmcID);// 一级-会议模块配置选中项ID
            }
        }
        List<TreeNode> lCheckNodes = new ArrayList<>();
        List<String> lUncheckNodes = new ArrayList<>();
        List<TreeNode> lTNMMChildren;
        String tnMMID;
        String tnMMChildID;
        // Top-level and child IDs are matched against one string set, so every node lands in
        // exactly one of the two lists. Uncheck is applied before check.
        for (Object objMM : lMM) {
            tnMM = (TreeNode) objMM;
            tnMMID = tnMM.getId();
            lTNMMChildren = tnMM.getChildren();
            if (sMMCID.contains(tnMMID)) {
                lCheckNodes.add(tnMM);
            } else {
                lUncheckNodes.add(tnMMID);
            }
            if (SFCUtils.isEmptyList(lTNMMChildren)) {
                continue;
            }
            for (TreeNode tn : lTNMMChildren) {
                tnMMChildID = tn.getId();
                if (sMMCID.contains(tnMMChildID)) {
                    lCheckNodes.add(tn);
                } else {
                    lUncheckNodes.add(tnMMChildID);
                }
            }
        }
        if (!SFCUtils.isEmptyList(lUncheckNodes)) {
            tvMM.uncheckNodes(lUncheckNodes);
        }
        if (!SFCUtils.isEmptyList(lCheckNodes)) {
            tvMM.checkNodes(lCheckNodes);
        }
    }

    /**
     * Wires the "s_mm" search box to search and the "tv_mm" tree to the check and click handlers
     * below.
     */
    @Override
    public void registerListener(EventObject eo) {
        super.registerListener(eo);
        Search sMM = this.getControl("s_mm");
        sMM.addEnterListener(this);
        TreeView tvMM = this.getControl("tv_mm");
        tvMM.addTreeNodeCheckListener(this);
        tvMM.addTreeNodeClickListener(this);
    }

    /**
     * Acts only on "preview" and "ok", compared case-insensitively. It returns early when an
     * operation result exists and reports failure.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs adoea) {
        super.afterDoOperation(adoea);
        String opKey = adoea.getOperateKey();
        OperationResult or = adoea.getOperationResult();
        if (or != null && !or.isSuccess()) {
            return;
        }
        IFormView fv = this.getView();
        IPageCache pc = this.getPageCache();
        boolean isTemplate = Boolean.parseBoolean(pc.get("IsTemplate"));
        IDataModel dm = this.getModel();
        if ("preview".equalsIgnoreCase(opKey) || "ok".equalsIgnoreCase(opKey)) {
            Map<String, Object> mapReturnData = new HashMap<>();
            // The returned map carries the meeting type key, the checked leaf nodes, the template
            // flag from the cache, and whether this was a preview.
            DynamicObject doMeetingType = SFCUtils.getDataModelDynamicObjectValue(dm, "meetingtype", -1);
            Long lMeetingTypePK = SFCUtils.getDynamicObjectLongPK(doMeetingType);
            mapReturnData.put("MeetingTypeID", lMeetingTypePK);
            TreeView tvMM = this.getControl("tv_mm");
            TreeView.TreeState tsMM = tvMM.getTreeState();
            // Checked nodes come from the client tree state as maps rather than from the cached
            // TreeNode list.
            List<Map<String, Object>> lNodes = tsMM.getCheckedNodes();
            List<Map<String, Object>> lReturn = new ArrayList<>();
            for (Map<String, Object> mNode : lNodes) {
                if (SFCUtils.isEmptyMap(mNode)) {
                    continue;
                }
                // isparent:是否父节点,只返回非父节点
                Object objIsParent = mNode.get("isparent");
                // A missing or non-Boolean "isparent" value counts as false, so the node is kept.
                // A checked parent with children is dropped while its checked children are
                // returned.
                Boolean isParent = (objIsParent == null ? false : (objIsParent instanceof Boolean ? ((Boolean) objIsParent) : false));
                if (!isParent) {
                    lReturn.add(mNode);
                }
            }
            mapReturnData.put("MeetingModConfigs", lReturn);
            mapReturnData.put("IsTemplate", isTemplate);
            mapReturnData.put("IsPreview", "preview".equalsIgnoreCase(opKey));
            // On "ok" the data goes back to the parent and this window closes. On "preview" the
            // same map becomes the custom parameters of a sfc_dailypublicize form opened in
            // add-new mode on a main tab, with a caption chosen by the template flag.
            if ("ok".equalsIgnoreCase(opKey)) {
                fv.setReturnData(mapReturnData);
                fv.returnDataToParent(mapReturnData);
                fv.close();
            } else {
                Map<String, Object> mParam = new HashMap<>();
                mParam.putAll(mapReturnData);
                FormShowParameter fsp = SFCUtils.createShowParameter("sfc_dailypublicize", ShowType.MainNewTabPage, OperationStatus.ADDNEW, -1L, mParam, null, fv);
                if (isTemplate) {
                    fsp.setCaption(ResManager.loadKDString("预览-日常宣贯单模板", "DailyPublicizeAddNewPlugin_0", "mmc-sfc-formplugin", new Object[0]));
                } else {
                    fsp.setCaption(ResManager.loadKDString("预览-日常宣贯单", "DailyPublicizeAddNewPlugin_1", "mmc-sfc-formplugin", new Object[0]));
                }
                fv.showForm(fsp);
            }
        }
    }

    /**
     * Enforces at most one checked child per configuration: checking a child unchecks every
     * sibling under the same parent. For example, if config 10 has children 21, 22 and 23,
     * checking 22 unchecks 21 and 23. Unchecks and checks on top-level nodes, which have an empty
     * parent ID, are ignored.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent tnce) {
        if (!tnce.getChecked()) {
            return;
        }
        TreeView tvSrc = (TreeView) tnce.getSource();
        String nodeID = tnce.getNodeId().toString();
        String pNodeID = tnce.getParentNodeId().toString();
        if (StringUtils.isEmpty(pNodeID)) {
            return;
        }
        IPageCache pc = this.getPageCache();
        // A user check resets the search cursor, so the next search starts from the top.
        pc.put("SearchTreeNodeID", "");
        String lMMJSONString = pc.get("TreeViewNodes");
        if (StringUtils.isNotEmpty(lMMJSONString)) {
            // Siblings are found in the cached node list, not in the control, so the tree must
            // have been cached by afterCreateNewData.
            List lMM = SerializationUtils.fromJsonStringToList(lMMJSONString, TreeNode.class);
            if (lMM == null) {
                return;
            }
            String tnMMID;
            List<TreeNode> lTNMMChildren;
            String tnMMChildID;
            for (Object objMM : lMM) {
                TreeNode tnMM = (TreeNode) objMM;
                tnMMID = tnMM.getId();
                if (!pNodeID.equalsIgnoreCase(tnMMID)) {
                    continue;
                }
                lTNMMChildren = tnMM.getChildren();
                if (SFCUtils.isEmptyList(lTNMMChildren)) {
                    continue;
                }
                for (TreeNode tn : lTNMMChildren) {
                    tnMMChildID = tn.getId();
                    if (!nodeID.equalsIgnoreCase(tnMMChildID)) {
                        tvSrc.uncheckNode(tnMMChildID);
                    }
                }
            }
        }
    }

    /**
     * Walks the cached nodes depth-first, each config followed by its children, and focuses the
     * first node whose text contains the search text (case-sensitive). Repeating the same text
     * resumes after the last focused node and wraps around. For example, with matches A and C,
     * successive enters focus A, C, then A again. New text resets the cursor.
     */
    @Override
    public void search(SearchEnterEvent see) {
        String searchText = see.getText();
        IPageCache pc = this.getPageCache();
        String lMMJSONString = pc.get("TreeViewNodes");
        String searchTNText = pc.get("SearchTreeNodeText");

        TreeView tvMM = this.getControl("tv_mm");
        // The cursor is kept only while the text is unchanged, compared case-insensitively.
        if (!searchText.equalsIgnoreCase(searchTNText)) {
            pc.put("SearchTreeNodeID", "");
            pc.put("SearchTreeNodeText", searchText);
        }
        String searchTNID = pc.get("SearchTreeNodeID");
        List lMM;
        String tnMMID;
        List<TreeNode> lMMChildren;
        String tnMMChildID;
        TreeNode tnFocus;
        if (StringUtils.isNotEmpty(lMMJSONString)) {
            lMM = SerializationUtils.fromJsonStringToList(lMMJSONString, TreeNode.class);
            // Empty text clears the focus and the cursor.
            if (!StringUtils.isEmpty(searchText)) {
                tnFocus = null;
                String tnMMName;
                for (Object objMM : lMM) {
                    TreeNode tnMM = (TreeNode) objMM;
                    tnMMID = tnMM.getId();
                    tnMMName = tnMM.getText();
                    // A match counts only once the cursor has been passed. Meeting the cursor node
                    // itself clears the local cursor, so the next match after it wins.
                    if (tnMMName != null && tnMMName.indexOf(searchText) >= 0 && StringUtils.isEmpty(searchTNID)) {
                        tnFocus = tnMM;
                        pc.put("SearchTreeNodeID", tnMMID);
                        break;
                    } else if (searchTNID.equalsIgnoreCase(tnMMID)) {
                        searchTNID = "";
                    }
                    lMMChildren = tnMM.getChildren();
                    if (!SFCUtils.isEmptyList(lMMChildren)) {
                        for (TreeNode tnMMChild : lMMChildren) {
                            tnMMChildID = tnMMChild.getId();
                            tnMMName = tnMMChild.getText();
                            if (tnMMName.indexOf(searchText) >= 0 && StringUtils.isEmpty(searchTNID)) {
                                tnFocus = tnMMChild;
                                pc.put("SearchTreeNodeID", tnMMChildID);
                                break;
                            } else if (searchTNID.equalsIgnoreCase(tnMMChildID)) {
                                searchTNID = "";
                            }
                        }
                    }
                    if (tnFocus != null) {
                        break;
                    }
                }
                // No match after the cursor means the end was reached. The cursor is cleared and
                // the search reruns from the start. That rerun cannot recurse again, because with
                // an empty cursor a miss only focuses null.
                if (tnFocus == null && StringUtils.isNotEmpty(pc.get("SearchTreeNodeID"))) {
                    pc.put("SearchTreeNodeID", "");
                    this.search(see);
                    return;
                }
                tvMM.focusNode(tnFocus);
                return;
            } else {
                tvMM.focusNode(null);
                pc.put("SearchTreeNodeID", "");
            }
        }
    }

    /**
     * Clicking a node resets the search cursor so the next search starts from the top.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent tne) {
        IPageCache pc = this.getPageCache();
        pc.put("SearchTreeNodeID", "");
    }

    /**
     * Double-clicking a node resets the search cursor the same way as a single click.
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent tne) {
        IPageCache pc = this.getPageCache();
        pc.put("SearchTreeNodeID", "");
    }

    /**
     * When meetingtype is set, loads that type's template daily publicize bill (dailymodid) and
     * re-checks the tree from the template's MC and MOC entry-tab JSON, unchecking every other
     * node. If a template exists but names no IDs, the change is skipped and the tree is left as
     * it is.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        super.propertyChanged(pca);
        IPageCache pc = this.getPageCache();
        IDataEntityProperty idep = pca.getProperty();
        ChangeData[] cds = pca.getChangeSet();
        ChangeData cd;
        String idepName = idep.getName();
        Object objNewValue;
        DynamicObject doNewValue;
        Set<String> sMMCID = new HashSet<>();
        List lMM;
        TreeNode tnMM;
        List<TreeNode> lCheckNodes = new ArrayList<>();
        List<String> lUncheckNodes = new ArrayList<>();
        for (int i = 0, len = cds.length; i < len; i++) {
            cd = cds[i];
            objNewValue = cd.getNewValue();
            // Any new value that is not a DynamicObject, including a cleared field, is treated as
            // null, so clearing the meeting type leaves the tree untouched.
            doNewValue = (objNewValue == null) ? null : ((objNewValue instanceof DynamicObject) ? ((DynamicObject) objNewValue) : null);
            if ("meetingtype".equalsIgnoreCase(idepName)) {
                String lMMJSONString = pc.get("TreeViewNodes");
                lMM = StringUtils.isEmpty(lMMJSONString) ? new ArrayList(0) : SerializationUtils.fromJsonStringToList(lMMJSONString, TreeNode.class);
                TreeView tvMM = this.getControl("tv_mm");
                if (doNewValue != null) {
                    Long lMeetingTypeID = SFCUtils.getDynamicObjectLongPK(doNewValue);
                    DynamicObject doMT = BusinessDataServiceHelper.loadSingleFromCache(lMeetingTypeID, "sfc_meettype", "number,name,dailymodid");
                    // A missing meeting type or a non-positive dailymodid means there is no
                    // template. The ID set is then not refilled, and for a single change it stays
                    // empty, so every node is unchecked.
                    Long lTemplateDPubID = (doMT == null) ? 0 : doMT.getLong("dailymodid");
                    DynamicObject doTemplateDPub = (lTemplateDPubID > 0) ? BusinessDataServiceHelper
                            .loadSingleFromCache(lTemplateDPubID, "sfc_dailypublicize", "mcentrytabs_tag,mocentrytabs_tag") : null;
                    if (doTemplateDPub != null) {
                        String[] entryNames = {"mcentry", "mocentry"};
                        Map<String, String> mEntryTab;
                        String mmcID;
                        String mmcEntryID;
                        long lMMCEntryID;
                        sMMCID.clear();
                        for (String entryName : entryNames) {
                            // Field names are built from the entry name, so "mcentry" reads
                            // "mcentrytabs_tag" and "mocentry" reads "mocentrytabs_tag".
                            String entryTabsJSON = doTemplateDPub.getString(entryName + "tabs_tag");
                            List lEntryTabs = StringUtils.isEmpty(entryTabsJSON) ? new ArrayList(0) : SerializationUtils.fromJsonStringToList(entryTabsJSON, HashMap.class);
                            for (Object objEntryTab : lEntryTabs) {
                                mEntryTab = (Map) objEntryTab;
                                mmcID = SFCUtils.getMapStringValue(mEntryTab, "MeetingModConfigID");
                                mmcEntryID = SFCUtils.getMapStringValue(mEntryTab, "MeetingModConfigEntryID");
                                // Unlike the opening pass, rows with an empty or zero config ID
                                // are not skipped. They add their config ID string as is, which
                                // matches only if it equals a node ID.
                                lMMCEntryID = StringUtils.isEmpty(mmcEntryID) ? 0 : Long.parseLong(mmcEntryID);
                                if (lMMCEntryID > 0) {
                                    sMMCID.add(mmcEntryID);// 二级-会议项目ID
                                } else {
                                    sMMCID.add(mmcID);// 一级-会议模块配置ID
                                }
                            }
                        }
                        if (sMMCID.isEmpty()) {
                            continue;
                        }
                    }
                    lCheckNodes.clear();
                    lUncheckNodes.clear();
                    List<TreeNode> lTNMMChildren;
                    String tnMMID;
                    String tnMMChildID;
                    // The same check/uncheck partition as in afterCreateNewData, applied to the
                    // cached node list.
                    for (Object objMM : lMM) {
                        tnMM = (TreeNode) objMM;
                        tnMMID = tnMM.getId();
                        lTNMMChildren = tnMM.getChildren();
                        if (sMMCID.contains(tnMMID)) {
                            lCheckNodes.add(tnMM);
                        } else {
                            lUncheckNodes.add(tnMMID);
                        }
                        if (SFCUtils.isEmptyList(lTNMMChildren)) {
                            continue;
                        }
                        for (TreeNode tn : lTNMMChildren) {
                            tnMMChildID = tn.getId();
                            if (sMMCID.contains(tnMMChildID)) {
                                lCheckNodes.add(tn);
                            } else {
                                lUncheckNodes.add(tnMMChildID);
                            }
                        }
                    }
                    if (!SFCUtils.isEmptyList(lUncheckNodes)) {
                        tvMM.uncheckNodes(lUncheckNodes);
                    }
                    if (!SFCUtils.isEmptyList(lCheckNodes)) {
                        tvMM.checkNodes(lCheckNodes);
                    }
                }
            }
        }
    }

}
