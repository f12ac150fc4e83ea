/*
 * Stand-in for AChartEngine (org.achartengine.chart.PointStyle): the marker drawn at each point
 * of a series; the app uses only circles.
 */
package org.achartengine.chart;

/**
 * Only CIRCLE; AChartEngine has more styles.
 */
public enum PointStyle {
	CIRCLE
}
