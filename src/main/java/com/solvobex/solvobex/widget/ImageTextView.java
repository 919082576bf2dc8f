/*
 * A vertical icon-and-label item. It is first sized from LayoutParamUtils and WindowUtils, and
 * setDimensions can resize it from dimension resources. setResources sets the image and text, and
 * setSelected passes selection to both children so selector drawables and colors can react.
 */
package com.solvobex.solvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.utils.LayoutParamUtils;
import com.solvobex.solvobex.utils.WindowUtils;

public class ImageTextView extends LinearLayout {

    private ImageView mImageView;
    private TextView mTextView;

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_imagetext, this);
        mImageView = (ImageView) findViewById(R.id.homeBottomIV);
        mImageView.setLayoutParams(LayoutParamUtils.linearLayoutParams(context, 25, 25));
        mTextView = (TextView) findViewById(R.id.homeBottomTV);
        mTextView.setTextSize(WindowUtils.getScalePX(context, 11));
    }

    /**
     * dimen is used for both the width and the height of the image. getDimension returns pixels,
     * and the cast to int drops the fraction.
     */
    public void setDimensions(int dimen, int textDimen) {
        mImageView.setLayoutParams(new LayoutParams((int) getResources().getDimension(dimen),
                (int) getResources().getDimension(dimen)));
        // COMPLEX_UNIT_PX stops the text size from being scaled again, since getDimension has
        // already converted it to pixels.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textDimen));
    }

    public void setDimensions(int imageWidthDimen, int imageHeightDimen, int textDimen) {
        mImageView.setLayoutParams(new LayoutParams((int) getResources().getDimension(imageWidthDimen),
                (int) getResources().getDimension(imageHeightDimen)));
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textDimen));
    }

    /**
     * Both arguments are resource ids: a drawable and a string.
     */
    public void setResources(int image, int text) {
        mImageView.setImageResource(image);
        mTextView.setText(text);
    }

    @Override
    public void setSelected(boolean selected) {
        // Only the image and the label change selected state; the container's own state stays as
        // it was, because super.setSelected is not called.
        mImageView.setSelected(selected);
        mTextView.setSelected(selected);
    }
}
