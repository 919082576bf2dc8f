package com.solvobex.solvobex.bean;

public class MessageItem {

    public String postid; // 帖子号
    public String dateline; // 创建时间
    public String userid; // 用户id
    public String reply; // 回复
    public String username; // 用户名
    public String touserid; // 接收信息的用户id
    public String view; // 浏览数
    public String flag;
    public String content; // 状态为1时不存在
    public String title; // 状态为1时不存在

    public int unreadSize;
}
