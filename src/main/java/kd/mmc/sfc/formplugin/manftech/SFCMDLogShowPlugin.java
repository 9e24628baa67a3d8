/*
 * Shows the Markdown text from the show parameter's mdlog custom parameter in the markdownap
 * control, leaving the control untouched when that parameter is null or empty.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.EventObject;

import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SFCMDLogShowPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        Markdown md = (Markdown) this.getView().getControl("markdownap");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String s = (String) fsp.getCustomParam("mdlog");
        if (s == null || s.length() == 0) return;
        md.setText(s);
    }
}
