package com.solvobex.solvobex.bean;

import java.util.ArrayList;

// 新闻、论坛、文学的帖子基类
public class PostItem{
    public String title;
    public String postId;
    public String dateline;
    public ArrayList<String> images;
    public String count;
    public int type; // 帖子类型
}
