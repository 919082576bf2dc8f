package com.solvobex.solvobex.bean;

import java.util.ArrayList;

// 新闻、论坛、文学的帖子详情基类
public class PostDetailItem {
    public String basecode;
    public String author;
    public String datetime; // 发表时间
    public String title;
    public String postid;
    public String content;
    public String replyCount; // 评论数量
    public String count; // 浏览数
    public String url;
    public ArrayList<RelatedPostItem> relates; // 相关文章列表
    public ArrayList<CommentItem> comments;

}
