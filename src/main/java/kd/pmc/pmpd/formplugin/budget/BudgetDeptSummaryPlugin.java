/*
 * Refreshes the department summary embedded in the form whenever tab tabpageap1 becomes active, or
 * when a tree node is clicked while that tab is current. Both paths read the WBS selection from
 * the shared page cache entry wbs_selected_ids and pass it to DeptSummaryPopupHelper, which opens
 * the summary sub-form in the deptpanel container.
 */
package kd.pmc.pmpd.formplugin.budget;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 预算汇总表 — 动态表单插件.
 * <p>
 * 在 Tab 切换/树节点点击时联动刷新费用科目 + 部门列.
 */
public class BudgetDeptSummaryPlugin extends AbstractFormPlugin
        implements TabSelectListener, TreeNodeClickListener {

    private static final String TAB_CTRL_KEY = "tabap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tabCtrl = (Tab) getControl(TAB_CTRL_KEY);
        if (tabCtrl != null) {
            tabCtrl.addTabSelectListener(this);
        }
        TreeView treeView = (TreeView) getControl("treeviewap");
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Tab tabCtrl = (Tab) getControl(TAB_CTRL_KEY);
        // The summary is rebuilt only while tabpageap1 is showing; on any other tab a tree click
        // does nothing here.
        if (tabCtrl != null && "tabpageap1".equals(tabCtrl.getCurrentTab())) {
            onDeptTabSelected();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        if ("tabpageap1".equals(tabSelectEvent.getTabKey())) {
            onDeptTabSelected();
        }
    }

    private void onDeptTabSelected() {
        // A missing or empty cache entry leaves wbsIds null, which the helper treats as no WBS
        // filter.
        List<Long> wbsIds = null;
        String wbsJson = getView().getPageCache().get("wbs_selected_ids");
        if (wbsJson != null && !wbsJson.isEmpty()) {
            wbsIds = SerializationUtils.fromJsonString(wbsJson, List.class);
        }
        DeptSummaryPopupHelper.showDeptSummaryPopup(getView(), wbsIds);
    }
}
