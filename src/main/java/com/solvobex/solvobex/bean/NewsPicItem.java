package com.solvobex.solvobex.bean;

public class NewsPicItem {
    public String id; // 新闻编号
    public String postid; // 帖子号
    public String datetime; // 日期
    public String img; // 图片，如有多张图片，其格式 为: img.type
    public String title; // 标题
    public String link; // 相关链接，外部文章的链接
    public String pic_height; //图片的高度
    public String comment; // 评论数，如果为n/a表示不需要评论
}
