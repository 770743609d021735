/*
 * Stand-in for AChartEngine (org.achartengine.chart.PointStyle): how each data point is marked.
 * Only the circle the app uses.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
