/*
 * Builds the right-click menus sent to the scheduling calendar control as JSON arrays of key and
 * title pairs. getCustomerRightMenu gives the full set of task actions. getCustomerHisRightMenu
 * gives only the details entry. Both build their items through menuItem. Titles go through
 * ResManager.loadKDString, which takes the Chinese text as the default and a resource id for
 * translation.
 */
package kd.mmc.sfc.common.dailyplan.consts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

/**
 * 排产日历右键菜单，key 即日历控件回传的事件名
 */
public class DailyPlanCustomConsts {

    /**
     * 排产日历右键菜单
     */
    public static JSONArray getCustomerRightMenu() {
        // A new array is built on every call, so a caller may change the result without affecting
        // later menus.
        JSONArray menu = new JSONArray();
        // Items appear in the order they are added here. A key renamed here must also be renamed
        // wherever the calendar's menu event is handled.
        menu.add(menuItem("checkInfo", ResManager.loadKDString("任务详情", "DailyPlanCustomConsts_0", "mmc-sfc-formplugin")));
        menu.add(menuItem("deleteTask", ResManager.loadKDString("删除任务", "DailyPlanCustomConsts_1", "mmc-sfc-formplugin")));
        menu.add(menuItem("mronrcapply", ResManager.loadKDString("非例行工卡申请", "DailyPlanCustomConsts_2", "mmc-sfc-formplugin")));
        menu.add(menuItem("mroswsapply", ResManager.loadKDString("委外申请", "DailyPlanCustomConsts_3", "mmc-sfc-formplugin")));
        menu.add(menuItem("mftreqbillapply", ResManager.loadKDString("领料申请", "DailyPlanCustomConsts_4", "mmc-sfc-formplugin")));
        menu.add(menuItem("coorbillapply", ResManager.loadKDString("协同申请", "DailyPlanCustomConsts_5", "mmc-sfc-formplugin")));
        menu.add(menuItem("staffneeds", ResManager.loadKDString("人员需求", "DailyPlanCustomConsts_6", "mmc-sfc-formplugin")));
        menu.add(menuItem("otherNeeds", ResManager.loadKDString("其他需求", "DailyPlanCustomConsts_7", "mmc-sfc-formplugin")));
        menu.add(menuItem("workappoint", ResManager.loadKDString("工作预约", "DailyPlanCustomConsts_8", "mmc-sfc-formplugin")));
        menu.add(menuItem("informtask", ResManager.loadKDString("信息通道", "DailyPlanCustomConsts_9", "mmc-sfc-formplugin")));
        menu.add(menuItem("sendmessage", ResManager.loadKDString("发送消息", "DailyPlanCustomConsts_10", "mmc-sfc-formplugin")));
        menu.add(menuItem("important", ResManager.loadKDString("设为重点", "DailyPlanCustomConsts_11", "mmc-sfc-formplugin")));
        menu.add(menuItem("cancelimportant", ResManager.loadKDString("取消重点", "DailyPlanCustomConsts_12", "mmc-sfc-formplugin")));
        return menu;
    }

    /**
     * 历史日历右键菜单：只能查看
     */
    public static JSONArray getCustomerHisRightMenu() {
        JSONArray menu = new JSONArray();
        // This reuses resource id DailyPlanCustomConsts_0, so "task details" is translated the
        // same way in both menus.
        menu.add(menuItem("checkInfo", ResManager.loadKDString("任务详情", "DailyPlanCustomConsts_0", "mmc-sfc-formplugin")));
        return menu;
    }

    private static JSONObject menuItem(String key, String title) {
        // JSONObject(true) makes fastjson keep insertion order, so each item serialises with key
        // before title.
        JSONObject item = new JSONObject(true);
        item.put("key", key);
        item.put("title", title);
        return item;
    }
}
