/*
 * Renders each BlogPostItem as a list row with its title, date, read count and comment count, and
 * opens BlogPostDetailActivity for that post when the row is tapped. Rows are recycled with a
 * ViewHolder: a new row is inflated and its four text views are looked up and sized once, and
 * later binds reuse the holder stored in the view's tag. Items come from the SLCommonAdapter base
 * through getItem.
 */
package com.solvobex.solvobex.ui.blog.mine;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.BlogPostItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.ui.blog.BlogPostDetailActivity;
import com.solvobex.solvobex.ui.common.SLCommonAdapter;
import com.solvobex.solvobex.utils.WindowUtils;

public class BlogDocAdapter extends SLCommonAdapter<BlogPostItem> {
    /**
     * Used both to compute text sizes and to start the detail activity from row clicks;
     * BlogMineDocListActivity passes itself here.
     */
    private Context mContext = null;
    public BlogDocAdapter(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Text sizes from WindowUtils.getScalePX are applied only when a row is first inflated, so
        // a recycled row keeps the sizes it was given then.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.view_blog_mine_doc, parent, false);

            holder.titleTV = (TextView)convertView.findViewById(R.id.blogDocTitleTV);
            holder.titleTV.setTextSize(WindowUtils.getScalePX(mContext, 17));

            holder.dateTV = (TextView)convertView.findViewById(R.id.blogDocDateTV);
            holder.dateTV.setTextSize(WindowUtils.getScalePX(mContext, 11));

            holder.readTV = (TextView)convertView.findViewById(R.id.blogDocReadTV);
            holder.readTV.setTextSize(WindowUtils.getScalePX(mContext, 11));

            holder.commentTV = (TextView)convertView.findViewById(R.id.blogDocCommentTV);
            holder.commentTV.setTextSize(WindowUtils.getScalePX(mContext, 11));

            // The holder is stored in the tag so the else branch gets the same four views back
            // without calling findViewById again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final BlogPostItem item = (BlogPostItem)getItem(position);

        // When getItem returns null, a recycled row keeps the texts and click listener from its
        // previous bind.
        if (item != null) {
            holder.titleTV.setText(item.title);
            holder.dateTV.setText(item.dateline);
            // %s prints any count type as its string form, so a count of 12 shows as 阅读(12), and a
            // null count prints the text null.
            holder.readTV.setText(String.format("阅读(%s)", item.count));
            holder.commentTV.setText(String.format("评论(%s)", item.commentCount));

            // The listener is replaced on every bind and captures the final item, so a tap opens
            // the post most recently bound to this row.
            convertView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, BlogPostDetailActivity.class);
                    intent.putExtra(Constants.BLOG_DETAIL_POST_ID, item.postId);
                    intent.putExtra(Constants.BLOG_DETAIL_POST_DATE, item.date);
                    mContext.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    private class ViewHolder {
        TextView titleTV;
        TextView dateTV;
        TextView readTV;
        TextView commentTV;
    }
}
