/*
 * Filters on the organizations of the project-management org view (ProjectManageSchemeDefault):
 * its enabled, unfrozen orgs, as the fmm application's OrgHelper gives them.
 */
package kd.pmc.pmps.business.common;

import kd.bos.orm.query.QFilter;
import kd.pmc.fmm.business.helper.OrgHelper;

/**
 * <p>项目管理组织视图的组织过滤。</p>
 */
public class ProjectOrgManageTplHelper {

    private ProjectOrgManageTplHelper() {
    }

    /**
     * The filter id in (the orgs of the project-management view, sub-orgs included as they are
     * rows of the view too); with no such org the set is empty and nothing passes.
     */
    public static QFilter getAllManageOrgFilter() {
        return new QFilter("id", "in", OrgHelper.getOrgStructureProject());
    }
}
