/*
 * Shows one page of posts for a subsection and a type. The view is built in onCreateView, but the
 * first fetch waits for the first global layout. At that point it reads the sub id from the host
 * ForumPostActivity and wires up pull-to-refresh, item clicks and scroll-to-end paging. Each load
 * goes through ForumModel.fetchPosts with a Handler. The two flags of fetchPosts decide whether
 * the result sets up the list on the first load, replaces it on a pull refresh, or is appended as
 * the next page, which is requested by the last post's id. mCurrentIndex and mLastFetchIndex stop
 * the same page from being requested twice for one list length.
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.ForumPostItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.ForumModel;
import com.solvobex.solvobex.ui.common.SLFragment;
import com.solvobex.solvobex.widget.PostFooterView;
import com.solvobex.solvobex.widget.pulltorefresh.RefreshableView;

import java.util.ArrayList;

public class ForumPostFragment extends SLFragment {

    private RefreshableView mRV;
    private PostFooterView mFooterView;
    private ProgressBar mPB;
    private ListView mLV;
    private ForumIndexPostAdapter mAdapter;

    private String mSubId;
    private String mType;

    /**
     * mCurrentIndex is the item count when paging fires. mLastFetchIndex is the count at the last
     * page request, with -1 meaning none; it is reset on refresh and on any failed load, so that
     * the page can be requested again.
     */
    private int mCurrentIndex = 0;
    private int mLastFetchIndex = -1;

    /**
     * Called by the pager adapter right after construction. onCreateView reads the type back from
     * the arguments, not from the field.
     */
    public void setType(String type) {
        mType = type;
        Bundle args = new Bundle();
        args.putString("type", type); // 页面恢复时随碎片一起恢复
        setArguments(args);
    }

    public String getType(){
        return mType;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Throws if setType was never called, since the arguments bundle is only created there.
        mType = getArguments().getString("type");
        final View view = inflater.inflate(R.layout.layout_pull_refresh, container, false);
        view.setBackgroundColor(getResources().getColor(R.color.white));
        mRV = (RefreshableView) view.findViewById(R.id.commonRV);
        mLV = (ListView) view.findViewById(R.id.commonLV);
        mPB = (ProgressBar) view.findViewById(R.id.commonPB);
        mFooterView = new PostFooterView(getContext());
        mAdapter = new ForumIndexPostAdapter(getContext());
        mLV.setAdapter(mAdapter);
        // The listener removes itself on its first call, so setup and the first fetch run once per
        // created view. The SDK check picks the removal method that the device has.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The host must be a ForumPostActivity, or this cast fails.
                mSubId = ((ForumPostActivity) getActivity()).subId();
                prepareRefreshViews();
                // First load: no last id, isCreate set.
                fetchPosts(null, true, false);
            }
        });
        return view;
    }

    public void forceRefresh() {
        forceFetchPosts();
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onShow() {

    }

    private void prepareRefreshViews() {
        // Listener id is the hash of sub id plus type. For example, sub id "12" and type "sticky"
        // give "12sticky".hashCode().
        String uniqueStr = mSubId + mType;
        // Stays hidden until the first load finishes, success or failure, and fetchPosts makes it
        // visible.
        mRV.setHeaderVisibility(View.INVISIBLE);
        mRV.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh clears both paging counters, then reloads from the first page and
                // replaces the items.
                mCurrentIndex = 0;
                mLastFetchIndex = -1;
                fetchPosts(null, false, true);
            }
        }, uniqueStr.hashCode());

        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Skips the footer row, which sits at the position equal to the item count. With
                // 20 posts, a tap at position 20 is ignored.
                if (position < mAdapter.getCount()) {
                    ForumPostItem item = (ForumPostItem) mAdapter.getItem(position);
                    Intent intent = new Intent(getContext(), ForumDetailActivity.class);
                    intent.putExtra(Constants.FORUM_DETAIL_POST_ID, item.postid);
                    intent.putExtra(Constants.FORUM_DETAIL_POST_SUBID, mSubId);
                    getContext().startActivity(intent);
                }
            }
        });

        mLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    // Fires when scrolling stops with the last row visible. Once the footer has
                    // been added, the footer is that last row, because the list's count includes
                    // it.
                    if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                        mCurrentIndex = mAdapter.getCount();
                        // With 20 posts loaded, mCurrentIndex becomes 20. If the last request was
                        // also made at 20, nothing happens; otherwise it fetches after item 19's
                        // post id and records 20. The > 0 check keeps getItem(-1) from being
                        // called on an empty list.
                        if (mLastFetchIndex != mCurrentIndex && mCurrentIndex > 0) {
                            ForumPostItem lastItem = (ForumPostItem) mAdapter.getItem(mAdapter.getCount() - 1);
                            fetchPosts(lastItem.postid, false, false);
                            // Recorded as soon as the request is sent, so a second scroll stop
                            // before the reply does not repeat it. If a page adds no items the
                            // count does not change, and paging stays idle until a refresh or a
                            // failure resets it.
                            mLastFetchIndex = mCurrentIndex;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Reloads from the start with the literal type "all" and replaces the items, whatever mType
     * is. On success only the items change, and the paging counters keep their values.
     */
    private void forceFetchPosts(){
        ForumModel.fetchPosts(getContext(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // On success msg.obj is cast to the post list without a check.
                    ArrayList<ForumPostItem> items = (ArrayList<ForumPostItem>) msg.obj;
                    mAdapter.setItems(items);
                    mRV.finishRefreshing();
                    mAdapter.notifyDataSetChanged();
                } else {
                    mRV.setHeaderVisibility(View.VISIBLE);
                    mRV.finishRefreshing();
                    mLastFetchIndex = -1;
                }
            }
        }, mSubId, null, "all");
    }

    private void fetchPosts(String lastId, final boolean isCreate, final boolean isRefetch) {
        String type = null;
        // The "all" page sends a null type to ForumModel, and every other page sends its own type
        // string.
        if (!mType.equals("all")) {
            type = mType;
        }
        ForumModel.fetchPosts(getContext(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ArrayList<ForumPostItem> items = (ArrayList<ForumPostItem>) msg.obj;
                    if (isCreate) {
                        mAdapter.setItems(items);
                        // The footer is added only on the first load. The adapter is then set
                        // again so the ListView wraps it with the footer, because older platforms
                        // throw when a footer is added after setAdapter.
                        mLV.addFooterView(mFooterView);
                        mLV.setAdapter(mAdapter);
                        mPB.setVisibility(View.GONE);
                        mRV.setHeaderVisibility(View.VISIBLE);
                        mRV.finishRefreshing();
                    } else if (isRefetch) {
                        mAdapter.setItems(items);
                        mRV.finishRefreshing();
                    } else { // loading the next page: append to the current items
                        // Appends to the list created by setItems on the first load.
                        mAdapter.addItems(items);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // A failed page load leaves the views as they are. Every failure clears
                    // mLastFetchIndex so that the next scroll stop can retry.
                    if (isCreate || isRefetch) {
                        mPB.setVisibility(View.GONE);
                        mRV.setHeaderVisibility(View.VISIBLE);
                        mRV.finishRefreshing();
                    }
                    mLastFetchIndex = -1;
                }
            }
        }, mSubId, lastId, type);
    }

}
