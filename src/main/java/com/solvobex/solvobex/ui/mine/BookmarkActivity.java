/*
 * Shows the current user's bookmarks in a list, opens a tapped bookmark in WebContentActivity, and
 * lets the user pick several and delete them through the server. An edit flag switches every row
 * between showing its date and showing a checkbox. The checkboxes write list positions into
 * mPositions, which the activity and the inner adapter share. Deleting sorts those positions and
 * sends the matching bookmark ids; only after the server reports success are the rows removed,
 * highest position first, and edit mode left. Both network calls open a spinner dialog that their
 * result handler dismisses.
 */
package com.solvobex.solvobex.ui.mine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvobex.solvobex.R;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.BookmarkItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.connection.MobileWebApi;
import com.solvobex.solvobex.model.BookmarkModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class BookmarkActivity extends Activity {

    /**
     * True while rows show checkboxes; every change must be followed by notifyDataSetChanged so
     * visible rows rebind with the new layout.
     */
    private boolean mInEditModel = false;
    private TextView mRightTV;
    private View mDeleteView;
    private TextView mDeleteTV;
    private BookmarkAdapter mAdapter;
    /**
     * List positions of checked rows, each held at most once; filled by the row checkboxes and
     * read by deleteBookmarks and removeItemWithIndexs.
     */
    private ArrayList<Integer> mPositions;
    /**
     * Bookmarks chosen for the pending delete request, collected from highest position to lowest.
     */
    private ArrayList<BookmarkItem> mBookmarks;
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        mPositions = new ArrayList<>();
        mBookmarks = new ArrayList<>();
        mRightTV = (TextView) findViewById(R.id.bookmarkRightTV);
        mDeleteView = findViewById(R.id.bookmarkDeleteLL);
        mDeleteTV = (TextView) findViewById(R.id.bookmarkDeleteTV);
        mAdapter = new BookmarkAdapter();
        ListView bookmarkLV = (ListView) findViewById(R.id.bookmarkLV);
        bookmarkLV.setAdapter(mAdapter);
        bookmarkLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click can only arrive once rows exist, and getCount reports zero rows while no
                // items were set, so the adapter's list is non-null here.
                BookmarkItem item = (BookmarkItem) mAdapter.getItem(position);
                if (item != null && item.url != null) {
                    Intent intent = new Intent(BookmarkActivity.this, WebContentActivity.class);
                    intent.putExtra("WXC_WebContent_url", item.url);
                    startActivity(intent);
                }
            }
        });
        fetchBookmarks();
    }

    /**
     * on book mark back clicked
     */
    public void onBookmarkBackClicked(View view) {
        finish();
    }

    /**
     * on book mark edit clicked
     */
    public void onBookmarkEditClicked(View view) {
        // Flipping the flag alone changes nothing on screen; the rebind, the delete bar and the
        // title text must follow it. onBackPressed and the delete handler repeat the same
        // sequence.
        mInEditModel = !mInEditModel;
        mAdapter.notifyDataSetChanged();
        mDeleteView.setVisibility(mInEditModel ? View.VISIBLE : View.GONE);
        mRightTV.setText(mInEditModel ? "取消" : "编辑");
    }

    /**
     * on book mark delete clicked
     */
    public void onBookmarkDeleteClicked(View view) {
        // The delete request is only sent when at least one row is checked.
        if (mPositions.isEmpty()) {
            Toast.makeText(this, "请选中要删除的书签", Toast.LENGTH_SHORT).show();
        } else {
            deleteBookmarks();
        }
    }

    /**
     * fetch the bookmark
     */
    private void fetchBookmarks() {
        showLoading();
        UserItem item = WXCityApplication.getInstance().currentUser();
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", item.userid);
        params.put("token", item.token);
        params.put("pagenum", "40");
        // The Handler is created on the UI thread, so handleMessage runs there and may touch
        // views; arg1 carries the result code and obj the parsed list.
        BookmarkModel.fetchBookmarks(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ArrayList<BookmarkItem> items = (ArrayList<BookmarkItem>) msg.obj;
                    mAdapter.setItems(items);
                    mAdapter.notifyDataSetChanged();
                }
                // The dialog is dismissed on failure too, leaving the list as it was.
                hideLoading();
            }
        }, params);
    }

    /**
     * delete bookmarks
     */
    private void deleteBookmarks() {
        showLoading();
        // An ascending sort followed by reading from the end gives descending order. For example,
        // checked positions [4, 1] become [1, 4] and are read as 4 then 1, so mBookmarks holds the
        // item at 4 first.
        Collections.sort(mPositions); // sort
        mBookmarks.clear();
        int index = mPositions.size() - 1;
        while (index != -1) {
            int position = mPositions.get(index);
            mBookmarks.add(mAdapter.getItemWithIndex(position));
            index--;
        }
        UserItem user = WXCityApplication.getInstance().currentUser();
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i != mBookmarks.size(); i++) {
            BookmarkItem item = mBookmarks.get(i);
            // Each id goes under its own indexed key, ID[0], ID[1] and so on, following the
            // descending order of mBookmarks.
            params.put(String.format("ID[%s]", i), item.id);
        }
        params.put("userid", user.userid);
        params.put("token", user.token);
        BookmarkModel.deleteBookmark(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // Rows are removed only after the server confirms, and this relies on
                    // mPositions still being sorted from deleteBookmarks.
                    mAdapter.removeItemWithIndexs();
                    // Leaves edit mode with the same steps as the edit button, then clears the
                    // selection and the pending list so a later delete starts empty.
                    mInEditModel = !mInEditModel;
                    mAdapter.notifyDataSetChanged();
                    mDeleteView.setVisibility(mInEditModel ? View.VISIBLE : View.GONE);
                    mRightTV.setText(mInEditModel ? "取消" : "编辑");
                    mPositions.clear();
                    mBookmarks.clear();
                    Toast.makeText(BookmarkActivity.this, "删除书签成功", Toast.LENGTH_SHORT).show();
                }
                hideLoading();
            }
        }, params);
    }

    /**
     * show loading dialog
     */
    private void showLoading() {
        // A new dialog is made on each call; being cancelable, the user can close it with back
        // while the request's handler still runs and dismisses it.
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage("加载中....");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(true);
        mDialog.show();
    }

    /**
     * hide loading dialog
     */
    private void hideLoading() {
        // The null check and the reset make a second call do nothing.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * override the on back
     */
    @Override
    public void onBackPressed() {
        // While editing, back leaves edit mode instead of closing the screen.
        if (mInEditModel) {
            mInEditModel = !mInEditModel;
            mAdapter.notifyDataSetChanged();
            mDeleteView.setVisibility(mInEditModel ? View.VISIBLE : View.GONE);
            mRightTV.setText(mInEditModel ? "取消" : "编辑");
        } else {
            finish();
        }
    }

    /**
     * bookmark adapter
     */
    private class BookmarkAdapter extends BaseAdapter {

        /**
         * Stays null until the first successful fetch; getCount treats null as zero rows.
         */
        private ArrayList<BookmarkItem> items;

        /**
         * set the items
         */
        public void setItems(ArrayList<BookmarkItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * remove the items at the selected positions, highest first
         */
        public void removeItemWithIndexs() {
            // Walks mPositions from its end. Because deleteBookmarks sorted it ascending, each
            // removal is at a higher index than the ones still to come, so removing positions [1,
            // 4] takes index 4 and then 1, and both hit the intended rows.
            int index = mPositions.size() - 1;
            while (index != -1) {
                // intValue selects List.remove(int), which removes by index rather than searching
                // for an equal Integer object.
                items.remove(mPositions.get(index).intValue());
                index--;
            }
        }

        /**
         * get the item with index
         */
        public BookmarkItem getItemWithIndex(int index) {
            return items.get(index);
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they shift when rows above are deleted.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(BookmarkActivity.this).inflate(R.layout.view_bookmark, null);
                holder.titleTV = (TextView) convertView.findViewById(R.id.bookmarkTitleTV);
                holder.dateTV = (TextView) convertView.findViewById(R.id.bookmarkDateTV);
                holder.chooseCB = (AppCompatCheckBox) convertView.findViewById(R.id.bookmarkChooseCB);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.chooseCB.setOnCheckedChangeListener(null); // 复用的行：不让上一个位置的监听收到setChecked
            // The box is checked from mPositions, not from the row view, so a recycled row shows
            // the state of the position it now displays.
            holder.chooseCB.setChecked(mPositions.contains(position));
            // The listener captures this bind's position, so a toggle records the row as it is
            // displayed now.
            holder.chooseCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Guards against adding the same position twice.
                        if (!mPositions.contains(position)) {
                            mPositions.add(position);
                        }
                    } else {
                        if (mPositions.contains(position)) {
                            // The cast to Integer calls remove(Object), which drops the value;
                            // remove(int) would drop the entry at that index instead.
                            mPositions.remove((Integer) position);
                        }
                    }
                    // The bracketed count on the delete bar is refreshed only here, on each
                    // checkbox change.
                    mDeleteTV.setText(String.format("(%d)", mPositions.size()));
                }
            });
            // Edit mode swaps the date for the checkbox in each row.
            if (mInEditModel) {
                holder.dateTV.setVisibility(View.GONE);
                holder.chooseCB.setVisibility(View.VISIBLE);
            } else {
                holder.chooseCB.setVisibility(View.GONE);
                holder.dateTV.setVisibility(View.VISIBLE);
            }
            BookmarkItem item = (BookmarkItem) getItem(position);
            // Title and date are written only when the item exists.
            if (item != null) {
                holder.titleTV.setText(item.name);
                holder.dateTV.setText(item.date);
            }
            return convertView;
        }

        /**
         * for the view cache
         */
        private class ViewHolder {

            TextView titleTV;
            TextView dateTV;
            AppCompatCheckBox chooseCB;

        }
    }
}
