/* Stand-in for the host platform: the signed-in user and org, set by the driver. */
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    /** Stand-in: signs in as the user, working in the org. */
    public static void signIn(long userId, long orgId) {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = userId;
        ctx.orgId = orgId;
        current = ctx;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }
}
