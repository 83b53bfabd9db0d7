/* Stand-in for the host platform: a label; keeps the text the user sees. */
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    /** Stand-in: the text shown. */
    public String getText() {
        return text;
    }
}
