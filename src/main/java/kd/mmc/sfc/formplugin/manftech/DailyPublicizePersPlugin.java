/*
 * Drives a person-picking form for a daily publicity bill. When the form is created, it reads the
 * custom parameters passed by the opener and caches meeting data as strings in the page cache. It
 * then fills the "persentry" entry, either by copying the saved bill's rows (filtered by any
 * preselected person IDs) or by building one row per preselected user. When the "ok" operation
 * succeeds, it gathers the person IDs and names from the entry, returns them to the parent with
 * the original parameters, and closes the form.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.common.utils.SFCUtils;

/**
 * <h3>每日公示人员选择</h3>
 * <ul>每日公示对应的人员明细数据新增时，在此选择。</ul>
 * 
 */
public class DailyPublicizePersPlugin extends AbstractFormPlugin {

	/**
	 * Meeting type and times come from the saved bill when BillID is positive; otherwise they are
	 * taken from the MeetingTypeID, MeetingBeginTime and MeetingEndTime parameters.
	 */
	@Override
	public void afterCreateNewData(EventObject eo) {
		super.afterCreateNewData(eo);

		IFormView fv = this.getView();
		IPageCache pc = this.getPageCache();
		IDataModel dm = this.getModel();
		FormShowParameter fsp = fv.getFormShowParameter();
		Map<String, Object> mParam = fsp.getCustomParams();
		long lBillID = SFCUtils.getMapLongValue(mParam, "BillID");
		long lovhldevice = SFCUtils.getMapLongValue(mParam, "lovhldevice");
		// Only positive IDs are cached, and the page cache holds strings, so the long is stored in
		// text form.
		if (lovhldevice > 0) {
			pc.put("lovhldevice", Long.toString(lovhldevice));
		}
		long lindustry = SFCUtils.getMapLongValue(mParam, "lindustry");
		if (lindustry > 0) {
			pc.put("lindustry", Long.toString(lindustry));
		}
		// The cast expects the opener to pass a Date object for this key.
		Date begintime = mParam.get("meetingbegintime") == null ? null
				: (Date) mParam.get("meetingbegintime");
		if (begintime != null) {
			pc.put("begintime", SFCUtils.dateToFormatDateTimeString(begintime));
		}

		// 已经选择好的人员列表，用于反选
		List lPersEntryPerID = SFCUtils.getMapListValue(mParam, "PersEntryPerIDList");
		DynamicObject doDPub = lBillID > 0 ? BusinessDataServiceHelper.loadSingleFromCache(lBillID, "sfc_dailypublicize",
				"billno,billstatus,meetingtype,meetingbegintime,meetingendtime,persentryper,persentryisjoin,persentryisnewjoin,persentryjointime")
				: null;
		DynamicObjectCollection docDPubPersEntry = doDPub == null ? null : doDPub.getDynamicObjectCollection("persentry");
		DynamicObjectCollection docPersEntry = dm.getEntryEntity("persentry");
		DynamicObjectType dotPersEntry = docPersEntry == null ? null : docPersEntry.getDynamicObjectType();

		DynamicObject doMeetingType = null;
		Date dMeetingBeginTime = null;
		Date dMeetingEndTime = null;
		if (!SFCUtils.isEmptyList(lPersEntryPerID)) {
			// Entries are rewritten in place as Long, so the later contains check against a long
			// person ID can match; for example "1001" becomes 1001L. Null or empty entries are
			// left unchanged, and non-numeric text makes Long.parseLong throw.
			for (int index = 0; index < lPersEntryPerID.size(); index++) {
				Object objPersEntryPerID = lPersEntryPerID.get(index);
				String persEntryPerID = objPersEntryPerID == null ? null : objPersEntryPerID.toString();
				if (StringUtils.isEmpty(persEntryPerID)) {
					continue;
				}
				lPersEntryPerID.set(index, Long.parseLong(persEntryPerID));
			}
		}
		if (doDPub != null) {
			doMeetingType = doDPub.getDynamicObject("meetingtype");
			// An empty string is cached when the bill has no meeting type, so the key is set on
			// this path either way.
			String meetingTypeJSON = doMeetingType == null ? "" : SFCUtils.DynamicObjectToJSON(doMeetingType);
			dMeetingBeginTime = doDPub.getDate("meetingbegintime");

			String meetingBeginTime = dMeetingBeginTime == null ? "" : SFCUtils.dateToFormatDateTimeString(dMeetingBeginTime);
			dMeetingEndTime = doDPub.getDate("meetingendtime");
			String meetingEndTime = dMeetingEndTime == null ? "" : SFCUtils.dateToFormatDateTimeString(dMeetingEndTime);
			pc.put("MeetingType", meetingTypeJSON);
			pc.put("MeetingBeginTime", meetingBeginTime);
			pc.put("MeetingEndTime", meetingEndTime);
		} else {
			long lMeetingTypeID = SFCUtils.getMapLongValue(mParam, "MeetingTypeID");
			doMeetingType = lMeetingTypeID > 0 ? BusinessDataServiceHelper.loadSingleFromCache(lMeetingTypeID, "sfc_meettype",
					"number,name") : null;
			String meetingBeginTime = SFCUtils.getMapStringValue(mParam, "MeetingBeginTime");
			String meetingEndTime = SFCUtils.getMapStringValue(mParam, "MeetingEndTime");
			// A time string that fails to parse shows an error notification, then rethrows and
			// aborts form creation.
			try {
				dMeetingBeginTime = StringUtils.isEmpty(meetingBeginTime) ? null : SFCUtils.formatDateTimeStringToDate(meetingBeginTime);
			} catch (ParseException exc) {
				fv.showErrorNotification(String.format(ResManager.loadKDString("无效的会议开始时间：%s", "DailyPublicizePersPlugin_2", "mmc-sfc-formplugin",
						new Object[0]), meetingBeginTime));
				throw new RuntimeException(exc);
			}
			try {
				dMeetingEndTime = StringUtils.isEmpty(meetingEndTime) ? null : SFCUtils.formatDateTimeStringToDate(meetingEndTime);
			} catch (ParseException exc) {
				fv.showErrorNotification(String.format(ResManager.loadKDString("无效的会议结束时间：%s", "DailyPublicizePersPlugin_3", "mmc-sfc-formplugin",
						new Object[0]), meetingEndTime));
				throw new RuntimeException(exc);
			}
			pc.put("MeetingType", doMeetingType == null ? "" : SFCUtils.DynamicObjectToJSON(doMeetingType));
			pc.put("MeetingBeginTime", meetingBeginTime);
			pc.put("MeetingEndTime", meetingEndTime);

			// With no preselected IDs or no entry type, there is nothing to build, so the method
			// returns before beginInit and needs no matching endInit.
			if (SFCUtils.isEmptyList(lPersEntryPerID)) {
				return;
			}
			if (dotPersEntry == null) {
				return;
			}
		}

		// 初始化分录
		dm.beginInit();
		if (docDPubPersEntry != null) {
			for (DynamicObject doDPubPersEntry : docDPubPersEntry) {
				DynamicObject doDPubPersEntryPer = doDPubPersEntry.getDynamicObject("persentryper");
				long dPubPersEntryPerID = SFCUtils.getDynamicObjectLongPK(doDPubPersEntryPer);
				// An empty preselection copies every bill row; a non-empty one keeps only rows
				// whose person is in the list.
				if (!SFCUtils.isEmptyList(lPersEntryPerID) && !lPersEntryPerID.contains(dPubPersEntryPerID)) {
					continue;
				}
				int newEntryRowIndex = dm.createNewEntryRow("persentry");
				// The full-time organization is looked up only for a positive person ID; otherwise
				// the org column is set to null.
				DynamicObject doDPubPersEntryPerOrg = dPubPersEntryPerID > 0 ? SFCUtils.getUserFullTimeOrg(dPubPersEntryPerID) : null;

				dm.setValue("persentryper", doDPubPersEntryPer, newEntryRowIndex);
				dm.setValue("persentryisjoin", doDPubPersEntry.get("persentryisjoin"), newEntryRowIndex);
				dm.setValue("persentryjointime", doDPubPersEntry.get("persentryjointime"), newEntryRowIndex);
				dm.setValue("persentryisnewjoin", doDPubPersEntry.get("persentryisnewjoin"), newEntryRowIndex);
				dm.setValue("persentryperorg", doDPubPersEntryPerOrg, newEntryRowIndex);
				// Each copied row carries the meeting type and times taken from the bill header.
				dm.setValue("meetingtype", doMeetingType, newEntryRowIndex);
				dm.setValue("meetingbegintime", dMeetingBeginTime, newEntryRowIndex);
				dm.setValue("meetingendtime", dMeetingEndTime, newEntryRowIndex);
			}
		} else if (!SFCUtils.isEmptyList(lPersEntryPerID)) {
			for (Object objPersEntryPerID : lPersEntryPerID) {
				// Only Long or Integer entries are accepted; any other type maps to 0 and is
				// skipped by the next check.
				long persEntryPerID = objPersEntryPerID instanceof Long ? (long) objPersEntryPerID : objPersEntryPerID instanceof Integer ? (int) objPersEntryPerID : 0L;
				if (persEntryPerID <= 0) {
					continue;
				}
				DynamicObject doUser = BusinessDataServiceHelper.loadSingleFromCache(persEntryPerID, "bos_user", "number,name");
				DynamicObject doDPubPersEntryPerOrg = SFCUtils.getUserFullTimeOrg(persEntryPerID);

				// The row is built from the entry's own type and filled before being appended, so
				// no per-field setValue calls are needed.
				DynamicObject doNewPersEntry = new DynamicObject(dotPersEntry);
				doNewPersEntry.set("persentryper", doUser);
				doNewPersEntry.set("persentryperorg", doDPubPersEntryPerOrg);
				doNewPersEntry.set("meetingtype", doMeetingType);
				doNewPersEntry.set("meetingbegintime", dMeetingBeginTime);
				doNewPersEntry.set("meetingendtime", dMeetingEndTime);
				dm.createNewEntryRow("persentry", doNewPersEntry);
			}
		}
		// Closes the beginInit opened above; both row-building branches run inside this pair.
		dm.endInit();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent ccb) {
		super.closedCallBack(ccb);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs adoea) {
		super.afterDoOperation(adoea);

		OperationResult or = adoea.getOperationResult();
		String opKey = adoea.getOperateKey();
		// A failed operation returns nothing to the parent, and a null result counts as success.
		if (or != null && !or.isSuccess()) {
			return;
		}

		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		FormShowParameter fsp = fv.getFormShowParameter();
		Map<String, Object> mParam = fsp.getCustomParams();

		// Only the "ok" operation collects data and closes the form.
		if (!"newpersentry".equalsIgnoreCase(opKey) && "ok".equalsIgnoreCase(opKey)) {
			DynamicObjectCollection docPersEntry = dm.getEntryEntity("persentry");
			Set<Long> sPerID = new HashSet<Long>();
			Map<Long, String> mPerName = new HashMap<Long, String>();
			for (DynamicObject doPersEntry : docPersEntry) {
				DynamicObject doPersEntryPer = doPersEntry.getDynamicObject("persentryper");
				long persEntryPerID = SFCUtils.getDynamicObjectLongPK(doPersEntryPer);
				// Rows without a person are left out of both the ID set and the name map.
				if (persEntryPerID <= 0) {
					continue;
				}
				String persEntryPerName = doPersEntryPer.getString("name");
				if (persEntryPerID > 0) {
					sPerID.add(persEntryPerID);
				}
				// If a person appears on several rows, the set keeps one ID and the map keeps the
				// last row's name.
				mPerName.put(persEntryPerID, persEntryPerName);
			}
			Map<String, Object> mapReturnData = new HashMap<String, Object>();
			// The returned map holds every opener parameter plus PerIDSet and PerNameMap; a
			// parameter with either of those names is overwritten.
			mapReturnData.putAll(mParam);
			mapReturnData.put("PerIDSet", sPerID);
			mapReturnData.put("PerNameMap", mPerName);

			// Return data is set and pushed to the parent before close, so it reaches the parent's
			// closed callback.
			fv.setReturnData(mapReturnData);
			fv.returnDataToParent(mapReturnData);
			fv.close();
		}
	}

}
