/* Stand-in for the host platform: what a bill or base-data form is opened with. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        if (pkId != null) {
            setStatus(OperationStatus.EDIT);
        }
    }
}
