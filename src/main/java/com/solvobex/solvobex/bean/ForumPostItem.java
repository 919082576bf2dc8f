package com.solvobex.solvobex.bean;

public class ForumPostItem {
    public String threadcode; // 节点号
    public String id; // flag
    public String title; // 标题
    public String username; // 最后回复人
    public String dateline; // 最后回复时间
    public String fid; // 顶级栏目
    public String subid; // 二级栏目id
    public String user_cid; // 回复数
    public String summary; // 摘要
    public String comments; // 评论数
    public String catId;

    public String postid; // 相当于新闻的postid
    public String basecode; // 相当于新闻的basecode
    public String view; // 相当于新闻的view
}
