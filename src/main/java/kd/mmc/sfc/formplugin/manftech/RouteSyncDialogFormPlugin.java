/*
 * Dialog that collects an expansion time and, on OK, hands it to the opening form and runs that
 * form's synchronization operation. click validates the field and sets confirmed before closing;
 * beforeClosed then writes the formatted time into the parent's expandtime custom parameter and
 * invokes donothing_synchronization on the parent.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工艺路线同步对话框
 */
public class RouteSyncDialogFormPlugin extends AbstractFormPlugin {
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance of this shared
	 * formatter.
	 */
	private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	
	private static final String SYNC_PROCESSROUTE = "donothing_synchronization";
	
	public static final String EXPEND_TIME = "expandtime";
	
	/**
	 * Set only by a valid OK click, so closing the dialog any other way triggers no
	 * synchronization.
	 */
	private boolean confirmed = false;
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key=((Control) evt.getSource()).getKey();
		if("btnok".equals(key)) {
			Date expendBomTime = (Date)this.getModel().getDataEntity().get(EXPEND_TIME);
			if(expendBomTime == null) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("展开时间不能为空。", "RouteSyncDialogFormPlugin_0",
								"mmc-sfc-formplugin", new Object[0]));
				return;
			}
			this.confirmed = true;
			this.getView().close();
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if(this.confirmed) {
			try {
				IFormView parentView = this.getView().getParentView();
				if(parentView != null) {
					Date expendBomTime = (Date)this.getModel().getDataEntity().get(EXPEND_TIME);
					// The parent receives the time as text in yyyy-MM-dd HH:mm:ss form.
					parentView.getFormShowParameter().setCustomParam(EXPEND_TIME, expendBomTime != null?
							sdf.get().format(expendBomTime):null);
					parentView.invokeOperation(SYNC_PROCESSROUTE);
					this.getView().sendFormAction(parentView);
				}
			} finally {
				// Reset in finally so a failing invocation does not leave the flag set for a later
				// close.
				confirmed = false;
			}
		}
	}
	
}
