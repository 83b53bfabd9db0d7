/*
 * Filters on the organizations of the project-management org view: the bos_org_structure rows of
 * the ProjectManageSchemeDefault view whose org is enabled and which are not frozen.
 */
package kd.pmc.pmps.business.common;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>项目管理组织视图的组织过滤。</p>
 */
public class ProjectOrgManageTplHelper {

    private static final String VIEW_NUMBER = "ProjectManageSchemeDefault";

    private ProjectOrgManageTplHelper() {
    }

    /**
     * The filter id in (the orgs of the project-management view, sub-orgs included as they are
     * rows of the view too); with no such org the set is empty and nothing passes.
     */
    public static QFilter getAllManageOrgFilter() {
        QFilter[] filters = new QFilter[] {
            new QFilter("org.enable", "=", Boolean.TRUE),
            new QFilter("isfreeze", "=", Boolean.FALSE),
            new QFilter("view.number", "=", VIEW_NUMBER)};
        Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org", filters);
        Set<Object> ids = new HashSet<>(structureMap.size());
        for (DynamicObject structure : structureMap.values()) {
            ids.add(structure.get("org_id"));
        }
        return new QFilter("id", "in", ids);
    }
}
