/*
 * Opens a chat from a list page with a set of users by turning their user ids into chat open ids
 * and handing them to the platform's context menu plugin. getOpenIdString joins the open ids
 * returned by the org service into one comma-separated string. If any of those ids are blank, it
 * looks up the super administrator and shows an error asking the current user to contact them.
 * chatYZJ starts the chat only when at least one open id remains.
 */
package kd.pmc.pmps.formplugin.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

/**
 * 插件名：中心-通用-云之家通用类插件
 *
 */
public class YzjContextCommonPlugin extends AbstractListPlugin {

    //中心-通用发起云之家会话
    public void chatYZJ(List<Long> lstUserId) {
        String openId = this.getOpenIdString(lstUserId);
        //用户的openid不为空才发起会话。
        if (!StringUtils.isEmpty(openId)) {
            //引用云之家标准私聊会话功能
            YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
            // The helper plugin is given this view so that its chat call acts on the current page.
            yzj.setView(this.getView());
            Map<String, Object> mData = new HashMap<String, Object>();
            mData.put("openId", openId);// 向这些openId创建自己的群聊，格式要求为多个openId字符串用逗号隔开
            mData.put("userName", "");
            mData.put("chattype", "chat_pc");// chat_mobile标识移动端 chat_pc标识web页面，默认无此参数值如null或者为空时也认为是chat_pc
            yzj.yzjInterface("createAndChat", mData);

        }
    }

    // 获取用户对应的OpenId，可以批量获取。
    public String getOpenIdString(List<Long> lstUserId) {
        StringBuilder result = new StringBuilder();

        List<String> userOpenIdList = OrgViewServiceHelper.getOpenIdByUserId(lstUserId);
        if (!userOpenIdList.isEmpty()) {
            boolean isFirst = true;
            boolean hasEmptyOpenId = false;
            // Blank ids are skipped, and a comma goes only between kept values. For example, ["a",
            // "", "b"] gives "a,b" and sets hasEmptyOpenId.
            for (String openId : userOpenIdList) {
                //过滤掉为empty的Openid
                if (StringUtils.isEmpty(openId)) {
                    hasEmptyOpenId = true;
                    continue;
                } else if (isFirst) {
                    isFirst = false;
                    result.append(openId);
                } else {
                    result.append(',');
                    result.append(openId);
                }

            }
            if (hasEmptyOpenId) {
                this.getManagerInfo();
            }
        }
        return result.toString();

    }

    // 存在缺失的Openid时，查询超级管理员并提示当前用户联系管理员处理
    private void getManagerInfo() {
        // Zero marks that no administrator was found; otherwise it holds the user_id of the first
        // perm_admin row with admintype 1 and type "10".
        Long superAdminId = 0L;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryadmin", "perm_admin", "user_id",
                new QFilter[]{
                        new QFilter("admintype", "=", 1L),
                        new QFilter("type", "=", "10")}, null)) {
            if (ds.hasNext()) {
                superAdminId = ds.next().getLong("user_id");
            }
        }
        // With no administrator row, nothing is shown, even though blank open ids were found.
        if (Objects.equals(superAdminId, 0L)) {
            return;
        }

        // The error notification appears only when the administrator's bos_user record exists.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryuser", "bos_user", "name,phone,email",
                new QFilter[]{new QFilter("id", "=", superAdminId)}, null)) {
            if (ds.hasNext()) {
                Row next = ds.next();
                next.getString("name");
                next.getString("phone");
                next.getString("email");
                String notification = String.format(ResManager.loadKDString("当前选中的行存在云之家OpenID为空的用户，请联系管理员处理。", "YzjContextCommonPlugin_0",
                                "mmc-pmpd-formplugin", new Object[0]),
                        "(");

                this.getView().showErrorNotification(notification);

            }
        }
    }
}
