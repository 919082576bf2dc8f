/*
 * Shows picture posts in a two-column staggered list with pull-to-refresh and with more items
 * loaded when the list is scrolled to its end. onCreateView computes the column width, wires the
 * listeners and starts the first fetch. Every fetch goes through fetchPicNews, whose Handler
 * either replaces mItems (first load or refresh) or appends to it (paging). The inner adapter
 * reads mItems directly and sizes each picture from the width ratio. mCurrentIndex and
 * mLastFetchIndex keep the bottom-scroll listener from requesting the same page twice.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.squareup.picasso.Picasso;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.NewsPicItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.NewsModel;
import com.solvobex.solvobex.ui.common.SLFragment;
import com.solvobex.solvobex.utils.WindowUtils;
import com.solvobex.solvobex.widget.PostFooterView;
import com.solvobex.solvobex.widget.pulltorefresh.GridRefreshableView;

import java.util.ArrayList;

public class NewsPicFragment extends SLFragment {

    // responsive layout var
    private LayoutInflater mInflater;
    private float mRatio;
    private int mPicWidth;

    private ArrayList<NewsPicItem> mItems;

    private MultiColumnListView mLV;
    private GridRefreshableView mRV;
    private ProgressBar mPB;
    private PostFooterView mFooterView;

    private NewsPicAdapter mAdapter;

    private int mCurrentIndex = 0;
    /**
     * Holds the item count at which the last page request was sent; -1 means no request is
     * outstanding, so the next bottom scroll may fetch again.
     */
    private int mLastFetchIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
	mInflater = inflater;

	int winWidth = WindowUtils.getScreenWidth(getContext());
	// Two columns share the screen width less 32dp. For example, a screen 1080px wide at 3x
	// density gives (1080 - 96) / 2 = 492px per column, so mRatio, scaled against a base of 200,
	// is 2.46.
	mPicWidth = (winWidth - WindowUtils.dip2px(getContext(), 32)) / 2;
	mRatio = (float) mPicWidth / 200;

	View view = inflater.inflate(R.layout.fragment_news_pic, container, false);

	mRV = (GridRefreshableView) view.findViewById(R.id.picRV);
	mLV = (MultiColumnListView) view.findViewById(R.id.picLV);
	mPB = (ProgressBar) view.findViewById(R.id.picPB);

	mFooterView = new PostFooterView(getContext());

	prepareRefreshViews();

	mAdapter = new NewsPicAdapter();
	// The adapter is only attached when this first fetch succeeds; until then the progress bar
	// shows and the refresh header stays hidden.
	fetchPicNews(true, false, null);

	return view;
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onShow() {

    }

    private void prepareRefreshViews() {
	mRV.setHeaderVisibility(View.INVISIBLE);
	mRV.setOnRefreshListener(new GridRefreshableView.PullToRefreshListener() {
	    @Override
	    public void onRefresh() {
		mCurrentIndex = 0;
		mLastFetchIndex = -1;
		fetchPicNews(false, true, null);
	    }
	}, "pic".hashCode());

	mLV.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
		// Positions at or past getCount belong to the footer row, which has no item.
		if (position < mAdapter.getCount()) {
		    NewsPicItem item = (NewsPicItem) mAdapter.getItem(position);
		    // start a detail activity
		    Intent intent = new Intent(getContext(), NewsDetailActivity.class);
		    intent.putExtra(Constants.NEWS_DETAIL_POST_ID, item.postid);
		    intent.putExtra(Constants.NEWS_DETAIL_POST_CHANNEL, "pic");
		    getContext().startActivity(intent);
		}
	    }
	});

	mLV.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {
	    @Override
	    public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		// Matches only when scrolling has stopped with the very last row in view; view.getCount
		// includes the footer.
		if (scrollState == PLA_AbsListView.OnScrollListener.SCROLL_STATE_IDLE /* idle */
		&& view.getLastVisiblePosition() == (view.getCount() - 1)) {
		    mCurrentIndex = mAdapter.getCount();
		    // Skips the fetch when one was already sent at this item count, or when the list is
		    // empty. For example, with 20 items one request goes out with item 19's id. Further
		    // stops at the bottom then do nothing until the count changes or a failure resets
		    // mLastFetchIndex.
		    if (mLastFetchIndex != mCurrentIndex && mCurrentIndex > 0) {
			NewsPicItem lastItem = (NewsPicItem) mAdapter.getItem(mAdapter.getCount() - 1);
			fetchPicNews(false, false, lastItem.id);
			mLastFetchIndex = mCurrentIndex;
		    }
		}
	    }

	    @Override
	    public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	    }
	});
    }

    /**
     * isCreate is true only for the first load and isRefetch only for a pull to refresh; lastId is
     * the last item's id when paging and null otherwise.
     */
    private void fetchPicNews(final boolean isCreate, final boolean isRefetch, String lastId) {
	NewsModel.fetchPicNews(getContext(), new Handler() {
	    @SuppressWarnings("unchecked")
	    public void handleMessage(Message msg) {
		if (msg.arg1 == MobileWebApi.SUCCESS) {
		    ArrayList<NewsPicItem> items = (ArrayList<NewsPicItem>) msg.obj;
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
		    // Only create and refresh failures leave a header to close; every failure resets
		    // mLastFetchIndex so a later bottom scroll can retry.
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

    private class NewsPicAdapter extends BaseAdapter {

	private class ViewHolder {
	    ImageView picIV;
	    TextView picTV;
	    ProgressBar picPB;
	}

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
	    ViewHolder holder = null;
	    if (convertView == null) {
		holder = new ViewHolder();

		convertView = mInflater.inflate(R.layout.view_news_pic, parent, false);
		holder.picIV = (ImageView) convertView.findViewById(R.id.picNewsIV);

		holder.picTV = (TextView) convertView.findViewById(R.id.picNewsTV);
		holder.picTV.setTextSize(WindowUtils.getScalePX(getContext(), 16));
		holder.picPB = (ProgressBar) convertView.findViewById(R.id.picNewsPB);
		convertView.setTag(holder);
	    } else {
		holder = (ViewHolder) convertView.getTag();
	    }

	    NewsPicItem item = (NewsPicItem) getItem(position);
	    if (item != null) {
		// set picture
		final ProgressBar pb = holder.picPB;
		// The bar shows while Picasso loads and is hidden on success or on error; pb is captured
		// as final so the callback hides this row's own bar.
		pb.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(item.img)) {
		    holder.picIV.setImageResource(R.drawable.default_video);
		    pb.setVisibility(View.GONE);
		} else {
		    Picasso.with(getContext()).load(item.img).into(holder.picIV, new com.squareup.picasso.Callback.EmptyCallback() {
			@Override
			public void onSuccess() {
			    pb.setVisibility(View.GONE);
			}

			@Override
			public void onError() {
			    pb.setVisibility(View.GONE);
			}
		    });
		}
		// resize picture
		int height = Integer.valueOf(item.pic_height);
		height = (int) (mRatio * height);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mPicWidth, height);
		holder.picIV.setLayoutParams(params);

		// set title
		holder.picTV.setText(item.title);
	    }

	    return convertView;
	}
    }
}
