package com.solvobex.solvobex.bean;

public class UserItem {
    public String userid;
    public String token;
    public String avatarUrl;
    public String blogName;
    public String totalView;
    public String blogid;
    public String gender;
    public String brief;
    public String name;
    public String catid;
    public String pagenum;
}
