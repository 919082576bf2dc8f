/*
 * Builds one page fragment per TitleItem, choosing the fragment class by the item's channel.
 */
package com.solvobex.solvobex.ui.news;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.solvobex.solvobex.bean.TitleItem;
import com.solvobex.solvobex.ui.common.SLFragment;

import java.util.ArrayList;

public class NewsSlidePagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<TitleItem> mTypes;

	public NewsSlidePagerAdapter(FragmentManager fm, ArrayList<TitleItem> types) {
		super(fm);
		mTypes = types;
	}

	@Override
	public Fragment getItem(int index) {
		String channel = mTypes.get(index).channel;
		SLFragment fragment;
		// The pic and video channels get their own fragments; any other channel gets a
		// NewsCommonFragment that is given the channel through setType.
		if (channel.equals("pic")) {
			fragment = new NewsPicFragment();
		} else if (channel.equals("video")) {
			fragment = new NewsVideoFragment();
		} else {
			fragment = new NewsCommonFragment();
			((NewsCommonFragment) fragment).setType(channel);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return mTypes.size();
	}

}
