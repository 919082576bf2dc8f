/*
 * Process-wide cache of news sections and forum sections; once a fetch succeeds, that list is kept
 * for the life of the process. Each fetch method either starts a request through the model classes
 * or, when the list is already held, posts a success callback to the calling thread's looper. The
 * lists are then read through the two getters. Each kind has a single listener slot, so only the
 * screen that set it last gets the callback.
 */
package com.solvobex.solvobex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solvobex.solvobex.bean.ForumSectionItem;
import com.solvobex.solvobex.bean.TitleItem;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.ForumModel;
import com.solvobex.solvobex.model.NewsModel;

import java.util.ArrayList;

/**
 * 缓存新闻栏目和论坛板块：取到一次后不再请求，之后直接从缓存回调
 */
public class SectionCacheUtil {

    private static SectionCacheUtil sInstance;

    private ArrayList<TitleItem> mNewsSectionItems;
    private ArrayList<ForumSectionItem> mForumSectionItems;
    private NewsSectionListener mNewsListener;
    private ForumSectionListener mForumListener;

    public static synchronized SectionCacheUtil instance() {
        if (sInstance == null) {
            sInstance = new SectionCacheUtil();
        }
        return sInstance;
    }

    public void setNewsSectionListener(NewsSectionListener listener) {
        mNewsListener = listener;
    }

    public void setForumSectionListener(ForumSectionListener listener) {
        mForumListener = listener;
    }

    public ArrayList<TitleItem> newsSectionItems() {
        return mNewsSectionItems;
    }

    public ArrayList<ForumSectionItem> forumSectionItems() {
        return mForumSectionItems;
    }

    public void fetchNewsSection(Context context) {
        if (mNewsSectionItems != null) {
            // Posting instead of calling directly makes the cached case asynchronous like the
            // network case, so the callback arrives only after fetchNewsSection returns; new
            // Handler() needs a Looper on the calling thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyNews(true);
                }
            });
            return;
        }
        NewsModel.fetchNewsType(context, new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                // A failed fetch stores nothing, so the next call to fetchNewsSection tries the
                // network again.
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    mNewsSectionItems = (ArrayList<TitleItem>) msg.obj;
                }
                // Success is reported whenever a list is held, so the outcome depends on the cache
                // and not only on this reply.
                notifyNews(mNewsSectionItems != null);
            }
        });
    }

    public void fetchForumSection(Context context) {
        if (mForumSectionItems != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyForum(true);
                }
            });
            return;
        }
        ForumModel.fetchSections(context, new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    mForumSectionItems = (ArrayList<ForumSectionItem>) msg.obj;
                }
                // Same rule as for news: the result reflects whether any forum list is cached.
                notifyForum(mForumSectionItems != null);
            }
        });
    }

    private void notifyNews(boolean success) {
        // With no listener set, a fetched list is still cached but no one is told.
        if (mNewsListener != null) {
            mNewsListener.onNewsSectionFetched(success);
        }
    }

    private void notifyForum(boolean success) {
        if (mForumListener != null) {
            mForumListener.onForumSectionFetched(success);
        }
    }

    public interface NewsSectionListener {
        void onNewsSectionFetched(boolean success);
    }

    public interface ForumSectionListener {
        void onForumSectionFetched(boolean success);
    }
}
