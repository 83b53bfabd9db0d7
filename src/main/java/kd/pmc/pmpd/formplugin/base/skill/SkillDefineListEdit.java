/*
 * List plugin that, before binding data, stores the current org id as a string in the page cache
 * under createOrg.
 */
package kd.pmc.pmpd.formplugin.base.skill;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.list.plugin.AbstractListPlugin;

public class SkillDefineListEdit extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
    }
}
