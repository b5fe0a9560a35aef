/*
 * A mutable bean of six strings describing a signed-in player, built through setters and handed to
 * onLoginSuccess. Every field stays null until set, so a reader cannot assume any of them is
 * present; GameActivity only prints the user name and id.
 */
package com.lorvania.sdkv5.model;

/**
 * The signed-in player handed to the game. The package name tells which app the login belongs to.
 */
public class LorvaniaLoginResult {
    /**
     * Holds a credential, so take care where it is printed or logged.
     */
    private String accessToken;
    private String email;
    /**
     * Free text: no fixed set of login types is enforced here.
     */
    private String loginType;
    private String userId;
    private String userName;
    private String packageName;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
