/*
 * Builds a bottom popup from exit_pop_layout with an exit button and a cancel button. The
 * constructor wires both buttons and then sets the window to full width, focusable and closable by
 * an outside touch, so the caller only has to show it.
 */
package com.lo.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.lo.activity.R;

/**
 * Exit confirmation that rises from the bottom of the screen. The exit button closes it and then
 * runs the caller's listener; the cancel button or a touch outside only closes it.
 */
public class ExitPopWindow extends PopupWindow {
	private View mMenuView;

	/**
	 * exitOnClick is called without a null check, so it must be given.
	 */
	public ExitPopWindow(Activity context, final View.OnClickListener exitOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.exit_pop_layout, null);
		Button btnExit = (Button) mMenuView.findViewById(R.id.btn_exit);
		Button btnCancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing first means the popup is already gone when the listener runs, even if
				// the listener finishes the Activity.
				dismiss();
				exitOnClick.onClick(v);
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		this.setContentView(mMenuView);
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// A focusable popup also receives the back key, which closes it.
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		// 透明背景，点击弹框外部时关闭
		this.setBackgroundDrawable(new ColorDrawable());
		this.setOutsideTouchable(true);
	}
}
