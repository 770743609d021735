/*
 * Holds one recording period as its start and end calendars, stored as passed.
 */
package com.teltevex.necon.util.timeline;

import java.util.Calendar;

/**
 * 녹화기기 타임라인 시간 데이터 정의
 */

public class TimeLineRecordTime {
	public Calendar mStartTime;
	public Calendar mEndTime;

	public TimeLineRecordTime(Calendar startTime, Calendar endTime) {
		mStartTime = startTime;
		mEndTime = endTime;
	}
}
