/*
 * Stand-in for another application's helper (fmm): the organisations of the project-management
 * org view, read from the org structure rows of that view on the store.
 */
package kd.pmc.fmm.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgHelper {

    /** The ids of the enabled, unfrozen orgs of the ProjectManageSchemeDefault view. */
    public static Set<Long> getOrgStructureProject() {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[] {new QFilter("view.number", "=", "ProjectManageSchemeDefault"),
                    new QFilter("org.enable", "=", Boolean.TRUE), new QFilter("isfreeze", "=", Boolean.FALSE)})) {
            ids.add(row.getLong("org"));
        }
        return ids;
    }
}
