package com.solvobex.solvobex.bean;

public class BookmarkItem {

    public String name; // 取回书签的别名，例如IT资讯等
    public String id; // 用户书签的系统唯一标识
    public String url; // 需要后面加 ”&final=1&link=1的参数
    public String date; // 收藏日期(为YYYY-MM-DD格式)
}
