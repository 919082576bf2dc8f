package com.solvobex.solvobex.bean;

public class BlogPostItem extends PostItem {
    public String userid; // 博主id
    public String commentCount; // 评论数
    public String date; // 发表时间
    public String username; // 博主名字
    public String blogid;
    public String catid; // 文子类别id
    public String msg;
}
