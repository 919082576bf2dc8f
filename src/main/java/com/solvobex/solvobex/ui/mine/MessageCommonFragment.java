/*
 * Loads one tab's messages page by page into a list with pull-to-refresh. A page counter, a
 * has-more flag and an in-flight flag are shared by the first load, the refresh gesture, the
 * return from the detail screen and the scroll-to-bottom trigger, all of which go through
 * fetchMessages. The first load and a refresh replace the list and push the first item's unread
 * count to MessageWatcher, while later pages are appended. The tab's type is read from the host
 * cast to MessageActivity.
 */
package com.solvobex.solvobex.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.MessageItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.ProfileModel;
import com.solvobex.solvobex.ui.common.SLFragment;
import com.solvobex.solvobex.utils.MessageWatcher;
import com.solvobex.solvobex.widget.pulltorefresh.RefreshableView;

import java.util.ArrayList;

public class MessageCommonFragment extends SLFragment {

    private ListView mLV;
    private ProgressBar mPB;
    private RefreshableView mRV;
    private MessageAdapter mAdapter;

    /**
     * Page index for the next request; starts at 0 and rises by one after each page whose status
     * says more exist.
     */
    private int mCurrentIndex;
    /**
     * Once false, fetchMessages does nothing until a refresh or a return from the detail screen
     * sets it back to true.
     */
    private boolean mHasMore;
    /**
     * Keeps the scroll trigger from sending a second page request while one is pending.
     */
    private boolean mIsLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        mRV = (RefreshableView) view.findViewById(R.id.commonRV);
        mLV = (ListView) view.findViewById(R.id.commonLV);
        mPB = (ProgressBar) view.findViewById(R.id.commonPB);
        mAdapter = new MessageAdapter(getContext());
        mLV.setAdapter(mAdapter);
        mLV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mLV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mLV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        mHasMore = true;
        mCurrentIndex = 0;
        prepareRefreshViews();
        // First load: replaces the list, hides the progress bar and reveals the refresh header.
        fetchMessages(true, false);
        return view;
    }

    /**
     * prepare refresh
     */
    private void prepareRefreshViews() {
        // The refresh header stays hidden until the first load answers, whether it succeeds or
        // not.
        mRV.setHeaderVisibility(View.INVISIBLE);
        mRV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MessageActivity activity = (MessageActivity) getActivity();
                // The tab type's hash code goes in as the listener's second argument, so the two
                // tab fragments register with different values.
                mRV.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A refresh restarts paging from page 0 and replaces the list instead of
                        // appending to it.
                        mHasMore = true;
                        mCurrentIndex = 0;
                        fetchMessages(false, true);
                    }
                }, activity.getCurrentTabType().hashCode());
            }
        });
        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageItem item = (MessageItem) mAdapter.getItem(position);
                Intent intent = new Intent(getContext(), MessageDetailActivity.class);
                intent.putExtra(Constants.MESSAGE_DETAIL_POST_ID, item.postid);
                // Request code 0x1012 is matched in onActivityResult below.
                startActivityForResult(intent, 0x1012);
            }
        });
        mLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Asks for the next page when scrolling stops with the last row visible and no
                // request pending; fetchMessages itself does nothing once mHasMore is false.
                if (scrollState == SCROLL_STATE_IDLE && !mIsLoading
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    fetchMessages(false, false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MessageDetailActivity sets RESULT_OK whenever it was given a post id, so coming back
        // from a message reloads the first page.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0x1012) {
                mHasMore = true;
                mCurrentIndex = 0;
                fetchMessages(false, true);
            }
        }
    }

    /**
     * fetch the messages
     */
    private void fetchMessages(final boolean isCreate, final boolean isRefetch) {
        if (mHasMore) {
            MessageActivity activity = (MessageActivity) getActivity();
            // Falls back to "unread" when the fragment is no longer attached.
            String type = "unread";
            if (activity != null) {
                type = activity.getCurrentTabType();
            }
            // Cleared in the handler on both success and failure, so a failed page can be retried
            // by scrolling again.
            mIsLoading = true;
            ProfileModel.fetchMessages(getContext(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    mIsLoading = false;
                    // arg2 carries the paging status, compared with POST_RETURN_HAS_MORE below.
                    int status = msg.arg2;
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        ArrayList<MessageItem> items = (ArrayList<MessageItem>) msg.obj;
                        if (isCreate || isRefetch) {
                            if (items == null || items.isEmpty()) {
                                MessageWatcher.instance().setMessageCount(0);
                            } else {
                                // The unread count is read from the first item only; an empty or
                                // null result sets it to zero.
                                MessageItem infoItem = items.get(0);
                                MessageWatcher.instance().setMessageCount(infoItem.unreadSize);
                            }
                            mAdapter.setItems(items);
                            mPB.setVisibility(View.GONE);
                            mRV.setHeaderVisibility(View.VISIBLE);
                            mRV.finishRefreshing();
                        } else {
                            mAdapter.addItems(items);
                        }
                        mAdapter.notifyDataSetChanged();
                        // Example: after page 0 answers with the has-more status, mCurrentIndex
                        // becomes 1 and the next scroll asks for page 1; any other status stops
                        // paging.
                        if (Constants.POST_RETURN_HAS_MORE == status) {
                            mCurrentIndex++;
                        } else {
                            mHasMore = false;
                        }
                    } else {
                        // When a first load or a refresh fails, the progress and refresh UI are
                        // still closed and the count is reset; a failed later page changes
                        // nothing.
                        if (isCreate || isRefetch) {
                            mPB.setVisibility(View.GONE);
                            mRV.setHeaderVisibility(View.VISIBLE);
                            mRV.finishRefreshing();
                            MessageWatcher.instance().setMessageCount(0);
                        }
                    }
                }
            }, mCurrentIndex, type);
        }
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }
}
