/*
 * Stand-in for AChartEngine (org.achartengine.renderer.XYMultipleSeriesRenderer): the settings of
 * one XY chart and, in this stand-in, the drawing: margins background, title, grid, axes, x and y
 * labels, then each series as a line with optional circle points. Axis bounds left unset follow
 * the data. Zoom and pan settings are kept but the chart does not zoom or pan.
 */
package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    private String mChartTitle = "";
    private float mChartTitleTextSize = 15;
    private int mLabelsColor = Color.LTGRAY;
    private float mLabelsTextSize = 10;
    /** top, left, bottom, right */
    private int[] mMargins = {20, 30, 10, 20};
    private int mMarginsColor = Color.TRANSPARENT;
    private int mAxesColor = Color.LTGRAY;
    private boolean mShowGrid;
    private int mGridColor = Color.argb(75, 200, 200, 200);
    private int mXLabels = 5;
    private int mYLabels = 5;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private double mXMin = Double.NaN;
    private double mXMax = Double.NaN;
    private double mYMin = Double.NaN;
    private double mYMax = Double.NaN;
    private boolean mZoomEnabled = true;
    private double mZoomInLimitX;
    private double mZoomInLimitY;
    private double[] mZoomLimits;
    private double[] mPanLimits;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public void setShowGrid(boolean showGrid) {
        mShowGrid = showGrid;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setXLabels(int count) {
        mXLabels = count;
    }

    public void setYLabels(int count) {
        mYLabels = count;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public void setXAxisMin(double min) {
        mXMin = min;
    }

    public void setXAxisMax(double max) {
        mXMax = max;
    }

    public void setYAxisMin(double min) {
        mYMin = min;
    }

    public void setYAxisMax(double max) {
        mYMax = max;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    public void setZoomInLimitX(double limit) {
        mZoomInLimitX = limit;
    }

    public void setZoomInLimitY(double limit) {
        mZoomInLimitY = limit;
    }

    /** {xMin, xMax, yMin, yMax} */
    public void setZoomLimits(double[] limits) {
        mZoomLimits = limits;
    }

    /** {xMin, xMax, yMin, yMax} */
    public void setPanLimits(double[] limits) {
        mPanLimits = limits;
    }

    /**
     * Draws the chart into a width x height area. x labels use dateFormat (SimpleDateFormat on x
     * as epoch ms) when given, else the number.
     */
    public void draw(Canvas canvas, int width, int height, XYMultipleSeriesDataset dataset, String dateFormat) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Fills the whole view, the plot area too, with the margins color, while AChartEngine
        // paints only the margins with it.
        canvas.drawColor(mMarginsColor);

        // Bounds: what was set, else the data's extent.
        double xMin = mXMin, xMax = mXMax, yMin = mYMin, yMax = mYMax;
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                data[0] = Math.min(data[0], series.getX(i));
                data[1] = Math.max(data[1], series.getX(i));
                data[2] = Math.min(data[2], series.getY(i));
                data[3] = Math.max(data[3], series.getY(i));
            }
        }
        boolean hasData = data[0] <= data[1];
        if (Double.isNaN(xMin)) xMin = hasData ? data[0] : 0;
        if (Double.isNaN(xMax)) xMax = hasData ? data[1] : 1;
        if (Double.isNaN(yMin)) yMin = hasData ? data[2] : 0;
        if (Double.isNaN(yMax)) yMax = hasData ? data[3] : 1;
        if (xMax <= xMin) xMax = xMin + 1;
        if (yMax <= yMin) yMax = yMin + 1;

        float titleSpace = mChartTitle.isEmpty() ? 0 : mChartTitleTextSize * 1.5f;
        RectF plot = new RectF(mMargins[1] + mLabelsTextSize * 0.5f,
                mMargins[0] + titleSpace + mLabelsTextSize * 0.5f,
                width - mMargins[3] - mLabelsTextSize,
                height - mMargins[2] - mLabelsTextSize * 1.8f);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        paint.setColor(mLabelsColor);
        if (titleSpace > 0) {
            paint.setTextSize(mChartTitleTextSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mChartTitle, width / 2f, mMargins[0] + mChartTitleTextSize, paint);
        }

        // Grid and labels at evenly spaced values.
        SimpleDateFormat format = dateFormat != null ? new SimpleDateFormat(dateFormat, Locale.getDefault()) : null;
        paint.setTextSize(mLabelsTextSize);
        paint.setStrokeWidth(1);
        // A count below 2 still draws two labels, unlike AChartEngine, where setXLabels(0) shows
        // none.
        int xCount = Math.max(2, mXLabels);
        for (int i = 0; i < xCount; i++) {
            double value = xMin + (xMax - xMin) * i / (xCount - 1);
            float x = plot.left + plot.width() * i / (xCount - 1);
            if (mShowGrid) {
                paint.setColor(mGridColor);
                canvas.drawLine(x, plot.top, x, plot.bottom, paint);
            }
            paint.setColor(mLabelsColor);
            paint.setTextAlign(mXLabelsAlign);
            // Without a pattern, x values print as plain numbers, whereas AChartEngine's time
            // chart picks a date format to fit the span.
            String label = format != null ? format.format(new Date((long) value)) : formatNumber(value);
            canvas.drawText(label, x, plot.bottom + mLabelsTextSize * 1.3f, paint);
        }
        // As on x, a count below 2 still gives two labels, where AChartEngine's setYLabels(0)
        // shows none.
        int yCount = Math.max(2, mYLabels);
        for (int i = 0; i < yCount; i++) {
            double value = yMin + (yMax - yMin) * i / (yCount - 1);
            float y = plot.bottom - plot.height() * i / (yCount - 1);
            if (mShowGrid) {
                paint.setColor(mGridColor);
                canvas.drawLine(plot.left, y, plot.right, y, paint);
            }
            paint.setColor(mLabelsColor);
            paint.setTextAlign(mYLabelsAlign);
            float x = mYLabelsAlign == Paint.Align.RIGHT ? plot.left - 4
                    : mYLabelsAlign == Paint.Align.LEFT ? 0 : plot.left / 2;
            canvas.drawText(formatNumber(value), x, y + mLabelsTextSize / 3, paint);
        }
        paint.setColor(mAxesColor);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);

        // Series: straight lines between points in order, then the point marks.
        canvas.save();
        canvas.clipRect(plot);
        // Series without a matching renderer are skipped here; AChartEngine's ChartFactory instead
        // throws IllegalArgumentException when the dataset and renderer counts differ.
        for (int s = 0; s < dataset.getSeriesCount() && s < mRenderers.size(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer r = mRenderers.get(s);
            paint.setColor(r.mColor);
            paint.setStrokeWidth(r.mLineWidth);
            paint.setStyle(Paint.Style.STROKE);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (plot.left + (series.getX(i) - xMin) / (xMax - xMin) * plot.width());
                float y = (float) (plot.bottom - (series.getY(i) - yMin) / (yMax - yMin) * plot.height());
                if (i > 0) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                lastX = x;
                lastY = y;
            }
            if (r.mPointStyle != null) {
                paint.setStyle(Paint.Style.FILL);
                float radius = Math.max(r.mPointStrokeWidth, r.mLineWidth);
                for (int i = 0; i < series.getItemCount(); i++) {
                    float x = (float) (plot.left + (series.getX(i) - xMin) / (xMax - xMin) * plot.width());
                    float y = (float) (plot.bottom - (series.getY(i) - yMin) / (yMax - yMin) * plot.height());
                    canvas.drawCircle(x, y, radius, paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.restore();
    }

    private static String formatNumber(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.1f", value);
    }
}
