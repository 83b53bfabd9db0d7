/*
 * Drives the project team edit form from two app parameters and a skill-demand popup. Before and
 * after binding, values read through getAppParams turn resource-application and key-resource
 * fields on or off. The skilldemand operation packs the current team row's skill entries into JSON
 * and opens pmpd_skilldemand as a modal form. Its returned array comes back through closedCallBack
 * under the action "skillshow". An unsaved row gets its skill rows rebuilt in the model, while a
 * saved row has its rows in t_pmpd_needskillpro deleted and reinserted in the database. Both steps
 * use the current row of entryentity, so row focus links the popup's open and close.
 */
package kd.pmc.pmpd.formplugin.base.team;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ProjectTeamKeyResourceEdit extends AbstractFormPlugin
		implements BeforeF7SelectListener, RowClickEventListener {
	/**
	 * Parameter ids passed to getAppParams; the values read are cast to Boolean.
	 */
	private static final String KEYRESMANAGE = "keyresmanage";
	private static final String RESOURCEAPPLY = "resourceapply";

	private static final String PMPDPROJECT_CALLBACK_VALUE = "true";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both team grids report row clicks to this plugin's entryRowClick.
		EntryGrid subEntryGrid = this.getView().getControl("subentryentity");
		subEntryGrid.addRowClickListener( this);
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		entryGrid.addRowClickListener( this);
	}
	@Override
	public void entryRowClick(RowClickEvent evt) {


	}

	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
		// The cast requires the stored parameter to be a Boolean, or null; any other type throws
		// ClassCastException.
		Boolean resourceapply = (Boolean)getAppParams(RESOURCEAPPLY);
        DynamicObject bill = getModel().getDataEntity(true);

		DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        // Copies the parameter into dateenable on every sub row. setValue(field, value, subRow,
        // parentRow) addresses sub row subRow inside parent row i, so entry row 1 with three sub rows
        // sets (0,1), (1,1) and (2,1).
        for (int i = 0; i < entryentity.size(); i++) {
			DynamicObjectCollection subEntry = entryentity.get(i).getDynamicObjectCollection("subentryentity");
			for (int subRow = 0; subRow < subEntry.size(); subRow++) {
				getModel().setValue("dateenable", resourceapply, subRow, i);
			}
		}
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Boolean keyresmanage = (Boolean)getAppParams(KEYRESMANAGE);			// 关键资源管理
		Boolean resourceapply = (Boolean)getAppParams(RESOURCEAPPLY);
		getView().setVisible(keyresmanage, "keyresdemand");
		getView().setVisible(resourceapply, "demandqty");	// 需求数量字段
        getView().setVisible(resourceapply, "resourceremark");	// 资源申请备注字段
		getView().setVisible(resourceapply, "skilldemand");
		// When resource application is on, the request fields and map show, and people rows cannot
		// be added or deleted from these buttons.
		getView().setEnable(!resourceapply, "newentrypeople");
		getView().setEnable(!resourceapply, "deleteentrypeople");
		getView().setVisible(resourceapply, "baritemap");
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Only "skilldemand" is handled; other operations pass through with no extra work.
		switch (operateKey) {
			case "skilldemand":
				// 弹出技能需求 页面 pmpd_skilldemand
				skillDemandOp(args);
				break;
			default:
				break;
		}
	}

	private void skillDemandOp(AfterDoOperationEventArgs args) {
		// entrys.get(row) requires a current row in entryentity.
		int row = this.getModel().getEntryCurrentRowIndex("entryentity");
		if (row < 0) {
			getView().showTipNotification(ResManager.loadKDString("请选中一行“团队信息”。", "ProjectTeamEdit_5", "mmc-pmpd-formplugin"));
			return;
		}
		DynamicObject bill = getModel().getDataEntity(true);
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
		DynamicObject entry = entrys.get(row);

		Object pkValue = entry.getPkValue();
		// 查询最新数据
		if(Objects.isNull(pkValue) || Objects.equals(pkValue, 0L)) {
		} else {
			DynamicObject newbill = BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(), "pmpd_projectteam");
			DynamicObjectCollection entity = newbill.getDynamicObjectCollection("entryentity");
			for (DynamicObject en : entity) {
				if(Objects.equals(en.getPkValue(), pkValue)) {
					entry = en;
				}
			}
		}
		DynamicObjectCollection subentrys = entry.getDynamicObjectCollection("skillproentry");
		// 分组 传递自定义参数
		JSONArray param = new JSONArray();
		// Each skill row becomes {skill, skillprociency, skillimportantance, id, seq}. References
		// are sent as their pk or null, and seq is the 1-based position, so the third row gets seq
		// 3.
		for (int i = 0; i < subentrys.size(); i++) {
			DynamicObject subentry = subentrys.get(i);
			JSONObject tempt = new JSONObject();
			DynamicObject skill = subentry.getDynamicObject("skill");
			tempt.put("skill", Objects.isNull(skill) ? null : skill.getPkValue());

			DynamicObject skillprociency = subentry.getDynamicObject("skillprociency");
			tempt.put("skillprociency", Objects.isNull(skillprociency) ? null : skillprociency.getPkValue());

			String skillimportantance = subentry.getString("skillimportantance");
			tempt.put("skillimportantance", skillimportantance);

			Object subpkValue = subentry.getPkValue();
			tempt.put("id", subpkValue);

			tempt.put("seq", i + 1);
			param.add(tempt);
		}
		// 单据状态提交出去
		Map<String, Object> customParams = new HashMap<>(8);
		customParams.put("data", param);
		customParams.put("status", this.getModel().getValue("billstatus"));

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("pmpd_skilldemand"); // 业务表单标识
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParams(customParams);
		// The action id "skillshow" routes the popup's return to skillShowOp.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "skillshow"));
		getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent cbe) {
		super.closedCallBack(cbe);
		Object returnData = cbe.getReturnData();
		String actionId=cbe.getActionId();
		// Closing the popup without return data leaves the row unchanged.
		if(Objects.isNull(returnData)) {
			return;
		}
		switch (actionId) {
			case "skillshow":
				skillShowOp(returnData);
				break;
			default:
				break;
		}
	}

	private void skillShowOp(Object returnData) {
		int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObject bill = getModel().getDataEntity(true);
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
		DynamicObject entry = entrys.get(rowIndex);
		DynamicObjectCollection skillentry = entry.getDynamicObjectCollection("skillproentry");
		// 根据当前行id查询 重新刷数据
		Object pkValue = entry.getPkValue();
		JSONArray arr = new JSONArray();
		// Return data that is not a JSONArray is ignored.
		if(returnData instanceof JSONArray) {
			arr = (JSONArray)returnData;
		} else {
			return;
		}
		// 判断表体行Id 是否为空或者为0
		if(Objects.isNull(pkValue) || Objects.equals(pkValue, 0L)) {
			skillentry.clear();
			// 新增情况下的保存
			int size = arr.size();
			for (int i = 0; i < size; i++) {
				skillentry.addNew();
			}
			for (int i = 0; i < arr.size(); i++) {
				Object o = arr.get(i);
				if(o instanceof JSONObject) {
					JSONObject json = (JSONObject)o;
					getModel().setItemValueByID("skill",json.get("skill"), i);
					getModel().setItemValueByID("skillprociency",json.get("skillprociency"), i);
					getModel().setValue("skillimportantance",json.get("skillimportantance"), i);
				}
			}
		} else {
			// For a saved row, each item becomes a database row keyed by the team row's pk, with a
			// fresh detail id from ID.genLongId. A missing importance stays empty.
			List<Object[]> insertParams = new ArrayList<>();
			for (Object j : arr) {
				JSONObject row = (JSONObject)j;
				long id = ID.genLongId();
				Object seq = row.get("seq");
				Object skill = row.get("skill");
				Object skillpro = row.get("skillprociency");
				Object important = row.get("skillimportantance");
				insertParams.add(new Object[]{pkValue, id, seq, skill, skillpro, Objects.toString(important, null)});
			}
			DBRoute pmc = new DBRoute("pmc");
			// 参数化执行，避免返回数据拼接进 SQL
			DB.execute(pmc, "delete from t_pmpd_needskillpro where fentryid = ?", new Object[]{pkValue});
			if (!insertParams.isEmpty()) {
				DB.executeBatch(pmc,
						"INSERT INTO t_pmpd_needskillpro(fentryid, fdetailid, fseq, fskill, fskillprociency, fskillimportantance) VALUES(?, ?, ?, ?, ?, ?)",
						insertParams);
			}
			// The model copy takes the rows the database now holds, so that the form shows them and
			// a save of the team keeps them.
			skillentry.clear();
			for (DynamicObject en : BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmpd_projectteam").getDynamicObjectCollection("entryentity")) {
				if (Objects.equals(en.getPkValue(), pkValue)) {
					skillentry.addAll(en.getDynamicObjectCollection("skillproentry"));
				}
			}
		}
		this.getView().updateView();
	}

	/**
	 * Finds the bizapp record whose number equals the form entity's app id. It then reads paramid
	 * from that app's cached parameters for the root org and returns the raw value for the caller
	 * to cast.
	 */
	public Object getAppParams(String paramid) {
        String app = getModel().getDataEntityType().getAppId();//获取app
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc", new QFilter[]{new QFilter("number", "=", app)});
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()), paramid);
    }

}
