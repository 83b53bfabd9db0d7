/*
 * Calls the chat method of the business list's first plugin and checks the messages it leaves. A
 * chat opens with the comma-joined open ids of the chosen users that have one. A user without an
 * open id is reported with an error only when administrator rows are seeded. When no chosen user
 * has an open id, no chat opens.
 */
package kd.pmc.pmps.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Seed;

/** A chat with users by their open ids, from a list. */
class YzjContextCommonPluginTest {

    /**
     * User 2 has no open id.
     */
    private static final String USERS = "bos_user: [{id: 1, number: 'u1', useropenid: 'oa'}, {id: 2, number: 'u2'},"
            + " {id: 3, number: 'u3', useropenid: 'oc'}]";

    /**
     * The seed text is appended after USERS, so a non-empty seed must start with a comma. Each
     * call reloads the data, so each call sees only its own administrator rows.
     */
    private static ListView chat(String seed, Long... userIds) {
        Seed.load("{user: 1, org: 100, data: {" + USERS + seed + "}}");
        ListView list = Host.openList("pmps_businessmanage");
        ((YzjContextCommonPlugin) list.getPlugins().get(0)).chatYZJ(Arrays.asList(userIds));
        return list;
    }

    @Test
    void chatOpensWithTheUsersOpenIds() {
        // Open ids are joined by commas in the order the users were passed.
        assertEquals(Arrays.asList("chat opened with oa,oc"), chat("", 1L, 3L).messages());
    }

    @Test
    void userWithoutOpenIdIsReportedWhenAnAdministratorIsKnown() {
        assertEquals(Arrays.asList("error: 当前选中的行存在云之家OpenID为空的用户，请联系管理员处理。", "chat opened with oa"),
                chat(", perm_admin: [{user: 2, admintype: 2, type: '10'}, {user: 3, admintype: 1, type: '10'}]", 1L, 2L).messages());
        // With no administrator rows, user 2 is skipped without an error.
        assertEquals(Arrays.asList("chat opened with oa"), chat("", 1L, 2L).messages());
        // Only user 2 is chosen, so there is an error and no chat is opened.
        assertEquals(Arrays.asList("error: 当前选中的行存在云之家OpenID为空的用户，请联系管理员处理。"),
                chat(", perm_admin: [{user: 3, admintype: 1, type: '10'}]", 2L).messages());
    }
}
