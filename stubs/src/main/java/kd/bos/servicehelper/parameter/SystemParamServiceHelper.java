/*
 * Stand-in for the host platform: application parameters. They are bos_appparameter rows of the
 * store: application (bos_devportal_bizapp id), org, key and value; true and false are booleans.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public class SystemParamServiceHelper {

    /** The value of the application's parameter at the org, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam appParam, String paramKey) {
        for (DynamicObject row : Orm.select("bos_appparameter", new QFilter[] {new QFilter("app", "=", appParam.getAppId()),
            new QFilter("org", "=", appParam.getOrgId()), new QFilter("paramkey", "=", paramKey)})) {
            String value = row.getString("paramvalue");
            return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
        }
        return null;
    }
}
