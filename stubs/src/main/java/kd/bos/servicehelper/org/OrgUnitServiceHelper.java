/* Stand-in for the host platform: organisation units, read from bos_org and bos_org_structure. */
package kd.bos.servicehelper.org;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The root org: the first org (by id) that is no structure row's child; 0 when there is none. */
    public static long getRootOrgId() {
        Set<Object> children = new HashSet<>();
        for (DynamicObject structure : Store.get().loadAll("bos_org_structure")) {
            if (structure.get("parent_id") != null && structure.getLong("parent_id") != 0L) {
                children.add(structure.getLong("org_id"));
            }
        }
        for (DynamicObject org : Store.get().loadAll("bos_org")) {
            if (!children.contains(org.getLong("id"))) {
                return org.getLong("id");
            }
        }
        return 0L;
    }
}
