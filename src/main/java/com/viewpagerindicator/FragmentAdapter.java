/*
 * Pager adapter over a fixed list of BaseFragment pages that also exposes each page's icon
 * resource, so a tab bar such as MyIconTabPageIndicator can draw one icon per page.
 */
package com.viewpagerindicator;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalrivex.app.activity.BaseFragment;

import java.util.List;

/**
 * 主界面各标签页的Fragment及其图标
 */
public class FragmentAdapter extends FragmentPagerAdapter {
	private List<BaseFragment> fragments;

	public FragmentAdapter(List<BaseFragment> fragments, FragmentManager fm) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public BaseFragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * Uses the same index as getItem, so an out-of-range index throws from List.get.
	 */
	public int getIconResId(int index) {
		return fragments.get(index).getIconId();
	}
}
