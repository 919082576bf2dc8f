/*
 * Shows one gallery page: a zoomable PhotoView that loads its URL through the application's
 * big-image Picasso loader while a progress bar is visible. The URL travels in the fragment's
 * arguments, which setImageUrl must set before the fragment is added, and onCreateView reads it
 * back from there rather than from the field.
 */
package com.solvobex.solvobex.ui.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.widget.photoview.PhotoView;

public class ImageShowFragment extends Fragment {
    private String imageUrl;
    private PhotoView mIV;
    private ProgressBar mPB;

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl); // 页面恢复时随碎片一起恢复
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments is null unless setImageUrl ran first, so the fragment must be created
        // through it.
        imageUrl = getArguments().getString("imageUrl");
        View view = inflater.inflate(R.layout.fragment_image_show, container, false);
        mIV = (PhotoView) view.findViewById(R.id.imageShowIV);
        mPB = (ProgressBar) view.findViewById(R.id.imageShowPB);
        // An empty URL shows the default drawable without any network request.
        if (TextUtils.isEmpty(imageUrl)) {
            mIV.setImageResource(R.drawable.default_image);
        } else {
            // fit() waits for the view's measured size, and centerInside() scales the image to lie
            // wholly inside it; on failure the default drawable is shown.
            WXCityApplication.getInstance().getBigImageLoader().load(imageUrl).fit()
                    .centerInside().error(R.drawable.default_image).into(mIV, new Callback() {
                @Override
                public void onSuccess() {
                    // The spinner is hidden on both success and error, so it does not stay over a
                    // finished load.
                    mPB.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    mPB.setVisibility(View.GONE);
                }
            });
        }
        return view;
    }

    /**
     * Works only after onCreateView has bound mIV; before that mIV is null.
     */
    public void resetSize() {
        mIV.resetSize();
    }
}
