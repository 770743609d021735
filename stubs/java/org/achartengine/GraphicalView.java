/*
 * Stand-in for AChartEngine (org.achartengine.GraphicalView): the View that shows one chart. It
 * draws the dataset with its renderer on every draw; repaint() asks for a new draw from any
 * thread.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final String mDateFormat;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            String dateFormat) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mDateFormat = dateFormat;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mRenderer.draw(canvas, getWidth(), getHeight(), mDataset, mDateFormat);
    }
}
