/*
 * Shows the posts of one forum subsection, whose sub id comes from the intent, under three tabs:
 * all, sticky and wenda. The TabHost's tabs have empty content and are kept in step with a
 * ViewPager of ForumPostFragment pages. A tab change moves the pager and a swipe moves the tab,
 * and both update mCurrentIndex so that type() reports the visible tab. The title bar's right
 * button opens the ForumSendPostFragment dialog when a user is logged in; otherwise it launches
 * LoginActivity and opens the dialog once login returns RESULT_OK. After a post is sent,
 * forceRefresh reloads the "all" page.
 */
package com.solvobex.solvobex.ui.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.ui.LoginActivity;
import com.solvobex.solvobex.ui.common.TitlebarFragmentActivity;
import com.solvobex.solvobex.utils.PixelConverter;

import java.util.List;

public class ForumPostActivity extends TitlebarFragmentActivity {

    /**
     * Order matters: index i is both the tab index and the pager position. Entry 0, "all", is also
     * the type that forceRefresh looks for.
     */
    private final static String[] TYPES = {"all", "sticky", "wenda"};

    private String mSubId;
    private TabHost mTabHost;
    private ViewPager mForumVP;
    /**
     * Written by both the tab listener and the page listener, and read by type().
     */
    private int mCurrentIndex = 0;

    @Override
    protected String centerTitle() {
        return null;
    }

    @Override
    protected boolean hasBackOption() {
        return true;
    }

    @Override
    protected boolean hasShareOption() {
        return true;
    }

    @Override
    protected View.OnClickListener rightClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WXCityApplication.getInstance().currentUser() == null) {
                    launchLoginActivity();
                } else {
                    showDialog();
                }
            }
        };
    }

    @Override
    protected View onCreateView() {
        View view;
        mSubId = getIntent().getStringExtra(Constants.FORUM_POST_SUBID);
        // Without a sub id the activity finishes and supplies no content view.
        if (TextUtils.isEmpty(mSubId)) {
            finish();
            view = null;
        } else {
            String title = getIntent().getStringExtra(Constants.FORUM_POST_CATEGORY_TITLE);
            mTitleTV.setText(title);
            mRightIV.setImageResource(R.drawable.comment);
            ((TextView) findViewById(R.id.titleBarRightTV)).setText("发帖");

            view = getInflateView(R.layout.activity_forum_post);
            mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
            // setup() must run before addTab when the TabHost is looked up with findViewById
            // rather than hosted by a TabActivity.
            mTabHost.setup();

            // Each tab's tag is its TYPES entry, which onTabChanged maps back to a pager index.
            mTabHost.addTab(mTabHost.newTabSpec(TYPES[0]).setIndicator("全部")
                    .setContent(new DummyTabFactory(this)));
            mTabHost.addTab(mTabHost.newTabSpec(TYPES[1]).setIndicator("精华")
                    .setContent(new DummyTabFactory(this)));
            mTabHost.addTab(mTabHost.newTabSpec(TYPES[2]).setIndicator("问答")
                    .setContent(new DummyTabFactory(this)));
            mTabHost.getTabWidget().setDividerDrawable(R.color.colorPrimary);
            int padding = PixelConverter.dip2px(this, 15);
            mTabHost.getTabWidget().setPadding(padding, 0, padding, 0);
            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // Unknown tags fall back to 0. For example, "sticky" gives 1, and the pager
                    // then moves to page 1.
                    int index = 0;
                    if (tabId.equals("all")) {
                        index = 0;
                    } else if (tabId.equals("sticky")) {
                        index = 1;
                    } else if (tabId.equals("wenda")) {
                        index = 2;
                    }
                    mCurrentIndex = index;
                    Log.d("Edward", "index: " + index);
                    // Runs only on later tab changes, by which time mForumVP has been assigned
                    // below.
                    mForumVP.setCurrentItem(index);
                }
            });

            mForumVP = (ViewPager) view.findViewById(R.id.postVP);
            mForumVP.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    mCurrentIndex = position;
                    Log.d("Edward", "position: " + position);
                    // Selecting the tab that is already current does nothing, and setCurrentItem
                    // on the current page fires no onPageSelected, so the two listeners do not
                    // call each other in a loop.
                    mTabHost.setCurrentTab(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Uses the nested ForumSlidePagerAdapter below, not the top-level class of the same
            // name.
            mForumVP.setAdapter(new ForumSlidePagerAdapter(getSupportFragmentManager()));
        }
        return view;
    }

    /**
     * Gives the TYPES entry of the currently selected tab or page.
     */
    public String type() {
        return TYPES[mCurrentIndex];
    }

    public String subId() {
        return mSubId;
    }

    public void showDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ForumSendPostFragment newFragment = new ForumSendPostFragment();
        // The sub id is also put into the dialog's arguments, so it is restored if the dialog is
        // recreated.
        newFragment.setSubId(mSubId);
        newFragment.show(fragmentManager, "dialog");
    }

    private void launchLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        // The result is handled in onActivityResult, where the request code picks this case out.
        startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login reopens the send dialog; a cancelled login does nothing.
        if (resultCode == RESULT_OK && requestCode == Constants.REQUEST_CODE_LOGIN) {
            Toast.makeText(this, "登录成功!", Toast.LENGTH_SHORT).show();
            showDialog();
        }
    }

    /**
     * TabHost needs content for each tab, but the pages are shown by the ViewPager, so each tab
     * gets an empty View with zero minimum size.
     */
    private class DummyTabFactory implements TabHost.TabContentFactory {

        private Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumHeight(0);
            v.setMinimumWidth(0);
            return v;
        }
    }

    /**
     * Builds a fresh ForumPostFragment for each position. FragmentStatePagerAdapter may destroy a
     * page and rebuild it from saved state, so the fragment also keeps its type in its arguments.
     */
    private class ForumSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ForumSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ForumPostFragment fragment = new ForumPostFragment();
            fragment.setType(TYPES[position]);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal TYPES.length, because getItem indexes TYPES by position.
            return 3;
        }
    }

    /**
     * Acts only while tab 0 ("all") is showing. After 800 ms it scans the fragment manager's
     * fragments for the first ForumPostFragment of type "all" and calls its forceRefresh. The
     * Handler is bound to the calling thread's looper.
     */
    public void forceRefresh() {
        if (mTabHost.getCurrentTab() == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ForumPostActivity.this != null) {
                        List<Fragment> fragments = ForumPostActivity.this.getSupportFragmentManager().getFragments();
                        int size = fragments.size();
                        for (int i = 0; i != size; ++i) {
                            if (!(fragments.get(i) instanceof ForumPostFragment)) {
                                continue; // 发帖的对话框，或已移除的空位
                            }
                            ForumPostFragment fragment = (ForumPostFragment) fragments.get(i);
                            if (fragment.getType().equals("all")) {
                                fragment.forceRefresh();
                                return;
                            }
                        }
                    }

                }
            }, 800);

        }
    }
}
