/*
 * Splash screen that loads news sections and then forum sections through the SectionCacheUtil
 * singleton, then opens MainActivity. Both listeners are set before the first fetch. The news
 * callback starts the forum fetch whether or not it succeeded, and the forum callback ends the
 * screen.
 */
package com.solvobex.solvobex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.solvobex.solvobex.MainActivity;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.utils.SectionCacheUtil;

import java.util.concurrent.TimeUnit;

public class WelcomeActivity extends Activity implements SectionCacheUtil.NewsSectionListener,
        SectionCacheUtil.ForumSectionListener {

    private long mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        SectionCacheUtil.instance().setNewsSectionListener(this);
        SectionCacheUtil.instance().setForumSectionListener(this);
        SectionCacheUtil.instance().fetchNewsSection(this);

        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onNewsSectionFetched(boolean success) {
        SectionCacheUtil.instance().fetchForumSection(this);
    }

    @Override
    public void onForumSectionFetched(boolean success) {
        long endTime = System.currentTimeMillis();
        // toSeconds truncates: finishing at 1500 ms gives 1, so it waits another 500 ms; finishing
        // at 2300 ms gives 2, so it switches at once.
        long delaySeconds = TimeUnit.MILLISECONDS.toSeconds(endTime - mStartTime);
        // keep the welcome screen visible for at least two seconds
        if(delaySeconds < 2){
            long delay = 2000 - (endTime - mStartTime);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                    // Finishing removes the splash screen, so Back from MainActivity does not
                    // return to it.
                    finish();
                }
            }, delay);
        }else{
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
