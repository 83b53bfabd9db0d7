/*
 * Holds the seed text shared by the team tests and passes it to Seed.load after filling three %s
 * slots: the keyresmanage value, the resourceapply value, and any extra entity rows. Every team
 * test calls one of the two load methods before opening a form.
 */
package kd.pmc.pmpd.formplugin.base.team;

import standin.Seed;

/**
 * The data of the team tests: project 41 of type 7 (permission scheme 51 on, predefinition 61), project 42 of type 8
 * (no scheme); audited team 71 of project 41 with row 72 (Alice 11 active, Bob 12 active, Alice administrator).
 */
final class TeamSeed {

    /**
     * The slots are filled in order. The third one sits after the pmpd_projectteam array inside
     * data, which is why extra rows start with a comma. A literal percent sign here would need
     * doubling. Both parameters are stored under org 100000, not the current org 100. Bob (12) has
     * no useropenid, so tests that need one add their own bos_user rows.
     */
    private static final String SEED = "{user: 1, org: 100, data: {bos_org: [{id: 100}],"
            + "bos_user: [{id: 1, number: 'admin', name: 'Admin', phone: '555'}, {id: 11, number: 'alice', useropenid: 'oa'},"
            + " {id: 12, number: 'bob'}],"
            + "bos_usergroup_user: [{id: 1, name: 'Admin'}], perm_admin: [{user: 1, admintype: 1, type: '10'}],"
            + "bos_devportal_bizcloud: [{id: 91, number: 'PMC', name: 'Project cloud'}],"
            + "bos_devportal_bizapp: [{id: 81, number: 'pmpd', name: 'Planning', bizcloud: 91}],"
            + "bos_appparameter: [{app: 81, org: 100000, paramkey: 'keyresmanage', paramvalue: '%s'},"
            + " {app: 81, org: 100000, paramkey: 'resourceapply', paramvalue: '%s'}],"
            + "bd_projecttype: [{id: 7}, {id: 8}],"
            + "bd_project: [{id: 41, number: 'P1', pjtype: 7, createorg: 100}, {id: 42, number: 'P2', pjtype: 8, createorg: 100}],"
            + "bos_entityobject: [{id: 'pmts_task', number: 'pmts_task', name: 'Task', bizappid: 81},"
            + " {id: 'bd_project', number: 'bd_project', name: 'Project', bizappid: 81}],"
            + "pmpd_projpermctrlsch: [{id: 51, number: 'S1', pjtype: [7], ispermctrl: true,"
            + " entryentity: [{mainentity: 'pmts_task', mainapp: 81}, {mainentity: 'bd_project', mainapp: 81}]}],"
            + "mpdm_skilldefine: [{id: 21, number: 'JAVA', skillproficiencyentry: [{id: 211, proficiencyname: 'Junior'},"
            + " {id: 212, proficiencyname: 'Senior'}]}, {id: 22, number: 'SQL', skillproficiencyentry: [{id: 221}]}],"
            + "pmpd_proteampredefine: [{id: 61, number: 'PD1', status: 'A', projectcateory: 7, createorg: 100,"
            + " predifineentry: [{id: 62, teamnumber: 'T1', teamname: 'Developers', demandqty: 2, resourcemanager: 'Li',"
            + " targettreeview_tag: 'pmts_task', skillproficiencyentry: [{skill: 21, skillproficiency: 212, skillimportantance: 'A'}]}]}],"
            + "pmpd_projectteam: [{id: 71, billno: 'TM1', billstatus: 'C', pmpdproject: 41, entryentity: [{id: 72, teamnumber: 'T1',"
            + " teamname: 'Developers', teamadministratorssys: [11], subentryentity: [{id: 73, enterprisehmresposys: 11, memberstatus: 'A'},"
            + " {id: 74, enterprisehmresposys: 12, memberstatus: 'A'}]}]}]%s}}";

    private TeamSeed() {
    }

    /** Loads the seed with the two application parameters and more entities' rows (", entity: [...]"). */
    static void load(boolean keyResManage, boolean resourceApply, String more) {
        Seed.load(String.format(SEED, keyResManage, resourceApply, more));
    }

    /**
     * Shorthand with both parameters off, for tests that do not depend on them.
     */
    static void load(String more) {
        load(false, false, more);
    }
}
