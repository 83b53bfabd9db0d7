/*
 * Fills a new version-definition record with the next sequence value and a version number derived
 * from it. When a new record is created, calcNextSort reads the sort field of every
 * pmpd_versiondef record, takes the largest and adds one. The result is written to both the sort
 * and number fields, and both fields are then refreshed on screen. Any query failure falls back to
 * 1.
 */
package kd.pmc.pmpd.formplugin.base.versiondef;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 版本定义编辑插件
 *
 * <p>版本定义 V1、V2、V3... 格式的编号。
 * <p>新建时自动编号：查询当前最大序号，+1 后追加为 V{n}.0。
 */
public class VersionDefEditPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(VersionDefEditPlugin.class);

    private static final String ENTITY_VERSION_DEF = "pmpd_versiondef";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_SORT = "sort";
    private static final String VERSION_PREFIX = "V";
    private static final String VERSION_SUFFIX = ".0";
    private static final int SORT_SEQ_INIT = 1;

    /** 新建时自动编号 */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        int nextSort = calcNextSort();
        // If the highest stored sort is 4, nextSort is 5 and the number becomes "V5.0".
        String nextVersionNumber = VERSION_PREFIX + nextSort + VERSION_SUFFIX;
        getModel().setValue(FIELD_SORT, nextSort);
        getModel().setValue(FIELD_NUMBER, nextVersionNumber);
        getView().updateView(FIELD_SORT);
        getView().updateView(FIELD_NUMBER);
    }

    /** 查询当前最大版本序号，下一个版本 +1，从 1 开始 */
    private int calcNextSort() {
        try {
            DynamicObjectCollection result = QueryServiceHelper.query(
                    ENTITY_VERSION_DEF,
                    FIELD_SORT,
                    new QFilter[]{},
                    FIELD_SORT + " desc");
            // With no records yet, the first version is sort 1, numbered "V1.0".
            if (result == null || result.isEmpty()) {
                return SORT_SEQ_INIT;
            }
            int maxSort = 0;
            // The query already orders descending, but every row is still scanned for the maximum,
            // so the result does not depend on that ordering.
            for (DynamicObject row : result) {
                int sortVal = row.getInt(FIELD_SORT);
                if (sortVal > maxSort) {
                    maxSort = sortVal;
                }
            }
            return maxSort + 1;
        } catch (Exception ex) {
            LOG.warn("VersionDefEditPlugin: failed to query max sort, fallback to 1", ex);
            return SORT_SEQ_INIT;
        }
    }
}
