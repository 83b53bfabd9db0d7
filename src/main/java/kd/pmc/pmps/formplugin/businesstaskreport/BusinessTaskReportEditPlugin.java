/*
 * Prefills a task report from a task passed in by the caller, requires an opportunity before the
 * task lookup opens, and clears the chosen task whenever the opportunity changes. beforeBindData
 * runs before the form shows data and copies both fields from the loaded task. registerListener
 * hooks the task field's lookup, and beforeF7Select dispatches on the list's bill form id.
 */
package kd.pmc.pmps.formplugin.businesstaskreport;

import java.util.EventObject;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessTaskReportEditPlugin extends AbstractFormPlugin implements IBillPlugin, BeforeF7SelectListener {

    //商机号
    private static final String KEY_BUSINESS="business";
    //任务号
    private static final String KEY_BUSINESSTASK="businesstask";
    //任务F7
    private static final String KEY_PMPS_BUSINESSTASK_F7="pmps_businesstask_f7";

    //    加载界面数据
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When present, the taskpkid custom parameter must be a Long; without it the form opens
        // with both fields empty.
        Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("taskpkid");
        if(pkId!=null){
            DynamicObject task = BusinessDataServiceHelper.loadSingle(pkId,"pmps_businesstask");
            // Business is set before the task so that, if the change handler runs for it, clearing
            // the task does not erase the value set on the next line.
            this.getModel().setValue(KEY_BUSINESS,task.get(KEY_BUSINESS));
            this.getModel().setValue(KEY_BUSINESSTASK,task);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit businesstask = this.getView().getControl(KEY_BUSINESSTASK);
        businesstask.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        //表单标识
        String billFormId = showParameter.getBillFormId();
        // Only lookups whose list form is the task F7 form are checked; all others pass through
        // unchanged.
        switch(billFormId){
            case KEY_PMPS_BUSINESSTASK_F7:
                beforePmpsBusinessTaskF7(e);
                break;
        }


    }

    private void beforePmpsBusinessTaskF7(BeforeF7SelectEvent e) {
        DynamicObject value = (DynamicObject) this.getModel().getValue(KEY_BUSINESS);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // When an opportunity is set, the lookup lists only that opportunity's tasks.
        if(value==null){
            //请先选择商机号，再选择任务。
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商机号，再选择任务。",
                    "BusinessTaskReportEditPlugin_0", "mmc-pmpd-formplugin",  new Object[]{}));
            e.setCancel(true);
        }else{
            showParameter.getListFilterParameter().setFilter(new QFilter(KEY_BUSINESS,"=",value.getPkValue()));
        }

    }

    //    监听属性变化
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        //商机变化，清空任务
        if(StringUtils.equals(KEY_BUSINESS,fieldKey)){
            // Clearing the task keeps it from pointing at a task chosen under a different
            // opportunity.
            this.getModel().setValue(KEY_BUSINESSTASK,null);
        }
    }
}
