/*
 * Shows recommended forum posts split into tabs, with pull-to-refresh. ForumModel.fetchIndexPosts
 * returns a list of post lists, and mCurrentIndex picks which inner list the single ListView
 * adapter shows. Setup waits for the refreshable view's first global layout, then shows its
 * header, wires the listeners and loads. A tab click switches the index, shows that tab's divider
 * and hides the previous one. Tapping a post opens ForumDetailActivity with its postid and subid.
 */
package com.solvobex.solvobex.ui.forum;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.ForumPostItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.ForumModel;
import com.solvobex.solvobex.ui.common.SLFragment;
import com.solvobex.solvobex.widget.pulltorefresh.RefreshableView;

import java.util.ArrayList;

/**
 *
 * display the recommended posts grouped in tabs
 * clicking a post opens its details
 */

public class ForumIndexFragment extends SLFragment {
    private LinearLayout mPostLL, mTabLL;
    private ProgressBar mPB;
    /**
     * The outer index is the tab index. It is null until the first successful fetch, and tab
     * clicks are ignored until then.
     */
    private ArrayList<ArrayList<ForumPostItem>> mItems;
    /**
     * Three divider views, indexed the same way as the tabs and mItems.
     */
    private ArrayList<View> mDividers;
    /**
     * -1 means no tab has been shown yet, so there is no earlier divider to hide.
     */
    private int mLastIndex = -1;
    private int mCurrentIndex = 0;
    private RefreshableView mRV;
    private ListView mListView;
    private ForumIndexPostAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_forum_index, container, false);
        mRV = mainView.findViewById(R.id.forumIndexRV);
        mPostLL = mainView.findViewById(R.id.forumIndexLL);
        mTabLL = mainView.findViewById(R.id.forumIndexTabLL);
        mPB = mainView.findViewById(R.id.forumIndexPB);
        mListView = mainView.findViewById(R.id.forumIndexLV);

        mDividers = new ArrayList<>();
        mDividers.add(mainView.findViewById(R.id.forumIndexTab1));
        mDividers.add(mainView.findViewById(R.id.forumIndexTab2));
        mDividers.add(mainView.findViewById(R.id.forumIndexTab3));

        mAdapter = new ForumIndexPostAdapter(getContext());
        mListView.setAdapter(mAdapter);

        // The listener removes itself, so setup and the first load run once, after the view has a
        // size. Older platforms only have removeGlobalOnLayoutListener.
        mRV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    mRV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else{
                    mRV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                mRV.setHeaderVisibility(View.VISIBLE);
                prepareListener();
                fetchIndexPosts();
            }
        });

        return mainView;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
    }

    public void setListItems(ArrayList<ForumPostItem> items){
        // Scrolls back to the top before the new items are swapped in, so a switched tab starts at
        // its first post.
        mListView.setSelection(0);
        mListView.setSelectionAfterHeaderView();
        mListView.smoothScrollToPosition(0);
        mAdapter.setItems(items);
        mAdapter.notifyDataSetChanged();
    }

    private void fetchIndexPosts(){
        mPB.setVisibility(View.VISIBLE);
        // The post area is hidden during the first load and shown again whether or not the fetch
        // succeeds.
        mPostLL.setVisibility(View.GONE);

        ForumModel.fetchIndexPosts(getContext(), new Handler(){
            public void handleMessage(Message msg){
                if(msg.arg1 == MobileWebApi.SUCCESS){
                    mItems = (ArrayList<ArrayList<ForumPostItem>>)msg.obj;
                    updateCurrentTabContent();
                }

                mPostLL.setVisibility(View.VISIBLE);
                mPB.setVisibility(View.GONE);
                mRV.finishRefreshing();
            }
        });
    }

    private void prepareListener(){
        //refresh post
        mRV.setOnRefreshListener(new RefreshableView.PullToRefreshListener(){
            public void onRefresh(){
                // A pull refresh reloads every tab but redraws only the current one. The progress
                // bar is not shown, and the refresh header is finished on success or failure.
                ForumModel.fetchIndexPosts(getContext(), new Handler(){
                    public void handleMessage(Message msg){
                        if(msg.arg1 == MobileWebApi.SUCCESS){
                            mItems = (ArrayList<ArrayList<ForumPostItem>>)msg.obj;
                            updateCurrentTabContent();
                        }
                        mRV.finishRefreshing();
                    }
                });
            }
        }, getResources().getString(R.string.forum_recommend_title).hashCode());

        //click list item, switch to details activity
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The clicked position is passed to the adapter as is.
                ForumPostItem item = (ForumPostItem)mAdapter.getItem(position);
                Intent intent = new Intent(getContext(), ForumDetailActivity.class);
                intent.putExtra(Constants.FORUM_DETAIL_POST_ID, item.postid);
                intent.putExtra(Constants.FORUM_DETAIL_POST_SUBID, item.subid);
                getContext().startActivity(intent);
            }
        });

        // Each tab child's index becomes its tag and is also used to index mItems and mDividers.
        for(int i=0;i != mTabLL.getChildCount();++i){
            View view = mTabLL.getChildAt(i);
            view.setTag(i);
            view.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    if(mItems != null){
                        // For example, going from tab 0 to tab 2 shows divider 2, then
                        // updateCurrentTabContent hides divider 0 and records 2 as the last index.
                        mCurrentIndex = (int)v.getTag();
                        mDividers.get(mCurrentIndex).setVisibility(View.VISIBLE);
                        updateCurrentTabContent();
                    }
                }
            });
        }
    }

    private void updateCurrentTabContent(){
        setListItems(mItems.get(mCurrentIndex));
        // The previous divider is hidden only when a tab was shown before and it differs from the
        // current one. Re-tapping the same tab keeps its divider visible.
        if(-1 != mLastIndex && mLastIndex != mCurrentIndex){
            mDividers.get(mLastIndex).setVisibility(View.GONE);
        }

        mLastIndex = mCurrentIndex;
    }
}
