/*
 * Stand-in for AChartEngine (org.achartengine.renderer.XYSeriesRenderer): how one series is
 * drawn (line colour and width, point marker and whether it is filled).
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import android.graphics.Color;

public class XYSeriesRenderer {

	private int mColor = Color.BLUE;
	private float mLineWidth = 1f;
	/**
	 * Null by default, so no markers are drawn unless a style is set; AChartEngine defaults to
	 * PointStyle.POINT.
	 */
	private PointStyle mPointStyle;
	private boolean mFillPoints = false;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public PointStyle getPointStyle() {
		return mPointStyle;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	public boolean isFillPoints() {
		return mFillPoints;
	}
}
