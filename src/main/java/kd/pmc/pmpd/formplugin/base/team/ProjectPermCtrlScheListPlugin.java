/*
 * List plugin for the same schemes. Before the disable or enable operation runs, it loads the
 * selected schemes, sets ispermctrl to false or true, and saves them, so the stored flag follows
 * the list action.
 */
package kd.pmc.pmpd.formplugin.base.team;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectPermCtrlScheListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        BillList control = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // The selected schemes are loaded with only id and ispermctrl, and this load runs for
        // every operation key, before the switch.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("pmpd_projpermctrlsch", "id,ispermctrl",
                new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
        switch (operateKey) {
            case "disable":
                //禁用
                this.setIsPermctrlValue(schemes, "disable");
                break;
            case "enable":
                this.setIsPermctrlValue(schemes, "enable");
                break;
        }
    }

    /**
     * Any key other than "disable" sets ispermctrl to true, and all loaded schemes are saved in
     * one call.
     */
    private void setIsPermctrlValue(DynamicObject[] schemes, String operateKey) {
        for (DynamicObject scheme : schemes) {
            if (StringUtils.equals(operateKey, "disable")) {
                scheme.set("ispermctrl", false);
            } else {
                scheme.set("ispermctrl", true);
            }
        }
        SaveServiceHelper.save(schemes);
    }
}
