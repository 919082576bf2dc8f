package com.solvobex.solvobex.bean;

public class BlogPostDetailItem extends PostDetailItem {
    public String avatarUrl; // 发帖人头像
    public String userid; // 发帖人id
    public String blogid;
}
