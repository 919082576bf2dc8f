/*
 * Shows forum sections as a row of scrollable title tabs above a ViewPager, with an expandable
 * grid that lists the same sections. onCreateView registers with the shared SectionCacheUtil and
 * asks it for the sections. The callback either takes the cached list or, on failure, fetches the
 * sections through ForumModel. Both paths build the tabs, the pager adapter and the grid adapter
 * from mSectionItems. Tab taps, grid taps and swipes all select a pager page, and the page
 * listener then scrolls the tab strip so the selected title is visible and moves the highlight.
 * While the fragment is shown it watches the back key, so back first closes an open grid.
 */
package com.solvobex.solvobex.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.ForumSectionItem;
import com.solvobex.solvobex.common.adapter.ExpandOptionAdapter;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.ForumModel;
import com.solvobex.solvobex.ui.common.SLFragment;
import com.solvobex.solvobex.ui.forum.ForumSlidePagerAdapter;
import com.solvobex.solvobex.utils.AppBackWatcher;
import com.solvobex.solvobex.utils.PixelConverter;
import com.solvobex.solvobex.utils.SectionCacheUtil;
import com.solvobex.solvobex.utils.WindowUtils;
import com.solvobex.solvobex.widget.OverlapView;

import java.util.ArrayList;

public class ForumFragment extends SLFragment implements AppBackWatcher.BackPressListener,
		SectionCacheUtil.ForumSectionListener {
	private HorizontalScrollView          mScrollView;
	private LinearLayout                  mTitleMainLL;
	private LinearLayout                  mTitleLL;
	private ViewPager                     mForumVP;
	private PagerAdapter                  mAdapter;
	
	private ImageView                     mMoreIV;
	private FrameLayout                   mOverlapFL;
	private OverlapView                   mMoreOV;
	private GridView                      mMoreGV;
	
	/**
	 * Sections on screen. The tabs, pager pages and grid entries share this order, so a position
	 * in any of them is an index into this list.
	 */
	private ArrayList<ForumSectionItem>   mSectionItems;
	private ExpandOptionAdapter           mExpandAdapter;
	private SectionCacheUtil              mCacheUtl;
	private LayoutInflater                mInflater;
	
	/**
	 * Index of the highlighted tab, kept in step with the pager's current page.
	 */
	private int                           mLastSelectedIndex   = 0;
	private boolean                       mIsMoreExpanded      = false;
	/**
	 * Width in pixels of the first tab, measured after layout. The scroll arithmetic multiplies an
	 * index by it, treating every tab as this wide.
	 */
	private int                           mTitleChildWidth     = 0;
	private int                           mTitleScrollWidth    = 0;
	/**
	 * Visible width of the tab strip: the title bar width minus the more-button and a 20dp margin.
	 */
	private int                           mTitleWidth          = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater       = inflater;
		View     root = inflater.inflate(R.layout.fragment_forum_main, container, false);
		mScrollView     = (HorizontalScrollView) root.findViewById(R.id.forumScrollView);
		mTitleMainLL    = (LinearLayout) root.findViewById(R.id.forumTitlebarLL);
		mTitleLL        = (LinearLayout) root.findViewById(R.id.forumTitleLL);
		mForumVP        = (ViewPager) root.findViewById(R.id.forumVP);
		mMoreIV         = (ImageView) root.findViewById(R.id.forumMoreIV);
		mOverlapFL      = (FrameLayout) root.findViewById(R.id.forumOverlapFL);
		mMoreOV         = (OverlapView) root.findViewById(R.id.forumMoreOV);
		mMoreGV         = (GridView) root.findViewById(R.id.forumMoreCataGV);
		
		prepareViewListeners();
		initSectionCache();
		mCacheUtl.fetchForumSection(getContext());
		return root;
	}
	
	
	@Override
	public void onHide() {
		// Back-key watching is started in onShow and stopped here, which ties it to this fragment
		// being shown.
		AppBackWatcher.instance().stopWatch();
	}


	@Override
	public void onShow() {
		AppBackWatcher.instance().startWatch(this);
	}
	
	
	private void initSectionCache()
	{
		// The listener is set before onCreateView calls fetchForumSection, so the result callback
		// reaches this fragment.
		mCacheUtl = SectionCacheUtil.instance();
		mCacheUtl.setForumSectionListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mCacheUtl.setForumSectionListener(null); // 单例不再留着这个碎片
	}
	

	private void prepareViewListeners()
	{
		mMoreIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onForumMoreClicked();
			}
		});
		
		
		mMoreOV.setOverlapListener(new OverlapView.HideOverlapListener() {
			
			@Override
			public void onOverlapHided() {
				// Tapping the overlay closes the grid through the same toggle as the more-button,
				// and only if the grid is open.
				if (mIsMoreExpanded)
					onForumMoreClicked();
			}
		});
		
		
		mForumVP.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Example: with 100px tabs, a 300px visible width and scrollX 0, selecting page 3
				// gives start 300 and end 400. Since 400 > 300, the strip scrolls to 300. A tab
				// that already lies fully inside the window leaves the scroll where it is.
				int   scrollX                     = mScrollView.getScrollX();
				int   rightViewScrollPosition     = scrollX + mTitleWidth;
				int   currentEndPosition          = (position + 1) * mTitleChildWidth;
				int   currentStartPosition        = position * mTitleChildWidth;
				
				if (currentEndPosition > rightViewScrollPosition ||
						currentStartPosition < scrollX)
				{
					mScrollView.scrollTo(mTitleChildWidth * position, 0);
				}
				
				changeCurrentSelect(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		mMoreGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mIsMoreExpanded)
				{
					// Closes the grid directly, because the state is known to be open.
					mIsMoreExpanded = !mIsMoreExpanded;
					mMoreIV.setImageResource(R.drawable.downarrows);
					mOverlapFL.setVisibility(View.GONE);
				}
				
				// Re-selecting the current section does nothing. Other positions go through the
				// pager, whose listener updates the tab scroll and highlight.
				if (position != mLastSelectedIndex)
				{
					mForumVP.setCurrentItem(position);
				}
			}
		});
	}
	
	
	private void onForumMoreClicked()
	{
		// No grid adapter exists before the sections load, so until then the more-button does
		// nothing.
		if (mExpandAdapter != null) {
			mIsMoreExpanded = !mIsMoreExpanded;
			mMoreIV.setImageResource(mIsMoreExpanded ? R.drawable.uparrows : R.drawable.downarrows);
			if (mIsMoreExpanded)
			{
				mOverlapFL.setVisibility(View.VISIBLE);
				// The grid is told the current section each time it opens, because the page may
				// have changed while it was closed.
				mExpandAdapter.setCurrentIndex(mLastSelectedIndex);
				mExpandAdapter.notifyDataSetChanged();
			} else {
				mOverlapFL.setVisibility(View.GONE);
			}
		}
	}
	
	
	private void fetchForumType()
	{
		ForumModel.fetchSections(getContext(), new Handler()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS && isAdded()) // 离开后才到的回复不再处理
				{
					// A failed or empty reply leaves the screen as it was, and this handler does
					// not retry.
					mSectionItems = (ArrayList<ForumSectionItem>) msg.obj;
					if (mSectionItems != null && !mSectionItems.isEmpty())
					{
						generateTitleTVs();
						generateExpandInfos();
					}
				}
			}
		});
	}
	
	
	private void generateTitleTVs()
	{
		int  currentCount = mTitleLL.getChildCount();
		
		// Tabs are built only when their count differs from the section count, so a second
		// callback with the same number of sections neither duplicates the tabs nor replaces the
		// pager adapter.
		if (currentCount != mSectionItems.size())
		{
			OnTitleTVClickListener listener = new OnTitleTVClickListener();
			
			for (int i = 0; i != mSectionItems.size(); ++i)
			{
				ForumSectionItem   item = mSectionItems.get(i);
				TextView           tv   = (TextView) mInflater.inflate(R.layout.view_title_text, null);
				
				tv.setTextSize(WindowUtils.getScalePX(getContext(), 18));
				tv.setText(item.sectionName);
				// The tag stores the tab's index, which OnTitleTVClickListener reads back.
				tv.setTag(Integer.valueOf(i));
				tv.setOnClickListener(listener);
				mTitleLL.addView(tv);
			}
			
			// Widths are known only after layout, so they are read in a one-shot global layout
			// listener that removes itself at once. The API level check picks the removal method
			// the device has.
			mTitleLL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					int      titleWidth;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						mTitleLL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					else 
						mTitleLL.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					titleWidth  = mTitleMainLL.getWidth();
					// For example, a 720px title bar with a 60px more-button and 20dp at 2x
					// density (40px) leaves 620px of visible strip.
					titleWidth  = titleWidth - mMoreIV.getWidth() - PixelConverter.dip2px(getContext(), 20);
					
					View view = mTitleLL.getChildAt(0);

					mTitleChildWidth    = view.getWidth();
					mTitleWidth         = titleWidth;
					mTitleScrollWidth   = mTitleLL.getWidth();
				}
			});
			
			// The first tab starts selected, to match the pager's initial page 0.
			mLastSelectedIndex = 0;
			mTitleLL.getChildAt(0).setSelected(true);
			
			mAdapter = new ForumSlidePagerAdapter(getChildFragmentManager(), mSectionItems);
			mForumVP.setAdapter(mAdapter);
		}
	}
	
	
	private void generateExpandInfos()
	{
		ArrayList<String> titles = new ArrayList<String>();
		
		for (ForumSectionItem item : mSectionItems)
		{
			titles.add(item.sectionName);
		}
		
		mExpandAdapter = new ExpandOptionAdapter(getContext(), titles);
		mMoreGV.setAdapter(mExpandAdapter);
	}


	@Override
	public boolean onBackPressed() {
		// Returns true only when the grid was open; in that case this back press just closes it.
		boolean      retValue = mIsMoreExpanded;
		
		if (mIsMoreExpanded)
			onForumMoreClicked();
		return retValue;
	}


	@Override
	public void onForumSectionFetched(boolean success) {
		// If the cache fetch fails, the sections are requested directly from ForumModel. On
		// success they are taken from the cache, unless the fragment is no longer attached.
		if (!success)
			fetchForumType();
		else if (isAdded())
		{
			mSectionItems = mCacheUtl.forumSectionItems();
			generateTitleTVs();
			generateExpandInfos();
		}
	}
	
	
	private void changeCurrentSelect(int index)
	{
		// Moves the highlight from the last selected tab to index; both must be valid children of
		// mTitleLL.
		mTitleLL.getChildAt(index).setSelected(true);
		mTitleLL.getChildAt(mLastSelectedIndex).setSelected(false);
		mLastSelectedIndex = index;
	}
	
	
	private class OnTitleTVClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			int  index = (Integer) v.getTag();
			
			// A tab tap also closes an open grid.
			if (mIsMoreExpanded)
			{
				mIsMoreExpanded = !mIsMoreExpanded;
				mMoreIV.setImageResource(R.drawable.downarrows);
				mOverlapFL.setVisibility(View.GONE);
			}
			
			if (index != mLastSelectedIndex)
			{
				// Same visibility arithmetic as onPageSelected, done before switching pages.
				int   scrollX                     = mScrollView.getScrollX();
				int   rightViewScrollPosition     = scrollX + mTitleWidth;
				int   currentEndPosition          = (index + 1) * mTitleChildWidth;
				int   currentStartPosition        = index * mTitleChildWidth;
				
				if (currentEndPosition > rightViewScrollPosition ||
						currentStartPosition < scrollX)
				{
					mScrollView.scrollTo(mTitleChildWidth * index, 0);
				}
				
				mForumVP.setCurrentItem(index);
			}
		}
	}
}
