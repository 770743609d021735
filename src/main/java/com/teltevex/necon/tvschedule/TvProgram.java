package com.teltevex.necon.tvschedule;

/**
 * One programme of a channel: start and end in epoch milliseconds, the start as an "HH:mm" label,
 * and the title.
 */
public class TvProgram {
    private long mStart;
    private long mEnd;
    private String mTime;
    private String mTitle;

    public long getStart() {
        return mStart;
    }

    public void setStart(long start) {
        mStart = start;
    }

    public long getEnd() {
        return mEnd;
    }

    public void setEnd(long end) {
        mEnd = end;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
