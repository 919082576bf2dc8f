/*
 * A list footer that shows the loading state and whether more pages exist. finishLoad clears the
 * flag and shows the finished text, and resetHasMore sets it back so paging can resume. hasMore is
 * how a caller checks the flag.
 */
package com.solvobex.solvobex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvobex.solvobex.R;

public class PostFooterView extends FrameLayout {

    private TextView mFootTV;
    private boolean mHasMore = true;

    /**
     * There is only a Context constructor, so this footer is built in code rather than inflated
     * from XML.
     */
    public PostFooterView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_news_list_footer, this);
        mFootTV = (TextView) findViewById(R.id.postFooterTV);
    }

    /**
     * true shows the load_more text, and false shows the push_load_more prompt. Neither changes
     * mHasMore.
     */
    public void updateText(boolean isLoading) {
        if (isLoading) {
            mFootTV.setText(R.string.load_more);
        } else {
            mFootTV.setText(R.string.push_load_more);
        }
    }

    public void finishLoad() {
        mHasMore = false;
        mFootTV.setText(R.string.load_finished);
    }

    public boolean hasMore() {
        return mHasMore;
    }

    public void resetHasMore() {
        mHasMore = true;
        mFootTV.setText(R.string.push_load_more);
    }
}
