/*
 * Opens a list of related tasks when the donothing operation finishes on this list. The focused
 * row's entry id is looked up as a source entry in fmm_task_relations, and the target bill ids
 * found become an id filter on a pmts_task list.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SFCMroTechnicsPmcViewTaskPlugin extends AbstractListPlugin {

    /**
     * 操作完成后处理插件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        FormOperate operate = (FormOperate)event.getSource();
        ListSelectedRow listFocusRow = operate.getListFocusRow();
        if (StringUtils.equals("donothing", operateKey)) {
            // 运维任务查看关联结果集
            this.showTaskList(listFocusRow);
        }
    }

    /**
     * 打开选中行关联的服务工单任务列表
     */
    private void showTaskList(ListSelectedRow listFocusRow) {
        // The id filter is added even when no relations are found, in which case the list is
        // filtered by an empty id set.
        ListShowParameter listForm = ShowFormHelper.createShowListForm("pmts_task", false, 0, true);
        List<Long> taskIds = getTaskIds(listFocusRow);
        listForm.getListFilterParameter().getQFilters().add(new QFilter("id", "in", taskIds));
        this.getView().showForm(listForm);
    }

    /**
     * 根据选中行的分录id，从任务关系中获取关联的任务id
     */
    private List<Long> getTaskIds(ListSelectedRow listFocusRow) {
        List<Long> taskIds = new ArrayList<>(16);
        // With no focused row or no entry key, the result is an empty list.
        if (listFocusRow != null) {
            Object entryPrimaryKeyValue = listFocusRow.getEntryPrimaryKeyValue();
            if (entryPrimaryKeyValue != null) {
                // The entry key is compared in its string form against sourcebillentryid.
                QFilter qFilter = new QFilter("sourcebillentryid", "=", entryPrimaryKeyValue.toString());
                DynamicObjectCollection relations =
                    QueryServiceHelper.query("fmm_task_relations", "id,targetbillid", qFilter.toArray());
                for (DynamicObject relation : relations) {
                    // targetbillid is read as a string and parsed, so a non-numeric value throws
                    // NumberFormatException.
                    long taskId = Long.parseLong(relation.getString("targetbillid"));
                    taskIds.add(taskId);
                }
            }
        }
        return taskIds;
    }

}
