package com.solvobex.solvobex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvobex.solvobex.ui.BlogsFragment;
import com.solvobex.solvobex.ui.ForumFragment;
import com.solvobex.solvobex.ui.MineFragment;
import com.solvobex.solvobex.ui.NewsFragment;
import com.solvobex.solvobex.ui.common.SLFragment;
import com.solvobex.solvobex.utils.AppBackWatcher;
import com.solvobex.solvobex.utils.LayoutParamUtils;
import com.solvobex.solvobex.utils.MessageWatcher;
import com.solvobex.solvobex.widget.ImageTextView;

public class MainActivity extends FragmentActivity implements MessageWatcher.OnMessageListener {

    private ImageTextView[] mTabs;         // 底部tab数组

    private int mCurrentTabIndex;           // 当前tab索引
    private int mIndex;                     // 现在要显示的tab索引

    private NewsFragment mNewsFragment;
    private ForumFragment mForumFragment;
    private BlogsFragment mBlogsFragment;
    private MineFragment mMineFragment;

    private SLFragment[] mFragments;

    private TextView mUnreadTV;             // 显示未读的消息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // 不恢复保存的碎片：各tab由initFragments重新建立
        setContentView(R.layout.activity_main);

        View container = findViewById(R.id.fragment_container);
        container.setLayoutParams(LayoutParamUtils.relativeLayoutParams(this, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, -1, -1, -1, 60, -1));
        View bottomLL = findViewById(R.id.homeBottomLL);
        bottomLL.setLayoutParams(LayoutParamUtils.relativeLayoutParams(this, RelativeLayout.LayoutParams.MATCH_PARENT, 60, -1, -1, -1, -1, RelativeLayout.ALIGN_PARENT_BOTTOM));

        initViews();
        initFragments();
    }

    private void initFragments() {
        mNewsFragment = new NewsFragment();
        mForumFragment = new ForumFragment();
        mBlogsFragment = new BlogsFragment();
        mMineFragment = new MineFragment();

        mFragments = new SLFragment[]{mNewsFragment, mForumFragment, mBlogsFragment, mMineFragment};

        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        trx.add(R.id.fragment_container, mNewsFragment);
        trx.show(mNewsFragment).commit();
    }

    private void initViews() {
        mUnreadTV = (TextView) findViewById(R.id.homeMessageTV);

        OnTabClickListener listener = new OnTabClickListener();

        mTabs = new ImageTextView[4];
        mTabs[0] = (ImageTextView) findViewById(R.id.homeNewsBtn);
        mTabs[0].setResources(R.drawable.home_news_bg, R.string.home_bottom_news);
        mTabs[1] = (ImageTextView) findViewById(R.id.homeForumBtn);
        mTabs[1].setResources(R.drawable.home_forum_bg, R.string.home_bottom_forum);
        mTabs[2] = (ImageTextView) findViewById(R.id.homeBlogBtn);
        mTabs[2].setResources(R.drawable.home_blog_bg, R.string.home_bottom_blog);
        mTabs[3] = (ImageTextView) findViewById(R.id.homeMineBtn);
        mTabs[3].setResources(R.drawable.home_mine_bg, R.string.home_bottom_mine);

        // 默认选择第一项
        mTabs[0].setSelected(true);
        mCurrentTabIndex = 0;

        for (int i = 0; i != 4; ++i)
            mTabs[i].setOnClickListener(listener);
    }

    /**
     * 点击底部Tab事件监听
     */
    private class OnTabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.homeNewsBtn:
                    mIndex = 0;
                    break;
                case R.id.homeForumBtn:
                    mIndex = 1;
                    break;
                case R.id.homeBlogBtn:
                    mIndex = 2;
                    break;
                case R.id.homeMineBtn:
                    mIndex = 3;
                    break;
            }

            if (mCurrentTabIndex != mIndex) {
                FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
                trx.hide(mFragments[mCurrentTabIndex]);
                mFragments[mCurrentTabIndex].onHide();
                if (!mFragments[mIndex].isAdded())
                    trx.add(R.id.fragment_container, mFragments[mIndex]);
                trx.show(mFragments[mIndex]).commit();
                getSupportFragmentManager().executePendingTransactions();
                mFragments[mIndex].onShow();
            }

            mTabs[mCurrentTabIndex].setSelected(false);
            // 选中当前item
            mTabs[mIndex].setSelected(true);
            mCurrentTabIndex = mIndex;
        }

    }

    @Override
    public void onMessageChanged(int unreadCount) {
        mUnreadTV.setText(String.valueOf(unreadCount));
        mUnreadTV.setVisibility(unreadCount == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFragments[mCurrentTabIndex].onShow();
        int unreadCount = MessageWatcher.instance().getMessageCount();
        mUnreadTV.setText(String.valueOf(unreadCount));
        mUnreadTV.setVisibility(unreadCount == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MessageWatcher.instance().startWatch(MainActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MessageWatcher.instance().stopWatch();
    }

    @Override
    public void onBackPressed() {
        if (!AppBackWatcher.instance().sendNotification()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("退出").setMessage("是否决定退出应用？").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WXCityApplication.getInstance().setCurrentUser(null);
                    finish();
                }
            });
            builder.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppBackWatcher.instance().stopWatch();
    }
}
