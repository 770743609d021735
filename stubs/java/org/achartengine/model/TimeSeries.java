/*
 * Stand-in for AChartEngine (org.achartengine.model.TimeSeries): an XYSeries whose x values are
 * times in epoch milliseconds.
 */
package org.achartengine.model;

import java.util.Date;

public class TimeSeries extends XYSeries {
    public TimeSeries(String title) {
        super(title);
    }

    public void add(Date x, double y) {
        add(x.getTime(), y);
    }
}
