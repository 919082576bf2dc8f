/*
 * A full-screen image gallery. The caller passes a starting index and a semicolon-separated list
 * of image URLs as string extras. The activity filters that list and hands it to a ViewPager,
 * whose adapter builds one ImageShowFragment per URL. A counter shows the 1-based position over
 * the total and is rewritten on each page selection; at that point the page the adapter last
 * recorded as primary has its zoom reset. Tapping the back area closes the activity.
 */
package com.solvobex.solvobex.ui.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvobex.solvobex.R;

import java.util.ArrayList;

public class ImageShowActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Both extras are read with getStringExtra, so callers must put them as strings; the index is
     * parsed from text, not read as an int.
     */
    public static final String INDEX_URL = "WXC_URL_INDEX";
    public static final String IMAGES_URL = "WXC_IMAGES_URL";

    private ViewPager mVP;
    private TextView mIndexTV;
    /**
     * Number of URLs left after filtering, used as the counter's denominator.
     */
    private int mCount;
    private int mIndex;
    private ImageSlidePagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String indexStr = getIntent().getStringExtra(INDEX_URL);
        String images = getIntent().getStringExtra(IMAGES_URL);
        // With no index extra, no layout is set and none of the views below are bound.
        if (!TextUtils.isEmpty(indexStr)) {
            // Integer.valueOf throws NumberFormatException for non-numeric text.
            mIndex = Integer.valueOf(indexStr);
            String[] array = images.split(";");
            setContentView(R.layout.activity_image_show);

            View rightView = findViewById(R.id.imageShowBackFL);
            rightView.setOnClickListener(this);
            mVP = (ViewPager) findViewById(R.id.imageShowVP);
            mIndexTV = (TextView) findViewById(R.id.imageShowTV);
            ArrayList<String> imageUrls = new ArrayList<>();
            for (String imageUrl : array) {
                // Empty pieces and the literal text undefined are dropped, so "a;undefined;;b"
                // leaves [a, b] and a count of 2.
                if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals("undefined")) {
                    imageUrls.add(imageUrl);
                }
            }
            mCount = imageUrls.size();
            mAdapter = new ImageSlidePagerAdapter(getSupportFragmentManager(), imageUrls);
            mVP.setAdapter(mAdapter);
            // The counter is 1-based: index 0 of 2 images shows "1 / 2". The listener is added
            // only after setCurrentItem, so this initial jump does not reach onPageSelected.
            mIndexTV.setText(String.format("%d / %d", mIndex + 1, mCount));
            mVP.setCurrentItem(mIndex);

            mVP.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // This is whatever setPrimaryItem last stored; it stays null until the pager
                    // has set a primary page.
                    ImageShowFragment fragment = mAdapter.currentFragment();
                    if (fragment != null) {
                        fragment.resetSize();
                    }
                    String indexTitle = String.format("%d / %d", position + 1, mCount);
                    mIndexTV.setText(indexTitle);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        // Bound only to the back area, so any click there closes the gallery.
        finish();
    }

    /**
     * FragmentStatePagerAdapter saves and destroys off-screen fragments, so each fragment must
     * rebuild its URL from its arguments.
     */
    private class ImageSlidePagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<String> mImages;
        private ImageShowFragment mCurrentFragment;

        public ImageSlidePagerAdapter(FragmentManager fm, ArrayList<String> images) {
            super(fm);
            mImages = images;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this when its primary page settles; caching the fragment here is how
            // the activity reaches the visible PhotoView.
            mCurrentFragment = (ImageShowFragment) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built per call, and the URL goes through setImageUrl so it
            // survives state restore.
            ImageShowFragment fragment = new ImageShowFragment();
            fragment.setImageUrl(mImages.get(position));
            return fragment;
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        public ImageShowFragment currentFragment() {
            return mCurrentFragment;
        }
    }
}
