package com.teltevex.necon.util;

import android.util.Log;

import com.teltevex.necon.ApplicationClass;

import java.util.Locale;

/**
 * 로그 출력 유틸
 */
public class MLog {
	private static String mTag = "▶";
	private static String mTimeTag;
	private static long mCurrTime;
	private static long mPrevTime;

	private enum logLevel {
		verbose, debug, info, warning, error
	}
	
	/**
	 * Stack index counting up from the getter through getClassNameMethodNameAndLineNumber, log,
	 * setLog and the public level method to that method's caller. Adding or removing a call layer
	 * on this path shifts it.
	 */
	private static final int STACK_TRACE_LEVELS_UP = 7;

	/**
	 * 로그 2 출력
	 * @param params 파라메터
	 */
	public static void v(Object... params) {
		setLog(logLevel.verbose, params);
	}

	/**
	 * 로그 3 출력
	 * @param params 파라메터
	 */
	public static void d(Object... params) {
		setLog(logLevel.debug, params);
	}

	/**
	 * 로그 4 출력
	 * @param params 파라메터
	 */
	public static void i(Object... params) {
		setLog(logLevel.info, params);
	}

	/**
	 * 로그 5 출력
	 * @param params 파라메터
	 */
	public static void w(Object... params) {
		setLog(logLevel.warning, params);
	}

	/**
	 * 로그 6 출력
	 * @param params 파라메터
	 */
	public static void e(Object... params) {
		setLog(logLevel.error, params);
	}

	/**
	 * 히스토리 출력
 	 */
	public static void showHistory() {
		StackTraceElement[] mStack = new Throwable().getStackTrace();
		int mStackLevel = mStack.length;
		if (mStack != null && mStackLevel > 0) {
			// Walks from the outermost frame inward and stops before index 0, which is showHistory
			// itself.
			for (int i = mStackLevel - 1; i > 0; i--) {
				setLog(logLevel.warning, mStack[i].toString());
			}
		}
	}

	/**
	 * byteArrayToString
	 */
	public static String byteArrayToString(byte[] bytes) {
		// Upper-case hex, two digits per byte, with no separator.
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for(byte b : bytes)
			sb.append(String.format(Locale.US, "%02X", b & 0xFF));
		return sb.toString();
	}

	/**
	 * dByte
	 */
	public static void dByte(byte[] bytes) {
		setLog(logLevel.debug, byteArrayToString(bytes));
	}

	/**
	 * 로그 출력
	 * @param mlogLevel 메세지레벨
	 * @param params 파라메터
	 */
	private static void setLog(logLevel mlogLevel, Object... params) {

		// Nothing is logged unless ApplicationClass.DEBUG is set.
		if (!ApplicationClass.DEBUG) {
			return;
		}

		// 수신 메세지 첫 번째 인자를 출력
		String message;
		try {
			// Empty params or a null first item log the fallback text instead.
			message = params[0].toString();
		} catch (Exception ex) {
			message = "----- < fail to log > -----";
		}

		// 메세지가 너무 길어 잘리는 것 방지 -a
		int msgLength = message.length();
		// Only the first parameter is chunked; the rest are dropped. Example: 9500 characters log
		// as 0-4000, 4000-8000 and 8000-9500. A length that is an exact multiple of 4000 ends with
		// an empty chunk.
		if (msgLength > 4000) {
			// 4000 윈도우로 체크 -b
			int logLoopCnt = msgLength / 4000;
			for (int i = 0; i <= logLoopCnt; i++) {
				if ((i + 1) * 4000 >= msgLength) {
					log(mlogLevel, message.substring(i * 4000));
				} else {
					log(mlogLevel, message.substring(i * 4000, 4000 * (i + 1)));
				}
			}
			// -b 윈도우로 체크
		} else {
			log(mlogLevel, params.length == 0 ? new Object[] { message } : params);
		}
		// 메세지가 너무 길어 잘리는 것 방지 -a
	}

	/**
	 * 로그레벨 분류별 로그 출력
	 * @param mlogLevel 메세지 레벨
	 * @param params 파라메터
	 */
	private static void log(logLevel mlogLevel, Object... params) {
		mCurrTime = System.currentTimeMillis();
		// The tag is the arrow plus the milliseconds since the previous log call; the first call
		// counts from the epoch.
		mTimeTag = mTag + (mCurrTime - mPrevTime);
		mPrevTime = mCurrTime;
		String msg = "";
		for (Object item : params) {
			msg += (item != null ? item + ", " : "<null>, ");
		}
		
		// Drops the trailing ", ".
		msg = msg.substring(0, msg.length() - 2);
		
		StackTraceElement[] mStack = new Throwable().getStackTrace();
		
		if (mStack != null && mStack.length > 0) {
			switch (mlogLevel) {
			case verbose:
				Log.v(mTimeTag, getClassNameMethodNameAndLineNumber() + msg);
				break;
			case debug:
				Log.d(mTimeTag, getClassNameMethodNameAndLineNumber() + msg);
				break;
			case info:
				Log.i(mTimeTag, getClassNameMethodNameAndLineNumber() + msg);
				break;
			case warning:
				Log.w(mTimeTag, getClassNameMethodNameAndLineNumber() + msg);
				break;
			case error:
				Log.e(mTimeTag, getClassNameMethodNameAndLineNumber() + msg);
				break;
			}	
		} else {
			Log.d(" ", "_________________________________________________________________________");
			Log.e(" ", "+ Log Stack Error");
			Log.e(" ", mStack[2].toString());
			Log.d(mTimeTag, "▶" + msg);
			Log.d(" ", "\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3\uffe3");
		}
	}

	/**
	 * 콜한 메소드 표시
	 */
	private static String getClassNameMethodNameAndLineNumber(){
		return "[" + getClassName() + "." + getMethodName() + " (" + getLineNumber() + ")]: ";
	}

	/**
	 * 라인번호 표시
	 */
	private static int getLineNumber() {
		return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getLineNumber();
	}

	/**
	 * 클래스 네임 표시
	 */
	private static String getClassName(){
		String fileName = Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getFileName();
		// Removes the five characters of ".java".
		return fileName.substring(0, fileName.length() - 5);
	}

	/**
	 * 메소드 네임 표시
	 */
	private static String getMethodName(){
		return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getMethodName();
	}
}
