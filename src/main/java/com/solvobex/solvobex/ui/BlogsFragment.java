/*
 * Shows a paged list of blog posts in a pull-to-refresh list. onCreateView builds the views and
 * asks BlogModel for the first page at offset 0. Pulling to refresh resets the offset and fetches
 * again. When the list comes to rest on its last row, the scroll listener asks for the next page,
 * starting at the adapter's current count. Each reply goes to a Handler that replaces the adapter
 * items when the offset is 0 and appends them otherwise. The adapter and footer are attached only
 * when the first non-empty page arrives, and the progress bar stays visible until then.
 */
package com.solvobex.solvobex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.BlogPostItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.BlogModel;
import com.solvobex.solvobex.ui.blog.BlogPostAdapter;
import com.solvobex.solvobex.ui.blog.BlogPostDetailActivity;
import com.solvobex.solvobex.ui.common.SLFragment;
import com.solvobex.solvobex.utils.LayoutParamUtils;
import com.solvobex.solvobex.utils.WindowUtils;
import com.solvobex.solvobex.widget.PostFooterView;
import com.solvobex.solvobex.widget.pulltorefresh.RefreshableView;

import java.util.ArrayList;

public class BlogsFragment extends SLFragment {
	
	private RefreshableView     mRV;
	private ListView            mLV;
	private ProgressBar         mPB;
	
	private BlogPostAdapter     mAdapter;
	private PostFooterView      mFooterView;
	
	/**
	 * Offset passed to the next fetch; 0 means the first page, whose reply replaces the list
	 * instead of appending to it.
	 */
	private int                 mStartIndex     = 0;
	/**
	 * Offset of the last request sent, so reaching the bottom again at the same item count does
	 * not ask for the same page twice; -1 means there is no such request, or it failed.
	 */
	private int                 mLastFetchIndex = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View      root;
		TextView  titleTV;
		View      blogfl;
		
		root            = inflater.inflate(R.layout.fragment_blogs_main, container, false);
		titleTV         = (TextView) root.findViewById(R.id.blotTitleBarTV);
		titleTV.setLayoutParams(LayoutParamUtils.relativeLayoutParams(getContext(),
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				RelativeLayout.CENTER_IN_PARENT));
		titleTV.setTextSize(WindowUtils.getScalePX(getContext(), 18));
		blogfl          = root.findViewById(R.id.blogWrapperView);
		mRV             = (RefreshableView) blogfl.findViewById(R.id.commonRV);
		mLV             = (ListView) blogfl.findViewById(R.id.commonLV);
		mPB             = (ProgressBar) blogfl.findViewById(R.id.commonPB);
		
		mFooterView     = new PostFooterView(getContext());
		mAdapter        = new BlogPostAdapter(getContext());
		
		prepareRefreshViews();
		fetchBlogsList(true, false);
		return root;
	}
	

	@Override
	public void onHide() {
		// nothing to do.
	}


	@Override
	public void onShow() {
		// nothing to do.
	}
	
	
	private void prepareRefreshViews()
	{
		// The refresh header stays invisible until the first fetch answers, while the progress bar
		// is showing.
		mRV.setHeaderVisibility(View.INVISIBLE);
		
		mRV.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Resetting both offsets makes the reply replace the whole list with a fresh first
				// page.
				mStartIndex     = 0;
				mLastFetchIndex = -1;
				fetchBlogsList(false, true);
			}
			
		}, getResources().getString(R.string.blog_main_title).hashCode());
		
		mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or past the adapter count belong to the footer view, so tapping the
				// footer opens nothing.
				if (position < mAdapter.getCount())
				{
					BlogPostItem item;
					Intent intent;
					
					item    = (BlogPostItem) mAdapter.getItem(position);
					intent  = new Intent(getContext(), BlogPostDetailActivity.class);
					
					intent.putExtra(Constants.BLOG_DETAIL_POST_ID, item.postId);
                    intent.putExtra(Constants.BLOG_DETAIL_POST_DATE, item.date);
					getContext().startActivity(intent);
				}
			}
			
		});
		
		mLV.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					if (view.getLastVisiblePosition() == view.getCount() - 1)
					{
						// The next page starts after the posts already loaded. For example, with
						// 20 posts it asks for offset 20, unless 20 is the last offset sent and
						// that request has not failed.
						mStartIndex = mAdapter.getCount();
						if (mLastFetchIndex != mStartIndex)
							fetchBlogsList(false, false);
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// nothing to do.
			}
		});
	}
	
	
	private void fetchBlogsList(final boolean isCreate, final boolean isRefetch)
	{
		BlogModel.fetchBlogs(getContext(), new Handler()
		{

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS)
				{
					ArrayList<BlogPostItem> items;
					
					items = (ArrayList<BlogPostItem>) msg.obj;
					if (items != null && !items.isEmpty())
					{
						if (mStartIndex == 0)
						{
							mAdapter.setItems(items);
						} else {
							mAdapter.addItems(items);
						}
						
						if (mLV.getAdapter() == null) // 第一次取到博文时（首次加载失败后也可能是下拉刷新）
						{
							// The footer is added before setAdapter, which older ListView versions
							// require.
							mLV.addFooterView(mFooterView);
							mLV.setAdapter(mAdapter);
							mPB.setVisibility(View.GONE);
							mRV.setHeaderVisibility(View.VISIBLE);
							mRV.finishRefreshing();
						} else if (isRefetch)
						{
							mRV.finishRefreshing();
						}
					
						mAdapter.notifyDataSetChanged();
					}
				} else {
					// Only the first load and a pull-to-refresh have a refresh state to close.
					// Resetting mLastFetchIndex lets the same page be requested again on the next
					// scroll to the bottom.
					if (isCreate || isRefetch)
					{
						mRV.setHeaderVisibility(View.VISIBLE);
						mRV.finishRefreshing();
					}
					mLastFetchIndex = -1;
				}
			}
			
		}, mStartIndex);
		
		// Recorded after the request is started; the handler puts it back to -1 if this request
		// fails.
		mLastFetchIndex = mStartIndex;
	}
}
