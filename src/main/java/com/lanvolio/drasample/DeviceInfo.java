/*
 * Holds the login details for one recorder and drives its native sessions through Dra2JniLib: a
 * live session, and a search session paired with a playback session. connectLive and connectPlay
 * create the handles and start login. The callbacks onCbLive, onCbSearch and onCbPlay then set the
 * connected and prepared flags that gate the streaming, PTZ, name and alarm calls. Each stream
 * start runs stopStream first, so live and playback never show at the same time. The disconnect
 * methods stop activity but keep the handles. The release methods delete the handles and zero
 * them, so the connect methods can build new ones.
 */
package com.lanvolio.drasample;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.util.Log;

import com.teltevex.necon.util.MLog;

/**
 * Registers itself as the listener for library events, so the flags below change on native
 * callback threads rather than in the calling methods.
 */
public class DeviceInfo implements Dra2JniLib.DraEventListener {

    public final static int MAX_CHANNEL_COUNT = 32;

    public final static int PTZ_STOP = 100;
    public final static int PTZ_PAN_LEFT = 0;
    public final static int PTZ_PAN_RIGHT = 1;
    public final static int PTZ_TILT_UP = 2;
    public final static int PTZ_TILT_DOWN = 3;
    public final static int PTZ_ZOOM_IN = 4;
    public final static int PTZ_ZOOM_OUT = 5;
    public final static int PTZ_FOCUS_IN = 6;
    public final static int PTZ_FOCUS_OUT = 7;
    public final static int PTZ_IRIS_IN = 8;
    public final static int PTZ_IRIS_OUT = 9;
    public final static int PTZ_PANTILT_UPLEFT = 10;
    public final static int PTZ_PANTILT_UPRIGHT = 11;
    public final static int PTZ_PANTILT_DOWNLEFT = 12;
    public final static int PTZ_PANTILT_DOWNRIGHT = 13;

    /**
     * Passed as the timeout argument of every draSetLogin call.
     */
    private final static int TIMEOUT = 20;
    private static final String TAG = "3R_DeviceInfo";

    /**
     * Alarm events on this channel are ignored by onLiveEvent, so they never change isAlarmMode.
     */
    public final static int ACCESS_CONTROL_EVENT_CH = 31;

    public int index = 0;
    public String name = null;
    public String address = null;
    public int port = 0;
    public String id = null;
    public String password = null;
    public boolean isAlarmMode = false;

    public int audioChannel = -1;

    /**
     * Native session handles; 0 means none exists, and the connect methods only create a session
     * while the handle is 0.
     */
    private long liveSession = 0;
    private long playSession = 0;
    private long searchSession = 0;

    private int channelCount = 0;

    /**
     * True while a live or playback stream is shown; stopStream uses these to know which display
     * to turn off.
     */
    private boolean playLive = false;
    private boolean playSearch = false;

    /**
     * Set only by the connection callbacks, not by the connect methods, so they stay false until
     * login completes.
     */
    private boolean liveConnected = false;
    private boolean searchConnected = false;
    private boolean playConnected = false;

    /**
     * Becomes true when the search session reports CB_SEARCH_REI_END; startPlayStream refuses to
     * run until then.
     */
    private boolean playPrepared = false;

    /**
     * Last PTZ command and channel that returned 0, used to drop a repeated identical request.
     */
    private int lastPtzCmd = PTZ_STOP;
    private int lastPtzCh = -1;

    /**
     * Copies identity, session handles and connected flags but not the stream, prepared, alarm,
     * audio or channel-count state; both objects then hold the same native handle values.
     */
    public void set(@NonNull DeviceInfo info) {
        index = info.index;
        name = info.name;
        address = info.address;
        port = info.port;
        id = info.id;
        password = info.password;

        liveSession = info.liveSession;
        playSession = info.playSession;
        searchSession = info.searchSession;

        liveConnected = info.liveConnected;
        playConnected = info.playConnected;
        searchConnected = info.searchConnected;
    }

    /**
     * Replaces each null text field with an empty string and leaves the other fields untouched.
     */
    public void nullStringToEmpty() {
        if (name == null) name = "";
        if (address == null) address = "";
        if (id == null) id = "";
        if (password == null) password = "";
    }

    @CheckResult public boolean isLiveConnected() {
        return liveConnected;
    }

    @CheckResult public boolean isPlayConnected() {
        return playConnected;
    }

    @CheckResult public boolean isSearchConnected() {
        return searchConnected;
    }

    /**
     * True only for a non-empty address and a positive port, e.g. port 0 gives false.
     */
    @CheckResult public boolean isConnectible() {
        return (address != null) && (!address.isEmpty()) && (port > 0);
    }

    @CheckResult public boolean isPlayLive() {
        return playLive;
    }

    @CheckResult public boolean isPlaySearch() {
        return playSearch;
    }

    @CheckResult public long liveSessionPtr() { return liveSession; }

    @CheckResult public long playSessionPtr() { return playSession; }

    public boolean connectLive() {
        // Skips setup when a handle already exists, so repeated calls do not create a second
        // native session.
        if (!liveConnected && liveSession == 0) {
            // The listener is set before the session is created so the connect callback reaches
            // this object.
            Dra2JniLib.setDvrListener(this);

            createLive();
            Dra2JniLib.draSetLogin(liveSession, address, port, id, password, TIMEOUT);

            Dra2JniLib.draLiveStart(liveSession);
        }

        // Reports only that a handle exists; whether login succeeded is known later through
        // isLiveConnected.
        return liveSession > 0;
    }

    public boolean connectPlay() {
        if (!playConnected && playSession == 0) {
            Dra2JniLib.setDvrListener(this);

            // Creates the search session first, because the play session is built from the search
            // session's client id.
            createPlay();
            // Login details go to the search session only; the play session is then started
            // against it.
            Dra2JniLib.draSetLogin(searchSession, address, port, id, password, TIMEOUT);
            Dra2JniLib.draSearchConnect(searchSession);

            Dra2JniLib.draPlayStart(playSession, searchSession);
        }

        return playSession > 0;
    }

    /**
     * Allocates the live session and registers its callbacks and decode mode before any login is
     * attempted.
     */
    private void createLive() {
        liveSession = Dra2JniLib.draLiveNew(0, 0);
        Dra2JniLib.draLiveDecodeInstance(liveSession, 1, 0);
        Dra2JniLib.draSetCb(liveSession, 0);
        Dra2JniLib.draLiveSetAvCb(liveSession);
        Dra2JniLib.draLiveSetEventCb(liveSession);
        Dra2JniLib.draLiveSetDecMode(liveSession, 0);
    }

    /**
     * Callback ids 1 and 2 tag the search and play sessions; the live session uses 0.
     */
    private void createPlay() {
        searchSession = Dra2JniLib.draSearchNew(0);
        playSession = Dra2JniLib.draPlayNew(Dra2JniLib.draClientId(searchSession));
        Dra2JniLib.draPlayDecodeInstance(playSession, 1);

        Dra2JniLib.draSetCb(searchSession, 1);
        Dra2JniLib.draSetCb(playSession, 2);

        Dra2JniLib.draPlaySetAvCb(playSession);
        Dra2JniLib.draPlaySetEventCb(playSession);
        Dra2JniLib.draPlaySetDecMode(playSession, 0);
    }

    public void startLiveStream(int channel) {
        if (!liveConnected) return;

        // Builds a channel mask: channel 3 gives low 8 and high 0; a negative channel gives low 0
        // and high -1 (all bits set). Java shifts use the low five bits, so only channels 0 to 31
        // give distinct bits.
        int channelSelectLow = (channel < 0) ? 0 :(1 << channel);
        int channelSelectHigh = (channel < 0) ? -1 : 0;

        // Stops any current live or playback display before showing the new one.
        stopStream();

        playLive = true;
        Dra2JniLib.draLiveSetDecMode(liveSession, 0);
        Dra2JniLib.draLiveShowEx(liveSession, channelSelectLow, channelSelectHigh, 0);
    }

    /**
     * Needs both sessions connected and the search date data loaded; otherwise it logs the three
     * flags and returns.
     */
    public void startPlayStream(int channel, int[] pos, double rate) {
        if (!searchConnected || !playConnected || !playPrepared) {
            MLog.w("startPlayStream  return ",searchConnected,playConnected,playPrepared);
            return;
        }

        int channelSelectLow = (channel < 0) ? 0 :(1 << channel);
        int channelSelectHigh = (channel < 0) ? -1 : 0;

        // Seconds since midnight from pos[3..5]; 1 h 30 min 15 s gives 3600 + 1800 + 15 = 5415.
        double position = (pos[3] * 3600 + pos[4] * 60 + pos[5]);

        stopStream();

        // playSearch is set before the date lookup, so it stays true even when the lookup does not
        // return 0.
        playSearch = true;
        int[] date = new int[1];
        // The play session gets its date, rate and position only when the lookup returns 0 and
        // writes the id into date[0].
        if (0 == Dra2JniLib.draSearchGetDateId(searchSession, date)) {
            Dra2JniLib.draPlaySetDecMode(playSession, 0);
            Dra2JniLib.draPlayShowEx(playSession, channelSelectLow, channelSelectHigh);
            Dra2JniLib.draPlaySetDate(playSession, date[0]);

            Dra2JniLib.draPlayRate(playSession, rate);
            Dra2JniLib.draPlayPos(playSession, position);
        }
    }

    /**
     * Clears each active flag and sends empty channel masks, which takes the stream off the
     * display while keeping the session.
     */
    public void stopStream() {
        if (playLive) {
            MLog.w("==> playLive stop!!!!!!!!");
            playLive = false;
            Dra2JniLib.draLiveShowEx(liveSession, 0, 0, 0);
        }

        if (playSearch) {
            MLog.w("==> playSearch stop!!!!!!!!");
            playSearch = false;
            Dra2JniLib.draPlayShowEx(playSession, 0, 0);
        }
    }

    /**
     *
     * @param pos   time fields; indices 3, 4 and 5 hold hours, minutes and seconds
     */
    public void setPlayPos(int[] pos) {
        double position = (pos[3] * 3600 + pos[4] * 60 + pos[5]);

        // Ignored unless a playback stream is running.
        if (playSearch) Dra2JniLib.draPlayPos(playSession, position);
    }

    public void setPlayRate(double rate) {
        if (playSearch) Dra2JniLib.draPlayRate(playSession, rate);
    }

    /**
     * Stops streaming and the live session but keeps the handle; releaseLive is needed to free it.
     */
    public void disconnectLive() {
        stopStream();

        if (liveConnected) Dra2JniLib.draLiveStop(liveSession);
    }

    public void disconnectPlay() {
        stopStream();
        // Clearing playPrepared forces a fresh date load before playback can start again.
        playPrepared = false;

        if (playConnected) Dra2JniLib.draPlayStop(playSession);
        if (searchConnected) Dra2JniLib.draSearchDisconnect(searchSession);
    }

    /**
     * Deletes the native live session if one exists and zeroes the handle so connectLive can
     * create a new one.
     */
    public void releaseLive() {
        playLive = false;

        if (liveSession > 0) Dra2JniLib.draLiveDelete(liveSession);
        liveConnected = false;
        liveSession = 0;
    }

    public void releasePlay() {
        playPrepared = false;
        playSearch = false;

        if (playSession > 0) Dra2JniLib.draPlayDelete(playSession);
        playConnected = false;
        playSession = 0;
    }

    /**
     * Also clears playPrepared, since the loaded date data belonged to the deleted search session.
     */
    public void releaseSearch() {
        playPrepared = false;
        playSearch = false;

        if (searchSession > 0) Dra2JniLib.draSearchDelete(searchSession);
        searchConnected = false;
        searchSession = 0;
    }

    /**
     * Set by whichever of the live or play connect callbacks succeeded last; 0 before any
     * connection.
     */
    public int getChannelCount() {
        return channelCount;
    }

    public void loadSearchData() {
        if (!searchConnected) return;

        // Has no effect unless the search session is connected.
        Dra2JniLib.draSearchLoadDataInfo(searchSession);
    }

    public void loadSearchDate(int yyyy, int mm, int dd) {
        if (!searchConnected) return;

        Dra2JniLib.draSearchLoadRei(searchSession, yyyy, mm, dd, 0);
    }

    /**
     * Sends the name to the device and updates the local name only when live is connected.
     */
    public boolean setDeviceName(@NonNull String newName) {
        if (!liveConnected) {
            Log.w(TAG, "Failed to set device name: device not logged in");
            return false;
        }

        Dra2JniLib.draLiveSetDvrName(liveSession, newName);
        name = newName;

        return true;
    }

    public boolean getDeviceName() {
        if (!liveConnected) {
            Log.w(TAG, "Failed to set device name: device not logged in");
            return false;
        }

        // The native call fills this buffer with up to 32 characters, and the result replaces the
        // name field.
        StringBuffer name = new StringBuffer();
        Dra2JniLib.draGetDvrName(liveSession, name, 32);
        this.name = name.toString();

        return true;
    }

    /**
     * Has no effect without a live connection.
     */
    public void ptzControl(int ch, int cmd, int opt) {
        if (!liveConnected) return;

        // prevent duplicate command
        if (ch == lastPtzCh && cmd == lastPtzCmd) {
            return;
        }

        int ret = Dra2JniLib.draLivePtz(liveSession, cmd, ch, opt);
        // Only a return of 0 records the command, so a failed command can be sent again.
        if (ret == 0) {
            lastPtzCh = ch;
            lastPtzCmd = cmd;
        }
    }

    public boolean getAlarm() {
        if (!liveConnected) return false;

        int[] value = new int[1];
        Dra2JniLib.draLiveGetAlarmStatus(liveSession, value);

        // Any positive status counts as alarm on; 0 or a negative value gives false.
        return value[0] > 0;
    }

    public void setAlarm(boolean isEnable) {
        if (!liveConnected) return;

        // Maps the flag to 1 or 0 for the native alarm call.
        int value = (isEnable) ? 1 : 0;
        Dra2JniLib.draLiveAlarm(liveSession, 1, value);
    }

    @Override
    public void onCbLive(long session, int cmd, int result) {
        // connection result
        if (cmd == Dra2JniLib.CB_DRA_CONNECT) {
            if (result == 0) {
                // Reads the camera count from the stored live handle, not from the session
                // argument.
                channelCount = Dra2JniLib.draNumCam(liveSession);

                liveConnected = true;
            }
            else {
                liveConnected = false;
                // A failed login also clears playLive, so stopStream will not try to turn off a
                // live display.
                playLive = false;
            }
        }
    }

    @Override
    public void onCbSearch(long session, int cmd, int result) {
        // connection result
        if (cmd == Dra2JniLib.CB_DRA_CONNECT) {
            if (result == 0) {
                searchConnected = true;
            }
            else {
                searchConnected = false;
                // A failed search login invalidates any loaded date data, blocking
                // startPlayStream.
                playPrepared = false;
            }
        }
        // search date information received, playback can start
        else if (cmd == Dra2JniLib.CB_SEARCH_REI_END) {
            playPrepared = true;
        }
    }

    @Override
    public void onCbPlay(long session, int cmd, int result) {
        // connection result
        if (cmd == Dra2JniLib.CB_DRA_CONNECT) {
            if (result == 0) {
                // Overwrites channelCount with the playback session's camera count.
                channelCount = Dra2JniLib.draNumCam(playSession);

                playConnected = true;
            }
            else {
                playConnected = false;
                playPrepared = false;
            }
        }
    }

    @Override
    public void onLiveEvent(long session, int eventType, int ch, String msg) {
        // alarm event, ignoring the access control channel
        if ((eventType == Dra2JniLib.DRA_LET_ALARM) && (ch != ACCESS_CONTROL_EVENT_CH)) {
            // A message of "0" clears alarm mode; any other message sets it.
            isAlarmMode = !msg.equals("0");
        }
    }

    @Override
    public void onPlayEvent(long session, int eventType, int ch, String msg) {
        // Playback events are only logged and change no state.
        MLog.w("==> onPlayEvent " + eventType);
    }
}
