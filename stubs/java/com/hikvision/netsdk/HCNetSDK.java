// Stand-in for HikVision's device SDK com.hikvision.netsdk.HCNetSDK (a jar plus Android .so files
// in the real product). Plain: no DVR is contacted and no video is sent. It keeps the SDK's rules
// so the app's code runs: NET_DVR_Init before anything else, login gives user ids from 0 with the
// device info filled (analog channels 1..N), preview/playback/search need a logged-in user and a
// channel of that device, and Logout/Cleanup end what belongs to them. The DVR records all the
// time: a search finds hour-long files from the start time up to the end time or now.
// System properties: hikvision.standin.channels (channel count, default 4, 1..64);
// hikvision.standin.password (when set, the only password login accepts).
package com.hikvision.netsdk;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class HCNetSDK {

    public static final int NET_DVR_NOERROR = 0;
    public static final int NET_DVR_PASSWORD_ERROR = 1;
    public static final int NET_DVR_NOINIT = 3;
    public static final int NET_DVR_CHANNEL_ERROR = 4;
    public static final int NET_DVR_PARAMETER_ERROR = 17;
    public static final int NET_DVR_USERNOTEXIST = 47;

    /** NET_DVR_PlayBackControl codes. */
    public static final int NET_DVR_PLAYSTART = 1;
    public static final int NET_DVR_PLAYPAUSE = 3;
    public static final int NET_DVR_PLAYRESTART = 4;

    /** NET_DVR_FindNextFile_V30 results. */
    public static final int NET_DVR_FILE_SUCCESS = 1000;
    public static final int NET_DVR_FILE_NOFIND = 1001;
    public static final int NET_DVR_ISFINDING = 1002;
    public static final int NET_DVR_NOMOREFILE = 1003;
    public static final int NET_DVR_FILE_EXCEPTION = 1004;

    public static final String PROP_CHANNELS = "hikvision.standin.channels";
    public static final String PROP_PASSWORD = "hikvision.standin.password";

    private static final long HOUR_MS = 60 * 60 * 1000L;
    private static HCNetSDK sInstance;

    private boolean mInit = false;
    private int mLastError = NET_DVR_NOERROR;
    private int mNextUserID = 0;
    private int mNextHandle = 0;
    private ExceptionCallBack mExceptionCallBack;
    /** User id to its device's channel count. */
    private final Map<Integer, Integer> mUsers = new HashMap<Integer, Integer>();
    private final Map<Integer, Stream> mStreams = new HashMap<Integer, Stream>();
    private final Map<Integer, Search> mSearches = new HashMap<Integer, Search>();

    private static class Stream {
        int userID;
        boolean playback;
        boolean started;
    }

    private static class Search {
        int userID;
        int channel;
        long next;
        long stop;
        boolean found;
    }

    public static synchronized HCNetSDK getInstance() {
        if (sInstance == null) {
            sInstance = new HCNetSDK();
        }
        return sInstance;
    }

    public synchronized boolean NET_DVR_Init() {
        mInit = true;
        mLastError = NET_DVR_NOERROR;
        return true;
    }

    /**
     * Logs every user out and ends their streams and searches.
     */
    public synchronized boolean NET_DVR_Cleanup() {
        mInit = false;
        mUsers.clear();
        mStreams.clear();
        mSearches.clear();
        mExceptionCallBack = null;
        return true;
    }

    public synchronized int NET_DVR_GetLastError() {
        return mLastError;
    }

    public synchronized boolean NET_DVR_SetExceptionCallBack(ExceptionCallBack callBack) {
        if (!mInit) {
            return failed(NET_DVR_NOINIT);
        }
        // The callback is only stored and is never called, whereas the real SDK calls it when a
        // connection to a device fails.
        mExceptionCallBack = callBack;
        return succeed();
    }

    public synchronized int NET_DVR_Login_V30(String ip, int port, String user, String password, NET_DVR_DEVICEINFO_V30 deviceInfo) {
        if (!mInit) {
            return fail(NET_DVR_NOINIT);
        }
        if (ip == null || ip.trim().length() == 0 || port <= 0 || port > 65535 || user == null || deviceInfo == null) {
            return fail(NET_DVR_PARAMETER_ERROR);
        }
        String required = System.getProperty(PROP_PASSWORD);
        // Any non-empty user logs in with any password unless the property is set, while the real
        // SDK has the device check the credentials.
        if (user.length() == 0 || (required != null && !required.equals(password))) {
            return fail(NET_DVR_PASSWORD_ERROR);
        }
        int channels = 4;
        try {
            channels = Integer.parseInt(System.getProperty(PROP_CHANNELS, "4").trim());
        } catch (NumberFormatException e) {
        }
        channels = Math.max(1, Math.min(64, channels));
        deviceInfo.byChanNum = (byte) channels;
        deviceInfo.byStartChan = 1;
        deviceInfo.byIPChanNum = 0;
        deviceInfo.byHighDChanNum = 0;
        deviceInfo.byStartDChan = 0;

        int userID = mNextUserID++;
        mUsers.put(userID, channels);
        succeed();
        return userID;
    }

    public synchronized boolean NET_DVR_Logout_V30(int userID) {
        if (!checkUser(userID)) {
            return false;
        }
        mUsers.remove(userID);
        for (Iterator<Stream> it = mStreams.values().iterator(); it.hasNext(); ) {
            if (it.next().userID == userID) {
                it.remove();
            }
        }
        for (Iterator<Search> it = mSearches.values().iterator(); it.hasNext(); ) {
            if (it.next().userID == userID) {
                it.remove();
            }
        }
        return succeed();
    }

    /**
     * Opens live view of clientInfo.lChannel; returns a play handle or -1.
     */
    public synchronized int NET_DVR_RealPlay_V30(int userID, NET_DVR_CLIENTINFO clientInfo) {
        if (clientInfo == null) {
            return fail(NET_DVR_PARAMETER_ERROR);
        }
        if (!checkChannel(userID, clientInfo.lChannel)) {
            return -1;
        }
        // clientInfo.lLinkMode is ignored, so main and sub stream open alike, where the real SDK
        // picks the stream and transport by it.
        Stream stream = new Stream();
        stream.userID = userID;
        stream.started = true;
        return open(stream);
    }

    public synchronized boolean NET_DVR_StopRealPlay(int realHandle) {
        Stream stream = mStreams.get(realHandle);
        if (stream == null || stream.playback) {
            return failed(NET_DVR_PARAMETER_ERROR);
        }
        mStreams.remove(realHandle);
        return succeed();
    }

    /**
     * Prepares playback of a channel between two times; NET_DVR_PLAYSTART starts it.
     */
    public synchronized int NET_DVR_PlayBackByTime(int userID, int channel, NET_DVR_TIME start, NET_DVR_TIME stop) {
        if (!checkChannel(userID, channel)) {
            return -1;
        }
        if (start == null || stop == null || toMillis(start) >= toMillis(stop)) {
            return fail(NET_DVR_PARAMETER_ERROR);
        }
        Stream stream = new Stream();
        stream.userID = userID;
        stream.playback = true;
        return open(stream);
    }

    public synchronized boolean NET_DVR_PlayBackControl(int playHandle, int controlCode, int inValue) {
        Stream stream = mStreams.get(playHandle);
        if (stream == null || !stream.playback) {
            return failed(NET_DVR_PARAMETER_ERROR);
        }
        switch (controlCode) {
            case NET_DVR_PLAYSTART:
                stream.started = true;
                return succeed();
            // Pause and restart only check that playback was started and change no state, and
            // inValue is ignored for every code.
            case NET_DVR_PLAYPAUSE:
            case NET_DVR_PLAYRESTART:
                if (!stream.started) {
                    return failed(NET_DVR_PARAMETER_ERROR);
                }
                return succeed();
            // Any other control code fails here, though the real SDK accepts many more, such as
            // speed and position changes.
            default:
                return failed(NET_DVR_PARAMETER_ERROR);
        }
    }

    public synchronized boolean NET_DVR_StopPlayBack(int playHandle) {
        Stream stream = mStreams.get(playHandle);
        if (stream == null || !stream.playback) {
            return failed(NET_DVR_PARAMETER_ERROR);
        }
        mStreams.remove(playHandle);
        return succeed();
    }

    /**
     * Starts a recording search; returns a find handle or -1.
     */
    public synchronized int NET_DVR_FindFile_V30(int userID, NET_DVR_FILECOND cond) {
        if (cond == null) {
            return fail(NET_DVR_PARAMETER_ERROR);
        }
        if (!checkChannel(userID, cond.lChannel)) {
            return -1;
        }
        // cond.dwFileType is ignored, so every search finds the same continuous hour-long files
        // whatever recording type is asked for.
        Search search = new Search();
        search.userID = userID;
        search.channel = cond.lChannel;
        search.next = toMillis(cond.struStartTime);
        search.stop = Math.min(toMillis(cond.struStopTime), System.currentTimeMillis());
        int handle = mNextHandle++;
        mSearches.put(handle, search);
        succeed();
        return handle;
    }

    /**
     * Fills data with the next hour-long file and returns NET_DVR_FILE_SUCCESS, then
     * NET_DVR_NOMOREFILE; NET_DVR_FILE_NOFIND if the range held none.
     */
    public synchronized int NET_DVR_FindNextFile_V30(int findHandle, NET_DVR_FINDDATA_V30 data) {
        Search search = mSearches.get(findHandle);
        if (search == null || data == null) {
            fail(NET_DVR_PARAMETER_ERROR);
            return NET_DVR_FILE_EXCEPTION;
        }
        // Answers at once and never returns NET_DVR_ISFINDING, which the real SDK gives while the
        // device is still searching.
        succeed();
        if (search.next >= search.stop) {
            return search.found ? NET_DVR_NOMOREFILE : NET_DVR_FILE_NOFIND;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(search.next);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long fileStart = c.getTimeInMillis();
        long fileEnd = Math.min(fileStart + HOUR_MS, System.currentTimeMillis());
        toTime(fileStart, data.struStartTime);
        toTime(fileEnd, data.struStopTime);
        NET_DVR_TIME t = data.struStartTime;
        data.sFileName = String.format(Locale.US, "ch%02d_%04d%02d%02d%02d0000", search.channel,
                t.dwYear, t.dwMonth, t.dwDay, t.dwHour);
        search.next = fileStart + HOUR_MS;
        search.found = true;
        return NET_DVR_FILE_SUCCESS;
    }

    public synchronized boolean NET_DVR_FindClose_V30(int findHandle) {
        if (mSearches.remove(findHandle) == null) {
            return failed(NET_DVR_PARAMETER_ERROR);
        }
        return succeed();
    }

    private int open(Stream stream) {
        int handle = mNextHandle++;
        mStreams.put(handle, stream);
        succeed();
        return handle;
    }

    private boolean checkUser(int userID) {
        if (!mInit) {
            return failed(NET_DVR_NOINIT);
        }
        if (!mUsers.containsKey(userID)) {
            return failed(NET_DVR_USERNOTEXIST);
        }
        return true;
    }

    private boolean checkChannel(int userID, int channel) {
        if (!checkUser(userID)) {
            return false;
        }
        if (channel < 1 || channel > mUsers.get(userID)) {
            return failed(NET_DVR_CHANNEL_ERROR);
        }
        return true;
    }

    /**
     * Sets the last error and returns -1.
     */
    private int fail(int error) {
        mLastError = error;
        return -1;
    }

    private boolean failed(int error) {
        mLastError = error;
        return false;
    }

    private boolean succeed() {
        mLastError = NET_DVR_NOERROR;
        return true;
    }

    private static long toMillis(NET_DVR_TIME time) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(time.dwYear, time.dwMonth - 1, time.dwDay, time.dwHour, time.dwMinute, time.dwSecond);
        return c.getTimeInMillis();
    }

    private static void toTime(long millis, NET_DVR_TIME time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        time.dwYear = c.get(Calendar.YEAR);
        time.dwMonth = c.get(Calendar.MONTH) + 1;
        time.dwDay = c.get(Calendar.DAY_OF_MONTH);
        time.dwHour = c.get(Calendar.HOUR_OF_DAY);
        time.dwMinute = c.get(Calendar.MINUTE);
        time.dwSecond = c.get(Calendar.SECOND);
    }
}
