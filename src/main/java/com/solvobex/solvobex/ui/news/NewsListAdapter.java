/*
 * Binds a list of PostItem records to list rows in two layouts: items of type 0 get a text row
 * with one thumbnail and a brief, and any other type gets a row with three thumbnails. The owner
 * supplies the list with setItems and may append with addItems; getCount, getItemViewType and
 * getView all read that same list. Each new row caches its child views in a ViewHolder stored as
 * the view's tag, so recycled rows skip the lookups.
 */
package com.solvobex.solvobex.ui.news;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.PostItem;
import com.solvobex.solvobex.utils.LayoutParamUtils;
import com.solvobex.solvobex.utils.WindowUtils;

import java.util.ArrayList;

public class NewsListAdapter extends BaseAdapter {

    // views info class
    private class ViewHolder {
	TextView titleTV;
	TextView dateTV;
	TextView readCountTV;
	/**
	 * Only filled for type 0 rows, while the three thumbnail fields below are only filled for type
	 * 1 rows, so a holder's unused fields stay null.
	 */
	ImageView thumbnailIV;
	TextView briefTV;
	ImageView thumb1IV;
	ImageView thumb2IV;
	ImageView thumb3IV;
    }

    // data variables
    private ArrayList<PostItem> mItems;

    // owning var
    private Context mContext;
    private LayoutInflater mInflater;

    public NewsListAdapter(Context context) {
	mContext = context;
	mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show here once
     * notifyDataSetChanged is called.
     */
    public void setItems(ArrayList<PostItem> newsItems) {
	mItems = newsItems;
    }

    /**
     * Appends into the list given to setItems, so setItems must first have been called with a
     * non-null list.
     */
    public void addItems(ArrayList<PostItem> newsItems) {
	mItems.addAll(newsItems);
    }

    @Override
    public int getCount() {
	return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
	return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public int getItemViewType(int position) {
	PostItem item = mItems.get(position);
	// A null item reports -1, the list's ignore type, so its row is not recycled; other items must
	// carry type 0 or 1 to fit the two view types counted below.
	return item == null ? -1 : item.type;
    };

    @Override
    public int getViewTypeCount() {
	return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	PostItem item = mItems.get(position);
	if (item == null)
	    return null;

	ViewHolder holder = null;
	if (convertView == null) {
	    holder = new ViewHolder();
	    convertView = createConvertView(item.type);

	    holder.titleTV = (TextView) convertView.findViewById(R.id.newsTitleTV);
	    holder.titleTV.setTextSize(WindowUtils.getScalePX(mContext, 17));

	    holder.dateTV = (TextView) convertView.findViewById(R.id.newsDateTV);
	    holder.dateTV.setTextSize(WindowUtils.getScalePX(mContext, 12));

	    holder.readCountTV = (TextView) convertView.findViewById(R.id.newsReadCountTV);
	    holder.readCountTV.setTextSize(WindowUtils.getScalePX(mContext, 12));

	    // initialize specific views
	    switch (item.type) {
	    case 0:
		holder.thumbnailIV = (ImageView) convertView.findViewById(R.id.newsThumbnailIV);
		RelativeLayout.LayoutParams params = LayoutParamUtils.relativeLayoutParams(mContext, 100, 80, -1, 10, -1,
			-1, RelativeLayout.CENTER_VERTICAL);
		holder.thumbnailIV.setLayoutParams(params);

		holder.briefTV = (TextView) convertView.findViewById(R.id.newsBriefTV);
		break;
	    case 1:
		holder.thumb1IV = (ImageView) convertView.findViewById(R.id.newsThumbnail1IV);
		LinearLayout.LayoutParams lparams = LayoutParamUtils.linearLayoutParams(mContext, 90);
		holder.thumb1IV.setLayoutParams(lparams);
		holder.thumb2IV = (ImageView) convertView.findViewById(R.id.newsThumbnail2IV);
		holder.thumb3IV = (ImageView) convertView.findViewById(R.id.newsThumbnail3IV);
		break;
	    }

	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}

	holder.titleTV.setText(item.title);
	holder.dateTV.setText(item.dateline);
	holder.readCountTV.setText(String.format("(%s reads)", item.count));

	// set each specific views
	switch (item.type) {
	case 0:
	    // Hides the thumbnail when there is no image list or its first URL is empty. Otherwise the
	    // thumbnail is made visible again, because a recycled row may have been hidden. The first
	    // URL is then loaded, fitted to the view, with default_image shown on failure.
	    if (item.images == null) {
		holder.thumbnailIV.setVisibility(View.GONE);
	    } else {
		holder.thumbnailIV.setVisibility(View.VISIBLE);
		String imageURL = item.images.get(0);
		if (TextUtils.isEmpty(imageURL))
		    holder.thumbnailIV.setVisibility(View.GONE);
		else
		    WXCityApplication.getInstance().getBigImageLoader().load(imageURL).fit()
			    .error(R.drawable.default_image).into(holder.thumbnailIV);
	    }
	    // Every type 0 row shows the same fixed brief text rather than a value from the item.
	    holder.briefTV.setText("测试的简介，测试测试！");
	    break;
	case 1:
	    // Type 1 rows show one local drawable in all three slots; the item's fields are not used
	    // for them.
	    holder.thumb1IV.setImageResource(R.drawable.blog_green);
	    holder.thumb2IV.setImageResource(R.drawable.blog_green);
	    holder.thumb3IV.setImageResource(R.drawable.blog_green);
	    break;
	}

	return convertView;
    }

    private View createConvertView(int type) {
	// Type 0 inflates the text layout and every other value inflates the image layout; no parent
	// is passed, so the XML root's layout params are not applied.
	return (type == 0) ? mInflater.inflate(R.layout.view_news_list_text, null) : mInflater.inflate(
		R.layout.view_news_list_image, null);
    }
}
