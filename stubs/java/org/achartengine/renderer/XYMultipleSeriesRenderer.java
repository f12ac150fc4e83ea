/*
 * Stand-in for AChartEngine (org.achartengine.renderer.XYMultipleSeriesRenderer): the look of an
 * XY chart (title, colours, margins, axis ranges, label counts) and one XYSeriesRenderer per
 * series. The chart is drawn on a single scale, so the scale arguments are not kept. Pan, zoom,
 * orientation, axis title size and legend are kept as set; the chart view does not use them.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;

public class XYMultipleSeriesRenderer {

	/**
	 * AChartEngine also has VERTICAL; only HORIZONTAL exists here.
	 */
	public enum Orientation {
		HORIZONTAL
	}

	private List<XYSeriesRenderer> mSeriesRenderers = new ArrayList<XYSeriesRenderer>();

	private String mChartTitle = "";
	private float mChartTitleTextSize = 15;
	private boolean mApplyBackgroundColor = false;
	private int mBackgroundColor = Color.BLACK;
	private int mMarginsColor = Color.TRANSPARENT;
	private int mAxesColor = Color.LTGRAY;
	private int mGridColor = Color.argb(75, 200, 200, 200);
	private boolean mShowGrid = false;
	private int mXLabelsColor = Color.LTGRAY;
	private int mYLabelsColor = Color.LTGRAY;
	private int mXLabels = 5;
	private int mYLabels = 5;
	private float mYLabelsPadding = 0;
	private float mPointSize = 3;
	// NaN leaves the bound to the data.
	private double mXAxisMax = Double.NaN;
	private double mYAxisMin = Double.NaN;
	private double mYAxisMax = Double.NaN;
	// Top, left, bottom, right.
	private int[] mMargins = new int[] { 20, 30, 10, 20 };

	private boolean mPanXEnabled = true;
	private boolean mPanYEnabled = true;
	private boolean mZoomXEnabled = true;
	private boolean mZoomYEnabled = true;
	private Orientation mOrientation = Orientation.HORIZONTAL;
	private float mAxisTitleTextSize = 12;
	private boolean mShowLegend = true;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mSeriesRenderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mSeriesRenderers.get(index);
	}

	public void setChartTitle(String title) {
		mChartTitle = title;
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public void setChartTitleTextSize(float textSize) {
		mChartTitleTextSize = textSize;
	}

	public float getChartTitleTextSize() {
		return mChartTitleTextSize;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	public void setGridColor(int color) {
		mGridColor = color;
	}

	public int getGridColor() {
		return mGridColor;
	}

	public void setShowGrid(boolean showGrid) {
		mShowGrid = showGrid;
	}

	public boolean isShowGrid() {
		return mShowGrid;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public int getXLabelsColor() {
		return mXLabelsColor;
	}

	public void setYLabelsColor(int scale, int color) {
		mYLabelsColor = color;
	}

	public int getYLabelsColor() {
		return mYLabelsColor;
	}

	public void setXLabels(int xLabels) {
		mXLabels = xLabels;
	}

	public int getXLabels() {
		return mXLabels;
	}

	public void setYLabels(int yLabels) {
		mYLabels = yLabels;
	}

	public int getYLabels() {
		return mYLabels;
	}

	public void setYLabelsPadding(float padding) {
		mYLabelsPadding = padding;
	}

	public float getYLabelsPadding() {
		return mYLabelsPadding;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public float getPointSize() {
		return mPointSize;
	}

	/**
	 * Only the upper x bound can be set. There is no counterpart to AChartEngine's setXAxisMin, so
	 * the drawn x range always starts at the smallest x in the data.
	 */
	public void setXAxisMax(double max, int scale) {
		mXAxisMax = max;
	}

	public double getXAxisMax() {
		return mXAxisMax;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public double getYAxisMin() {
		return mYAxisMin;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	public double getYAxisMax() {
		return mYAxisMax;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public int[] getMargins() {
		return mMargins;
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
		mPanXEnabled = enabledX;
		mPanYEnabled = enabledY;
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
		mZoomXEnabled = enabledX;
		mZoomYEnabled = enabledY;
	}

	public void setOrientation(Orientation orientation) {
		mOrientation = orientation;
	}

	public void setAxisTitleTextSize(float textSize) {
		mAxisTitleTextSize = textSize;
	}

	public void setShowLegend(boolean showLegend) {
		mShowLegend = showLegend;
	}
}
