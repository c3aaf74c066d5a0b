// Stand-in for the publisher SDK's signed-in user record; only the IdsLingdo stand-in fills it.
package com.ixlavik.lingdo.common.bean;

public class UserInfo {
    public String openId;
    public String gameId;
    public String sessionId;
}
