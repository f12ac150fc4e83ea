/*
 * Forwards every size change of this layout to one listener, with a flag for whether the height
 * dropped. onSizeChanged hands on the new size after the superclass has handled the change.
 */
package com.lo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells a listener when its size changes, so a page can tell when the soft
 * keyboard shrinks it and when it grows back.
 */
public class ResizeRelativeLayout extends RelativeLayout {
	private OnSizeChangedListenner mListenner;

	public ResizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier listener; null stops the reports.
	 */
	public void setOnSizeChangedListenner(OnSizeChangedListenner listenner) {
		mListenner = listenner;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A height drop from 1920 to 1100 reports shrunk true; a change in width alone reports
		// false.
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout comes with oldh 0, so it reports not shrunk.
		if (mListenner != null)
			mListenner.onSizeChange(h < oldh, w, h);
	}

	public interface OnSizeChangedListenner {
		/**
		 * @param shrunk true when the height became smaller, as when the keyboard opens
		 * @param w the new width
		 * @param h the new height
		 */
		public void onSizeChange(boolean shrunk, int w, int h);
	}
}
