/*
 * Guards the business offer plan form: the business lookup list is filtered through a shared
 * helper, and save or submit is cancelled when another plan with the same number already exists in
 * the same managing organisation. The check queries stored plans by number and organisation and
 * treats a hit as a duplicate only when its id differs from the plan being saved.
 */
package kd.pmc.pmps.formplugin.businessoffer;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmps.business.common.CommonUtils;

/**
 * 商务报价计划单表单插件
 */
public class BusinessOfferPlanFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit businessno = (BasedataEdit) this.getView().getControl("businessno");
        businessno.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        QFilter qfilter = null;
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        switch (sourceID) {
            // Only the business lookup is filtered; any other property leaves qfilter null and its
            // list unfiltered.
            case "businessno":
                qfilter = CommonUtils.getBusinessNoData();
        }

        if (qfilter != null) {
            showParameter.getListFilterParameter().setFilter(qfilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String oprKey = operate.getOperateKey();// 操作标识
        // The uniqueness check only runs for the save and submit operations; other operations pass
        // through.
        if (oprKey.equals("save") || oprKey.equals("submit")) {
            //判断项目组织内是否已存在该报价计划单
            DynamicObject manageOrg= (DynamicObject) this.getModel().getValue("manageorg");
            // Without a managing organisation there is nothing to compare; the operation's own
            // check of the required field tells the user.
            if (manageOrg == null) {
                return;
            }
            QFilter filter = new QFilter("number", "=", this.getModel().getValue("number"));
            // Reads "id" from the managing organisation, so one must be set before saving.
            QFilter filter1 = new QFilter("manageorg", "=", manageOrg.get("id"));
            filter.and(filter1);
            Long sid = this.getModel().getDataEntity().getLong("id");
            boolean duplicate = false;
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryplan", "pmps_businessofferplan",
                    "id", filter.toArray(), null)) {
                // 是否是查出自身 如果是自身则不为错
                if (ds.hasNext()) {
                    Row next = ds.next();
                     duplicate = !Objects.equals(sid, next.getLong("id"));
                }
            }
           // 不为自身就为错
            if (duplicate){
                this.getView().showTipNotification(ResManager.loadKDString("在同一项目组织内报价方案号不可重复。", "BusinessOfferPlanFormPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
                // Cancelling here stops the operation before it runs, after the tip tells the user
                // the number is taken.
                args.setCancel(true);
            }
        }

    }

}
