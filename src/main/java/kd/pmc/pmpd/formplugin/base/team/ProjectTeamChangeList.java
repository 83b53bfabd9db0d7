/*
 * List plugin for project team change bills that handles the "changelog" operation. Before the
 * operation runs, it cancels the operation with a tip when more than one row is selected. After a
 * successful run, it looks up the change log linked to the first successful bill id and opens it
 * read-only in a new main tab. If no log is found, it shows a tip instead.
 */
package kd.pmc.pmpd.formplugin.base.team;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class ProjectTeamChangeList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //日志按钮操作
        if("changelog".equals(operateKey)){
            ListSelectedRowCollection selectedData = args.getListSelectedData();
            // Only selections of more than one row are cancelled; selecting a single row or none
            // lets the operation continue.
            if(selectedData.size()>1){
                String errorString = ResManager.loadKDString("请选择一条数据进行操作。","ProjectTeamChangeList_0","mmc-pmpd-formplugin");
                getView().showTipNotification(errorString);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //日志按钮操作
        if(StringUtils.equals(args.getOperateKey(), "changelog") && args.getOperationResult().isSuccess()){
            // Only the first successful id is used; the check before the operation keeps the
            // selection to a single row.
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            if(CollectionUtils.isNotEmpty(successPkIds)){
                // Finds a change log whose "changebill" field equals that bill id; a null result
                // means no log exists for it.
                DynamicObject logDyn = QueryServiceHelper.queryOne("pmpd_proteam_changelog", "id", new QFilter[]{new QFilter("changebill", "=", successPkIds.get(0))});
                if(logDyn==null){
                    getView().showTipNotification(ResManager.loadKDString("未找到对应的项目团队变更日志。", "ProjectTeamChangeList_1", "mmc-pmpd-formplugin"));
                }else {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("pmpd_proteam_changelog");
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setPkId(logDyn.get("id"));
                    this.getView().showForm(showParameter);
                }
            }
        }
    }
}
