package com.zaltanix.comsdk;

/**
 * Plain holder for the role data reported to the channel SDK; every field is a string and is
 * filled only by SdkManager.setUserInfo.
 */
public class PlayerInfo {
    public String userInfoType;  // 上报类型
    public String serverId;      // 服务器id
    public String serverName;    // 服务器名
    public String roleId;        // 角色id
    public String userName;      // 角色名
    public String vip;           // vip等级
    public String level;         // 游戏等级
    public String money;         // 剩余游戏币
    public String coin;          // 剩余充值币
    public String guildId;       // 公会id
    public String guildName;     // 公会名
    public String createTime;    // 创建时间
}
