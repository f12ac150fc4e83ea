/*
 * An ImageView that clips its drawing to a rounded rectangle covering the whole view. The corner
 * radius is 14 by default and can be changed with setRadius. onDraw rebuilds the clip path from
 * the current size on every draw.
 */
package com.lo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class RoundImageView extends ImageView {

	private RectF rectF = new RectF();
	private Path clipPath = new Path();
	private float radius = 14;

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isHardwareAccelerated()) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isHardwareAccelerated()) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public RoundImageView(Context context) {
		super(context);
		if (!isHardwareAccelerated()) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Does not invalidate, so the new radius takes effect on the next draw.
	 */
	public void setRadius(float r) {
		radius = r;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int w = getWidth();
		int h = getHeight();
		// draw round corner rect for clip path
		rectF.set(0, 0, w, h);
		// Resetting and rebuilding the path on every draw keeps the clip in step with size
		// changes.
		clipPath.reset();
		clipPath.addRoundRect(rectF, radius, radius, Path.Direction.CW);
		// set canvas to clip path
		canvas.clipPath(clipPath);
		// The image is drawn after clipping, so anything outside the rounded corners is cut off.
		super.onDraw(canvas);
	}

}
