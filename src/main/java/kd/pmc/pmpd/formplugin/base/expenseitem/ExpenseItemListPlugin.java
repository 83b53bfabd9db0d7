/*
 * When the list's New button is clicked, finds the createorg.id condition in the list's cached
 * filter values and stores it in the page cache under "createOrg". beforeShowBill changes nothing;
 * it logs the cached value and the createorg and useorgId custom parameters before and after the
 * base class builds the bill parameters.
 */
package kd.pmc.pmpd.formplugin.base.expenseitem;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.bdctrl.BaseDataListPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>费用项列表插件</p>
 */
public class ExpenseItemListPlugin extends BaseDataListPlugin {

    private static final Log logger = LogFactory.getLog(ExpenseItemListPlugin.class);
    private static final String ITEM_NEW = "tblnew";
    private static final String FILTER_CREATEORG_ID = "createorg.id";
    private static final String FILTER_CONTAINER_KEY = "filtercontainerap";
    private static final String CACHE_KEY_CREATEORG_PRO = "createOrg";

    /**
     * <p>点击新增时，记录 FL 创建组织值到 PageCache</p>
     */
    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        // Only the tblnew toolbar item records the organization.
        if (ITEM_NEW.equals(evt.getItemKey())) {
            long orgId = getCreateOrgIdFromFilter();
            logger.info("[ExpenseItemList] beforeItemClick: tblnew, orgId={}", orgId);
            // 0 means no matching filter or a parse failure. Nothing is stored in that case, so
            // any value cached by an earlier click stays.
            if (orgId > 0) {
                this.getPageCache().put(CACHE_KEY_CREATEORG_PRO, String.valueOf(orgId));
            }
        }
        // The base class is called after the cache write, so the value is already present while it
        // handles the click.
        super.beforeItemClick(evt);
    }

    /**
     * <p>打开编辑页前，记录 PageCache 中的创建组织值及编辑页参数</p>
     */
    @Override
    public void beforeShowBill(final BeforeShowBillFormEvent evt) {
        String cachedOrg = this.getPageCache().get(CACHE_KEY_CREATEORG_PRO);
        logger.debug("[ExpenseItemList] beforeShowBill: PageCache.createOrg={}", cachedOrg);
        // The two log lines bracket the base call to show which custom parameters it set.
        super.beforeShowBill(evt);
        BillShowParameter param = evt.getParameter();
        logger.debug("[ExpenseItemList] beforeShowBill: after super, createorg={}, useorgId={}",
                param.getCustomParam("createorg"), param.getCustomParam("useorgId"));
    }

    /**
     * <p>从过滤器容器获取创建组织筛选值</p>
     */
    private long getCreateOrgIdFromFilter() {
        FilterContainer filterContainer = this.getView().getControl(FILTER_CONTAINER_KEY);
        if (filterContainer == null) {
            return 0;
        }
        FilterContainerFilterValues cachedValues = filterContainer.getCachedFilterValues();
        // No cached filter values means no organization, reported as 0.
        if (cachedValues == null || cachedValues.isEmpty()) {
            return 0;
        }

        // The map goes from category to a list of conditions, each with "FieldName" and "Value"
        // lists. For example, {cat:[{FieldName:["createorg.id"], Value:["1001"]}]} yields 1001.
        Map<String, List<Map<String, List<Object>>>> mapValues = cachedValues.createMapFilterValues();
        for (Map.Entry<String, List<Map<String, List<Object>>>> categoryEntry : mapValues.entrySet()) {
            List<Map<String, List<Object>>> conditions = categoryEntry.getValue();
            if (conditions == null) {
                continue;
            }
            for (Map<String, List<Object>> condition : conditions) {
                List<Object> fieldNames = condition.get("FieldName");
                // Only the first field name is compared; String.valueOf tolerates non-string
                // entries.
                if (fieldNames != null && !fieldNames.isEmpty() && FILTER_CREATEORG_ID.equals(String.valueOf(fieldNames.get(0)))) {
                    List<Object> values = condition.get("Value");
                    if (values != null && !values.isEmpty()) {
                        Object val = values.get(0);
                        if (val != null) {
                            try {
                                // Returns at the first matching condition with a parseable first
                                // value. A parse failure logs and keeps searching.
                                return Long.parseLong(val.toString());
                            } catch (NumberFormatException ex) {
                                logger.warn("[ExpenseItemList] 解析创建组织过滤值失败: {}", val);
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }
}
