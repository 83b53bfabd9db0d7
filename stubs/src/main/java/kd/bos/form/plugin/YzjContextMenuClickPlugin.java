/*
 * Stand-in for the host platform: the user-messaging service. createAndChat opens a group chat
 * with the users of the given open ids; here the view records the chat it opens.
 */
package kd.bos.form.plugin;

import java.util.Map;

import standin.FormView;

public class YzjContextMenuClickPlugin extends AbstractFormPlugin {

    public void yzjInterface(String method, Map<String, Object> data) {
        if ("createAndChat".equals(method)) {
            ((FormView) getView()).record("chat opened with " + data.get("openId"));
        }
    }
}
