/*
 * Stand-in for the host platform: the licence service. No licence is installed here and none can
 * be: every check is refused, with the message and the licence tip form to show instead. No key,
 * setting, date or class makes it grant.
 */
package kd.bos.servicehelper.license;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** The licence of the application for the entity (form): always refused. */
    public static LicenseCheckResult checkByAppAndEntity(String appId, String entityNumber) {
        String msg = "No licence of application " + appId + " covers " + entityNumber + ".";
        FormShowParameter tip = new FormShowParameter();
        tip.setFormId("bos_licensetip");
        tip.setCustomParam("msg", msg);
        return new LicenseCheckResult(false, msg, tip);
    }
}
