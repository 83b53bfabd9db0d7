/* Stand-in for the host platform: the organisation service. */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    /** The platform's root organisation, whose id is fixed. */
    private static final long ROOT_ORG_ID = 100000L;

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }
}
