/*
 * Horizontal tab bar that builds one equal-width ImageView per adapter page and switches a
 * ViewFlipper to the chosen page. setViewFlipper must be called and mainActivity must be set
 * before setPagerAdapter, because setPagerAdapter immediately selects page 0, which uses both.
 */
package com.zalrivex.app.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.viewpagerindicator.FragmentAdapter;

/**
 * 主界面底部的图标标签栏，每个Fragment一个图标，点击切换ViewFlipper中对应的页面
 */
public class MyIconTabPageIndicator extends LinearLayout {
	public ActivityMain mainActivity;
	/**
	 * Index of the page last selected through setCurrentItem; it stays 0 until then.
	 */
	public int CurrentIndex = 0;

	private ViewFlipper mViewFlipper;
	private FragmentAdapter mAdapter;

	public MyIconTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setViewFlipper(ViewFlipper flipper) {
		mViewFlipper = flipper;
	}

	public void setPagerAdapter(FragmentAdapter adapter) {
		mAdapter = adapter;
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			ImageView tab = new ImageView(getContext());
			tab.setImageResource(adapter.getIconResId(i));
			// The tab's position is stored as its tag so the click listener knows which page to
			// open.
			tab.setTag(i);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem((Integer) v.getTag());
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the bar.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		if (adapter.getCount() > 0) {
			setCurrentItem(0);
		}
	}

	public void setCurrentItem(int item) {
		Log.i("zalrivex", "setCurrentItem " + item + "........第一步");
		// Out-of-range indexes are ignored, leaving the current page and selection unchanged.
		if (item < 0 || item >= mAdapter.getCount()) {
			return;
		}
		mViewFlipper.setDisplayedChild(item);
		for (int i = 0; i < getChildCount(); i++) {
			// Only the chosen tab is marked selected, so its icon can draw a selected state.
			getChildAt(i).setSelected(i == item);
		}
		CurrentIndex = item;
		BaseFragment fragment = mAdapter.getItem(item);
		mainActivity.SetCurrentFragment(fragment);
		// The page's web content is refreshed on every switch, including a tap on the tab that is
		// already current.
		fragment.refreshWebContent(true);
	}
}
