package kd.mmc.sfc.formplugin.manftech;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <h3>每日公示人员选择</h3>
 * <ul>每日公示对应的人员明细数据新增时，在此选择。</ul>
 * 
 */
public class DayPubPersFormPlugin extends AbstractFormPlugin {
}
