/*
 * Reads what the project resource allocation bill works with: the key-resource management
 * application parameter, the skill demand of project team rows, the people (mpdm_manuperson)
 * ranked against a skill demand and a period, the people's work as project team members, and the
 * teams with their rows and members from which the bill's allocations are merged or reset.
 * Skill proficiencies are compared by the numeric proficiency of their level, the skill
 * definition's proficiency row.
 */
package kd.pmc.pmpd.project.resource.allocation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * <p>项目资源分配的数据查询与人员匹配。</p>
 */
public class ProjectResourceAllocationHelper {

    private static final String APP_NUMBER = "pmpd";

    // 重点资源管理参数
    private static final String KEYRESMANAGE = "keyresmanage";

    private static final String PROJECTTEAM = "pmpd_projectteam";

    private static final String MANUPERSON = "mpdm_manuperson";

    // 综合匹配度 = 技能匹配度 x 0.5 + 时间匹配度 x 0.3 + (1 - 资源负载) x 0.2
    private static final BigDecimal SKILL_WEIGHT = new BigDecimal("0.5");

    private static final BigDecimal TIME_WEIGHT = new BigDecimal("0.3");

    private static final BigDecimal LOAD_WEIGHT = new BigDecimal("0.2");

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * 查询重点资源管理参数
     *
     * @return the parameter of the pmpd application at the root org, or null when it is not set
     */
    public Object queryPmpdParam() {
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
            new QFilter[] {new QFilter("number", "=", APP_NUMBER)});
        if (bizApp == null) {
            return null;
        }
        return SystemParamServiceHelper.loadAppParameterFromCache(
            new AppParam(bizApp.getString("id"), OrgUnitServiceHelper.getRootOrgId()), KEYRESMANAGE);
    }

    /**
     * 按团队分录查询技能需求
     *
     * @param teamEntryIds 项目团队分录Id
     * @return per team row, its skill rows in order (skillId, skillProciencyId, skillImportantance,
     *         proficiency); a row without skills has an empty list
     */
    public Map<Long, List<Map<String, Object>>> querySkillproentryByTeamEntryId(Set<Long> teamEntryIds) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        for (Long teamEntryId : teamEntryIds) {
            result.put(teamEntryId, new ArrayList<>(10));
        }
        if (teamEntryIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fentryid,fskill,fskillprociency,fskillimportantance from t_pmpd_needskillpro where");
        sql.appendIn("fentryid", new ArrayList<>(teamEntryIds));
        sql.append(" order by fentryid,fseq");
        List<Map<String, Object>> skillRows = new ArrayList<>(10);
        Set<Long> levelIds = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.of("pmc"), sql)) {
            for (Row row : ds) {
                Map<String, Object> skill = new HashMap<>(8);
                skill.put("teamEntryId", row.getLong("fentryid"));
                skill.put("skillId", row.getLong("fskill"));
                skill.put("skillProciencyId", row.getLong("fskillprociency"));
                skill.put("skillImportantance", row.getString("fskillimportantance"));
                levelIds.add(row.getLong("fskillprociency"));
                skillRows.add(skill);
            }
        }
        Map<Long, BigDecimal> levels = queryProficiencyByLevel(levelIds);
        for (Map<String, Object> skill : skillRows) {
            Long teamEntryId = (Long)skill.remove("teamEntryId");
            skill.put("proficiency", levels.getOrDefault(skill.get("skillProciencyId"), BigDecimal.ZERO));
            result.get(teamEntryId).add(skill);
        }
        return result;
    }

    /**
     * The numeric proficiency of each proficiency level (a row of a skill definition).
     */
    private Map<Long, BigDecimal> queryProficiencyByLevel(Set<Long> levelIds) {
        Map<Long, BigDecimal> levels = new HashMap<>(16);
        if (levelIds.isEmpty()) {
            return levels;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("mpdm_skilldefine",
            "skillproficiencyentry.id as levelid,skillproficiencyentry.proficiency as proficiency",
            new QFilter[] {new QFilter("skillproficiencyentry.id", "in", levelIds)});
        for (DynamicObject row : rows) {
            levels.put(row.getLong("levelid"), row.getBigDecimal("proficiency"));
        }
        return levels;
    }

    /**
     * 人员匹配：every person who has one of the demanded skills, with
     * <ul>
     * <li>skillqty: the mean over the demanded skills of the person's proficiency over the demanded
     * one, at most 1 (0 for a skill the person lacks, 1 where no proficiency is demanded);</li>
     * <li>timeqty: the share of the period startPeriod-endPeriod (whole days) that none of the
     * person's team assignments covers;</li>
     * <li>resourceloadqty: the days of all the person's assignments within the period over the
     * period's days, at most 1;</li>
     * <li>comprehensiveqty: the weighted sum of skill, time and the free load.</li>
     * </ul>
     * An assignment on the team row being staffed (param pmpdprojectteamf7) does not count; without
     * a period, time is 1 and load 0.
     *
     * @param skillToProficiency 技能Id和需求熟练度
     * @param param startPeriod, endPeriod, pmpdprojectteamf7
     * @return per mpdm_manuperson id: skillqty, timeqty, resourceloadqty, comprehensiveqty (0-1,
     *         four decimals) and personSkillIdSet (all the person's skills)
     */
    public Map<Long, Map<String, Object>> personMatchInfo(Map<Long, BigDecimal> skillToProficiency,
        Map<String, Object> param) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if (skillToProficiency == null || skillToProficiency.isEmpty()) {
            return result;
        }
        DynamicObject[] persons = BusinessDataServiceHelper.load(MANUPERSON, "id,user,skillentry.skill,skillentry.skillprociency",
            new QFilter[] {new QFilter("skillentry.skill", "in", skillToProficiency.keySet())});
        Set<Long> levelIds = new HashSet<>(16);
        Set<Long> userIds = new HashSet<>(16);
        for (DynamicObject person : persons) {
            for (DynamicObject skillRow : person.getDynamicObjectCollection("skillentry")) {
                levelIds.add(skillRow.getLong("skillprociency_id"));
            }
            userIds.add(person.getLong("user_id"));
        }
        Map<Long, BigDecimal> levels = queryProficiencyByLevel(levelIds);
        Map<Long, List<Map<String, Object>>> works = getWorkQuery(userIds);
        Date start = (Date)param.get("startPeriod");
        Date end = (Date)param.get("endPeriod");
        Object teamEntryId = param.get("pmpdprojectteamf7");

        for (DynamicObject person : persons) {
            Map<Long, BigDecimal> personSkills = new HashMap<>(16);
            for (DynamicObject skillRow : person.getDynamicObjectCollection("skillentry")) {
                personSkills.put(skillRow.getLong("skill_id"),
                    levels.getOrDefault(skillRow.getLong("skillprociency_id"), BigDecimal.ZERO));
            }
            List<Map<String, Object>> personWorks = new ArrayList<>(10);
            for (Map<String, Object> work : works.getOrDefault(person.getLong("user_id"), new ArrayList<>(0))) {
                if (!Objects.equals(teamEntryId, work.get("entryId"))) {
                    personWorks.add(work);
                }
            }
            BigDecimal skillqty = skillQty(skillToProficiency, personSkills);
            BigDecimal[] timeAndLoad = timeAndLoad(start, end, personWorks);
            BigDecimal comprehensiveqty = skillqty.multiply(SKILL_WEIGHT)
                .add(timeAndLoad[0].multiply(TIME_WEIGHT))
                .add(BigDecimal.ONE.subtract(timeAndLoad[1]).multiply(LOAD_WEIGHT))
                .setScale(4, RoundingMode.HALF_UP);

            Map<String, Object> info = new HashMap<>(8);
            info.put("skillqty", skillqty);
            info.put("timeqty", timeAndLoad[0]);
            info.put("resourceloadqty", timeAndLoad[1]);
            info.put("comprehensiveqty", comprehensiveqty);
            info.put("personSkillIdSet", new HashSet<>(personSkills.keySet()));
            result.put(person.getLong("id"), info);
        }
        return result;
    }

    /**
     * 技能匹配度
     */
    private BigDecimal skillQty(Map<Long, BigDecimal> demand, Map<Long, BigDecimal> personSkills) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<Long, BigDecimal> entry : demand.entrySet()) {
            BigDecimal own = personSkills.get(entry.getKey());
            BigDecimal need = entry.getValue();
            if (own == null) {
                continue;
            }
            if (need == null || need.signum() <= 0 || own.compareTo(need) >= 0) {
                sum = sum.add(BigDecimal.ONE);
            } else {
                sum = sum.add(own.divide(need, 4, RoundingMode.HALF_UP));
            }
        }
        return sum.divide(new BigDecimal(demand.size()), 4, RoundingMode.HALF_UP);
    }

    /**
     * 时间匹配度和资源负载: the free share of the period and the assigned days over the period's
     * days. An assignment without a start or an end is open on that side.
     */
    private BigDecimal[] timeAndLoad(Date start, Date end, List<Map<String, Object>> works) {
        if (start == null || end == null || end.before(start)) {
            return new BigDecimal[] {BigDecimal.ONE.setScale(4), BigDecimal.ZERO.setScale(4)};
        }
        long from = start.getTime();
        long to = end.getTime() + DAY;
        List<long[]> overlaps = new ArrayList<>(10);
        long assigned = 0L;
        for (Map<String, Object> work : works) {
            Date workStart = (Date)work.get("start");
            Date workEnd = (Date)work.get("end");
            long s = Math.max(from, workStart == null ? Long.MIN_VALUE : workStart.getTime());
            long e = Math.min(to, workEnd == null ? Long.MAX_VALUE : workEnd.getTime() + DAY);
            if (s < e) {
                overlaps.add(new long[] {s, e});
                assigned += e - s;
            }
        }
        // 合并重叠区间，得到被占用的时间
        overlaps.sort(Comparator.comparingLong(o -> o[0]));
        long covered = 0L;
        long coveredTo = from;
        for (long[] overlap : overlaps) {
            long s = Math.max(overlap[0], coveredTo);
            if (overlap[1] > s) {
                covered += overlap[1] - s;
                coveredTo = overlap[1];
            }
        }
        BigDecimal period = new BigDecimal(to - from);
        BigDecimal time = BigDecimal.ONE.subtract(new BigDecimal(covered).divide(period, 4, RoundingMode.HALF_UP));
        BigDecimal load = new BigDecimal(assigned).divide(period, 4, RoundingMode.HALF_UP).min(BigDecimal.ONE.setScale(4));
        return new BigDecimal[] {time, load};
    }

    /**
     * 查询人员的工作安排：their rows as members of project teams.
     *
     * @param userIds 用户Id
     * @return per user, by start: start (addteamdata), end (leaveteamdata), entryId (the team row)
     *         and project
     */
    public Map<Long, List<Map<String, Object>>> getWorkQuery(Set<Long> userIds) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        if (userIds == null || userIds.isEmpty()) {
            return result;
        }
        DynamicObject[] teams = BusinessDataServiceHelper.load(PROJECTTEAM, "id,pmpdproject,entryentity.subentryentity",
            new QFilter[] {new QFilter("entryentity.subentryentity.enterprisehmresposys", "in", userIds)});
        for (DynamicObject team : teams) {
            for (DynamicObject entry : team.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject member : entry.getDynamicObjectCollection("subentryentity")) {
                    Long userId = member.getLong("enterprisehmresposys_id");
                    if (!userIds.contains(userId)) {
                        continue;
                    }
                    Map<String, Object> work = new HashMap<>(8);
                    work.put("start", member.getDate("addteamdata"));
                    work.put("end", member.getDate("leaveteamdata"));
                    work.put("entryId", entry.getLong("id"));
                    work.put("project", team.getLong("pmpdproject_id"));
                    result.computeIfAbsent(userId, k -> new ArrayList<>(10)).add(work);
                }
            }
        }
        Comparator<Map<String, Object>> byStart = Comparator.comparing(w -> (Date)w.get("start"),
            Comparator.nullsFirst(Comparator.naturalOrder()));
        for (List<Map<String, Object>> works : result.values()) {
            works.sort(byStart);
        }
        return result;
    }

    /**
     * 查询项目团队信息
     *
     * @param teamIds 项目团队Id
     * @return per team: teamId and entryList, each row with entryId and subEntryList, each member
     *         with subEntryId, enterprisehmresposys (the user id, 0 when empty), addteamdata and
     *         leaveteamdata
     */
    public List<Map<String, Object>> queryProjectTeamInfoByTeamId(Set<Long> teamIds) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        DynamicObject[] teams = BusinessDataServiceHelper.load(PROJECTTEAM, "id,entryentity.subentryentity",
            new QFilter[] {new QFilter("id", "in", teamIds)});
        for (DynamicObject team : teams) {
            List<Map<String, Object>> entryList = new ArrayList<>(10);
            for (DynamicObject entry : team.getDynamicObjectCollection("entryentity")) {
                List<Map<String, Object>> subEntryList = new ArrayList<>(10);
                for (DynamicObject member : entry.getDynamicObjectCollection("subentryentity")) {
                    Map<String, Object> subEntryMap = new HashMap<>(8);
                    subEntryMap.put("subEntryId", member.getLong("id"));
                    subEntryMap.put("enterprisehmresposys", member.getLong("enterprisehmresposys_id"));
                    subEntryMap.put("addteamdata", member.getDate("addteamdata"));
                    subEntryMap.put("leaveteamdata", member.getDate("leaveteamdata"));
                    subEntryList.add(subEntryMap);
                }
                Map<String, Object> entryMap = new HashMap<>(4);
                entryMap.put("entryId", entry.getLong("id"));
                entryMap.put("subEntryList", subEntryList);
                entryList.add(entryMap);
            }
            Map<String, Object> teamMap = new HashMap<>(4);
            teamMap.put("teamId", team.getLong("id"));
            teamMap.put("entryList", entryList);
            result.add(teamMap);
        }
        return result;
    }

    /**
     * 查询团队成员的用户对应的人员
     *
     * @param teamInfoList the teams of queryProjectTeamInfoByTeamId
     * @return user id to the mpdm_manuperson of that user (the first one when there are several)
     */
    public Map<Long, DynamicObject> queryUserAndManuPersonDynMap(List<Map<String, Object>> teamInfoList) {
        Set<Long> userIds = new HashSet<>(16);
        for (Map<String, Object> team : teamInfoList) {
            for (Map<String, Object> entry : (List<Map<String, Object>>)team.get("entryList")) {
                for (Map<String, Object> member : (List<Map<String, Object>>)entry.get("subEntryList")) {
                    userIds.add((Long)member.get("enterprisehmresposys"));
                }
            }
        }
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (userIds.isEmpty()) {
            return result;
        }
        DynamicObject[] persons = BusinessDataServiceHelper.load(MANUPERSON, "id,name,user",
            new QFilter[] {new QFilter("user", "in", userIds)});
        for (DynamicObject person : persons) {
            result.putIfAbsent(person.getLong("user_id"), person);
        }
        return result;
    }

    /**
     * 查找内层Map
     *
     * @return the first map whose value under key equals id, or null
     */
    public Map<String, Object> findInnerMap(Long id, String key, List<Map<String, Object>> list) {
        if (list == null) {
            return null;
        }
        for (Map<String, Object> map : list) {
            if (Objects.equals(id, map.get(key))) {
                return map;
            }
        }
        return null;
    }
}
