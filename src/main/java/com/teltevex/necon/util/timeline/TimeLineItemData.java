/*
 * Plain holder for one timeline row: the tick labels to draw and the start and end time the row
 * spans.
 */
package com.teltevex.necon.util.timeline;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeLineItemData {
    public ArrayList<String> mTimeTextList;
    public Calendar mStartTime, mEndTime;

    public TimeLineItemData(ArrayList<String> timeTextList, Calendar startTime, Calendar endTime) {
        mTimeTextList = timeTextList;
        mStartTime = startTime;
        mEndTime = endTime;
    }
}
