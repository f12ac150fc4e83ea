/*
 * Stand-in for AChartEngine (org.achartengine.GraphicalView): a View that draws a line chart of
 * its dataset as the renderer describes it. Each draw reads the dataset afresh, so invalidate()
 * shows series added or removed since. Inside the margins: the title above the plot, grid lines
 * and evenly spaced axis labels, the axes, and each series as a line with its point markers,
 * scaled to the plot. Axis bounds the renderer does not set follow the data.
 */
package org.achartengine;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class GraphicalView extends View {

	private static final float LABELS_TEXT_SIZE = 10;

	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer mRenderer;
	private Paint mPaint = new Paint();

	/**
	 * Takes the dataset and renderer directly and is package-private, whereas AChartEngine's
	 * public constructor takes a chart object.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int[] margins = mRenderer.getMargins();
		float left = margins[1];
		float top = margins[0];
		float right = width - margins[3];
		float bottom = height - margins[2];

		mPaint.reset();
		mPaint.setAntiAlias(true);
		if (mRenderer.isApplyBackgroundColor()) {
			canvas.drawColor(mRenderer.getBackgroundColor());
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mRenderer.getMarginsColor());
		canvas.drawRect(0, 0, width, top, mPaint);
		canvas.drawRect(0, bottom, width, height, mPaint);
		canvas.drawRect(0, top, left, bottom, mPaint);
		canvas.drawRect(right, top, width, bottom, mPaint);

		mPaint.setColor(mRenderer.getXLabelsColor());
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(mRenderer.getChartTitleTextSize());
		canvas.drawText(mRenderer.getChartTitle(), width / 2f,
				(top + mRenderer.getChartTitleTextSize()) / 2f, mPaint);

		// Bounds: the data's, replaced by those the renderer sets.
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		int seriesCount = mDataset.getSeriesCount();
		for (int i = 0; i < seriesCount; i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			for (int j = 0; j < series.getItemCount(); j++) {
				minX = Math.min(minX, series.getX(j));
				maxX = Math.max(maxX, series.getX(j));
				minY = Math.min(minY, series.getY(j));
				maxY = Math.max(maxY, series.getY(j));
			}
		}
		if (minX > maxX) {
			minX = 0;
			maxX = 1;
			minY = 0;
			maxY = 1;
		}
		if (!Double.isNaN(mRenderer.getXAxisMax())) {
			maxX = mRenderer.getXAxisMax();
		}
		if (!Double.isNaN(mRenderer.getYAxisMin())) {
			minY = mRenderer.getYAxisMin();
		}
		if (!Double.isNaN(mRenderer.getYAxisMax())) {
			maxY = mRenderer.getYAxisMax();
		}
		if (maxX <= minX) {
			maxX = minX + 1;
		}
		if (maxY <= minY) {
			maxY = minY + 1;
		}
		float xScale = (float) ((right - left) / (maxX - minX));
		float yScale = (float) ((bottom - top) / (maxY - minY));

		mPaint.setStrokeWidth(1);
		mPaint.setTextSize(LABELS_TEXT_SIZE);
		int xLabels = mRenderer.getXLabels();
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < xLabels; i++) {
			// Gives exactly xLabels values, evenly spaced from minX to maxX inclusive: with 0 to 8
			// and 5 labels that is 0, 2, 4, 6, 8. AChartEngine instead picks rounded steps near
			// the requested count.
			double value = xLabels == 1 ? minX : minX + i * (maxX - minX) / (xLabels - 1);
			float x = left + (float) (value - minX) * xScale;
			if (mRenderer.isShowGrid()) {
				mPaint.setColor(mRenderer.getGridColor());
				canvas.drawLine(x, top, x, bottom, mPaint);
			}
			mPaint.setColor(mRenderer.getXLabelsColor());
			canvas.drawText(label(value), x, bottom + LABELS_TEXT_SIZE * 4 / 3, mPaint);
		}
		int yLabels = mRenderer.getYLabels();
		mPaint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < yLabels; i++) {
			double value = yLabels == 1 ? minY : minY + i * (maxY - minY) / (yLabels - 1);
			float y = bottom - (float) (value - minY) * yScale;
			if (mRenderer.isShowGrid()) {
				mPaint.setColor(mRenderer.getGridColor());
				canvas.drawLine(left, y, right, y, mPaint);
			}
			mPaint.setColor(mRenderer.getYLabelsColor());
			canvas.drawText(label(value), left - mRenderer.getYLabelsPadding(),
					y + LABELS_TEXT_SIZE / 3, mPaint);
		}

		mPaint.setColor(mRenderer.getAxesColor());
		canvas.drawLine(left, bottom, right, bottom, mPaint);
		canvas.drawLine(left, top, left, bottom, mPaint);

		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int i = 0; i < seriesCount; i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			XYSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(i);
			int count = series.getItemCount();
			float[] points = new float[count * 2];
			Path path = new Path();
			for (int j = 0; j < count; j++) {
				points[j * 2] = left + (float) (series.getX(j) - minX) * xScale;
				points[j * 2 + 1] = bottom - (float) (series.getY(j) - minY) * yScale;
				if (j == 0) {
					path.moveTo(points[0], points[1]);
				} else {
					path.lineTo(points[j * 2], points[j * 2 + 1]);
				}
			}
			mPaint.setColor(seriesRenderer.getColor());
			mPaint.setStrokeWidth(seriesRenderer.getLineWidth());
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, mPaint);
			if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
				mPaint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
				for (int j = 0; j < count; j++) {
					canvas.drawCircle(points[j * 2], points[j * 2 + 1], mRenderer.getPointSize(), mPaint);
				}
			}
		}
		canvas.restore();
	}

	// Whole values without decimals, others to two places.
	private static String label(double value) {
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		return String.valueOf(Math.round(value * 100) / 100.0);
	}
}
