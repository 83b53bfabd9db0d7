/* Stand-in for another application's helper (pmbd common utilities): opening forms and select lists. */
package kd.pmc.pmbd.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import standin.Meta;

public class CommonUtils {

    /**
     * Opens the form from the view, modal, in the status, with the parameters; a bill shows the row of pk (0: new).
     * The parameters travel as JSON, as the host's show parameters do: a map arrives as a JSON object.
     */
    public static void showLogForm(String formId, OperationStatus status, long pk, Map<String, Object> params, IFormView view) {
        FormShowParameter parameter;
        if (Meta.of(formId).stored()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(pk == 0L ? null : pk);
            bill.setStatus(status);
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            parameter.setCustomParam(param.getKey(), json(param.getValue()));
        }
        view.showForm(parameter);
    }

    private static Object json(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            json.put(String.valueOf(entry.getKey()), json(entry.getValue()));
        }
        return json;
    }

    /** The field keys joined for a select: "name,phone,email". */
    public static String getSelects(String[] fields) {
        return String.join(",", fields);
    }
}
