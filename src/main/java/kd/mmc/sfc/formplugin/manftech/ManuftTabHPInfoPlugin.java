/*
 * Maintains hour data on a process procedure bill through three form events. Selecting the
 * "hoursumap" tab rebuilds "sumentryentity": it groups "oprentryentity1" rows by profession, sums
 * their standard, effective and outsourced hours, and adds consumed hours from a SQL query over
 * process report tables. Adding rows to "mromanfpanelentry" stamps them with the current user and
 * time. Loading a bill whose "mromanfpanelentry" is empty generates rows from the linked work
 * card's panels. The tab handler depends on registerListener attaching this plugin to the
 * "infotabap" tab first.
 */
package kd.mmc.sfc.formplugin.manftech;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 工艺规程的工时汇总页签及工序分录处理
 *
 */

public class ManuftTabHPInfoPlugin extends AbstractBillPlugIn implements TabSelectListener {


    /**
     * Without this registration, tabSelected is never called for the "infotabap" tab.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册TabSelectListener事件
        Tab tab = (Tab) this.getView().getControl("infotabap");
        tab.addTabSelectListener(this);
    }
    @Override
    public void tabSelected(TabSelectEvent e) {
       
        String tabKey = e.getTabKey();
        if (tabKey.equals("hoursumap")) {
        	// The ids list keeps professions in first-seen order, and summary row i is written for
        	// ids[i].
        	List<Long> ids = new ArrayList<Long>(16);//专业
        	Map<Long, BigDecimal> hourSum = new HashMap<Long, BigDecimal>(16);//同一专业的所有工时
            Map<Long, BigDecimal> validSum = new HashMap<Long, BigDecimal>(16);//同一专业的所有有效工时
            Map<Long, BigDecimal> swsSum = new HashMap<Long, BigDecimal>(16);//同一专业的所有外协工时
        	
        	//获取对应行分录(工艺企业现场支持卡)
        	EntryGrid entity = (EntryGrid) this.getControl("oprentryentity1");
            DynamicObject[] entryData = entity.getEntryData().getDataEntitys();
            //先删除原有的分录汇总数据
            this.getModel().deleteEntryData("sumentryentity");
            if (entryData == null || entryData.length == 0) {
                return;
            }
          //对相同的专业的进行汇总，先按每个工序将标准工时求和
            for (int i = 0; i < entryData.length; i++) {
            	DynamicObject entryProId = entryData[i].getDynamicObject("oprprofessiona4");
            	Long proId = null;
            	// Rows without a profession add nothing to any total.
            	if(entryProId != null) {
            		proId = entryProId.getLong("id");
            		BigDecimal stanHour = BigDecimal.valueOf(0);
                	BigDecimal validHour = BigDecimal.valueOf(0);
                	BigDecimal swsHour = BigDecimal.valueOf(0);
            		// An absent hour value leaves the row's share at zero.
            		if(entryData[i].get("oprworkhours4") != null && entryData[i].getBigDecimal("oprworkhours4") != BigDecimal.valueOf(0)) {//判断非 null 和 零值
                		stanHour = entryData[i].getBigDecimal("oprworkhours4");
                	}
                	if(entryData[i].get("opreffectivehours4") != null && entryData[i].getBigDecimal("opreffectivehours4") != BigDecimal.valueOf(0)) {
                		validHour = entryData[i].getBigDecimal("opreffectivehours4");
                	}
                	if(entryData[i].get("mroswshours4") != null && entryData[i].getBigDecimal("mroswshours4") != BigDecimal.valueOf(0)) {
                		swsHour = entryData[i].getBigDecimal("mroswshours4");
                	}
                	// The first row for a profession seeds its totals, and later rows add to them;
                	// for example, rows (2, 1, 0.5) and (3, 2, 0) give standard 5, effective 3 and
                	// outsourced 0.5.
                	if(!ids.contains(proId)) {
                		ids.add(proId);
                		hourSum.put(proId, stanHour);
                		validSum.put(proId, validHour);
                		swsSum.put(proId, swsHour);
                	}else {//相同则累加
                		BigDecimal stanHourSum = hourSum.get(proId).add(stanHour);
                		BigDecimal validHourSum = validSum.get(proId).add(validHour);
                		BigDecimal swsHourSum = swsSum.get(proId).add(swsHour);
                		hourSum.put(proId, stanHourSum);
                		validSum.put(proId, validHourSum);
                		swsSum.put(proId, swsHourSum);
                	}
            	}
            }
           
            if(ids.size() == 0) {
            	return ;//如果专业是空，就返回
            }
            //加载各专业对象
            List<DynamicObject> ind = new ArrayList<DynamicObject>(16);
            // Professions are loaded one at a time in ids order, so ind[i] lines up with ids[i].
            for(int i=0;i<ids.size();i++) {
            	QFilter fil = new QFilter("id","=",ids.get(i));
            	DynamicObject indDyn = BusinessDataServiceHelper.loadSingle("mpdm_professiona","id",new QFilter[] {fil});
    			ind.add(indDyn);
            }
            //获取已消耗工时工艺开发工艺规程主页面工时信息sumentryentity页签的数据
            Object id = this.getModel().getValue("id");//工艺开发工艺规程主页面的id
            // Consumed hours are keyed by profession ID, the same key used for the local totals.
            Map<Long, BigDecimal> cons = consumeHour(id);

    		// 按每个工序的专业更新对应行号sumentryentity页卡的标准工时+外协工时
            this.getModel().batchCreateNewEntryRow("sumentryentity", ids.size());
            this.getModel().beginInit();
            
            for (int i = 0; i < ids.size(); i++) {
                this.getModel().setValue("sumindus", ind.get(i), i);
                this.getModel().setValue("standardhour", hourSum.get(ids.get(i)), i);//标准工时
                this.getModel().setValue("swstanhour", swsSum.get(ids.get(i)), i);//外协标准工时
                
                // The summed hours are standard plus outsourced, with effective hours left out;
                // with the example above, 5 + 0.5 = 5.5.
                BigDecimal planHours = hourSum.get(ids.get(i)).add(swsSum.get(ids.get(i)));
                this.getModel().setValue("stanhoursumup", planHours, i);//汇总工时
                // A profession with no report lines has no key in cons and gets a null consumed
                // value.
                this.getModel().setValue("actualconshour", cons.get(ids.get(i)), i);//已消耗工时
                this.getModel().setValue("validhour", validSum.get(ids.get(i)), i);//有效工时
                
            }

            this.getModel().endInit();
            // The grid is refreshed explicitly after the values are written between beginInit and
            // endInit.
            this.getView().updateView("sumentryentity");
            
        }
        
    }

	/**
	 * Applies only to rows added to "mromanfpanelentry"; other entries are ignored.
	 */
	@Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDatas = e.getRowDataEntities();
        //新增工序行时自动填写修改人和修改时间
        if(e.getEntryProp().getName().equals("mromanfpanelentry")) {
        	DynamicObject data = this.getModel().getDataEntity();
        	DynamicObjectCollection checkData = data.getDynamicObjectCollection("mromanfpanelentry");
        	boolean hasRowWithoutChanger = true;
        	if(checkData == null || checkData.size() == 0) {
        		return ;
        	}else {
        		// The first row without a changer stops the pass, so the new rows are stamped
        		// wherever they were added.
        		for(DynamicObject check : checkData) {//判断是否已经存在工序信息，避免重复读取
        			// If every row already has a changer, the flag ends false and the added rows
        			// are not stamped.
        			if(check.get("panelchanger")==null && check.getLong("panelchanger") == 0) {
        				hasRowWithoutChanger = true;
        				break;
        			}else {
        				hasRowWithoutChanger = false;
        			}
        		}
        		if(hasRowWithoutChanger == true) {//当分录没有工序信息才执行
        			Long userId = UserServiceHelper.getCurrentUserId();//获取当前用户
        			QFilter fil = new QFilter("id","=",userId);
        			DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user","id",new QFilter[] {fil});
        			// All rows added in one event share a single timestamp and the same current
        			// user.
        			Date date = new Date();
        			for (int i = 0; i < rowDatas.length; i++) {
        	            RowDataEntity row = rowDatas[i];
        	            this.getModel().setValue("panelchanger", user, row.getRowIndex());
        	            this.getModel().setValue("panelchangetime", date, row.getRowIndex());
        			}
        	        
        		}
        	}
        	
        	
        }
        
        
    }
	
    //根据生产工艺规程生成工艺工序信息
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		DynamicObject data = this.getModel().getDataEntity();
		DynamicObjectCollection checkData = data.getDynamicObjectCollection("mromanfpanelentry");
		// Rows are generated only when the entry is empty, so reopening a bill that already has
		// panel rows leaves them untouched.
		if(checkData.size() == 0) {//表里没有工序则读取工序
			DynamicObject cardDyn = data.getDynamicObject("workcard");
			if(cardDyn != null) {
				Long cardId = cardDyn.getLong("id");
				// Only the panel reference of the work card's entryentity1 is loaded.
				DynamicObject cardData = BusinessDataServiceHelper.loadSingle(cardId,"mpdm_mrocardroute","entryentity1.panelnumber");//获取生产工艺规程的entryentity1的panelnumber
				// Generated rows take the bill's own modifier and modify time, not the current
				// user, as their changer and change time.
				DynamicObject modifier = data.getDynamicObject("modifier");
				Date modifyTime = data.getDate("modifytime");
				DynamicObjectCollection panel = cardData.getDynamicObjectCollection("entryentity1");
				if(panel == null || panel.size() == 0) {
					return ;
				}
				for(DynamicObject panelFie : panel) {
					DynamicObject panelDyn = panelFie.getDynamicObject("panelnumber");//获取生产工艺规程的entryentity1的panelnumber
					if(panelDyn != null) {
						Long panelId = panelDyn.getLong("id");
						DynamicObject panelData = BusinessDataServiceHelper.loadSingle(panelId, "mpdm_paneldef","paneltimes.workhours");
						DynamicObjectCollection times = panelData.getDynamicObjectCollection("paneltimes");
						// A panel with no time lines gets no row.
						if(times == null || times.size() == 0) {
							continue;
						}
						// The planned hour is the sum of the panel's workhours lines; for example,
						// 1.5 and 2 give 3.5.
						BigDecimal hours = BigDecimal.valueOf(0);
						for(DynamicObject timeDyn : times) {
							BigDecimal whour = timeDyn.getBigDecimal("workhours");
							hours = hours.add(whour);
						}
						int rowIndex = this.getModel().createNewEntryRow("mromanfpanelentry");
						this.getModel().setValue("panelshow", panelDyn, rowIndex);
						this.getModel().setValue("panelplanhour", hours, rowIndex);
						this.getModel().setValue("panelchanger", modifier, rowIndex);
        	            this.getModel().setValue("panelchangetime", modifyTime, rowIndex);
					}
				}
			}
		}
		
	}
    

    /**
     * 查询已消耗工时
     *
     * @param id
     */
    private Map<Long, BigDecimal> consumeHour(Object id) {
        // The bill ID is bound to the single "?" placeholder rather than concatenated into the
        // SQL; the rows are then totaled per profession ID.
        Map<Long, BigDecimal> consHours = new HashMap<Long, BigDecimal>(16);
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(id);
        StringBuilder sql = new StringBuilder();
        //跟过程报工相关
        sql.append(
        		  "select tspm.fprofessionid,tss.factconsumedhours "
        		+ "from t_sfc_processreport tsp "
        		+ "inner join t_sfc_processrptent tspt on tsp.fid = tspt.fid "
        		+ "inner join t_sfc_processrptent_m tspm on tsp.fid =tspm.fid "
        		+ "inner join t_sfc_mromanuftech tsm on tspt.fmfttechnics = tsm.fbillno "
        		+ "inner join t_sfc_subrepoperator tss on tspt.fentryid = tss.fentryid "
        		+ "where tsm.fid = ? ");
        // The DataSet is closed by try-with-resources after the loop, on the "scm" route.
        try (DataSet dataSet = DB.queryDataSet("actualconshour_get",new DBRoute("scm"),sql.toString(),paramList.toArray())) {
        	List<Long> indIds = new ArrayList<Long>(16);
            for (Row row : dataSet) {
            	Long ind = row.getLong("fprofessionid");//专业
            	BigDecimal actHour = row.getBigDecimal("factconsumedhours");//已消耗工时
            	// The first row for a profession stores its hours, and later rows add to them; for
            	// example, 4 and 6 for one profession give 10.
            	if(!indIds.contains(ind)) {
            		//对已消耗工时按专业进行汇总
            		indIds.add(ind);
            		consHours.put(ind, actHour);
            	}else {//相同则累加
            		BigDecimal actHourSum = consHours.get(ind).add(actHour);
            		consHours.put(ind, actHourSum);
            	}
            }
        }
         // The map is empty when the query returns no rows.
         return consHours;

    }
}
