/*
 * The member status of a project team member row (memberstatus): a member who is in the team.
 */
package kd.pmc.pmpd.common.enums;

/**
 * <p>项目团队成员状态。</p>
 */
public enum ProjectTeamEnum {

    /** 加入：成员在团队中（变更单新增、启用成员时写入的状态） */
    ADD("A");

    private final String value;

    ProjectTeamEnum(String value) {
        this.value = value;
    }

    /** The stored value of the status. */
    public String getValue() {
        return value;
    }
}
