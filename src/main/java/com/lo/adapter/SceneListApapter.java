/*
 * Takes the rows built by SceneListItemApapter and changes only their background, leaving row
 * content to the parent class.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lo.activity.R;

/**
 * The scene list of the camera page. Rows are those of SceneListItemApapter; the row at getPos(),
 * the scene last triggered, is marked by a highlighted background.
 */
public class SceneListApapter extends SceneListItemApapter {

	public SceneListApapter(Context ctx) {
		super(ctx);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Set on every bind, so a recycled row loses the mark of its last position.
		if (position == getPos()) {
			// The position is compared on every bind, so the mark moves only when the list is
			// redrawn after getPos() changes.
			view.setBackgroundResource(R.drawable.base_list_selector_pressed);
		} else {
			view.setBackgroundResource(0);
		}
		return view;
	}
}
