/* Stand-in for the host platform: a multi-select base-data field's control, with its F7 list. */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
