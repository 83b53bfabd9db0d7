/*
 * Restricts the three selection lookups on a business task form to data tied to the chosen
 * business opportunity, and keeps the responsible department in step with the responsible person.
 * registerListener makes this plugin the before-selection listener for the parent task, stage and
 * responsible person fields. beforeF7Select then routes each event by field name to a filter
 * method. Every filter method first requires the business field to be filled; without it, a tip is
 * shown and the lookup is cancelled. The business field's detail link is redirected so it opens
 * the opportunity bill in a new main tab.
 */
package kd.pmc.pmps.formplugin.businesstask;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessTaskEditPlugin extends AbstractFormPlugin implements IBillPlugin, BeforeF7SelectListener {


    //父任务
    private static final String KEY_UPTASKID="uptaskid";
    //任务F7
    private static final String KEY_PMPS_BUSINESSTASK_F7="pmps_businesstask_f7";
    //商机号
    private static final String KEY_BUSINESS="business";
    //商机阶段
    private static final String KEY_PMPS_BUSINESSSTAGE="pmps_businessstage";
    //商机管理表单
    private static final String KEY_PMPS_BUSINESSMANAGE="pmps_businessmanage";

    //用户F7
    private static final String KEY_BOS_USER="bos_user";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three keys fetched here must match the cases in beforeF7Select, or the event reaches
        // no filter method.
        BasedataEdit upTaskName = this.getView().getControl(KEY_UPTASKID);
        BasedataEdit busistage = this.getView().getControl("bizopportunityphase");
        BasedataEdit bosUser = this.getView().getControl("responsperson");
        upTaskName.addBeforeF7SelectListener(this);
        busistage.addBeforeF7SelectListener(this);
        bosUser.addBeforeF7SelectListener(this);
        BasedataEdit bisno = this.getControl(KEY_BUSINESS);
        //明细查看监听
        bisno.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {
            @Override
            public void accept(BeforeF7ViewDetailEvent e) {
                // Cancelling stops the default detail view, so the opportunity is shown only
                // through showDetailForm, using the pmps_bismanage bill form and the primary key
                // carried by the event.
                e.setCancel(true);
                showDetailForm(e.getPkId());
            }
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // Field names with no case fall through, and their lookup opens unfiltered.
        switch (name) {
            case KEY_UPTASKID:
                beforePmpsBusinesstaskF7(e);
                break;
            case "bizopportunityphase":
                beforePmpsBusinessStageF7(e);
                break;
            case "responsperson":
                beforeBosUserF7(e);
                break;
        }
    }


    //点击明细查看时在新页签打开商机管理单据
    public void showDetailForm(Object id){
        BillShowParameter param = new BillShowParameter();
        param.setPkId(id);
        param.setFormId("pmps_bismanage");
        // The bill opens as a new tab of the main page, placed in the tab container keyed "tabap".
        param.getOpenStyle().setTargetKey("tabap");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage );

        this.getView().showForm(param);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        //责任人变化，设置责任人部门
        if(StringUtils.equals("responsperson",fieldKey)){
            DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("responsperson");
            if(dynamicObject == null){
                return;
            }
            // The department comes only from the first row of the user's entryentity; later rows
            // are ignored, and with no rows the department is left unchanged.
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            if(entryentity != null && entryentity.size()>0){
                DynamicObject org = entryentity.get(0).getDynamicObject("dpt");
                this.getModel().setValue("responsdepartment",org.getPkValue());
            }
        }
    }

    /**
     * 选择责任人时，按商机的团队成员过滤
     * @param e
     */
    private void beforeBosUserF7(BeforeF7SelectEvent e) {
        // The business value is read from the data entity directly, while the other two filters
        // read it through getModel().getValue; all three use the same null check.
        DynamicObject task = this.getModel().getDataEntity();
        DynamicObject business = task.getDynamicObject(KEY_BUSINESS);
        if(business==null){
            //请先选择商机号，再选择责任人。
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商机号，再选择责任人。",
                    "BusinessTaskEditPlugin_0", "mmc-pmpd-formplugin",  new Object[]{}));
            e.setCancel(true);
        }else{
            //只显示该商机团队中的成员
            DynamicObjectCollection boteam = business.getDynamicObjectCollection("boteam");
            List<Object> members = new ArrayList<>();
            // Builds the allowed user keys from the opportunity's team rows. For example, members
            // 11 and 12 give the filter id in (11, 12), and an empty team gives an empty in-list.
            for(DynamicObject bo:boteam){
                DynamicObject member = bo.getDynamicObject("memberid");
                members.add(member.getPkValue());
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter=new QFilter("id","in",members);
            // setFilter sets a single filter here, whereas the other two methods pass a list of
            // QFilters through setQFilters.
            showParameter.getListFilterParameter().setFilter(qfilter);
        }

    }
    /**
     * 描述：父任务列表的过滤设置
     * @param e
     */
    private void beforePmpsBusinesstaskF7(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject value = (DynamicObject) this.getModel().getValue(KEY_BUSINESS);
        if(value==null){
            //请先选择商机号，再选择上级任务。
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商机号，再选择上级任务。",
                    "BusinessTaskEditPlugin_1", "mmc-pmpd-formplugin",  new Object[]{}));
            e.setCancel(true);
        }else{
            //只查询同一个商机号下的任务单
            QFilter qFilter = new QFilter(KEY_BUSINESS,"=",value.getPkValue());
            List<QFilter> filters = new ArrayList<>();
            filters.add(qFilter);
            showParameter.getListFilterParameter().setQFilters(filters);
        }
    }

    /**
     * 描述：商机阶段界面过滤
     * @param e
     */
    private void beforePmpsBusinessStageF7(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject value = (DynamicObject) this.getModel().getValue(KEY_BUSINESS);
        if(value==null){
            //请先选择商机号，再选择商机阶段。
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商机号，再选择商机阶段。",
                    "BusinessTaskEditPlugin_2", "mmc-pmpd-formplugin",  new Object[]{}));
            e.setCancel(true);
        }else{
            //取商机策略中配置的商机阶段作为可选范围
            DynamicObject business = BusinessDataServiceHelper.loadSingle(value.getPkValue(), KEY_PMPS_BUSINESSMANAGE);
            DynamicObject businessStrategy = business.getDynamicObject("businessstrategyid");
            // If the opportunity has no strategy, no filter is set and the stage list opens
            // unrestricted.
            if(businessStrategy!=null){
                DynamicObjectCollection busistageList = businessStrategy.getDynamicObjectCollection("businessstageentryentity");
                ArrayList<Long> stageIds = new ArrayList<>();
                for(DynamicObject object:busistageList){
                    DynamicObject bizopportunityphase = object.getDynamicObject("bizopportunityphase");
                    if(bizopportunityphase!=null){
                        // The cast requires stage primary keys to be Long. For example, entries
                        // with stages 101, 102 and 101 yield [101, 102], and entries with no stage
                        // are skipped.
                        Long stage = (Long) bizopportunityphase.getPkValue();
                        //达到去重的目的，否则容易出现重复数据
                        if(!stageIds.contains(stage)){
                            stageIds.add(stage);
                        }

                    }
                }
                QFilter qFilter = new QFilter("id","in",stageIds);
                List<QFilter> filters = new ArrayList<>();
                filters.add(qFilter);
                showParameter.getListFilterParameter().setQFilters(filters);
            }

        }
    }




}
