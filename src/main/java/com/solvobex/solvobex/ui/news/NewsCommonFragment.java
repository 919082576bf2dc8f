/*
 * Shows the news list for one channel, with pull-to-refresh and loading of more posts when the
 * user scrolls to the end. setType must be called before the view is created, because onCreateView
 * fetches the first page for mType and the refresh listener is keyed on mType.hashCode(). The
 * first fetch that returns items attaches the footer and the adapter and reveals the refresh
 * header. A refresh resets the paging counters and replaces the list. Stopping at the bottom
 * fetches posts after the last post's id. mCurrentIndex and mLastFetchIndex together allow only
 * one load-more request per list size.
 */
package com.solvobex.solvobex.ui.news;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.PostItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.NewsModel;
import com.solvobex.solvobex.ui.common.SLFragment;
import com.solvobex.solvobex.widget.PostFooterView;
import com.solvobex.solvobex.widget.pulltorefresh.RefreshableView;

import java.util.ArrayList;

public class NewsCommonFragment extends SLFragment {

    private ListView mLV;
    private ProgressBar mPB;
    private RefreshableView mRV;
    private NewsListAdapter mAdapter;
    private String mType;
    private PostFooterView mFooterView;
    /**
     * List size recorded at the most recent bottom-reached scroll event.
     */
    private int mCurrentIndex = 0;
    /**
     * List size for which a load-more request was last issued. -1 means none, so the next stop at
     * the bottom fetches again.
     */
    private int mLastFetchIndex = -1;

    public void setType(String type) {
        this.mType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_pull_refresh, container,
                false);
        mRV = (RefreshableView) view.findViewById(R.id.commonRV);
        mLV = (ListView) view.findViewById(R.id.commonLV);
        mPB = (ProgressBar) view.findViewById(R.id.commonPB);
        mFooterView = new PostFooterView(getContext());
        prepareRefreshViews();
        mAdapter = new NewsListAdapter(getContext());
        // true marks the first load, so the handler attaches the footer and adapter only once.
        fetchNewsList(mType, true);
        return view;
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onShow() {

    }

    private void prepareRefreshViews() {
        // The header stays invisible while the progress bar covers the first load; the first
        // successful fetch makes it visible.
        mRV.setHeaderVisibility(View.INVISIBLE);
        mRV.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting both counters lets the next stop at the bottom load more even if the
                // refreshed list has the same size as before.
                mCurrentIndex = 0;
                mLastFetchIndex = -1;
                fetchNewsList(mType, false);
            }
        }, mType.hashCode());
        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions at or beyond the adapter's count belong to the footer view, which has
                // no post behind it.
                if (position < mAdapter.getCount()) {
                    PostItem item = (PostItem) mAdapter.getItem(position);
                    Intent intent = new Intent(getContext(),
                            NewsDetailActivity.class);
                    intent.putExtra(Constants.NEWS_DETAIL_POST_ID, item.postId);
                    intent.putExtra(Constants.NEWS_DETAIL_POST_CHANNEL, mType);
                    getContext().startActivity(intent);
                }
            }
        });
        mLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The footer counts as a row. With 20 posts plus the footer, getCount is 21,
                    // so the bottom is reached when position 20 is the last visible one.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        mCurrentIndex = mAdapter.getCount();
                        // Stops repeated idle stops at the same bottom from requesting the same
                        // page twice. After a 20-post list triggers a fetch, mLastFetchIndex is
                        // 20, and nothing more is requested until the list grows or a failure
                        // resets the guard. An empty successful page leaves the guard set.
                        if (mLastFetchIndex != mCurrentIndex) {
                            PostItem lastItem = (PostItem) mAdapter
                                    .getItem(mAdapter.getCount() - 1);
                            fetchMoreNewsList(mType, lastItem.postId);
                            mLastFetchIndex = mCurrentIndex;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void fetchNewsList(String type, final boolean isCreate) {
        NewsModel.fetchNewsList(getContext(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ArrayList<PostItem> items = (ArrayList<PostItem>) msg.obj;
                    if (items != null && !items.isEmpty()) {
                        mAdapter.setItems(items);
                        // The footer is added before setAdapter, which older platform versions
                        // require for footer views.
                        if (isCreate) {
                            mLV.addFooterView(mFooterView);
                            mLV.setAdapter(mAdapter);
                            mPB.setVisibility(View.GONE);
                            mRV.setHeaderVisibility(View.VISIBLE);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Ends the refresh animation and hides the spinner whatever the outcome: success,
                // failure or an empty result.
                mRV.finishRefreshing();
                mPB.setVisibility(View.GONE);
            }
        }, type);
    }

    private void fetchMoreNewsList(String type, String lastId) {
        mFooterView.updateText(true);
        NewsModel.fetchMoreNewsList(getContext(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ArrayList<PostItem> items = (ArrayList<PostItem>) msg.obj;
                    if (items != null && !items.isEmpty()) {
                        mAdapter.addItems(items);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // A failed request clears the guard, so the next stop at the bottom retries
                    // the same page.
                    mLastFetchIndex = -1;
                }
                // Resets the footer text that updateText(true) changed before the request, in
                // every outcome.
                mFooterView.updateText(false);
            }
        }, type, lastId);
    }
}
