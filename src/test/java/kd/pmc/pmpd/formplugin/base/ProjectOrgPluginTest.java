/*
 * Checks that the projectorg F7 on the pmpd_projectorg form lists only the enabled, unfrozen orgs
 * of the ProjectManageSchemeDefault view, includes sub-orgs, and sets the field when a row is
 * picked.
 */
package kd.pmc.pmpd.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;
import standin.Seed;

/** The project org F7 offers only the orgs of the project-management view. */
class ProjectOrgPluginTest {

    @Test
    void f7ListsEnabledUnfrozenOrgsOfProjectManagementView() {
        // Org 102 is frozen, 103 disabled and 104 in the Admin view, so only 100 and its child 101
        // should be offered, in that order.
        Seed.load("{user: 1, org: 100, data: {"
                + " bos_org: [{id: 100, number: 'HQ'}, {id: 101, number: 'SUB'}, {id: 102, number: 'FROZEN'},"
                + "  {id: 103, number: 'OFF', enable: false}, {id: 104, number: 'OTHERVIEW'}],"
                + " bos_org_viewschema: [{id: 7, number: 'ProjectManageSchemeDefault'}, {id: 8, number: 'Admin'}],"
                + " bos_org_structure: [{org: 100, view: 7}, {org: 101, view: 7, parent: 100},"
                + "  {org: 102, view: 7, isfreeze: true}, {org: 103, view: 7}, {org: 104, view: 8}]}}");
        FormView view = Host.open("pmpd_projectorg");
        ListView f7 = (ListView) view.openF7("projectorg", -1);

        List<Object> offered = f7.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList(100L, 101L), offered);
        // The list must include all sub-orgs, so 101 under 100 stays selectable.
        assertEquals(Boolean.TRUE, f7.getListShowParameter().getCustomParam("isIncludeAllSub"));

        f7.pick(101L);
        assertEquals(101L, ((DynamicObject) view.getModel().getValue("projectorg")).getPkValue());
    }
}
