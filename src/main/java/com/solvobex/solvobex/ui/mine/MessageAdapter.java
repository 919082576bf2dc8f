/*
 * Binds message items to rows showing title, sender and date, reusing row views through a tag
 * holder, and shows the title in bold for items whose view field is "0".
 */
package com.solvobex.solvobex.ui.mine;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.bean.MessageItem;
import com.solvobex.solvobex.ui.common.SLCommonAdapter;

public class MessageAdapter extends SLCommonAdapter<MessageItem> {

    public MessageAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating against the parent without attaching it keeps the layout params from the
            // row XML.
            convertView = mInflater.inflate(R.layout.view_message, parent, false);
            holder.titleTV = (TextView) convertView.findViewById(R.id.messageTitleTV);
            holder.senderTV = (TextView) convertView.findViewById(R.id.messageSenderTV);
            holder.dateTV = (TextView) convertView.findViewById(R.id.messageDateTV);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MessageItem item = (MessageItem) getItem(position);
        if (item != null) {
            holder.titleTV.setText(item.title);
            holder.senderTV.setText(item.username);
            holder.dateTV.setText(item.dateline);
            // A view value of "0" gets a bold title, and every other value resets to the default
            // face; the reset matters because recycled rows keep the typeface of their previous
            // item.
            if (item.view.equals("0")) {
                holder.titleTV.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                holder.titleTV.setTypeface(Typeface.DEFAULT);
            }
        }
        return convertView;
    }

    private class ViewHolder {

        TextView titleTV;
        TextView senderTV;
        TextView dateTV;

    }
}
