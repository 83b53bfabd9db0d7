/* Stand-in for the host platform: a form is about to open; a cancel stops it with a message. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final FormShowParameter formShowParameter;
    private boolean cancel;
    private String cancelMessage;
    private FormShowParameter cancelFormShowParameter;

    public PreOpenFormEventArgs(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }

    public void setCancelFormShowParameter(FormShowParameter cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }
}
