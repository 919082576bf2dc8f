/*
 * Shows a given list of comments with the rows that NewsCommentAdapter draws, handing the list
 * straight to the inherited item store.
 */
package com.solvobex.solvobex.ui.blog.mine;

import android.content.Context;

import com.solvobex.solvobex.bean.CommentItem;
import com.solvobex.solvobex.ui.news.NewsCommentAdapter;

import java.util.ArrayList;

/**
 * 博客最新评论，与新闻评论使用同样的列表行
 */
public class BlogCommentAdapter extends NewsCommentAdapter {

    public BlogCommentAdapter(Context context, ArrayList<CommentItem> items) {
        super(context);
        setItems(items);
    }
}
