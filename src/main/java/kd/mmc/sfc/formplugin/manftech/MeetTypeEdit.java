/*
 * Lets a meeting type record own one daily publicity bill (sfc_dailypublicize) used as a template,
 * with that bill's id kept in the dailymodid field. The edittemplate operation opens the template
 * form modally, either for the stored bill or for a new one, sometimes after a first
 * sfc_dailypublicize_addnew dialog whose returned map seeds the new form. The JSON the template
 * form returns waits in the page cache under DPubTemplateJSON. On save, the id goes into
 * dailymodid first, then the bill is written after a successful save. Template deletion goes
 * through a confirm dialog.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.utils.SFCUtils;

/**
 * 会议类型编辑界面插件类
 */
public class MeetTypeEdit extends AbstractFormPlugin {
	/**
	 * Handles both modal dialogs opened for the template: the first-step add-new dialog
	 * (BeforeEditDPubTemplate) and the template form itself (EditDPubTemplate), whose returned
	 * string becomes the cached JSON that the next save persists.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent ccb) {
		super.closedCallBack(ccb);
		String actID = ccb.getActionId();
		Object objReturn = ccb.getReturnData();
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		Long lDPubTemlpateID = SFCUtils.getDataModelLongValue(dm, "dailymodid", -1);
		IPageCache pc = this.getPageCache();
		// Only a Map result from the first dialog continues; MeetingTypeID and IsTemplate are put
		// after putAll, so they override same-named keys the dialog returned.
		if(objReturn instanceof Map && "BeforeEditDPubTemplate".equalsIgnoreCase(actID)) {
			Long id = SFCUtils.getDataModelLongValue(dm, "id", -1);
			Map<String, Object> mParam = new HashMap<String, Object>();
			mParam.putAll((Map<String, Object>)objReturn);
			mParam.put("MeetingTypeID", id);
			mParam.put("IsTemplate", Boolean.TRUE);
			FormShowParameter fsp = SFCUtils.createShowParameter("sfc_dailypublicize", ShowType.Modal, 
					OperationStatus.ADDNEW, -1L, mParam, new CloseCallBack(this, "EditDPubTemplate"), fv);
			fsp.setCaption(ResManager.loadKDString("日常宣贯单模板", "MeetTypeEdit_3", "mmc-sfc-formplugin", new Object[0]));
			fv.showForm(fsp);
		} else if("EditDPubTemplate".equals(actID)) {
			// A non-empty string is kept as the pending template JSON and shows the delete button;
			// an empty string only hides the button and leaves any earlier cached JSON in place.
			if(objReturn instanceof String) {
				String sRet = (String)objReturn;
				if(StringUtils.isNotEmpty(sRet)) {
					pc.put("DPubTemplateJSON", sRet);
					fv.setVisible(Boolean.TRUE, "bar_deletetemplate");
				} else {
					fv.setVisible(Boolean.FALSE, "bar_deletetemplate");
				}
			} else {
				// Any other result clears dailymodid when the referenced bill is absent, such as
				// id 0 or an id with no matching row, so the record does not keep pointing at a
				// missing template.
				boolean isDPubTemplateExists = lDPubTemlpateID > 0 && QueryServiceHelper.exists("sfc_dailypublicize", new QFilter[] {new QFilter("id", "=", lDPubTemlpateID)});
				if(!isDPubTemplateExists) {
					dm.setValue("dailymodid", 0L);
				}
			}
		}
	}

	/**
	 * Runs after the user answers the confirmation raised by the deletetemplate operation, whose
	 * callback id is that operation key; any answer other than Yes does nothing.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		IFormView fv = this.getView();
		IPageCache pc = this.getPageCache();
		IDataModel dm = this.getModel();
		String callBackID = mbce.getCallBackId();
		MessageBoxResult mbr = mbce.getResult();
		if("deletetemplate".equalsIgnoreCase(callBackID) &&
				mbr.getValue() == MessageBoxResult.Yes.getValue()) {
			Long id = SFCUtils.getDataModelLongValue(dm, "id", -1);
			DynamicObject doMeetingType = BusinessDataServiceHelper.loadSingleFromCache(id, "sfc_meettype", "dailymodid,status");
			// Status and template id come from the loaded record rather than the form; a record
			// that cannot be loaded counts as template id 0 and status A.
			Long lDPubTemplateID = doMeetingType != null ? doMeetingType.getLong("dailymodid") : 0;
			String status = doMeetingType != null ? doMeetingType.getString("status") : "A";
			// The same status A check as the deletetemplate operation, made again before anything
			// is deleted.
			if(!"A".equalsIgnoreCase(status)) {
				fv.showMessage(ResManager.loadKDString("不是暂存状态不能删除模板", "MeetTypeEdit_5", "mmc-sfc-formplugin", new Object[0]));
				return;
			}
			if(lDPubTemplateID > 0 && QueryServiceHelper.exists("sfc_dailypublicize", lDPubTemplateID)) {
				int deleteResult = DeleteServiceHelper.delete("sfc_dailypublicize", new QFilter[] {new QFilter("id", "=", lDPubTemplateID)});
				// Zero deleted rows leaves dailymodid and the cache untouched and only shows a
				// failure message.
				if(deleteResult > 0) {
					dm.setValue("dailymodid", 0L);
					pc.put("DPubTemplateJSON", "");
					fv.setVisible(Boolean.FALSE, "bar_deletetemplate");
					SFCUtils.saveFormViewData(fv);
				} else {
					fv.showMessage(ResManager.loadKDString("删除对应的模板失败", "MeetTypeEdit_4", "mmc-sfc-formplugin", new Object[0]));
				}
			} else if(lDPubTemplateID > 0) {
				fv.showMessage(ResManager.loadKDString("对应的模板已被删除", "MeetTypeEdit_2", "mmc-sfc-formplugin", new Object[0]));
			} else {
				pc.put("DPubTemplateJSON", "");
				fv.setVisible(Boolean.FALSE, "bar_deletetemplate");
			}
		}
	}

	/**
	 * Reads status and template id from the form model, not the stored record.
	 */
	@Override
	public void afterBindData(EventObject eo) {
		super.afterBindData(eo);
		IFormView fv = this.getView();
		IDataModel dm = this.getModel();
		String status = SFCUtils.getDataModelStringValue(dm, "status", -1);
		Long lDPubTemplateID = SFCUtils.getDataModelLongValue(dm, "dailymodid", -1);
		// Status C opens templates as VIEW in edittemplate, so the edit button gets the localized
		// view label and is hidden when no stored template exists.
		if("C".equalsIgnoreCase(status)) {
			Map<String, Object> mBarEditTemplateMetadata = new HashMap<String, Object>();
			mBarEditTemplateMetadata.put("text", new LocaleString(ResManager.loadKDString("查看模板", "MeetTypeEdit_0", "mmc-sfc-formplugin", new Object[0])));
			fv.updateControlMetadata("bar_edittemplate", mBarEditTemplateMetadata);
			if(lDPubTemplateID <= 0 || !QueryServiceHelper.exists("sfc_dailypublicize", lDPubTemplateID)) {
				fv.setVisible(Boolean.FALSE, "bar_edittemplate");
			}
		}
		// The delete button stays only for status A with a positive template id; whether the bill
		// still exists is checked later, in confirmCallBack.
		if(!"A".equalsIgnoreCase(status) || lDPubTemplateID <= 0) {
			fv.setVisible(Boolean.FALSE, "bar_deletetemplate");
		}
	}

	/**
	 * Before a save, puts the pending template's primary key into dailymodid, so the meeting type
	 * is stored already referring to the bill that afterDoOperation then writes from the same
	 * JSON.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs bdoea) {
		super.beforeDoOperation(bdoea);
		IDataModel dm = this.getModel();
		IPageCache pc = this.getPageCache();
		Object objSrc = bdoea.getSource();
		// A missing source or one that is not a FormOperate gives a null key, which matches no
		// branch.
		FormOperate foSrc = objSrc == null ? null : (objSrc instanceof FormOperate ? (FormOperate)objSrc : null);
		String opKey = foSrc == null ? null : foSrc.getOperateKey();
		if("save".equalsIgnoreCase(opKey)) {
			//保存时设置日常宣贯单id到日常宣贯单模板字段中
			String dPubTemplateJSON = pc.get("DPubTemplateJSON");
			if(StringUtils.isNotEmpty(dPubTemplateJSON)) {
				DynamicObject doDPubTemlpate = SFCUtils.JSONToDynamicObject(dPubTemplateJSON, "sfc_dailypublicize");
				Long lDPubTemplateID = SFCUtils.getDynamicObjectLongPK(doDPubTemlpate);
				dm.setValue("dailymodid", lDPubTemplateID);
			}
		}
	}

	/**
	 * Dispatches on the operation key: edittemplate opens the template form, a successful save
	 * persists the cached template, and deletetemplate asks for confirmation.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs adoea) {
		super.afterDoOperation(adoea);
		String opKey = adoea.getOperateKey();
		OperationResult or = adoea.getOperationResult();
		// A missing operation result counts as failure, so the template is written only after a
		// save that reports success.
		boolean isSuccess = or == null ? false : or.isSuccess();
		IFormView fv = this.getView();
		String number = "";
		IPageCache pc = this.getPageCache();
		IDataModel dm = this.getModel();
		if("edittemplate".equalsIgnoreCase(opKey)) {
			//编辑模板直接在页面缓存中加载JSON数据到新的表单界面
			Long id = SFCUtils.getDataModelLongValue(dm, "id", -1);
			DynamicObject doMeetingType = BusinessDataServiceHelper.loadSingleFromCache(id, "sfc_meettype", "dailymodid,status");
			// The loaded record is preferred; when it cannot be loaded, the form's own values are
			// used.
			Long lDPubTemplateID = doMeetingType != null ? doMeetingType.getLong("dailymodid") :
				SFCUtils.getDataModelLongValue(dm, "dailymodid", -1);
			String dPubTemplateJSON = pc.get("DPubTemplateJSON");
			Map<String, Object> mParam = new HashMap<String, Object>();
			String status = doMeetingType != null ? doMeetingType.getString("status") :
				SFCUtils.getDataModelStringValue(dm, "status", -1);
			// Status C opens an existing template read-only; any other status opens it for
			// editing.
			OperationStatus osDPubTemplate = "C".equals(status) ? OperationStatus.VIEW : OperationStatus.EDIT;
			mParam.put("MeetingTypeID", id);
			mParam.put("IsTemplate", Boolean.TRUE);
			// DataJSON passes the pending cached template, possibly null, to whichever form is
			// opened.
			mParam.put("DataJSON", dPubTemplateJSON);
			mParam.put("MeetingModConfigs", new ArrayList<Long>());
			FormShowParameter fspEditTemplate = null;
			//定义新的form界面
			//0-打开的是日常宣贯单单据；1-暂存且有模板数据；2-暂存且没有模板数据；3-提交；
			if (lDPubTemplateID > 0 && QueryServiceHelper.exists("sfc_dailypublicize", lDPubTemplateID)){
				fspEditTemplate = SFCUtils.createShowParameter("sfc_dailypublicize", ShowType.Modal, 
						osDPubTemplate, lDPubTemplateID, mParam, new CloseCallBack(this, "EditDPubTemplate"), fv);
			} else if(!"C".equalsIgnoreCase(status)) {
				osDPubTemplate = OperationStatus.ADDNEW;
				if(StringUtils.isEmpty(dPubTemplateJSON)) {
					fspEditTemplate = SFCUtils.createShowParameter("sfc_dailypublicize_addnew", ShowType.Modal, 
							osDPubTemplate, -1L, mParam, new CloseCallBack(this, "BeforeEditDPubTemplate"), fv);
					fspEditTemplate.setCaption(ResManager.loadKDString("新增会议", "MeetTypeEdit_7", "mmc-sfc-formplugin", new Object[0]));
				} else {
					// With cached JSON the first-step dialog is skipped and the template form
					// opens directly with that data.
					fspEditTemplate = SFCUtils.createShowParameter("sfc_dailypublicize", ShowType.Modal, 
							osDPubTemplate, -1L, mParam, new CloseCallBack(this, "EditDPubTemplate"), fv);
					fspEditTemplate.setCaption(ResManager.loadKDString("日常宣贯单模板", "MeetTypeEdit_3", "mmc-sfc-formplugin", new Object[0]));
				}
			} else if(lDPubTemplateID > 0) {
				fv.showMessage(ResManager.loadKDString("对应的模板已被删除", "MeetTypeEdit_2", "mmc-sfc-formplugin", new Object[0]));
			} else {
				fv.showMessage(ResManager.loadKDString("没有设置模板", "MeetTypeEdit_1", "mmc-sfc-formplugin", new Object[0]));
			}
			if (fspEditTemplate != null) {
				fv.showForm(fspEditTemplate);
			}
		} else if("save".equalsIgnoreCase(opKey) && isSuccess) {
			//保存成功后需要将缓存过的日常宣贯单模板数据保存到数据库中，设置billno为主体信息的billno
			String dPubTemplateJSON = pc.get("DPubTemplateJSON");
			if(StringUtils.isNotEmpty(dPubTemplateJSON)) {
				Long id = SFCUtils.getDataModelLongValue(dm, "id", -1);
				number = SFCUtils.getDataModelStringValue(dm, "number", -1);
				DynamicObject doDPubTemplate = SFCUtils.JSONToDynamicObject(dPubTemplateJSON, "sfc_dailypublicize");
				Long lDPubTemplatePK = SFCUtils.getDynamicObjectLongPK(doDPubTemplate);
				// An existing bill is loaded so the save updates it; otherwise a new object is
				// created and filled entirely from the parsed JSON.
				DynamicObject doSaveDPubTemplate = QueryServiceHelper.exists("sfc_dailypublicize", lDPubTemplatePK) ? 
						BusinessDataServiceHelper.loadSingle(lDPubTemplatePK, "sfc_dailypublicize") : 
							ORM.create().newDynamicObject("sfc_dailypublicize");
						IDataEntityType idetDPub = doDPubTemplate.getDataEntityType();
						DataEntityPropertyCollection depcDPub = idetDPub.getProperties();
						// Copies each property of the parsed object by name onto the object being
						// saved.
						for(IDataEntityProperty idepDPub : depcDPub) {
							String idepName = idepDPub.getName();
							Object objValue = doDPubTemplate.get(idepName);
							// Entry collections are rebuilt row by row into a fresh collection
							// with every property copied, instead of assigning the parsed
							// collection itself.
							if(idepDPub instanceof DynamicCollectionProperty) {
								DynamicObjectCollection docDPubEntry = (DynamicObjectCollection)objValue;
								DynamicObjectCollection docDPubEntryNew = new DynamicObjectCollection(docDPubEntry.getDynamicObjectType(), docDPubEntry.getParent());
								for(DynamicObject doDPubEntry : docDPubEntry) {
									IDataEntityType idetDPubEntry = doDPubEntry.getDataEntityType();
									DataEntityPropertyCollection depcDPubEntry = idetDPubEntry.getProperties();
									DynamicObject doDPubEntryNew = docDPubEntryNew.addNew();
									for(IDataEntityProperty idepDPubEntry : depcDPubEntry) {
										String idepDPubEntryName = idepDPubEntry.getName();
										Object objEntryValue = doDPubEntry.get(idepDPubEntryName);
										doDPubEntryNew.set(idepDPubEntryName, objEntryValue);
									}
								}
								doSaveDPubTemplate.set(idepName, docDPubEntryNew);
							} else {
								doSaveDPubTemplate.set(idepName, objValue);
							}
						}
						doSaveDPubTemplate.set("meetingtype", id);
						// The bill number follows the meeting type's number, falling back to the
						// id as text; e.g. id 1001 with an empty number gives billno "1001".
						doSaveDPubTemplate.set("billno", StringUtils.isEmpty(number) ? id.toString() : number);
						SaveServiceHelper.save(new DynamicObject[] {doSaveDPubTemplate});
						// Clearing the cache after writing keeps the next save from writing the
						// same template again.
						pc.put("DPubTemplateJSON", "");
						fv.setVisible(Boolean.TRUE, "bar_deletetemplate");
			}
		} else if("deletetemplate".equalsIgnoreCase(opKey)) {
			Long id = SFCUtils.getDataModelLongValue(dm, "id", -1);
			DynamicObject doMeetingType = BusinessDataServiceHelper.loadSingleFromCache(id, "sfc_meettype", "dailymodid,status");
			// A record that cannot be loaded is treated as status A, so the question is still
			// asked.
			String status = doMeetingType != null ? doMeetingType.getString("status") : "A";
			if(!"A".equalsIgnoreCase(status)) {
				fv.showMessage(ResManager.loadKDString("不是暂存状态不能删除模板", "MeetTypeEdit_5", "mmc-sfc-formplugin", new Object[0]));
				return;
			}
			fv.showConfirm(ResManager.loadKDString("确定要删除模板？", "MeetTypeEdit_6", "mmc-sfc-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(opKey, this));
		}
	}
}
