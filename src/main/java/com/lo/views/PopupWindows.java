/*
 * Holds a PopupWindow, its content view and the window manager for subclasses to build on.
 * setContentView stores the root both here and in the window. preShow resets the size, focus and
 * outside-touch handling before each show, so it must run after setContentView and before any size
 * a subclass sets.
 */
package com.lo.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popups that hold their own PopupWindow. A subclass sets its view with
 * setContentView, calls preShow and then shows mWindow where it wants it.
 */
public class PopupWindows {
	protected Context mContext;
	protected PopupWindow mWindow;
	protected View mRootView;
	protected WindowManager mWindowManager;

	public PopupWindows(Context context) {
		mContext = context;
		// One window per instance, reused for every show.
		mWindow = new PopupWindow(context);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Sizes the window to its content and lets a touch outside it close it.
	 */
	protected void preShow() {
		// The window needs a background, or a touch outside it does not close it.
		mWindow.setBackgroundDrawable(new ColorDrawable());
		// preShow resets both sizes each time, so a subclass that wants another size sets it after
		// preShow.
		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		// Focusable, so the popup takes the back key and keys instead of the page behind it.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		// Reapplies mRootView; without an earlier setContentView this is null and the window has
		// no content.
		mWindow.setContentView(mRootView);
	}

	public void setContentView(View root) {
		mRootView = root;
		mWindow.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
