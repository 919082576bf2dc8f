package com.solvobex.solvobex.bean;

public class ForumPostDetailItem extends PostDetailItem {
    public String userid;
    public String threadcode;
    public String blogid;
}
