/*
 * Feeds a list of comment rows from a list the caller supplies with setItems and can extend with
 * addItems; the caller then calls notifyDataSetChanged itself. getView reuses row views through a
 * ViewHolder kept as the view's tag, so avatar size and text sizes are set once, when a row is
 * inflated. Each row is bound to one comment: name, date, the body rendered from HTML, and an
 * avatar loaded asynchronously through the application's small-image loader.
 */
package com.solvobex.solvobex.ui.news;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.CommentItem;
import com.solvobex.solvobex.utils.LayoutParamUtils;
import com.solvobex.solvobex.utils.WindowUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class NewsCommentAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied, so addItems appends into whichever list setItems last
     * supplied.
     */
    private ArrayList<CommentItem> items;

    public NewsCommentAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<CommentItem> items) {
        this.items = items;
    }

    public void addItems(ArrayList<CommentItem> items) {
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        // A null list and an empty list both report zero rows, so the list can show the adapter
        // before setItems has been called.
        return items == null || items.isEmpty() ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Sizing happens only here on inflation; recycled rows keep the sizes they were given
            // the first time.
            convertView = mInflater.inflate(R.layout.view_comment, null);
            holder.avatarIV = (CircleImageView) convertView
                    .findViewById(R.id.commentAvatarIV);
            holder.avatarIV.setLayoutParams(LayoutParamUtils
                    .relativeLayoutParams(mContext, 45, 45));
            holder.nameTV = (TextView) convertView
                    .findViewById(R.id.commentNameTV);
            holder.nameTV.setTextSize(WindowUtils.getScalePX(mContext, 16));
            holder.dateTV = (TextView) convertView
                    .findViewById(R.id.commentDateTV);
            holder.dateTV.setTextSize(WindowUtils.getScalePX(mContext, 13));
            holder.contentTV = (TextView) convertView
                    .findViewById(R.id.commentContentTV);
            holder.contentTV.setTextSize(WindowUtils.getScalePX(mContext, 15));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CommentItem item = (CommentItem) getItem(position);
        if (item != null) {
            // The listener shows default_image while the image loads and again if loading fails.
            // It is built around the holder's view, so a recycled row's avatar view receives the
            // new request.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                    holder.avatarIV, R.drawable.default_image,
                    R.drawable.default_image);
            WXCityApplication
                    .getInstance()
                    .getSmallImageLoader()
                    .get(item.avatarUrl, listener, 80, 80,
                            ImageView.ScaleType.CENTER_CROP);
            holder.nameTV.setText(item.username);
            holder.dateTV.setText(item.dateline);
            // The body is parsed as HTML, so tags in a comment render as formatting rather than as
            // literal text.
            holder.contentTV.setText(Html.fromHtml(item.content));
        }
        return convertView;
    }

    private class ViewHolder {
        public CircleImageView avatarIV;
        private TextView nameTV;
        private TextView dateTV;
        private TextView contentTV;
    }
}
