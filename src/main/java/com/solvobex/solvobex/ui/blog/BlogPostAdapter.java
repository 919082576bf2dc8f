/*
 * Feeds a list of blog posts, each drawn with one of two layouts chosen by the item's type. Type 0
 * uses the text layout with an optional thumbnail and brief, and type 1 uses the image layout with
 * three thumbnails. Each row's views are cached in a holder attached to the recycled row view.
 * Images are loaded through the application's big image loader. Tapping a row's author name opens
 * that author's blog page.
 */
package com.solvobex.solvobex.ui.blog;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.BlogPostItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.utils.LayoutParamUtils;
import com.solvobex.solvobex.utils.WindowUtils;

import java.util.ArrayList;

public class BlogPostAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<BlogPostItem> mItems;

	public BlogPostAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The caller's list is kept, not copied, so addItems later appends to that same list; setItems
	 * must run before addItems.
	 */
	public void setItems(ArrayList<BlogPostItem> items) {
		mItems = items;
	}

	public void addItems(ArrayList<BlogPostItem> items) {
		mItems.addAll(items);
	}

	@Override
	public int getCount() {
		return null == mItems ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The type doubles as the view type, so with a view type count of 2 every non-null item's type
	 * must be 0 or 1.
	 */
	@Override
	public int getItemViewType(int position) {
		BlogPostItem item = mItems.get(position);
		return item == null ? -1 : item.type;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * A recycled row always has the same view type as this item, so the holder found on it has the
	 * fields this item's type needs. Fields for the other type stay null.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BlogPostItem item = mItems.get(position);
		if (null == item) {
			return null;
		} else {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = createConvertView(item.type);
				holder.titleTV = (TextView) convertView
						.findViewById(R.id.newsTitleTV);
				// set title size
				holder.titleTV.setTextSize(WindowUtils.getScalePX(mContext,
						17.0F));

				holder.dateTV = (TextView) convertView
						.findViewById(R.id.newsDateTV);
				// set date size
				holder.dateTV.setTextSize(WindowUtils.getScalePX(mContext,
						12.0F));

				holder.readCountTV = (TextView) convertView
						.findViewById(R.id.newsReadCountTV);
				// set readCount size
				holder.readCountTV.setTextSize(WindowUtils.getScalePX(mContext,
						12.0F));
				switch (item.type) {
				case 0:
					holder.briefTV = (TextView) convertView
							.findViewById(R.id.newsBriefTV);
					holder.thumbnailIV = (ImageView) convertView
							.findViewById(R.id.newsThumbnailIV);
					holder.thumbnailIV
							.setLayoutParams(LayoutParamUtils
									.relativeLayoutParams(
											mContext,
											100,
											80,
											-1, 10, -1, -1, RelativeLayout.CENTER_VERTICAL));
					break;
				case 1:
					holder.thumb1IV = (ImageView) convertView
							.findViewById(R.id.newsThumbnail1IV);
					holder.thumb1IV
							.setLayoutParams(LayoutParamUtils
									.linearLayoutParams(mContext,
											90));

					holder.thumb2IV = (ImageView) convertView
							.findViewById(R.id.newsThumbnail2IV);

					holder.thumb3IV = (ImageView) convertView
							.findViewById(R.id.newsThumbnail3IV);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleTV.setText(item.title);
			holder.dateTV.setText(item.dateline);
			// This view shows the author's username, and tapping it opens that author's blog page.
			holder.readCountTV.setText(item.username);
			holder.readCountTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchActivity(item.userid, item.blogid);
				}
			});

			switch (item.type) {
			case 0:
				// With no image list, both the thumbnail and the brief are removed. With one, the
				// brief is made INVISIBLE so it still takes up its space, and only the first image
				// is used.
				if (item.images == null) {
					holder.thumbnailIV.setVisibility(View.GONE);
					holder.briefTV.setVisibility(View.GONE);
				} else {
					holder.briefTV.setVisibility(View.INVISIBLE);
					holder.thumbnailIV.setVisibility(View.VISIBLE);
					String image = item.images.get(0);
					if (TextUtils.isEmpty(image)) {
						holder.thumbnailIV.setVisibility(View.GONE);
					} else {
						WXCityApplication
								.getInstance()
								.getBigImageLoader()
								.load(image)
								.fit()
								.error(R.drawable.default_image)
								.into(holder.thumbnailIV);
					}
				}
				break;
			case 1:
				// Type 1 items must carry at least three image entries, because entries 0, 1 and 2
				// are read without a size check. An empty entry hides only its own slot.
				String image = item.images.get(0);
				if (TextUtils.isEmpty(image)) {
					holder.thumb1IV.setVisibility(View.GONE);
				} else {
					holder.thumb1IV.setVisibility(View.VISIBLE);
					WXCityApplication.getInstance().getBigImageLoader()
							.load(image).fit().centerCrop()
							.error(R.drawable.default_image)
							.into(holder.thumb1IV);
				}

				image = item.images.get(1);
				if (TextUtils.isEmpty(image)) {
					holder.thumb2IV.setVisibility(View.GONE);
				} else {
					holder.thumb2IV.setVisibility(View.VISIBLE);
					WXCityApplication.getInstance().getBigImageLoader()
							.load(image).fit().centerCrop()
							.error(R.drawable.default_image)
							.into(holder.thumb2IV);
				}

				image = item.images.get(2);
				if (TextUtils.isEmpty(image)) {
					holder.thumb3IV.setVisibility(View.GONE);
				} else {
					holder.thumb3IV.setVisibility(View.VISIBLE);
					WXCityApplication.getInstance().getBigImageLoader()
							.load(image).fit().centerCrop()
							.error(R.drawable.default_image)
							.into(holder.thumb3IV);
				}
				break;
			}
			return convertView;
		}
	}

	/**
	 * Any type other than 0 gets the image layout.
	 */
	private View createConvertView(int type) {
		return type == 0 ? mInflater.inflate(
				R.layout.view_news_list_text, null) : mInflater.inflate(
				R.layout.view_news_list_image, null);
	}

	private class ViewHolder {
		TextView titleTV, dateTV, readCountTV, briefTV;
		ImageView thumbnailIV, thumb1IV, thumb2IV, thumb3IV;
	}

	/**
	 * Starts BlogMineActivity with the author id and blog id, using the same extra keys that
	 * activity reads.
	 */
	private void launchActivity(String userid, String blogId) {
		Intent intent = new Intent(mContext, BlogMineActivity.class);
		intent.putExtra(Constants.BLOG_DETAIL_POST_USERID, userid);
		intent.putExtra(Constants.BLOG_DETAIL_POST_ID, blogId);
		mContext.startActivity(intent);
	}

}
