/* Stand-in for the host platform: the licence service's answer for a form. */
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String msg;
    private final FormShowParameter cancelFormShowParameter;

    public LicenseCheckResult(boolean hasLicense, String msg, FormShowParameter cancelFormShowParameter) {
        this.hasLicense = hasLicense;
        this.msg = msg;
        this.cancelFormShowParameter = cancelFormShowParameter;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    /** The form shown instead of the refused one. */
    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }
}
