/* Stand-in for the host platform: whom a child form's closing calls back, and with which action id. */
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient Object plugin;
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
