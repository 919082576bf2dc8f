/*
 * Pager adapter over forum sections, with one page per section. The last position gets a
 * ForumIndexFragment, and each earlier one a ForumCommonFragment given that section's categories.
 * With 4 sections, positions 0 to 2 are common pages and 3 is the index; an empty list gives no
 * pages.
 */
package com.solvobex.solvobex.ui.forum;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solvobex.solvobex.bean.ForumSectionItem;
import com.solvobex.solvobex.ui.common.SLFragment;

import java.util.ArrayList;

public class ForumSlidePagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<ForumSectionItem> mSections;

	public ForumSlidePagerAdapter(FragmentManager fm, ArrayList<ForumSectionItem> types) {
		super(fm);
		mSections = types;
	}

	@Override
	public Fragment getItem(int position) {
		// the last section is the forum index, all others list categories
		SLFragment fragment;
		if (position == mSections.size() - 1) {
			fragment = new ForumIndexFragment();
		} else {
			fragment = new ForumCommonFragment();
			((ForumCommonFragment) fragment).setCategories(mSections.get(position).categories);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return mSections.size();
	}
}
