/*
 * Mutable record of a user's access token and name, both null until set; the text form puts them
 * on two lines and prints null as empty.
 */
package com.zenlavik.fnmulticam.live.model;

public class Account {
    private String accessToken,userName;

    public Account(){
        accessToken = null;
        userName = null;
    }

    public String getUserName() {
        return userName;
    }

    public void setAccessToken(String accessToken){
        this.accessToken = accessToken;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        return "AccessToken : "+(accessToken != null ? accessToken : "")+"\n"+
                "UserName : "+(userName != null ? userName : "");
    }
}
