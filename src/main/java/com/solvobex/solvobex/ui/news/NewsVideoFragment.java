/*
 * Shows video posts in a single-column list with pull-to-refresh and with more items loaded when
 * the list is scrolled to its end. onCreateView finds the views, wires the listeners and starts
 * the first fetch. Every fetch goes through fetchNewsVideos, whose Handler either replaces mItems
 * (first load or refresh) or appends to it (paging), then notifies the adapter. The inner
 * NewsVideoAdapter reads mItems directly. mCurrentIndex and mLastFetchIndex together stop the
 * scroll listener from requesting the same page twice.
 */
package com.solvobex.solvobex.ui.news;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.NewsVideoItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.NewsModel;
import com.solvobex.solvobex.ui.common.SLFragment;
import com.solvobex.solvobex.utils.LayoutParamUtils;
import com.solvobex.solvobex.utils.WindowUtils;
import com.solvobex.solvobex.widget.PostFooterView;
import com.solvobex.solvobex.widget.pulltorefresh.RefreshableView;

import java.util.ArrayList;

public class NewsVideoFragment extends SLFragment {

    /**
     * Null until the first successful fetch; the adapter reports 0 rows while it is null.
     */
    private ArrayList<NewsVideoItem> mItems;

    private LayoutInflater mInflater;
    private ListView mLV;
    private RefreshableView mRV;
    private ProgressBar mPB;
    private PostFooterView mFooterView;

    private NewsVideoAdapter mAdapter;
    private int mCurrentIndex = 0;
    /**
     * -1 means no page request is outstanding; otherwise it holds the item count at which the last
     * request was sent.
     */
    private int mLastFetchIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_news_video, container, false);
        mRV = (RefreshableView) view.findViewById(R.id.commonRV);
        mLV = (ListView) view.findViewById(R.id.commonLV);
        mPB = (ProgressBar) view.findViewById(R.id.commonPB);

        mFooterView = new PostFooterView(getContext());

        prepareRefreshViews();

        mAdapter = new NewsVideoAdapter();

        // The list has no adapter until this fetch succeeds, which the Handler uses to tell the
        // first load apart from later ones.
        fetchNewsVideos(true, false, null);

        return view;
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onShow() {

    }

    private void prepareRefreshViews() {
        // The pull header stays hidden until the first load ends, whether that load succeeds or
        // fails.
        mRV.setHeaderVisibility(View.INVISIBLE);
        mRV.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting both counters lets paging start again from the refreshed list.
                mCurrentIndex = 0;
                mLastFetchIndex = -1;
                fetchNewsVideos(false, true, null);
            }
        }, "video".hashCode());

        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the footer row arrive at position getCount and are ignored.
                if (position < mAdapter.getCount()) {
                    NewsVideoItem item = (NewsVideoItem) mAdapter.getItem(position);
                    // start a detail activity
                    Intent intent = new Intent(getContext(), NewsDetailActivity.class);
                    intent.putExtra(Constants.NEWS_DETAIL_POST_ID, item.postid);
                    intent.putExtra(Constants.NEWS_DETAIL_POST_CHANNEL, "video");
                    getContext().startActivity(intent);
                }
            }
        });

        mLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // view.getCount includes the footer, so this matches only when the footer is the
                // last row shown and scrolling has stopped.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE /* idle */
                && view.getLastVisiblePosition() == (view.getCount() - 1)) {
                    mCurrentIndex = mAdapter.getCount();
                    // With 15 items and mLastFetchIndex at -1, one request goes out with item 14's
                    // id and mLastFetchIndex becomes 15. Later stops at the bottom skip the fetch
                    // until the list grows or a failure resets the index to -1.
                    if (mLastFetchIndex != mCurrentIndex && mCurrentIndex > 0) {
                        NewsVideoItem lastItem = (NewsVideoItem) mAdapter.getItem(mAdapter.getCount() - 1);
                        fetchNewsVideos(false, false, lastItem.id);
                        mLastFetchIndex = mCurrentIndex;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * isCreate is true only for the first load and isRefetch only for a pull to refresh; lastId is
     * the last item's id when paging and null otherwise.
     */
    private void fetchNewsVideos(final boolean isCreate, final boolean isRefetch, String lastId) {
        NewsModel.fetchNewsVideos(getContext(), new Handler() {
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ArrayList<NewsVideoItem> items = (ArrayList<NewsVideoItem>) msg.obj;
                    // initial creation (after a failed one, the first refresh)
                    if (mLV.getAdapter() == null) {
                        mItems = items;
                        mLV.addFooterView(mFooterView);
                        mLV.setAdapter(mAdapter);
                        mPB.setVisibility(View.GONE);
                        mRV.setHeaderVisibility(View.VISIBLE);
                        mRV.finishRefreshing();
                    } else if (isRefetch) {
                        mItems = items;
                        mRV.finishRefreshing();
                    } else
                        mItems.addAll(items);

                    mAdapter.notifyDataSetChanged();
                } else {
                    // Only the first load and a refresh leave a header to close. Every failure
                    // clears mLastFetchIndex so a later bottom scroll can retry, and also hides
                    // the spinner.
                    if (isCreate || isRefetch) {
                        // error when performing initial creation/refetch
                        mRV.setHeaderVisibility(View.VISIBLE);
                        mRV.finishRefreshing();
                    }
                    mLastFetchIndex = -1;
                    mPB.setVisibility(View.GONE);
                }
            }
        }, lastId);
    }

    private class NewsVideoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New row views have their children looked up and sized once, then cached in a
            // ViewHolder tag; recycled views reuse that holder.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.view_news_video, parent, false);
                holder.iconIV = (ImageView) convertView.findViewById(R.id.newsVideoIconIV);
                // The icon is sized 18 by 18 and the preview frame full width by 190, both through
                // LayoutParamUtils.
                LinearLayout.LayoutParams params = LayoutParamUtils.linearLayoutParams(getContext(), 18, 18);
                holder.iconIV.setLayoutParams(params);

                View frameLayout = convertView.findViewById(R.id.newsVideoFL);
                params = LayoutParamUtils.linearLayoutParams(getContext(), ViewGroup.LayoutParams.MATCH_PARENT, 190);
                frameLayout.setLayoutParams(params);

                holder.previewIV = (ImageView) convertView.findViewById(R.id.newsVideoIV);

                holder.titleTV = (TextView) convertView.findViewById(R.id.newsVideoTitleTV);
                holder.titleTV.setTextSize(WindowUtils.getScalePX(getContext(), 17));

                holder.countTV = (TextView) convertView.findViewById(R.id.newsVideoCountTV);
                holder.countTV.setTextSize(WindowUtils.getScalePX(getContext(), 14));

                holder.lengthTV = (TextView) convertView.findViewById(R.id.newsVideoTimeTV);
                holder.lengthTV.setTextSize(WindowUtils.getScalePX(getContext(), 14));

                holder.commentTV = (TextView) convertView.findViewById(R.id.newsVideoCommentTV);
                holder.commentTV.setTextSize(WindowUtils.getScalePX(getContext(), 14));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            NewsVideoItem item = (NewsVideoItem) getItem(position);
            if (item != null) {
                // set picture
                if (TextUtils.isEmpty(item.img))
                    holder.previewIV.setImageResource(R.drawable.default_video);
                else
                    Picasso.with(getContext()).load(item.img).placeholder(R.drawable.default_video).into(holder.previewIV);
                holder.titleTV.setText(item.title);
                // view, video_length and comment are set as given, without formatting.
                holder.countTV.setText(item.view);
                holder.lengthTV.setText(item.video_length);
                holder.commentTV.setText(item.comment);
            }
            return convertView;
        }
    }

    /**
     * One holder per row view, kept in that view's tag.
     */
    private class ViewHolder {
        ImageView iconIV;
        ImageView previewIV;
        TextView titleTV;
        TextView countTV;
        TextView lengthTV;
        TextView commentTV;
    }
}
