package com.solvobex.solvobex.bean;

import java.util.ArrayList;

public class BlogMineCategoryItem {

    public static class BlogCategoryItem {
        public String title;
        public String catid;
        public String count;
    }

    public ArrayList<BlogCategoryItem> items;
}
