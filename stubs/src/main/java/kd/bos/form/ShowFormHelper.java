/* Stand-in for the host platform: builds the show parameters of common forms. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        return parameter;
    }

    /** A list to pick from; the F7 style and the approved-only flag do not change the stand-in's list. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isShowApproved) {
        return createShowListForm(formId, isMultiSelect);
    }
}
