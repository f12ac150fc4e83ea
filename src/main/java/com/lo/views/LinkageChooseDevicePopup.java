/*
 * Drops a list under an anchor view, as wide as the anchor. It inflates
 * linkage_choose_device_layout into the inherited PopupWindow and exposes the ListView for the
 * caller's adapter and row clicks.
 */
package com.lo.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.lo.activity.R;

/**
 * A list popup dropped down under the view that opened it, as wide as that view. The caller fills
 * getListView() and dismisses the popup when a row is picked.
 */
public class LinkageChooseDevicePopup extends PopupWindows {
	private ListView mListView;

	public LinkageChooseDevicePopup(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.linkage_choose_device_layout, null);
		mListView = (ListView) root.findViewById(R.id.linkageChooseListView);
		setContentView(root);
	}

	public ListView getListView() {
		return mListView;
	}

	public void show(View anchor) {
		preShow();
		// Must follow preShow, which resets the width to WRAP_CONTENT: an anchor 480 px wide gives
		// a 480 px popup.
		mWindow.setWidth(anchor.getWidth());
		mWindow.showAsDropDown(anchor);
	}
}
