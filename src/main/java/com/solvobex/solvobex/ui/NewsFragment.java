/*
 * Shows a horizontally scrolling row of news section titles above a ViewPager of section pages,
 * plus a grid of the same titles that the arrow button opens and closes. When the view is created,
 * it registers with the SectionCacheUtil singleton and asks it for sections. If the cached fetch
 * succeeds, the titles come from the cache; otherwise it falls back to a network fetch through
 * NewsModel. Title taps, grid taps and page swipes all drive the ViewPager, and its page-selected
 * callback scrolls the title bar and moves the highlight. The expanded flag is shared by the
 * arrow, the overlap view, the Back key and both tap handlers.
 */
package com.solvobex.solvobex.ui;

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
import com.solvobex.solvobex.bean.TitleItem;
import com.solvobex.solvobex.common.adapter.ExpandOptionAdapter;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.NewsModel;
import com.solvobex.solvobex.ui.common.SLFragment;
import com.solvobex.solvobex.ui.news.NewsSlidePagerAdapter;
import com.solvobex.solvobex.utils.AppBackWatcher;
import com.solvobex.solvobex.utils.PixelConverter;
import com.solvobex.solvobex.utils.SectionCacheUtil;
import com.solvobex.solvobex.utils.WindowUtils;
import com.solvobex.solvobex.widget.OverlapView;

import java.util.ArrayList;

public class NewsFragment extends SLFragment implements AppBackWatcher.BackPressListener,
        SectionCacheUtil.NewsSectionListener {

    private HorizontalScrollView mScrollView;
    private LinearLayout mTitlebarLL;
    private LinearLayout mTitleLL;
    private ViewPager mNewsVP;
    private PagerAdapter mAdapter;
    private GridView mMoreGV;
    private ImageView mMoreIV;
    private FrameLayout mOverlapFL;
    private OverlapView mMoreOV;

    /**
     * Index of the highlighted title, kept equal to the current pager page by changeCurrentSelect.
     */
    private int mLastSelectedIndex = 0;
    private boolean mIsMoreExpanded = false;
    /**
     * These widths stay 0 until the first layout pass after the titles are added, so scroll checks
     * made before then compute with zero widths.
     */
    private int mTitleChildWidth = 0;  // 每个标题项的缺省宽度
    private int mTitleScrollWidth = 0; // 整个mTitleLL的宽度
    private int mTitleWidth = 0; // 除开最右侧的“全”按钮后剩下的标题显示的最大区域

    private LayoutInflater mInflater;
    private ArrayList<TitleItem> mTitleItems;
    private ExpandOptionAdapter mExpandAdapter;
    private SectionCacheUtil mCacheUtl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_news_main, container, false);

        mTitlebarLL = (LinearLayout) view.findViewById(R.id.newsTitlebarLL);
        mScrollView = (HorizontalScrollView) view.findViewById(R.id.newsScrollView);
        mTitleLL = (LinearLayout) view.findViewById(R.id.newsTitleLL);
        mNewsVP = (ViewPager) view.findViewById(R.id.newsVP);
        mMoreIV = (ImageView)view.findViewById(R.id.newsMoreIV);
        mOverlapFL = (FrameLayout)view.findViewById(R.id.newsOverlapFL);
        mMoreOV = (OverlapView)view.findViewById(R.id.newsMoreOV);
        mMoreGV = (GridView)view.findViewById(R.id.newsMoreCataGV);

        prepareViewListeners();
        initSectionCache();
        // The result arrives through onNewsSectionFetched, so the listener has to be registered
        // first, which initSectionCache does.
        mCacheUtl.fetchNewsSection(getContext());

        return view;
    }

    /**
     * onShow and onHide pair up so that this fragment intercepts the Back key only while it is
     * shown.
     */
    @Override
    public void onHide() {
        AppBackWatcher.instance().stopWatch();
    }

    @Override
    public void onShow() {
        AppBackWatcher.instance().startWatch(this);
    }

    private void initSectionCache(){
        mCacheUtl = SectionCacheUtil.instance();
        mCacheUtl.setNewsSectionListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mCacheUtl.setNewsSectionListener(null); // 单例不再留着这个碎片
    }

    private void prepareViewListeners(){
        mMoreIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewsMoreClicked();
            }
        });

        // Tapping outside the grid collapses it through the same toggle, guarded so that this
        // callback can never open it.
        mMoreOV.setOverlapListener(new OverlapView.HideOverlapListener() {
            @Override
            public void onOverlapHided() {
                if(mIsMoreExpanded){
                    onNewsMoreClicked();
                }
            }
        });

        mNewsVP.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Example: with 100px titles, mTitleWidth 300 and scrollX 0, page 3 spans
                // 300..400; its end 400 is past 300, so the bar scrolls to x=300. Page 2 spans
                // 200..300, fits, and causes no scroll.
                int scrollX = mScrollView.getScrollX();
                int range = scrollX + mTitleWidth;
                int currentEndPosition = (position + 1) * mTitleChildWidth;
                int currentStartPosition = position * mTitleChildWidth;
                // scroll the title bar when the selected title is not fully visible
                if(currentEndPosition > range || currentStartPosition < scrollX){
                    mScrollView.scrollTo(mTitleChildWidth * position, 0);
                }
                changeCurrentSelect(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mMoreGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Collapses the grid directly instead of calling the toggle. Only a different
                // index moves the pager, and onPageSelected then updates the highlight.
                if(mIsMoreExpanded){
                    mIsMoreExpanded = !mIsMoreExpanded;
                    mMoreIV.setImageResource(R.drawable.downarrows);
                    mOverlapFL.setVisibility(View.GONE);
                }

                if(position != mLastSelectedIndex){
                    mNewsVP.setCurrentItem(position);
                }
            }
        });
    }

    /**
     * Does nothing until generateExpandInfos has created the adapter, so the arrow has no effect
     * before sections load. On opening, it marks the current section in the grid.
     */
    private void onNewsMoreClicked() {
        if(mExpandAdapter == null){
            return;
        }

        mIsMoreExpanded = !mIsMoreExpanded;
        mMoreIV.setImageResource(mIsMoreExpanded ? R.drawable.uparrows : R.drawable.downarrows);

        if(mIsMoreExpanded){
            mOverlapFL.setVisibility(View.VISIBLE);
            mExpandAdapter.setCurrentIndex(mLastSelectedIndex);
            mExpandAdapter.notifyDataSetChanged();
        }else{
            mOverlapFL.setVisibility(View.GONE);
        }
    }

    private void fetchNewsType(){
        NewsModel.fetchNewsType(getContext(), new Handler(){
            @Override
            public void handleMessage(Message msg){
                // On success, obj is cast to the title list, and a null or empty list leaves the
                // UI unchanged.
                if(msg.arg1 == MobileWebApi.SUCCESS && isAdded()){ // 离开后才到的回复不再处理
                    mTitleItems = (ArrayList<TitleItem>) msg.obj;
                    if(mTitleItems != null && !mTitleItems.isEmpty()){
                        generateTitleTVs();
                        generateExpandInfos();
                    }
                }
            }
        });
    }

    private void generateTitleTVs() {
        int currentCount = mTitleLL.getChildCount();
        // A matching child count means the titles were already built by an earlier delivery, so
        // they are not duplicated.
        if(currentCount == mTitleItems.size()){
            // already generated
            return;
        }

        TitleItem item;
        TextView tv;
        OnTitleTVClickListener listener = new OnTitleTVClickListener();

        for(int i = 0; i != mTitleItems.size(); ++i){
            item = mTitleItems.get(i);
            tv = (TextView) mInflater.inflate(R.layout.view_title_text, null);
            tv.setTextSize(WindowUtils.getScalePX(getContext(), 18.0f));
            tv.setText(item.name);
            // The tag stores the position so that the one shared listener can recover which title
            // was tapped.
            tv.setTag(i);
            tv.setOnClickListener(listener);
            mTitleLL.addView(tv);
        }

        // Widths are known only after layout, so they are read in a global-layout callback that
        // removes itself first and therefore runs once. Versions before Jelly Bean need the older
        // removal method.
        mTitleLL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // remove after obtained
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mTitleLL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mTitleLL.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // full width of the titlebar
                int titleWidth = mTitlebarLL.getWidth();

                // get the max visible width for the title items
                titleWidth = titleWidth - mMoreIV.getWidth() - PixelConverter.dip2px(getContext(), 20.0f);

                // read any title item as the 'standard' one
                View child = mTitleLL.getChildAt(0);
                // The first title's width is used as the width of every title in the scroll
                // arithmetic.
                mTitleChildWidth = child.getWidth();
                mTitleWidth = titleWidth;

                mTitleScrollWidth = mTitleLL.getWidth();
            }
        });

        // default title for initial
        mLastSelectedIndex = 0;
        // Highlights the first title and builds the pager over the same list, so that page i,
        // title i and grid cell i all refer to one section.
        mTitleLL.getChildAt(mLastSelectedIndex).setSelected(true);
        mAdapter = new NewsSlidePagerAdapter(getChildFragmentManager(), mTitleItems);
        mNewsVP.setAdapter(mAdapter);
    }

    private void generateExpandInfos() {
        // Names are copied in list order so that a grid position equals the page index.
        ArrayList<String> titles = new ArrayList<String>();
        for(TitleItem item : mTitleItems){
            titles.add(item.name);
        }

        mExpandAdapter = new ExpandOptionAdapter(getContext(), titles);
        mMoreGV.setAdapter(mExpandAdapter);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when an open grid was just closed, which consumes the key; otherwise
        // Back is left to its default handling.
        boolean retValue = mIsMoreExpanded;
        if(mIsMoreExpanded){
            onNewsMoreClicked(); // hide if expanded
        }

        return retValue;
    }

    @Override
    public void onNewsSectionFetched(boolean success) {
        // fetch from network when failed
        if(!success){
            fetchNewsType();
        }else if(isAdded()){
            mTitleItems = mCacheUtl.newsSectionItems();
            if(mTitleItems != null){
                generateTitleTVs();
                generateExpandInfos();
            }
        }
    }

    /**
     * Collapses the grid, pre-scrolls the bar with the same visibility check as onPageSelected,
     * then changes the page. The highlight itself is moved later by onPageSelected.
     */
    private class OnTitleTVClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            if(mIsMoreExpanded){
                mIsMoreExpanded = !mIsMoreExpanded;
                mMoreIV.setImageResource(R.drawable.downarrows);
                mOverlapFL.setVisibility(View.GONE);
            }

            if(index != mLastSelectedIndex){
                int scrollX = mScrollView.getScrollX();
                int range = scrollX + mTitleWidth;
                int currentEndPosition = (index + 1) * mTitleChildWidth;
                int currentStartPosition = index * mTitleChildWidth;
                if(currentEndPosition > range || currentStartPosition < scrollX){
                    mScrollView.scrollTo(mTitleChildWidth * index, 0);
                }

                mNewsVP.setCurrentItem(index);
            }
        }
    }

    /**
     * Moves the highlight from the previous title to the given one and records the new index. The
     * index must be an existing child of the title row.
     */
    private void changeCurrentSelect(int index){
        mTitleLL.getChildAt(index).setSelected(true);
        mTitleLL.getChildAt(mLastSelectedIndex).setSelected(false);
        mLastSelectedIndex = index;
    }
}
