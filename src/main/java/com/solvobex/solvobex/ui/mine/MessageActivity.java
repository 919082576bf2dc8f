/*
 * Hosts two tabs, unread and all messages, each showing its own MessageCommonFragment under a
 * title bar whose right button opens a dialog for writing a new message. The fragments ask
 * getCurrentTabType for the tab key, which is also the message type they request, so the key order
 * in TYPES must match the order in which tabs are added.
 */
package com.solvobex.solvobex.ui.mine;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.ui.common.TitlebarFragmentActivity;
import com.solvobex.solvobex.utils.PixelConverter;

public class MessageActivity extends TitlebarFragmentActivity {

    /**
     * Entry i is the key of the i-th tab added in onCreateView.
     */
    private static final String[] TYPES = {
            "unread", "inbox"
    };

    private FragmentTabHost mTabHost;

    @Override
    protected String centerTitle() {
        return getResources().getString(R.string.info_qiaoqiao);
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
    protected View onCreateView() {
        // The inherited title bar's right image and text are set here; its click handler comes
        // from rightClickListener.
        mRightIV.setImageResource(R.drawable.comment);
        ((TextView) findViewById(R.id.titleBarRightTV)).setText("写信");
        View view = getInflateView(R.layout.activity_mine_message);
        mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // setup must run before any addTab, and realtabcontent is where the selected tab's
        // fragment is placed.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.getTabWidget().setDividerDrawable(R.color.colorPrimary);
        // 15dp is converted to pixels for the screen density and applied to the tab strip's left
        // and right edges.
        int padding = PixelConverter.dip2px(this, 15.0F);
        mTabHost.getTabWidget().setPadding(padding, 0, padding, 0);
        // Both tabs use the same fragment class with no arguments; each fragment tells them apart
        // through getCurrentTabType.
        mTabHost.addTab(mTabHost.newTabSpec(TYPES[0]).setIndicator("未读信息"), MessageCommonFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TYPES[1]).setIndicator("全部信息"), MessageCommonFragment.class, null);
        return view;
    }

    /**
     * on message send clicked
     */
    @Override
    protected View.OnClickListener rightClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        };
    }

    /**
     * show the dialog
     */
    private void showDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        MessageSendDialogFragment newFragment = new MessageSendDialogFragment();
        newFragment.show(fragmentManager, "dialog");
    }

    /**
     * get the current tab
     */
    public String getCurrentTabType() {
        // The current tab index is used directly as an array index, so a tab added without a TYPES
        // entry would throw here.
        return TYPES[mTabHost.getCurrentTab()];
    }
}
