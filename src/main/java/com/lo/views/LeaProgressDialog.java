/*
 * Wraps a themed Dialog around customprogressdialog, whose message line is set through setMessage
 * and whose image animates while the window has focus. createDialog is the only way to build one,
 * so the content view exists before setMessage or the focus callback look up their views.
 */
package com.lo.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.activity.R;

/**
 * Centred waiting dialog: a turning loading image over a message line.
 */
public class LeaProgressDialog extends Dialog {

	/**
	 * Private, so every instance goes through createDialog and has its layout set.
	 */
	private LeaProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static LeaProgressDialog createDialog(Context context) {
		LeaProgressDialog dialog = new LeaProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The loading image's background is the frame animation progress_round; it can only start
		// once the window is shown.
		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
		AnimationDrawable animation = (AnimationDrawable) imageView.getBackground();
		// This callback runs on gaining and on losing focus; start() on an AnimationDrawable that
		// is already running has no effect, so the animation is not reset.
		animation.start();
	}

	public void setMessage(String message) {
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		tvMsg.setText(message);
	}
}
