/*
 * Scrolling timeline that turns a list of recording periods into day-long or six-hour items and
 * maps the scroll position to a time. setTimeline stores the type and records, then calls
 * timelineReDraw. timelineReDraw widens the first start and last end to item boundaries and fills
 * an adapter whose views each get the full record list. After each layout, onLayout converts the
 * scroll offset into the time at the view centre and reports it, while scrollCenter turns a time
 * back into an offset. mTouchMOVE picks the mode: while true the scroll-derived time is reported
 * and scrollTime does nothing, and scrollStart clears it.
 */
package com.teltevex.necon.util.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.teltevex.necon.util.MLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * TimeLine View 컨트롤
 */

public class TimeLineListView extends HorizontalListView {
	private Context mContext;
	/**
	 * Timeline range rebuilt by timelineReDraw; mStartTime is the time at the left edge when the
	 * scroll offset is zero.
	 */
	private Calendar mEndTime;
	/**
	 * Last time passed to scrollCenter; onLayout reports it instead of the scroll-derived time
	 * when mTouchMOVE is false.
	 */
	private Calendar mSelectTime;
	private Calendar mStartTime;
	/**
	 * Time at the view centre, recomputed on each layout; null until the first layout that
	 * succeeds, which onTouchEvent checks before use.
	 */
	private Calendar mTimelineCurrentTime;
	private TimeLineType mType;
	private OnTimeUpdateListener mOnTimeUpdateListener;
	// timeline View 랜더링 용 녹화 시간 데이터
	private ArrayList<TimeLineRecordTime> mRecordTimeList;
	public Calendar getTimelineCurrentTime() {
		return mTimelineCurrentTime;
	}

	// 타임라인을 터치하여 무빙으로 시작했는지.. 기본값 트루.
	private boolean mTouchMOVE=true;
	/**
	 * Set on a finger lift and cleared by scrollStart; in this class it is only read through
	 * isTouchUP.
	 */
	private boolean mTouchUP =  false;


	public boolean isTouchMOVE() {
		return mTouchMOVE;
	}

	public void setTouchMOVE(boolean touchMOVE) {
		mTouchMOVE = touchMOVE;
	}

	public boolean isTouchUP() {
		return mTouchUP;
	}

	public void setTouchUP(boolean touchUP) {
		mTouchUP = touchUP;
	}

	public void setOnTimeUpdateListener(OnTimeUpdateListener listener) {
		mOnTimeUpdateListener = listener;
	}

	/**
	 * 녹화 시작 시간과 일치하는 항목이 있으면 해당 시간을 가운데로 스크롤.
	 */
	public void scrollStart(Calendar rectCal) {
		// Needs setTimeline first. It scrolls only when a record starts exactly at rectCal, to the
		// millisecond; otherwise nothing changes, including the touch flags.
		for (TimeLineRecordTime recordTime : mRecordTimeList) {
			if (recordTime.mStartTime.getTime().equals(rectCal.getTime())) {

				int moveX = scrollCenter(rectCal);
				// Leaving move mode makes onLayout report mSelectTime and lets scrollTime follow
				// later times.
				mTouchMOVE = false;
				mTouchUP = false;
				scrollTo(moveX);
				break;
			}
		}
	}

	/**
	 * 24시간 6시간 설정
	 */
	public void setType(TimeLineType type) {
		this.mType = type;
	}

	/**
	 * 24시간 6시간 단위 델거 가져오기
	 */
	public TimeLineType getType() {
		return this.mType;
	}

	/**
	 * 타임라인 설정
	 */
	public void setTimeline(TimeLineType type, ArrayList<TimeLineRecordTime> recordTimeList) {
		mType = type;
		mRecordTimeList = recordTimeList;
		// Runs after both fields are set, since the redraw reads both.
		timelineReDraw();
	}

	/**
	 * 타임라인 다시 그리기
	 */
	public void timelineReDraw() {
			// Both default to the current time, so an empty record list still yields a range
			// around now.
			mStartTime = Calendar.getInstance();
			mEndTime = Calendar.getInstance();

			TimeLineItemData[] timeLineDataList;
			ArrayList<TimeLineItemData> timeLineDataListValue = new ArrayList<>();

			if (mRecordTimeList.size() > 0) {
				// Only the first record's start and the last record's end are read, so the list is
				// expected in time order.
				mStartTime.setTime(mRecordTimeList.get(0).mStartTime.getTime());
				mEndTime.setTime(mRecordTimeList.get(mRecordTimeList.size() - 1).mEndTime.getTime());
				MLog.w("mStartTime : " + mStartTime.getTime());
				MLog.w("mEndTime : " + mEndTime.getTime());
			}

			MLog.e("mStartTime=" + mStartTime.getTime() + " mEndTime=" + mEndTime.getTime());

			/***************** type 24 ******************/
			if (mType == TimeLineType.HOUR_24) {
				MLog.w("==> type = 24");

				// Start snaps back to 22:00 on the day before, or two days before when the first
				// start is before 10:00; e.g. 09:00 on the 5th gives 22:00 on the 3rd, and 15:00
				// on the 5th gives 22:00 on the 4th.
				if (mStartTime.get(Calendar.HOUR_OF_DAY) < 10) mStartTime.add(Calendar.DATE, -2);
				else mStartTime.add(Calendar.DATE, -1);
				mStartTime.set(Calendar.HOUR_OF_DAY, 22);
				mStartTime.set(Calendar.MINUTE, 00);
				mStartTime.set(Calendar.SECOND, 00);
				mStartTime.set(Calendar.MILLISECOND, 0);

				// Any end later than 10:00:00 moves the end to 21:59:59.999 on the next day; e.g.
				// 11:00 on the 5th gives the 6th, while exactly 10:00:00 stays on the 5th.
				// Milliseconds are not checked.
				if (mEndTime.get(Calendar.HOUR_OF_DAY) > 10) {
					MLog.w("==> 끝날짜 1일 더함 +시간 Over" + mEndTime.get(Calendar.HOUR_OF_DAY));
					mEndTime.add(Calendar.DATE, 1);
				} else if (mEndTime.get(Calendar.HOUR_OF_DAY) == 10 && mEndTime.get(Calendar.MINUTE) > 0 ) {
					MLog.w("==> 끝날짜 1일 더함 +분 Over " + mEndTime.get(Calendar.MINUTE));
					mEndTime.add(Calendar.DATE, 1);
				} else if (mEndTime.get(Calendar.HOUR_OF_DAY) == 10 && mEndTime.get(Calendar.MINUTE) == 0 && mEndTime.get(Calendar.SECOND) > 0 ) {
					MLog.w("==> 끝날짜 1일 더함 +초 Over" + mEndTime.get(Calendar.SECOND));
					mEndTime.add(Calendar.DATE, 1);
				}
				mEndTime.set(Calendar.HOUR_OF_DAY, 21);
				mEndTime.set(Calendar.MINUTE, 59);
				mEndTime.set(Calendar.SECOND, 59);
				mEndTime.set(Calendar.MILLISECOND, 999);

				MLog.e("timeline mStartTime=" + mStartTime.getTime() + " mEndTime=" + mEndTime.getTime());


				MLog.w("==> timeline mStartTime =" + mStartTime.getTime());
				MLog.w("==> timeline   mEndTime =" + mEndTime.getTime());



				ArrayList<String> itemTimeTitles = new ArrayList<String>();
				// Every 24-hour item shares one title list stepping four hours, 00:00, 04:00,
				// 08:00 and so on, one per long line.
				for (int itemTimeTitleIndex = 0; itemTimeTitleIndex < TimeLineItemView.sLongLinesCount; itemTimeTitleIndex++) {
					String title = String.format(Locale.US, "%02d:00", itemTimeTitleIndex*4);
					itemTimeTitles.add(title);
				}

				Calendar countTime = (Calendar) mStartTime.clone();
				// One item per day from the start; each ends one millisecond before the next
				// begins, so items never overlap.
				while (mEndTime.after(countTime)) {
					Calendar itemTime = (Calendar) countTime.clone();
					MLog.w("==> itemTime " + itemTime.getTime());
					itemTime.add(Calendar.DATE, 1);
					itemTime.add(Calendar.MILLISECOND, -1);
					timeLineDataListValue.add(new TimeLineItemData(itemTimeTitles, (Calendar) countTime.clone(), itemTime));
					countTime.add(Calendar.DATE, 1);
				}




			}


			/***************** type 6 ******************/
			else if (mType == TimeLineType.HOUR_6) {
				MLog.w("==> type = 06");
				long startTimeMillis = mStartTime.getTimeInMillis();

				// Cut-offs at 02:30, 08:30, 14:30 and 20:30 on the start's own day choose the
				// boundary; seconds and milliseconds are kept from the start time.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(mStartTime.getTime());
				calendar.set(Calendar.MINUTE, 30);
				calendar.set(Calendar.HOUR_OF_DAY, 2);
				long startZeroDayTwoAmMillis = calendar.getTimeInMillis();
				calendar.set(Calendar.HOUR_OF_DAY, 8);
				long startZeroDayEightAmMillis = calendar.getTimeInMillis();
				calendar.set(Calendar.HOUR_OF_DAY, 14);
				long startZeroDayTwoPmMillis = calendar.getTimeInMillis();
				calendar.set(Calendar.HOUR_OF_DAY, 20);
				long startZeroDayEightPmMillis = calendar.getTimeInMillis();
				// e.g. 09:00 gives 05:30 the same day, 04:00 gives 23:30 the day before, and 01:00
				// gives 17:30 the day before.
				if (startTimeMillis < startZeroDayTwoAmMillis) {
					mStartTime.add(Calendar.DATE, -1);
					mStartTime.set(Calendar.HOUR_OF_DAY, 17);
				} else if (startTimeMillis < startZeroDayEightAmMillis) {
					mStartTime.add(Calendar.DATE, -1);
					mStartTime.set(Calendar.HOUR_OF_DAY, 23);
				} else if (startTimeMillis < startZeroDayTwoPmMillis) {
					mStartTime.set(Calendar.HOUR_OF_DAY, 5);
				} else if (startTimeMillis < startZeroDayEightPmMillis) {
					mStartTime.set(Calendar.HOUR_OF_DAY, 11);
				} else {
					mStartTime.set(Calendar.HOUR_OF_DAY, 17);
				}
				mStartTime.set(Calendar.MINUTE, 30);
				mStartTime.set(Calendar.SECOND, 00);
				mStartTime.set(Calendar.MILLISECOND, 0);

				long endTimeMillis = mEndTime.getTimeInMillis();
				calendar.setTime(mEndTime.getTime());
				calendar.set(Calendar.MINUTE, 30);
				calendar.set(Calendar.HOUR_OF_DAY, 2);
				long endDayTwoAmMillis = calendar.getTimeInMillis();
				calendar.set(Calendar.HOUR_OF_DAY, 8);
				long endDayEightAmMillis = calendar.getTimeInMillis();
				calendar.set(Calendar.HOUR_OF_DAY, 14);
				long endDayTwoPmMillis = calendar.getTimeInMillis();
				calendar.set(Calendar.HOUR_OF_DAY, 20);
				long endDayEightPmMillis = calendar.getTimeInMillis();
				// End rounds up to the close of a six-hour item; e.g. 13:00 is past 08:30 and
				// becomes 17:29:59.999, and 22:00 becomes 05:29:59.999 the next day.
				if (endTimeMillis > endDayEightPmMillis) {
					mEndTime.add(Calendar.DATE, 1);
					mEndTime.set(Calendar.HOUR_OF_DAY, 5);
				} else if (endTimeMillis > endDayTwoPmMillis) {
					mEndTime.set(Calendar.HOUR_OF_DAY, 23);
				} else if (endTimeMillis > endDayEightAmMillis) {
					mEndTime.set(Calendar.HOUR_OF_DAY, 17);
				} else if (endTimeMillis > endDayTwoAmMillis) {
					mEndTime.set(Calendar.HOUR_OF_DAY, 11);
				} else {
					mEndTime.set(Calendar.HOUR_OF_DAY, 5);
				}

				mEndTime.set(Calendar.MINUTE, 29);
				mEndTime.set(Calendar.SECOND, 59);
				mEndTime.set(Calendar.MILLISECOND, 999);

				MLog.e("timeline mStartTime=" + mStartTime.getTime() + " mEndTime=" + mEndTime.getTime());

				MLog.w("==> timeline mStartTime =" + mStartTime.getTime());
				MLog.w("==> timeline   mEndTime =" + mEndTime.getTime());

				Calendar countTime = (Calendar) mStartTime.clone();
				// Steps six hours at a time from the snapped start, so items begin at 05:30,
				// 11:30, 17:30 or 23:30.
				while (mEndTime.after(countTime)) {
					Calendar itemTime = (Calendar) countTime.clone();
					MLog.w("==> itemTime " + itemTime.getTime());
					// Title offset follows the item's start hour: 5 gives 6, 11 gives 12, 17 gives
					// 18, and 23 keeps 0, so a 23:30 item is labelled from 00:00.
					int add = 0;
					if (itemTime.get(Calendar.HOUR_OF_DAY) == 5) {
						add = 6;
					} else if (itemTime.get(Calendar.HOUR_OF_DAY) == 11) {
						add = 12;
					} else if (itemTime.get(Calendar.HOUR_OF_DAY) == 17) {
						add = 18;
					}

					ArrayList<String> itemTimeTitles = new ArrayList<String>();
					// Titles are consecutive hours from the offset, e.g. 06:00, 07:00 and so on
					// for a 05:30 item.
					for (int i = 0; i < TimeLineItemView.sLongLinesCount; i++) { // 긴타이틀 갯수만큼 나눠서 표시
						String title = String.format(Locale.US, "%02d:00", i + add);
						itemTimeTitles.add(title);
					}

					itemTime.add(Calendar.HOUR_OF_DAY, 6);
					itemTime.add(Calendar.MILLISECOND, -1);
					timeLineDataListValue.add(new TimeLineItemData(itemTimeTitles, (Calendar) countTime.clone(), itemTime));
					countTime.add(Calendar.HOUR_OF_DAY, 6);
				}
			}

		MLog.w("==> timeLineDataList Size : " + timeLineDataListValue.size());
		// Types other than HOUR_6 and HOUR_24 add no items and leave an empty adapter.
		timeLineDataList = timeLineDataListValue.toArray(new TimeLineItemData[timeLineDataListValue.size()]);
			// A new adapter replaces the old one on each redraw.
			setAdapter(new TimeLineArrayAdapter(timeLineDataList));
			invalidate();
	}

	public TimeLineListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		try {
			// Before the first timelineReDraw, mStartTime is null; the exception is caught below
			// and only logged, so layout still completes.
			mTimelineCurrentTime = (Calendar) mStartTime.clone();
			int secondCount = 0;
			if (mType == TimeLineType.HOUR_24) {
				// This is the time at the view centre: start, plus half an item span, plus seconds
				// per pixel times mCurrentX. The product is cut to whole seconds.
				// Width 1080 gives 80, so mCurrentX 540 adds 12 hours.
				secondCount = (int) (24 * 60 * 60.0F / getWidth() * mCurrentX);
				mTimelineCurrentTime.add(Calendar.HOUR_OF_DAY, 12);
			} else if (mType == TimeLineType.HOUR_6) {
				secondCount = (int) (6 * 60 * 60.0F / getWidth() * mCurrentX);
				mTimelineCurrentTime.add(Calendar.HOUR_OF_DAY, 3);
			}
			mTimelineCurrentTime.add(Calendar.SECOND, secondCount);

			// Each layout, scrolling included, notifies the listener with isTouchUP false.
			if (mOnTimeUpdateListener != null) {
				if (mTouchMOVE) {
					mOnTimeUpdateListener.onTimeUpdate(mTimelineCurrentTime, false);
				} else {
					mOnTimeUpdateListener.onTimeUpdate(mSelectTime, false);
				}
			}

		} catch (Exception e) {
			MLog.e(e.getMessage());
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		MLog.w("==>여기 터치 : " + ev.getAction());

		// Other actions such as ACTION_DOWN only cause a redraw; the scrolling itself is left to
		// the superclass call.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// 터치이동 시작하면 모빙 트루.
				mTouchMOVE = true;
				// Reports the time computed at the last layout, before this move's scroll is
				// applied.
				if (mTimelineCurrentTime != null && mOnTimeUpdateListener != null) {
					mOnTimeUpdateListener.onTimeUpdate(mTimelineCurrentTime, false);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mTimelineCurrentTime != null) {
					// The final position is reported with isTouchUP true; mTouchMOVE stays true,
					// so scrollTime keeps doing nothing until scrollStart runs again.
					mTouchUP = true;
					MLog.w("==>Touch Up Time : " + mTimelineCurrentTime.getTime());
					if (mOnTimeUpdateListener != null) {
						mOnTimeUpdateListener.onTimeUpdate(mTimelineCurrentTime, true);
					}
				}
				break;
		}
		invalidate();
		return super.onTouchEvent(ev);
	}

	public void scrollTime(Calendar timeCalendar) {
		// Ignored in move mode, so a drag is not overridden by programmatic scrolls.
		if (!mTouchMOVE) {
			scrollTo(scrollCenter(timeCalendar));
		}
	}

	/**
	 * 현재 시간을 스크롤뷰 HORIZONTAL_CENTER 이동
	 */
	private int scrollCenter(Calendar timeCalendar) {

		// Stored so onLayout can report it when mTouchMOVE is false.
		mSelectTime = timeCalendar;

		Calendar sTime = Calendar.getInstance();
		Calendar eTime = Calendar.getInstance();
		// HOUR_24 sets a span of 24 hours minus 1 ms, which converts down to 86399
		// seconds; HOUR_6 sets 6 hours minus 1 ms.
		if (mType == TimeLineType.HOUR_24) {
			sTime.setTime(timeCalendar.getTime());
			sTime.add(Calendar.HOUR_OF_DAY, -12);
			eTime.setTime(sTime.getTime());
			eTime.add(Calendar.HOUR_OF_DAY, 24);
			eTime.add(Calendar.MILLISECOND, -1);
		} else if (mType == TimeLineType.HOUR_6) {
			sTime.setTime(timeCalendar.getTime());
			sTime.add(Calendar.HOUR_OF_DAY, -3);
			eTime.setTime(sTime.getTime());
			eTime.add(Calendar.HOUR_OF_DAY, 6);
			eTime.add(Calendar.MILLISECOND, -1);
		}

		long timeDiffMillis = eTime.getTimeInMillis() - sTime.getTimeInMillis();
		long timeDiffSeconds = TimeUnit.SECONDS.convert(timeDiffMillis, TimeUnit.MILLISECONDS);
		// Seconds per pixel: 86399 / 1080 is about 80, the same scale onLayout uses.
		float unitValue = ((float) timeDiffSeconds) / getWidth();

		// Measured from mStartTime, so timelineReDraw must have run.
		long centerTimeDiffMillis = timeCalendar.getTimeInMillis() - mStartTime.getTimeInMillis();
		long centerTimeDiffSeconds = TimeUnit.SECONDS.convert(centerTimeDiffMillis, TimeUnit.MILLISECONDS);
		// Subtracting half the width centres the time; e.g. 12 hours after mStartTime at width
		// 1080, 43200 / 79.999 is about 540, minus 540 gives 0, which onLayout maps back to start
		// plus 12 hours.
		return (int) (centerTimeDiffSeconds / unitValue - getWidth() / 2);
	}

	public interface OnTimeUpdateListener {
		void onTimeUpdate(Calendar timelineCurrentTime, boolean isTouchUP);
	}

	/**
	 * TimeLine 타입
	 */
	public enum TimeLineType {
		/**
		 * Only HOUR_6 and HOUR_24 change behaviour here; MINUTE_10 and HOUR_1 give an empty
		 * timeline.
		 */
		MINUTE_10,

		HOUR_1,
		HOUR_6,
		HOUR_24
	}

	/**
	 * Adapter
	 */
	private class TimeLineArrayAdapter extends ArrayAdapter<TimeLineItemData> {

		/**
		 * Resource id 0 is passed because getView builds its own views.
		 */
		public TimeLineArrayAdapter(TimeLineItemData[] items) {
			super(mContext, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MLog.w("==>p : " + position);
			// A new item view is built on each call and convertView is not reused; each gets the
			// whole record list plus its own item range.
			return new TimeLineItemView(mContext, mType, mRecordTimeList, getItem(position));
		}
	}
}
