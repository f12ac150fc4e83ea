/*
 * Stand-in for AChartEngine (org.achartengine.model.XYSeries): a titled list of (x, y) points in
 * the order they were added.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

	private String mTitle;
	private List<double[]> mPoints = new ArrayList<double[]>();

	/**
	 * The title is kept, but there is no getTitle() to read it, unlike AChartEngine's XYSeries.
	 */
	public XYSeries(String title) {
		mTitle = title;
	}

	public synchronized void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public synchronized int getItemCount() {
		return mPoints.size();
	}

	public synchronized double getX(int index) {
		return mPoints.get(index)[0];
	}

	public synchronized double getY(int index) {
		return mPoints.get(index)[1];
	}
}
