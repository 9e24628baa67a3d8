/*
 * Fills a selection dialog's "meetingcontent" entry with candidate meeting content and hands the
 * content of the rows the user picks back to the opener. When new data is created, IDs arrive as
 * custom parameters. The matchitem codes of the sfc_meetmodconfig record choose which dimensions
 * must agree. A config entry row or the header resource names the data source, and its rows are
 * fetched through the DataFetcher business service. A row becomes an entry row unless an enabled
 * dimension holds different values on the row and on the caller's side. After a successful "ok",
 * the custom parameters and the selected rows' content go back to the parent and the dialog
 * closes.
 */
package kd.mmc.sfc.formplugin.manftech;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.sfc.common.utils.SFCUtils;

/**
 * @Description: 日常宣贯会议内容F7插件
 */
public class DailyPublicizeContentF7Plugin extends AbstractFormPlugin {
    /**
     * Runs when the dialog's data is created. It builds the candidate list once from the caller's
     * parameters and the configured data source, so the grid is complete before the user selects
     * anything.
     */
    @Override
    public void afterCreateNewData(EventObject eo) {
        super.afterCreateNewData(eo);
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        FormShowParameter fsp = fv.getFormShowParameter();
        Map mCustParam = fsp.getCustomParams();
        // Each ID is read as text from the custom parameter map, and a null result becomes 0
        // below, which turns off the comparison for that dimension.
        String MMCID = SFCUtils.getMapStringValue(mCustParam, "MeetingModConfigID");
        String MMCEntryID = SFCUtils.getMapStringValue(mCustParam, "MeetingModConfigEntryID");
        String ProjectID = SFCUtils.getMapStringValue(mCustParam, "ProjectID");
        String IndustryID = SFCUtils.getMapStringValue(mCustParam, "IndustryID");
        String OVHLDeviceID = SFCUtils.getMapStringValue(mCustParam, "OVHLDeviceID");
        String OriginatorOrgID = SFCUtils.getMapStringValue(mCustParam, "OriginatorOrgID");
        String MRTypeID = SFCUtils.getMapStringValue(mCustParam, "MRTypeID");
        // Only null falls back to 0; any other non-numeric text makes Long.parseLong throw
        // NumberFormatException before the grid is filled.
        long lMMCID = (MMCID == null ? 0L : Long.parseLong(MMCID));
        long lMMCEntryID = (MMCEntryID == null ? 0L : Long.parseLong(MMCEntryID));
        long lProjectID = (ProjectID == null ? 0L : Long.parseLong(ProjectID));
        long lIndustryID = (IndustryID == null ? 0L : Long.parseLong(IndustryID));
        long lOVHLDeviceID = (OVHLDeviceID == null ? 0L : Long.parseLong(OVHLDeviceID));
        long lOriginatorOrgID = (OriginatorOrgID == null ? 0L : Long.parseLong(OriginatorOrgID));
        long lMRTypeID = (MRTypeID == null ? 0L : Long.parseLong(MRTypeID));
        // The caller's repair type supplies the four model strings; if the record is not found,
        // all four stay empty, and the model checks below then never reject a row because they
        // need a non-empty value on both sides.
        DynamicObject doMRType = BusinessDataServiceHelper.loadSingleFromCache(lMRTypeID, "mpdm_mrtype",
                "number,name,modelone,modelmpdone,modeltwo,modeltrd");
        String modelOne = (doMRType == null ? "" : doMRType.getString("modelone"));
        String modelOneMPD = (doMRType == null ? "" : doMRType.getString("modelmpdone"));
        String modelTwo = (doMRType == null ? "" : doMRType.getString("modeltwo"));
        String modelThree = (doMRType == null ? "" : doMRType.getString("modeltrd"));
        DynamicObject doMMC = BusinessDataServiceHelper.loadSingleFromCache(lMMCID, "sfc_meetmodconfig",
                "number,name,resource" + ",isallowedmodify" + ",ismeetcontent" + ",matchitem" + ",childitem"
                        + ",description" + ",datasrc");
        // matchitem is read as a list of codes, each recognised only when followed by a comma:
        // "XM,HY," enables the project and industry checks, while a bare "XM" enables nothing.
        String matchItem = (doMMC == null ? "" : doMMC.getString("matchitem"));
        if (StringUtils.isEmpty(matchItem))
            matchItem = "";
        boolean isFilterProject = matchItem.contains("XM,");
        boolean isFilterIndustry = matchItem.contains("HY,");
        boolean isFilterOVHLDevice = matchItem.contains("JXSBNO,");
        boolean isFilterModelOne = matchItem.contains("XHL1,");
        boolean isFilterModelOneMPD = matchItem.contains("XHLIMPD,");
        boolean isFilterModelTwo = matchItem.contains("XHL2,");
        boolean isFilterModelThree = matchItem.contains("XHL3,");
        boolean isFilterOriginatorOrg = matchItem.contains("HYFQBM,");
        DynamicObject doMMCDS = null;
        // With an entry ID, the source comes from the config entry row whose primary key equals
        // it; the loop does not stop early, so the last matching row wins, and with no match
        // doMMCDS stays null. Without an entry ID, the header's resource field is used.
        if (lMMCEntryID > 0L) {
            DynamicObjectCollection docMMCEntry = (doMMC == null ? null : doMMC.getDynamicObjectCollection("entryentity"));
            if (docMMCEntry != null) {
                for (DynamicObject doMMCEntry : docMMCEntry) {
                    long doMMCEntryID = SFCUtils.getDynamicObjectLongPK(doMMCEntry);
                    if (Long.compare(doMMCEntryID, lMMCEntryID) != 0)
                        continue;
                    doMMCDS = doMMCEntry.getDynamicObject("datasrc");
                }
            }
        } else {
            doMMCDS = (doMMC == null ? null : doMMC.getDynamicObject("resource"));
        }
        // Only a positive source ID leads to a fetch below.
        Long lMMCDSID = SFCUtils.getDynamicObjectLongPK(doMMCDS);
        // This blank row is created before any data is fetched, so the grid always starts with one
        // empty content row, even when there is no source, no data, or the early return below is
        // taken.
        int newEmptyEntryRowIndex = dm.createNewEntryRow("meetingcontent");
        dm.setValue("content", "", newEmptyEntryRowIndex);
        if (lMMCDSID > 0L) {
            Set<Long> sDSID = new HashSet<>();
            sDSID.add(lMMCDSID);
            // The service is asked for one source ID and returns a map from source ID to a
            // JSONArray of row objects; an empty map or an empty array leaves just the blank row.
            Map<Long, JSONArray> mMMCDS = (Map) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                    "DataFetcher", "getDataMap", new Object[] { sDSID });
            if (!SFCUtils.isEmptyMap(mMMCDS)) {
                JSONArray jsonArrayData = mMMCDS.get(lMMCDSID);
                if (SFCUtils.isEmptyList(jsonArrayData)) {
                    return;
                }

                // Elements that are not JSONObject are skipped, so only keyed row objects are
                // read.
                for (Object objData : jsonArrayData) {
                    JSONObject jsonObjData = objData instanceof JSONObject ? (JSONObject) objData : null;
                    if (jsonObjData == null)
                        continue;
                    // Each dimension defaults to 0 when its key is absent, and 0 counts as
                    // "unspecified", so it never causes a row to be rejected.
                    long lMMCDSOriginatorOrgID = jsonObjData.containsKey("department")
                            ? jsonObjData.getLong("department").longValue()
                            : 0L;
                    long lMMCDSProjectID = jsonObjData.containsKey("project") ? jsonObjData.getLong("project").longValue()
                            : 0L;
                    long lMMCDSIndustryID = jsonObjData.containsKey("trade") ? jsonObjData.getLong("trade").longValue()
                            : 0L;
                    // materalregistnum holds a master ID, so the device record is found by its
                    // masterid field, and that record's own primary key is what gets compared with
                    // OVHLDeviceID.
                    long lMMCDSOVHLDeviceMasterID = jsonObjData.containsKey("materalregistnum")
                            ? jsonObjData.getLong("materalregistnum").longValue()
                            : 0L;
                    DynamicObject doMMCDSOVHLDevice = BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialmtcinfo",
                            "number,name,masterid", new QFilter[] { new QFilter("masterid", "=", Long.valueOf(lMMCDSOVHLDeviceMasterID)) });
                    long lMMCDSOVHLDeviceID = SFCUtils.getDynamicObjectLongPK(doMMCDSOVHLDevice);
                    long lMMCDSMRTypeID = jsonObjData.containsKey("mratype") ? jsonObjData.getLong("mratype").longValue()
                            : 0L;
                    // The row's repair type gives the model strings to compare; they stay null
                    // when the record is not found, which disables the model checks for this row.
                    DynamicObject doMMCDSMRType = BusinessDataServiceHelper.loadSingleFromCache(lMMCDSMRTypeID, "mpdm_mrtype",
                            "number,name,modelone,modelmpdone,modeltwo,modeltrd");
                    String mmcdsModelOne = (doMMCDSMRType == null ? null : doMMCDSMRType.getString("modelone"));
                    String mmcdsModelOneMPD = (doMMCDSMRType == null ? null : doMMCDSMRType.getString("modelmpdone"));
                    String mmcdsModelTwo = (doMMCDSMRType == null ? null : doMMCDSMRType.getString("modeltwo"));
                    String mmcdsModelThree = (doMMCDSMRType == null ? null : doMMCDSMRType.getString("modeltrd"));
                    // Skip rows that conflict with any enabled match item
                    if (!(isFilterIndustry && lMMCDSIndustryID > 0L && lIndustryID > 0L
                            && Long.compare(lMMCDSIndustryID, lIndustryID) != 0)
                            && !(isFilterProject && lMMCDSProjectID > 0L && lProjectID > 0L
                            && Long.compare(lMMCDSProjectID, lProjectID) != 0)
                            && !(isFilterOriginatorOrg && lMMCDSOriginatorOrgID > 0L && lOriginatorOrgID > 0L
                            && Long.compare(lMMCDSOriginatorOrgID, lOriginatorOrgID) != 0)
                            && !(isFilterOVHLDevice && lMMCDSOVHLDeviceID > 0L && lOVHLDeviceID > 0L
                            && Long.compare(lMMCDSOVHLDeviceID, lOVHLDeviceID) != 0)
                            && !(isFilterModelOne && StringUtils.isNotEmpty(modelOne) && StringUtils.isNotEmpty(mmcdsModelOne)
                            && !modelOne.equalsIgnoreCase(mmcdsModelOne))
                            && !(isFilterModelOneMPD && StringUtils.isNotEmpty(modelOneMPD) && StringUtils.isNotEmpty(mmcdsModelOneMPD)
                            && !modelOneMPD.equalsIgnoreCase(mmcdsModelOneMPD))
                            && !(isFilterModelTwo && StringUtils.isNotEmpty(modelTwo) && StringUtils.isNotEmpty(mmcdsModelTwo)
                            && !modelTwo.equalsIgnoreCase(mmcdsModelTwo))) {
                        // The model-three check uses the same rule as the others. A row is
                        // rejected only when a check is enabled and both sides hold values that
                        // differ. Example: with the industry check on and a requester industry of
                        // 5, a row with trade 7 is skipped, while trade 0 or 5 is kept. Model
                        // strings are compared without regard to case, so "ab" and "AB" agree.
                        if (!(isFilterModelThree && StringUtils.isNotEmpty(modelThree) && StringUtils.isNotEmpty(mmcdsModelThree)
                                && !modelThree.equalsIgnoreCase(mmcdsModelThree))) {
                            // Every kept row gets its own entry row. Content, number, order number
                            // and expiry date are copied only when their keys exist. Org, project
                            // and industry are always written, and they are 0 when their key was
                            // absent.
                            int newEntryRowIndex = dm.createNewEntryRow("meetingcontent");
                            if (jsonObjData.containsKey("content"))
                                dm.setValue("content", jsonObjData.get("content"), newEntryRowIndex);
                            if (jsonObjData.containsKey("number"))
                                dm.setValue("number", jsonObjData.get("number"), newEntryRowIndex);
                            dm.setValue("org", Long.valueOf(lMMCDSOriginatorOrgID), newEntryRowIndex);
                            dm.setValue("project", Long.valueOf(lMMCDSProjectID), newEntryRowIndex);
                            dm.setValue("industry", Long.valueOf(lMMCDSIndustryID), newEntryRowIndex);
                            if (jsonObjData.containsKey("mroorderno"))
                                dm.setValue("ovhlbillno", jsonObjData.get("mroorderno"), newEntryRowIndex);
                            // The loaded device and repair type objects are stored as they are and
                            // may be null when no record matched.
                            dm.setValue("ovhldevice", doMMCDSOVHLDevice, newEntryRowIndex);
                            dm.setValue("mrtype", doMMCDSMRType, newEntryRowIndex);
                            if (jsonObjData.containsKey("expdate"))
                                dm.setValue("expiredate", jsonObjData.get("expdate"), newEntryRowIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the chosen content only after the "ok" operation succeeds, so a failed operation
     * keeps the dialog open with its selection intact.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs adoea) {
        super.afterDoOperation(adoea);
        String opKey = adoea.getOperateKey();
        OperationResult or = adoea.getOperationResult();
        // A null operation result counts as success here, and processing continues.
        if (or != null && !or.isSuccess())
            return;
        IFormView fv = this.getView();
        FormShowParameter fsp = fv.getFormShowParameter();
        Map<String, Object> mCustParam = fsp.getCustomParams();
        IDataModel dm = this.getModel();
        // Other operation keys do nothing further.
        if ("ok".equalsIgnoreCase(opKey)) {
            Map<String, Object> mapReturnData = new HashMap<>();
            // The return map starts from every custom parameter the caller passed in, so the
            // caller gets its own context back next to the selected content.
            mapReturnData.putAll(mCustParam);
            EntryGrid egMeetingContent = (EntryGrid) this.getControl("meetingcontent");
            // The selected row indexes are read in grid order, and no selection gives an empty
            // MeetingContentList. The blank first row can be selected like any other row.
            int[] selectedRowIndexArray = egMeetingContent.getSelectRows();
            List<String> lMeetingContent = new ArrayList<>(selectedRowIndexArray.length);
            for (int selectedRowIndex : selectedRowIndexArray)
                lMeetingContent.add(SFCUtils.getDataModelStringValue(dm, "content", selectedRowIndex));
            mapReturnData.put("MeetingContentList", lMeetingContent);
            // The data is set and passed to the parent before close is called, so it is already in
            // place when the view closes.
            fv.setReturnData(mapReturnData);
            fv.returnDataToParent(mapReturnData);
            fv.close();
        }
    }
}
