/*
 * Reads the WBS nodes of one project from the project application's WBS entity (pmts_wbs) and
 * hands them back as plain maps keyed like the WBS table's columns, ordered by level and then by
 * sort order, so that the budget forms fill their WBS entry and build their WBS tree from one
 * list. parentWbsId is 0 for a node at the top of the project's structure.
 */
package kd.pmc.pmpd.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * WBS 查询工具：按项目查询全部 WBS 节点。
 */
public final class WbsQueryHelper {

    /** 项目 WBS 实体 */
    private static final String WBS_ENTITY = "pmts_wbs";

    /** WBS 实体上的项目字段 */
    private static final String FIELD_PROJECT = "projectnum";

    private WbsQueryHelper() {
    }

    /**
     * 查询项目下的全部 WBS 节点，按层级、排序号排序。
     *
     * @param projectId 项目ID
     * @return 每个节点一个 Map：fwbsid(Long)、fwbsno(String)、fwbsname(String)、fwbslevel(Integer)、
     *         fisleaf(Boolean)、fsortorder(Integer)、parentWbsId(Long，顶层为 0)；无数据时为空列表
     */
    public static List<Map<String, Object>> queryWbsByProjectId(long projectId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(WBS_ENTITY,
                "id,number,name,level,isleaf,sortorder,parent",
                new QFilter[] {new QFilter(FIELD_PROJECT, "=", projectId)}, "level asc,sortorder asc");
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> wbs = new HashMap<>(8);
            wbs.put("fwbsid", row.getLong("id"));
            wbs.put("fwbsno", row.getString("number"));
            wbs.put("fwbsname", row.getString("name"));
            wbs.put("fwbslevel", row.getInt("level"));
            wbs.put("fisleaf", row.getBoolean("isleaf"));
            wbs.put("fsortorder", row.getInt("sortorder"));
            wbs.put("parentWbsId", row.getLong("parent"));
            result.add(wbs);
        }
        return result;
    }
}
