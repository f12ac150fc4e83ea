/*
 * Stand-in for AChartEngine (org.achartengine.ChartFactory): makes the view that draws a line
 * chart of a dataset with a renderer.
 */
package org.achartengine;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import android.content.Context;

/**
 * No check, unlike AChartEngine, that series counts match.
 */
public class ChartFactory {

	public static final GraphicalView getLineChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
