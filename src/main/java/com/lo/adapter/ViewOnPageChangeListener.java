/*
 * Tracks the selected page of a ViewPager so it can be read later through getPos; the scroll
 * callbacks are ignored.
 */
package com.lo.adapter;

import android.support.v4.view.ViewPager;

/**
 * Remembers the page a ViewPager last selected.
 */
public class ViewOnPageChangeListener implements ViewPager.OnPageChangeListener {
	private int pos = 0;

	/**
	 * @return the last selected page, 0 until a page is selected
	 */
	public int getPos() {
		return pos;
	}

	@Override
	public void onPageSelected(int position) {
		// Updated on selection only, not while a drag passes over other pages.
		pos = position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
