/*
 * Declares the Java face of the native "dra" client library as a JNI binding. Loading the class
 * loads two native libraries, declares static native functions that act on long handles, and
 * defines the int codes for callback events, authority bits, log-event types and failure reasons.
 * Handles come from draLiveNew, draPlayNew or draSearchNew, are passed as the first argument of
 * later calls, and are released by the matching delete call. The private static on* methods hand
 * what they receive to the listeners held in three static fields, which the public setters
 * replace.
 */
package com.lanvolio.drasample;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

/**
 * Keep stops minification from removing or renaming this class and its members, because JNI binds
 * native methods by their class and method names.
 */
@Keep
public class Dra2JniLib {

    static {
        // Runs once, at class initialisation, before any native method of this class can be
        // called.
        try {
            // Loads "dra" before "dra2jni"; if the first load throws, control jumps to the catch
            // and the second library is never attempted.
            System.loadLibrary("dra");
            System.loadLibrary("dra2jni");

        } catch(UnsatisfiedLinkError e) {
            // The error is only printed, so class initialisation still succeeds and the failure
            // shows up later as an UnsatisfiedLinkError on the first native call that has no
            // loaded implementation.
            e.printStackTrace();
        }
    }

    /**
     * Each callback group sits in its own 0x10000 block, so event >> 16 gives 1 for DRA, 2 for
     * search, 3 for play and 7 for live codes; CB_DRA_CONNECT is 0x10001 and CB_DRA_EXIT is
     * 0x10002.
     */
    public static final int CB_DRA_BASE          = 0x10000;
    public static final int CB_DRA_CONNECT       = CB_DRA_BASE + 1;
    public static final int CB_DRA_EXIT          = CB_DRA_BASE + 2;

    public static final int CB_SEARCH_BASE       = 0x20000;	// 131072
    public static final int CB_SEARCH_DI_START   = CB_SEARCH_BASE + 1;    // engine date info start. 131073
    public static final int CB_SEARCH_DI_RUNNING = CB_SEARCH_BASE + 2;    // engine date info running. 131074
    public static final int CB_SEARCH_DI_END     = CB_SEARCH_BASE + 3;    // engine date info end. 131075
    /**
     * The record-event codes start at offset 17 (0x11), leaving a gap after the date-info codes at
     * offsets 1 to 3.
     */
    public static final int CB_SEARCH_REI_START  = CB_SEARCH_BASE + 17;   // engine record-event info start. 131089
    public static final int CB_SEARCH_REI_RUNNING = CB_SEARCH_BASE + 18;  // engine record-event info running. 131090
    public static final int CB_SEARCH_REI_END    = CB_SEARCH_BASE + 19;   // engine record-event info end. 131091
    /**
     * Offset 20 gives 0x20014, that is 131092, one past CB_SEARCH_REI_END.
     */
    public static final int CB_SEARCH_REI_MIN    = CB_SEARCH_BASE + 20;   // get record minutes

    /**
     * The play codes run from 0x30001 to 0x30004, that is 196609 to 196612.
     */
    public static final int CB_PLAY_BASE         = 0x30000;   // 196608
    public static final int CB_PLAY_RATE         = CB_PLAY_BASE + 1;   // set play rate 1x,2x,...
    public static final int CB_PLAY_TIME         = CB_PLAY_BASE + 2;
    public static final int CB_PLAY_NODATA       = CB_PLAY_BASE + 3;
    public static final int CB_PLAY_EOF          = CB_PLAY_BASE + 4;

    /**
     * CB_LIVE_BASE is 0x70000, that is 458752; the offsets below are not declared in numeric
     * order, for example SD_INFO (+16) comes after HEALTH_INFO (+17).
     */
    public static final int CB_LIVE_BASE         = 0x70000;
    public static final int CB_LIVE_PORT_SEARCH  = CB_LIVE_BASE + 1;
    public static final int CB_LIVE_PORT_SETUP   = CB_LIVE_BASE + 2;
    public static final int CB_LIVE_PORT_WEB     = CB_LIVE_BASE + 3;
    public static final int CB_LIVE_HEALTH_INFO  = CB_LIVE_BASE + 17;

    /**
     * DVRTIME is 0x70012, that is 458770, right after HEALTH_INFO at 0x70011.
     */
    public static final int CB_LIVE_DVRTIME      = CB_LIVE_BASE + 18;
    public static final int CB_LIVE_SD_INFO      = CB_LIVE_BASE + 16;
    public static final int CB_LIVE_COLOR        = CB_LIVE_BASE + 32;
    public static final int CB_LIVE_PANIC_RECORD = CB_LIVE_BASE + 40;
    /**
     * The SG mode codes are 0x70060 and 0x70061, the highest offsets in this group.
     */
    public static final int CB_LIVE_SG_GET_MODE  = CB_LIVE_BASE + 96;
    public static final int CB_LIVE_SG_SET_MODE  = CB_LIVE_BASE + 97;
    /**
     * The hex offsets 0x30 to 0x35 (48 to 53) lie between PANIC_RECORD at +40 and the SG codes at
     * +96, so no two live codes share a value.
     */
    public static final int CB_LIVE_BACKUP_START = CB_LIVE_BASE + 0x30;
    public static final int CB_LIVE_BACKUP_STOP = CB_LIVE_BASE + 0x31;
    public static final int CB_LIVE_BACKUP_PROG = CB_LIVE_BASE + 0x32;
    public static final int CB_LIVE_DOWNLOAD_BACKUP_PLAYER = CB_LIVE_BASE + 0x33;
    public static final int CB_LIVE_ALARM_NAME   = CB_LIVE_BASE + 0x34;
    public static final int CB_LIVE_DVR_NAME = CB_LIVE_BASE + 0x35;
    /**
     * 458816 equals 0x70040, that is CB_LIVE_BASE + 0x40; it is written as a literal, so it would
     * not follow a change to CB_LIVE_BASE.
     */
    public static final int CB_LIVE_LOG          = 458816;

    /**
     * The authority values are single bits meant to be combined in one int mask; for a mask of
     * 0x0a, (mask & DRA_AUTH_PTZ) is 0x08, non-zero, so PTZ is granted, while (mask &
     * DRA_AUTH_SETUP) is 0.
     */
    public static final int DRA_AUTH_SETUP          = 0x0001;
    public static final int DRA_AUTH_SEARCH         = 0x0002;
    public static final int DRA_AUTH_BACKUP         = 0x0004;
    public static final int DRA_AUTH_PTZ            = 0x0008;
    public static final int DRA_AUTH_NETWORK        = 0x0010;
    /**
     * 0x1f is 0x01 | 0x02 | 0x04 | 0x08 | 0x10, so FULL holds exactly the five bits above, and a
     * new bit would also have to be added here.
     */
    public static final int DRA_AUTH_FULL           = 0x001f;


    /**
     * Both methods take the same parameters: the handle, a timestamp split into year to second,
     * then frame type, channel and frame size. They are invoked through onLiveAv and onPlayAv
     * below.
     */
    public interface DraStreamListener {
        void onLiveAv(long userOid, int year, int month, int day, int hour, int minute, int second, int frameType, int channel, int width, int height);
        void onPlayAv(long userOid, int year, int month, int day, int hour, int minute, int second, int frameType, int channel, int width, int height);
    }

    /**
     * Each method mirrors one private dispatcher below; the userOid argument tells apart events
     * from different handles, since one listener serves them all.
     */
    public interface DraEventListener {
        void onCbLive(long userOid, int event, int value);
        void onCbSearch(long userOid, int event, int value);
        void onCbPlay(long userOid, int event, int value);
        void onLiveEvent(long userOid, int event, int value, String message);
        void onPlayEvent(long userOid, int event, int value, String message);
    }

    /**
     * These functions take no handle and act on the whole native library, in contrast to the
     * handle-based calls below.
     */
    public static native void draInit();
    public static native void draExit();
    public static native int draGetVersion(String version, int len);

    /**
     * The returned long is a handle to be passed as userOid or liveOid to the live calls and
     * finally to draLiveDelete; Java never reads its value.
     */
    public static native long draLiveNew(int userId, int channelId);
    public static native void draLiveDelete(long userOid);
    /**
     * Takes the host, port, id and password as plain Java values together with an authMode int.
     */
    public static native int draSetLogin(long userOid, String host, int port, String id, String pw, int authMode);
    public static native int draConnected(long userOid);
    public static native int draLiveStart(long userOid);
    public static native int draLiveStop(long userOid);

    public static native int draPlaySetDate(long userOid, int date);
    /**
     * Unlike draLiveNew it takes no channel id, and draPlayStart needs a live handle as its second
     * argument, so playback is started against an existing live handle.
     */
    public static native long draPlayNew(int userId);
    public static native void draPlayDelete(long userOid);
    public static native int draPlayStart(long userOid, long liveOid);
    public static native int draPlayStop(long userOid);

    /**
     * Callback registration is split by handle and by stream: draSetCb and draDelCb take a handle,
     * and the four set-Cb calls that follow choose live or play, AV or event callbacks.
     */
    public static native int draSetCb(long userOid, int useEvent);
    public static native int draDelCb(long userOid);
    public static native int draLiveSetAvCb(long userOid);
    public static native int draLiveSetEventCb(long userOid);
    public static native int draPlaySetAvCb(long userOid);
    public static native int draPlaySetEventCb(long userOid);

    public static native int draLiveShow(long userOid, int showCamId);
    public static native int draLiveMultiView(long userOid, int mode, int screenId);
    /**
     * Extends draLiveShow with a screen id and a drawVideo flag in addition to the camera id.
     */
    public static native int draLiveShowEx(long userOid, int showCamId, int screenId, int drawVideo);
    public static native int draLiveSetBuffering(long userOid, int seconds);
    public static native int draLiveAlarm(long userOid, int alarmId, int value);
    public static native int draLivePtz(long userOid, int typeId, int ptzOp, int speed);
    public static native int draLiveGetSetupType(long userOid);
    /**
     * The caller allocates the int array and receives results in it; the int return value is
     * separate from that data.
     */
    public static native int draLiveGetAlarmStatus(long userOid, int[] arr);
    /**
     * The caller passes a StringBuffer together with nbuffer as a size limit; the same pattern
     * recurs in draGetDvrName, draGetCamName, draGetPtzDriver, draGetReason, draGetOem and
     * draGetModel.
     */
    public static native int draLiveGetAlarmName(long userOid, int j, StringBuffer sb, int nbuffer);
    public static native void draLiveDecodeInstance(long userOid, int decoderIdx, int useInstanceId);

    public static native void draPlayDecodeInstance(long liveOid, int decoderIdx);



    public static native int draNumCam(long userOid);
    public static native int draNumAlarm(long userOid);
    public static native int draNumSensor(long userOid);
    public static native int draNumTextin(long userOid);
    public static native int draNumAudio(long userOid);
    /**
     * Unlike most functions here it takes no handle: it works on a texture id, a size and a
     * caller's int buffer, and returns a float array instead of a status code.
     */
    public static native float[] updateTexture(int textureId, int width, int height, int[] buffer);



    public static native int draSearchSetMode(long liveOid, int mode);
    public static native int draLiveApplyColor(long liveOid, int camId);
    public static native int draLiveSetColor(long liveOid, int camId, int[] arr);
    public static native int draLiveGetColor(long liveOid, int camId, int[] arr);
    public static native int draLiveGetBlind(long liveOid, int camId);
    public static native int draLiveSetBlind(long liveOid, int camId, int value);
    public static native int draPlayGetBlind(long playOid, int camId);
    public static native int draPlaySetBlindType(long playOid, int camId, int blindType);
    public static native int draLiveSetBlindType(long liveOid, int camId, int blindType);
    public static native int draPlaySetBlind(long playOid, int camId, int value);
    public static native int draLiveAudio(long liveOid, int enable);


    public static native int draPlayStep(long playOid, int step);
    public static native int draPlayAudio(long playOid, int enable);
    public static native int draPlaySetSkipp(long playOid, int camId, int value);
    /**
     * Search sessions have their own handle type, with a New/Delete pair and a Connect/Disconnect
     * pair that act on it.
     */
    public static native long draSearchNew(int userId);
    public static native void draSearchDelete(long searchOid);
    public static native int draSearchConnect(long searchOid);
    public static native int draSearchDisconnect(long searchOid);

    public static native int draSearchGetDateId(long searchOid, int[] dateId);
    /**
     * Year, month and day come back through three separate int arrays, since a Java method can
     * return only one value.
     */
    public static native int draSearchGetLastDate(long searchOid, int[] y, int[] m, int[] d);
    /**
     * Reads a range of the result list given by start and count into a caller-supplied byte array;
     * draSearchNumList gives the number of entries.
     */
    public static native int draSearchGetList(long searchOid, int start, int count, byte[] buffer);
    public static native int draSearchGetMonth(long searchOid, int selected, int[] y, int[] m, int[] point);
    public static native int draSearchNumMonth(long searchOid);
    public static native int draSearchNumList(long searchOid);

    /**
     * The results go into char arrays rather than Strings, so the caller owns and sizes the
     * buffers.
     */
    public static native int draSearchGetReiHour(long searchOid, int j, int regDate, char[] reiYmdH, char[] reiDstH);
    public static native int draSearchGetReiMin(long searchOid, int j, int regDate, int regHour, char reiYmdH[], char reiDstRecMin[]);

    public static native int draSearchMonthIndex(long searchOid, int y, int m);
    public static native int draSearchLoadDataInfo(long searchOid);

    /**
     * Takes a date plus start and end values, while draSearchLoadReiMin below takes only the date.
     */
    public static native int draSearchLoadRei(long searchOid, int j, int day, int start, int end);
    public static native int draSearchLoadReiMin(long searchOid, int j, int day);

    public static native int draSearchSetFilterType(long searchOid, int recAlarm, int recMotion, int recSensor, int recTextIn, int recManual); //  0 not selected, 1 selected

    public static native int draSearchSetRange(long searchOid, int start, int end);
    /**
     * Filters by one type id, unlike draSearchSetFilterType, which takes one flag per record kind.
     */
    public static native int draSearchSetFilterRei(long searchOid, int typeId);

    public static native int draLiveRebootDvr(long liveOid);

    public static native int draGetDvrName(long liveOid, StringBuffer sb, int nbuffer);
    public static native int draGetCamName(long liveOid, int camId, StringBuffer sb, int nbuffer);

    public static native int draSearchShow(long userOid, int camId);

    public static native int draLiveCheckHealth(long liveOid);

    public static native int draLiveCheckSdInfo(long liveOid);

    public static native int draLiveSetMaxFps(long liveOid, int fps);

    /**
     * Values are passed through an int array keyed by a String, so the same two functions carry
     * several settings selected by key.
     */
    public static native int draSetData(long liveOid, String key, int[] value);
    public static native int draGetData(long liveOid, String key, int[] value);

    public static native int draGetPtzDriver(long liveOid, int camId, StringBuffer sb, int nbuffer);

    public static native int draLiveSetDecMode(long liveOid, int decMode);
    public static native int draPlaySetDecMode(long userOid, int decMode);

    public static native int draClientId(long liveOid);

    public static native int draLiveCheckColor(long liveOid);
    /**
     * Backup progress comes back as a double in progress[0]; the stop date and time arrive through
     * separate int arrays.
     */
    public static native int draLiveGetBackupInfo(long liveOid, double[] progress, int[] stopRecDate, int[] stopRecTime);
    public static native int draLiveCheckAlarmName(long liveOid);
    public static native int draLiveStartBackup(long liveOid, int backupIndex);
    public static native int draLiveStopBackup(long liveOid);
    public static native int draLiveAudioEx(long liveOid, int clientId, int enable);
    /**
     * Sends two Strings to the native side together with the live handle.
     */
    public static native int draLiveSetBackupName(long liveOid, String camName, String identity);
    public static native int draLiveAudioLink(long liveOid, int channelIndex);
    public static native int draLiveDownloadBackupPlayer(long liveOid, String  ffmpegPath);
    public static native int draLiveSetDvrName(long liveOid, String name);

    public static native int draPlayShow(long playOid, int showCamId);
    public static native int draPlayShowEx(long playOid, int showCamId, int screenId);


    /**
     * Takes a caller-owned Bitmap and a decoder id and returns nothing, so any result can only be
     * seen in the Bitmap.
     */
    public static native void captureFrame(Bitmap bitmap, int decoderId);

    public static native int draLivePanicRecord(long liveOid, int enable);
    public static native int draLiveSendSound(long liveOid, int audio, int bits, int magic, byte[] aggreen_tbk);
    public static native void draLiveRequestDVRTALKProtocol(long liveOid, long jniSessionOid, byte[] aggreen_sid, int channelInt);
    /**
     * Same shape as draPlaySetSkipp but on a live handle; the first parameter name is kept as
     * written.
     */
    public static native int draLiveSetSkipp(long livoOid, int camId, int skip);

    /**
     * Position and rate are given as doubles, not as the int codes used elsewhere.
     */
    public static native int draPlayPos(long playOid, double percent);
    public static native int draPlayRate(long playOid, double rate);


    public static native int draPlaySetFramePerSpeed(long playOid, double rate);
    /**
     * The current rate comes back in a double array and the time in an int array, as
     * out-parameters.
     */
    public static native int draPlayGetRate(long playOid, double[] rate);
    public static native int draPlayGetTime(long playOid, int[] time);
    public static native void draPlayMemoryManagement(long playOid, int nframeBuffer);  // 0 no limit
    /**
     * The seconds parameter is a long, unlike the int seconds of draLiveSetBuffering.
     */
    public static native void draPlayBufferingTime(long playOid, long seconds);
    public static native int draPlayGetNodata(long playOid, int[] nodata);
    public static native int draGetReason(long playOid, StringBuffer sb, int nbuffer);
    public static native int draGetOem(long liveOid, StringBuffer sb, int nbuffer);
    public static native int draSetOem(long liveOid, String oem);

    /**
     * Returns void, so this call reports no status to Java.
     */
    public static native void draSetP2PMaster(long userOid, String p2pMaster, int port, String proxyIp);
    public static native int draCamValid(long userOid, int camId);

    /**
     * The returned int can be tested against the DRA_AUTH_* bits above.
     */
    public static native int draGetAuthority(long userOid);
    public static native int draGetModel(long userOid, StringBuffer sb, int maxLength);

    public static native int draPlaySetErecOnly(long playOid, int enable);

    public static native int draLiveSgGetMode(long liveOid);
    /**
     * Changes the mode, passing a guard code String along with the mode number.
     */
    public static native int draLiveSgSetMode(long liveOid, int mode, String guardCode);


    /**
     * The three listeners are shared by all handles of every kind, stay null until set, and are
     * read by the dispatchers below.
     */
    private static DraStreamListener streamListener = null;
    private static DraEventListener appListener = null;
    private static DraEventListener dvrListener = null;

    /**
     * Replaces any earlier stream listener; passing null stops delivery of AV callbacks.
     */
    public static void setStreamListener(DraStreamListener listener) {
        streamListener = listener;
    }

    /**
     * Only one app listener is held at a time; a later call replaces the earlier one.
     */
    public static void setAppListener(DraEventListener listener) {
        appListener = listener;
    }

    /**
     * The DVR listener is notified before the app listener in every event dispatcher.
     */
    public static void setDvrListener(DraEventListener listener) {
        dvrListener = listener;
    }

    /**
     * Being private and never called within this class, it can only be reached through JNI or
     * reflection, so its name and parameter list must stay unchanged. The field is copied into a
     * local so the null check and the call use the same reference even if setStreamListener runs
     * meanwhile.
     */
    private static void onLiveAv(long userOid, int year, int month, int day, int hour, int minute, int second, int frameType, int channel, int width, int height) {
        DraStreamListener listener = streamListener;
        if(listener != null) {
            listener.onLiveAv(userOid, year, month, day, hour, minute, second, frameType, channel, width, height);
        }
    }

    /**
     * Same as onLiveAv, routed to onPlayAv on the same stream listener.
     */
    private static void onPlayAv(long userOid, int year, int month, int day, int hour, int minute, int second, int frameType, int channel, int width, int height) {
        DraStreamListener listener = streamListener;
        if(listener != null) {
            listener.onPlayAv(userOid, year, month, day, hour, minute, second, frameType, channel, width, height);
        }
    }

    /**
     * Both listeners are read into locals first, so a setter running concurrently cannot make a
     * checked field null before the call. If the DVR listener throws, the app listener is not
     * called for that event.
     */
    private static void onCbLive(long userOid, int event, int value) {
        DraEventListener dvr = dvrListener;
        DraEventListener app = appListener;
        if(dvr != null) dvr.onCbLive(userOid, event, value);
        if(app != null) app.onCbLive(userOid, event, value);
    }

    /**
     * Same two-listener fan-out for search events, DVR listener first.
     */
    private static void onCbSearch(long userOid, int event, int value) {
        DraEventListener dvr = dvrListener;
        DraEventListener app = appListener;
        if(dvr != null) dvr.onCbSearch(userOid, event, value);
        if(app != null) app.onCbSearch(userOid, event, value);
    }

    /**
     * Same fan-out for play events.
     */
    private static void onCbPlay(long userOid, int event, int value) {
        DraEventListener dvr = dvrListener;
        DraEventListener app = appListener;
        if(dvr != null) dvr.onCbPlay(userOid, event, value);
        if(app != null) app.onCbPlay(userOid, event, value);
    }

    /**
     * Passes the message String through unchanged to both listeners.
     */
    private static void onLiveEvent(long userOid, int event, int value, String message) {
        DraEventListener dvr = dvrListener;
        DraEventListener app = appListener;
        if(dvr != null) dvr.onLiveEvent(userOid, event, value, message);
        if(app != null) app.onLiveEvent(userOid, event, value, message);
    }

    /**
     * Same fan-out as onLiveEvent, for the play side.
     */
    private static void onPlayEvent(long userOid, int event, int value, String message) {
        DraEventListener dvr = dvrListener;
        DraEventListener app = appListener;
        if(dvr != null) dvr.onPlayEvent(userOid, event, value, message);
        if(app != null) app.onPlayEvent(userOid, event, value, message);
    }

    /**
     * The enum is package-private; ordinal() gives 0, 1 and 2 in declaration order, so reordering
     * the constants would change any value taken from ordinal().
     */
    enum DRA_SKIP_MODE_T {
        DRA_SKIP_MODE_NONE,
        DRA_SKIP_MODE_2X,
        DRA_SKIP_MODE_4X
    };



    /**
     * The log-event type values are not contiguous: 9 and 13 to 19 are unused, and the channel
     * variants 20 to 22 are declared out of order.
     */
    public static final int DRA_LET_NONE = 0;
    public static final int DRA_LET_SENSOR = 1;
    public static final int DRA_LET_MOTION = 2;
    public static final int DRA_LET_TEXTIN = 3;
    public static final int DRA_LET_VLOSS = 4;
    public static final int DRA_LET_RECORD = 5;
    public static final int DRA_LET_CAMOFF = 6;
    public static final int DRA_LET_COVERT = 7;
    public static final int DRA_LET_ALARM = 8;
    public static final int DRA_LET_SYSTEM = 10;
    public static final int DRA_LET_TAMPER = 11;
    public static final int DRA_LET_SENSOR_AND_MOTION = 12;
    public static final int DRA_LET_TEXTIN_CHANNEL = 22;
    public static final int DRA_LET_SENSOR_CHANNEL = 20;
    public static final int DRA_LET_MOTION_CHANNEL = 21;

    /**
     * Only two values are defined for this group.
     */
    public static final int DRA_PET_NONE = 0;
    public static final int DRA_PET_TEXTIN = 1;

    /**
     * Reason codes are plain ints that can be matched against what draGetReason reports and
     * against the ints sent with events.
     */
    public static final int DRA_REASON_SUCCESS					= 0;
    public static final int DRA_REASON_ERROR					= 1;
    public static final int DRA_REASON_STRING					= 2;
    public static final int DRA_REASON_SOCKET_FAIL			= 3;
    public static final int DRA_REASON_GET_HOST_BY_NAME_FAIL	= 4;
    public static final int DRA_REASON_WSA_NOTINITIALISED		= 5;
    public static final int DRA_REASON_WSA_ENETDOWN			= 6;
    public static final int DRA_REASON_WSA_HOST_NOT_FOUND		= 7;
    public static final int DRA_REASON_WSA_TRY_AGAIN			= 8;
    public static final int DRA_REASON_WSA_NO_RECOVERY		= 9;
    public static final int DRA_REASON_WSA_NO_DATA			= 10;
    public static final int DRA_REASON_WSA_EINPROGRESS		= 11;
    public static final int DRA_REASON_WSA_EFAULT				= 12;
    public static final int DRA_REASON_WSA_EINTR				= 13;
    public static final int DRA_REASON_WSA_ERROR				= 14;
    public static final int DRA_REASON_INVALID_IP_PORT		= 15;
    public static final int DRA_REASON_NETWORK_SEND_ERROR		= 16;
    public static final int DRA_REASON_NETWORK_SEND_RETRY_ERROR	= 17;
    public static final int DRA_REASON_NETWORK_RECV_ERROR		= 18;
    public static final int DRA_REASON_NETWORK_RECV_SYNC_ERROR= 19;
    public static final int DRA_REASON_NETWORK_MALLOC_FAIL	= 20;
    public static final int DRA_REASON_SOCKET_READ_FAIL		= 21;
    public static final int DRA_REASON_INVALID_MODEL			= 22;
    /**
     * LOGIN_FAIL (24) is declared before TOO_OLD_VERSION (23), so the source order does not follow
     * the numbers here.
     */
    public static final int DRA_REASON_LOGIN_FAIL				= 24;
    public static final int DRA_REASON_TOO_OLD_VERSION		= 23;
    public static final int DRA_REASON_INVALID_ID				= 25;
    public static final int DRA_REASON_INVALID_PASSWORD		= 26;
    public static final int DRA_REASON_NO_AUTHORITY			= 27;
    public static final int DRA_REASON_SOCKET_TIMEOUT			= 28;
    public static final int DRA_REASON_FILE_OPEN_FAIL			= 29;
    public static final int DRA_REASON_DVR_FILE_OPEN_FAIL		= 30;
    public static final int DRA_REASON_PROGRESS_CALLBACK_FAIL	= 31;
    public static final int DRA_REASON_DVR_FILE_GET_INFO_FAIL	= 32;
    public static final int DRA_REASON_EXCESSIVE_NUMBER_OF_CONNECTION	= 33;
    public static final int DRA_REASON_KILL	= 34;
    public static final int DRA_REASON_NET_ERR_NODB			= 35;
    public static final int DRA_REASON_NET_ERR_INVALID_PORT	= 36;
    public static final int DRA_REASON_NET_ERR_INVALID_PARAM  = 37;
    public static final int DRA_REASON_INVALID_PARAM			= 38;
    public static final int DRA_REASON_INVALID_BACKUP_RANGE	= 39;
    public static final int DRA_REASON_NO_CAMERA_SELECT		= 40;
    public static final int DRA_REASON_UNZIP_BACKUP_ERROR		= 41;
    public static final int DRA_REASON_NO_BACKUP_DATA			= 42;
    public static final int DRA_REASON_STOP_BY_USER			= 43;
    public static final int DRA_REASON_STOP_BY_DVR			= 44;
    public static final int DRA_REASON_BACKUP_RANGE_ERROR     = 45;
    public static final int DRA_REASON_ESTIMATE_NOT_SUPPORT   = 46;
    public static final int DRA_REASON_NET_ERROR              = 47;
    public static final int DRA_REASON_BACKUP_ESTIMATE_START_ERROR	= 48;
    public static final int DRA_REASON_NODB					= 49;
    public static final int DRA_REASON_DB_VERSION_MISMATCH	= 50;
    public static final int DRA_REASON_DB_STRUCT_INFO_SIZE_MISMATCH = 51;
    public static final int DRA_REASON_DB_STRUCT_DAY_SIZE_MISMATCH  = 52;
    public static final int DRA_REASON_DB_STRUCT_ITEM_SIZE_MISMATCH = 53;
    public static final int DRA_REASON_EXIT					= 54;
    public static final int DRA_REASON_NO_DATA				= 55;
    public static final int DRA_REASON_STOP_BY_DVR_FILE_CHANGE	= 56;
    public static final int DRA_REASON_RA_NEW_FAIL			= 57;
    public static final int DRA_REASON_DISCONNECTED			= 58;
    public static final int DRA_REASON_ONLY_SUPPORT_AVI_OR_AUTO	= 59;
    public static final int DRA_REASON_ONLY_SUPPORT_EXE_OR_AUTO	= 60;
    public static final int DRA_REASON_ERROR_FIRMWARE_VERSION		= 61;
    public static final int DRA_REASON_CB_DRA_CONNECT_ERROR	= 62;
    public static final int DRA_REASON_NO_BACKUP_AUTHORITY	= 63;
    public static final int DRA_REASON_DB_VERSION_NOT_SUPPORT	= 64;
    public static final int DRA_REASON_FILE_NOT_EXIST			= 65;
    public static final int DRA_REASON_INVALID_FILE_NAME		= 66;
    public static final int DRA_REASON_UPGRADE_START_ALREADY	= 67;
    public static final int DRA_REASON_FIRMWARE_FILE_ERROR	= 68;
    public static final int DRA_REASON_FIRMWARE_CHECKSUM_ERROR= 69;
    public static final int DRA_REASON_NOTIFY_CB_DRA_CONNECT_FAIL	= 70;
    public static final int DRA_REASON_NOT_SUPPORTED_MODEL	= 71;
    public static final int DRA_REASON_H264_DECODER_OPEN_FAIL	= 72;
    public static final int DRA_REASON_NONL					= 73;
    public static final int DRA_REASON_INVALID_PORT			= 74;
    public static final int DRA_REASON_DNPC_WATCH_START_FAIL	= 75;
    public static final int DRA_REASON_BACKUPBUSY				= 76;
    public static final int DRA_REASON_MPEG4_DECODER_OPEN_FAIL = 77;
    public static final int DRA_REASON_NO_PLAY_AUTHORITY		 = 78;
    public static final int DRA_REASON_NOMEM					 = 79;
    public static final int DRA_REASON_OPEN_FAILED			 = 80;
    public static final int DRA_REASON_NO_SEARCH_AUTHORITY	 = 81;
    public static final int DRA_REASON_WINDOW_HANDLE_NULL		 = 82;
    public static final int DRA_REASON_DNPC_RS_CAPS_PACKET_ERROR = 83;
    public static final int DRA_REASON_DNPC_RS_CAPS_FILTER_ERROR = 84;
    public static final int DRA_REASON_DNPC_RS_CAPS_PARSE_ERROR  = 85;
    public static final int DRA_REASON_DNPC_RS_START_FAIL		  = 86;
    public static final int DRA_REASON_LOAD_LIBRARY_FAIL		  = 87;
    public static final int DRA_REASON_NEW_IN_NOT_FOUND		  = 88;
    public static final int DRA_REASON_DELETE_IN_NOT_FOUND	  = 89;
    public static final int DRA_REASON_SETLOGIN_IN_NOT_FOUND	  = 90;
    public static final int DRA_REASON_SETCFG2_IN_NOT_FOUND	  = 91;
    public static final int DRA_REASON_DOMODEL_IN_NOT_FOUND	  = 92;
    public static final int DRA_REASON_EXIT_IN_NOT_FOUND		  = 93;
    public static final int DRA_REASON_INIT_IN_NOT_FOUND		  = 94;
    public static final int DRA_REASON_NEW_IN_FAIL	  = 95;
    public static final int DRA_REASON_SETCFG_IN_NOT_FOUND	  = 96;
    public static final int DRA_REASON_SETLANG_IN_NOT_FOUND     = 97;
    public static final int DRA_REASON_DLL_PATH_NOT_INITIALIZE  = 98;
    public static final int DRA_REASON_FILE_NOT_FOUND           = 99;
    public static final int DRA_REASON_CREATE_IN_FAIL           = 100;
    public static final int DRA_REASON_NO_SETUP_AUTHORITY       = 101;
    public static final int DRA_REASON_GET_UBOX_INFO_FAIL       = 102;
    public static final int DRA_REASON_TOO_MANY_USERS           = 103;

    /**
     * The P2P master-server codes start at 110, so MS_TIMEOUT is 111 and
     * MS_SUCCESS_LEGACY_DVR_NAME is 124.
     */
    public static final int DRA_REASON_P2P_MS								= 110;
    public static final int DRA_REASON_P2P_MS_TIMEOUT						= (DRA_REASON_P2P_MS+1);
    public static final int DRA_REASON_P2P_MS_JOIN						= (DRA_REASON_P2P_MS+2);
    public static final int DRA_REASON_P2P_MS_NOTFOUND					= (DRA_REASON_P2P_MS+3);
    public static final int DRA_REASON_P2P_MS_NOTCONN						= (DRA_REASON_P2P_MS+4);
    public static final int DRA_REASON_P2P_MS_PSNOTFOUND					= (DRA_REASON_P2P_MS+5);
    public static final int DRA_REASON_P2P_MS_INITFAIL					= (DRA_REASON_P2P_MS+6);
    public static final int DRA_REASON_P2P_MS_HTTP_ERROR					= (DRA_REASON_P2P_MS + 7);
    public static final int DRA_REASON_P2P_MS_HTTP_404					= (DRA_REASON_P2P_MS+8);
    public static final int DRA_REASON_P2P_MS_HTTP_500					= (DRA_REASON_P2P_MS+9);
    public static final int DRA_REASON_P2P_MS_UNKNOWN						= (DRA_REASON_P2P_MS+10);
    public static final int DRA_REASON_P2P_MS_INVALID_VALUE			    = (DRA_REASON_P2P_MS+11);
    public static final int DRA_REASON_P2P_MS_NOT_EXISTANCE_SERVER_VER	= (DRA_REASON_P2P_MS+12);
    public static final int DRA_REASON_P2P_MS_INVALID_DVR_NAME			= (DRA_REASON_P2P_MS+13);
    public static final int DRA_REASON_P2P_MS_SUCCESS_LEGACY_DVR_NAME		= (DRA_REASON_P2P_MS+14);

    /**
     * DRA_REASON_P2P_PS is 110 + 10 = 120, the same value as DRA_REASON_P2P_MS_UNKNOWN, and
     * PS_TIMEOUT to PS_PGUPDATE (121 to 124) equal MS_INVALID_VALUE to MS_SUCCESS_LEGACY_DVR_NAME.
     * One switch statement therefore cannot have case labels for both members of such a pair.
     */
    public static final int DRA_REASON_P2P_PS								= (DRA_REASON_P2P_MS+10);
    public static final int DRA_REASON_P2P_PS_JOIN						= (DRA_REASON_P2P_PS+2);
    public static final int DRA_REASON_P2P_PS_TIMEOUT						= (DRA_REASON_P2P_PS+1);
    public static final int DRA_REASON_P2P_PS_DISCONNECTED				= (DRA_REASON_P2P_PS+3);
    public static final int DRA_REASON_P2P_PS_PGUPDATE					= (DRA_REASON_P2P_PS+4);
    /**
     * PS_INITFAIL is 120 + 5 = 125, the only PS value not shared with an MS code.
     */
    public static final int DRA_REASON_P2P_PS_INITFAIL					= (DRA_REASON_P2P_PS+5);
    /**
     * This is 110 + 20 = 130, above every MS and PS value.
     */
    public static final int DRA_REASON_P2P_TIMEOUT						= (DRA_REASON_P2P_MS+20);
}
