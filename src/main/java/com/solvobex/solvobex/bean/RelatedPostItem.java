package com.solvobex.solvobex.bean;

public class RelatedPostItem {
    public String subid;
    public String postid;
    public String title;
    public String datetime; // 后台给的字段有两个dateline和datetime，这个datetime跟PostItem的dateline一样
    public String author;
}
