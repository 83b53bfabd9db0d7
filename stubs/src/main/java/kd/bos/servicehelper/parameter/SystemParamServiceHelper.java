/*
 * Stand-in for the host platform: application parameters, rows of bos_appparameter (application,
 * org, parameter key, value as JSON text) in the store.
 */
package kd.bos.servicehelper.parameter;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** The value of one parameter of the application in the org (true, 12, "text", ...), or null when unset. */
    public static Object loadAppParameterFromCache(AppParam appParam, String paramKey) {
        List<DynamicObject> rows = Orm.select("bos_appparameter", new QFilter[] {
            new QFilter("app", "=", appParam.getAppId()), new QFilter("org", "=", appParam.getOrgId()),
            new QFilter("paramkey", "=", paramKey)});
        return rows.isEmpty() ? null : JSON.parse(rows.get(0).getString("paramvalue"));
    }
}
