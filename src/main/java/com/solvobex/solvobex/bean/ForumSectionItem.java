package com.solvobex.solvobex.bean;

import java.util.ArrayList;

public class ForumSectionItem {

    public static class ForumCategoryItem {
        public String subid;
        public String title;
        public boolean display; //是否默认显示在论坛主页上
    }

    public String sectionName;
    public int index; //板块索引
    public ArrayList<ForumCategoryItem> categories;
}
