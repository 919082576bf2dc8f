package com.solvobex.solvobex.bean;

public class CommentItem {
    public String postid;
    public String replyCount; // 引用评论数
    public String avatarUrl;
    public String dateline;
    public String username;
    public String content;
}
