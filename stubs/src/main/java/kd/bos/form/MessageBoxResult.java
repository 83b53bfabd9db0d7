/* Stand-in for the host platform: the button a user pressed in a confirm box. */
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel, OK
}
