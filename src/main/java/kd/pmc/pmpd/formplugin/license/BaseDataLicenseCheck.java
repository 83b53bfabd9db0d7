/*
 * Checks the licence of an application's base-data form before the form opens: the host's
 * licence service answers whether the application's licence covers the form, and when it does
 * not, with the message to show and the form to open instead.
 */
package kd.pmc.pmpd.formplugin.license;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * <p>基础资料许可校验。</p>
 */
public class BaseDataLicenseCheck {

    private BaseDataLicenseCheck() {
    }

    /**
     * The licence of the application for the form.
     *
     * @param appId 应用标识，如 pmpd
     * @param formId 表单标识
     * @return 许可校验结果：是否有许可、提示信息、取消打开时显示的界面
     */
    public static LicenseCheckResult checkLicense(String appId, String formId) {
        return LicenseServiceHelper.checkByAppAndEntity(appId, formId);
    }
}
