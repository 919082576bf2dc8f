/*
 * A FragmentActivity variant of the shared title bar base, so subclasses can host support
 * fragments. onCreate builds the same bar from the subclass hooks, and the class offers the same
 * single worker thread, main-thread Handler and spinner dialog. Unlike TitlebarDetailActivity, the
 * right button has no click listener unless rightClickListener is overridden. The two icons are
 * only vertically centered in their areas, and showLoading has no non-cancelable form.
 */
package com.solvobex.solvobex.ui.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.utils.LayoutParamUtils;
import com.solvobex.solvobex.utils.WindowUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TitlebarFragmentActivity extends FragmentActivity  {
    /**
     * Tied to the main thread's Looper because it is created with the activity; every message is
     * forwarded to handleMessage.
     */
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            TitlebarFragmentActivity.this.handleMessage(msg);
        }
    };

    /**
     * A single worker thread: submissions queue and run in order, never in parallel.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(1);


    protected TextView mTitleTV;
    protected ImageView mRightIV;
    private ProgressDialog mDialog;

    protected abstract String centerTitle();

    protected abstract boolean hasBackOption();

    protected abstract boolean hasShareOption();

    /**
     * The default back behavior closes the screen; override this to intercept it.
     */
    protected View.OnClickListener leftClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }

    protected View.OnClickListener rightClickListener() {
        // Null by default, so the right area can be shown when hasShareOption is true but does
        // nothing on click until a subclass returns a listener.
        return null;
    }

    protected abstract View onCreateView();

    protected void sendEmptyMessage(int what) {
        uiHandler.sendEmptyMessage(what);
    }

    protected void postRunnable(Runnable runnable) {
        uiHandler.post(runnable);
    }

    /**
     * No-op unless overridden; receives codes sent with sendEmptyMessage.
     */
    protected void handleMessage(Message msg) {
    }

    protected void submitWorker(Runnable runnable) {
        executorService.submit(runnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_titlebar);


        RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.titleBarRL);
        titleBar.setLayoutParams(LayoutParamUtils.linearLayoutParams(this, RelativeLayout.LayoutParams.MATCH_PARENT, 55));

        RelativeLayout leftFL = (RelativeLayout) findViewById(R.id.titleBarLeftFL);
        leftFL.setLayoutParams(LayoutParamUtils.relativeLayoutParams(this, 50, 50,
                RelativeLayout.CENTER_VERTICAL));

        RelativeLayout rightLL = (RelativeLayout) findViewById(R.id.titleBarRightFL);
        rightLL.setLayoutParams(LayoutParamUtils.relativeLayoutParams(this, 50, 50,
            RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_RIGHT));

        ImageView leftIV = (ImageView) findViewById(R.id.titleBarLeftIV);
        // With CENTER_VERTICAL only, the 20 by 20 icon sits at the left edge of its 50-wide area
        // rather than in its middle; the right icon below follows the same rule.
        leftIV.setLayoutParams(LayoutParamUtils.relativeLayoutParams(this, 20, 20,
                RelativeLayout.CENTER_VERTICAL));

        mTitleTV = (TextView) findViewById(R.id.titleBarCenterTV);
        mTitleTV.setTextSize(WindowUtils.getScalePX(this, 20));

        mRightIV = (ImageView) findViewById(R.id.titleBarRightIV);
        mRightIV.setLayoutParams(LayoutParamUtils.relativeLayoutParams(this, 20, 20,
                RelativeLayout.CENTER_VERTICAL));

        // These hooks are called inside super.onCreate, before any code a subclass puts after that
        // call.
        String title = centerTitle();
        leftFL.setVisibility(hasBackOption() ? View.VISIBLE : View.GONE);
        rightLL.setVisibility(hasShareOption() ? View.VISIBLE : View.GONE);

        View.OnClickListener leftListener = leftClickListener();
        View.OnClickListener rightListener = rightClickListener();

        if (null != title) {
            mTitleTV.setText(title);
        }
        if (null != leftListener) {
            leftFL.setOnClickListener(leftListener);
        }
        if (null != rightListener) {
            rightLL.setOnClickListener(rightListener);
        }

        RelativeLayout container = (RelativeLayout) findViewById(R.id.titleBarViewContainerRL);
        // A null view leaves the content area empty.
        View view = onCreateView();
        if (null != view) {
            container.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    protected View getInflateView(int id) {
        return getLayoutInflater().inflate(id, null);
    }

    protected void showLoading() {
        // Always cancelable, and each call replaces mDialog with a new dialog.
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage("加载中....");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(true);
        mDialog.show();
    }

    protected void hideLoading() {
        // Does nothing when no dialog is showing, so it can be called more than once.
        if (null != mDialog) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading(); // 加载中离开时关掉对话框
    }
}
