package com.solvobex.solvobex.bean;

public class TitleItem {
    public String name; // 栏目名
    public String channel; // 栏目所对应的频道名
}
