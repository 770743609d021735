/*
 * Stand-in for AChartEngine (org.achartengine.renderer.XYSeriesRenderer): colour, line width and
 * point marks of one series. Chart values and legends are not drawn by this stand-in, so their
 * switches are only kept.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    int mColor = Color.BLUE;
    PointStyle mPointStyle;
    float mPointStrokeWidth = 1;
    float mLineWidth = 1;
    boolean mDisplayChartValues;
    boolean mShowLegendItem = true;

    public void setColor(int color) {
        mColor = color;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public void setPointStrokeWidth(float width) {
        mPointStrokeWidth = width;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public void setShowLegendItem(boolean show) {
        mShowLegendItem = show;
    }
}
