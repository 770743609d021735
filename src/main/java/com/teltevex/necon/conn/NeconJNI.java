/*
 * Connects the app to the connNecon native library and turns its string replies into Android
 * broadcasts. The static block loads the library, and the native methods take udid, sensor and
 * network parameters and return strings or byte arrays. Each private callback takes a reply
 * string, sometimes slices it at fixed offsets into a two-character result code and payload
 * fields, and sends an Intent through the ApplicationClass held in sApp. The constants supply the
 * action names and extra keys. A few callbacks call the ApplicationClass directly instead. The
 * constructor must run first so sApp is set before any callback uses it.
 */
package com.teltevex.necon.conn;

import android.content.Intent;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.util.MLog;

public class NeconJNI {

    /**
     * Static, so every instance's callbacks broadcast through the application passed to the most
     * recent constructor call. It stays null until the first construction, and a callback reached
     * before then throws NullPointerException.
     */
    private static ApplicationClass sApp;

    /**
     * Broadcast action names, one per kind of reply. Each callback below builds its Intent from
     * one of these, so receivers must register for these exact values.
     */
    public static final String ACTION_CURRENT_LAMP_COLOR = "com.teltevex.necon.ACTION_CURRENT_LAMP_COLOR";
    public static final String ACTION_CHANGE_LAMP_COLOR = "com.teltevex.necon.ACTION_LAMP";
    public static final String ACTION_STATION_ID = "com.teltevex.necon.ACTION_STATION_ID";
    public static final String ACTION_STATION_VER_MODEL = "com.teltevex.necon.ACTION_STATION_VER_MODEL";
    public static final String ACTION_DOOR_LOCK_OPEN = "com.teltevex.necon.ACTION_DOOR_LOCK_OPEN";
    public static final String ACTION_SENSOR_EVENT_UPDATE = "com.teltevex.necon.ACTION_SENSOR_EVENT_UPDATE";
    public static final String ACTION_STUDY_IR = "com.teltevex.necon.ACTION_STUDY_IR";
    public static final String ACTION_IR = "com.teltevex.necon.ACTION_IR";
    public static final String ACTION_ZIGBEE_IR = "com.teltevex.necon.ACTION_ZIGBEE_IR";
    public static final String ACTION_SENSOR_PAIRING = "com.teltevex.necon.ACTION_SENSOR_PAIRING";
    public static final String ACTION_SENSOR_PAIRING_CANCEL = "com.teltevex.necon.ACTION_SENSOR_PAIRING_CANCEL";
    public static final String ACTION_SENSOR_DELETE = "com.teltevex.necon.ACTION_SENSOR_DELETE";
    public static final String ACTION_SECURITY_ON = "com.teltevex.necon.ACTION_SECURITY_ON";
    public static final String ACTION_SECURITY_OFF = "com.teltevex.necon.ACTION_SECURITY_OFF";
    public static final String ACTION_SENSOR_ALERT_ON = "com.teltevex.necon.ACTION_SENSOR_ALERT_ON";
    public static final String ACTION_SENSOR_ALERT_OFF = "com.teltevex.necon.ACTION_SENSOR_ALERT_OFF";
    public static final String ACTION_LAMP_TEMP = "com.teltevex.necon.ACTION_LAMP_TEMP";
    public static final String ACTION_LAMP_WEATHER = "com.teltevex.necon.ACTION_LAMP_WEATHER";
    public static final String ACTION_DELETE_NECON_STATION = "com.teltevex.necon.ACTION_DELETE_NECON_STATION";
    public static final String ACTION_LAMP_NORMAL = "com.teltevex.necon.ACTION_LAMP_NORMAL";
    public static final String ACTION_FIRMWARE_UPDATE = "com.teltevex.necon.ACTION_FIRMWATE_UPDATE";
    public static final String ACTION_FIRMWARE_UPDATE2 = "com.teltevex.necon.ACTION_FIRMWATE_UPDATE2";
    public static final String ACTION_REBOOT = "com.teltevex.necon.ACTION_REBOOT";
    public static final String ACTION_SMART_PLUG = "com.teltevex.necon.ACTION_SMART_PLUG";
    public static final String ACTION_GAS_CIRCUIT_BREAKER = "com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER";
    public static final String ACTION_GAS_CIRCUIT_BREAKER_TIMER = "com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER_TIMER";
    public static final String ACTION_GAS_CIRCUIT_BREAKER_TEMP = "com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER_TEMP";
    public static final String ACTION_NECONCAM_PORTFOWARDING = "com.teltevex.necon.ACTION_NECONCAM_PORTFOWARDING";
    public static final String ACTION_ATHOME_START = "com.teltevex.necon.ACTION_ATHOME_START";
    public static final String ACTION_ATHOME_SENSOR_ON = "com.teltevex.necon.ACTION_ATHOME_SENSOR_ON";
    public static final String ACTION_ATHOME_SENSOR_OFF = "com.teltevex.necon.ACTION_ATHOME_SENSOR_OFF";
    public static final String ACTION_LIGHT_SWITCH = "com.teltevex.necon.ACTION_LIGHT_SWITCH";
    public static final String ACTION_ZIGBEE_LED = "com.teltevex.necon.ACTION_ZIGBEE_LED";
    public static final String ACTION_CHERISH_DOOR_LOCK = "com.teltevex.necon.ACTION_CHERISH_DOOR_LOCK";
    public static final String ACTION_CHERISH_MOTION_BED = "com.teltevex.necon.ACTION_CHERISH_MOTION_BED";
    public static final String ACTION_CHERISH_RECLINER_SOFA = "com.teltevex.necon.ACTION_CHERISH_RECLINER_SOFA";
    public static final String ACTION_SMART_DOOR_LOCK = "com.teltevex.necon.ACTION_SMART_DOOR_LOCK";
    public static final String ACTION_ZIGBEE_PET_FEEDER = "com.teltevex.necon.ACTION_ZIGBEE_PET_FEEDER";
    public static final String ACTION_NECON_WIFI_CONNECT = "com.teltevex.necon.ACTION_WIFI_CONNECT";
    public static final String ACTION_NECON_WIFI_EXPERT_CONNECT = "com.teltevex.necon.ACTION_WIFI_EXPERT_CONNECT";

    /**
     * Extra keys that callbacks put reply fields under. Most replies go under CALLBACK_RESULT,
     * while the two Wi-Fi replies use their own keys.
     */
    public static final String CALLBACK_RESULT = "RESULT";
    public static final String CALLBACK_COLOR_RGB = "COLOR_RGB";
    public static final String CALLBACK_LAMP_MODE = "LAMP_MODE";
    public static final String CALLBACK_STATION_ID = "STATION_ID";
    public static final String CALLBACK_STATION_VERSION = "STATION_VERSION";
    public static final String CALLBACK_STATION_MODEL = "STATION_MODEL";
    public static final String CALLBACK_SENSORS = "SENSORS";
    public static final String CALLBACK_PORT_HTTP = "NECONCAM_PORT_HTTP";
    public static final String CALLBACK_PORT_RTSP = "NECONCAM_PORT_RTSP";
    public static final String CALLBACK_PORT_AUDIO = "NECONCAM_PORT_AUDIO";
    public static final String CALLBACK_WIFI_CONNECT = "WIFI_CONNECT";
    public static final String CALLBACK_WIFI_EXPERT_CONNECT = "WIFI_EXPERT_CONNECT";

    /**
     * Two-character status codes found at the start of replies. In this class only two are
     * compared: 00, which marks a successful MQTT connection, and 08, which makes the security and
     * at-home callbacks also forward the sensor list.
     */
    public static final String RESULT_SUCCESS = "00";
    public static final String RESULT_ERROR_COMMAND = "01";
    public static final String RESULT_ERROR_ENTER = "02";
    public static final String RESULT_ERROR_DATA = "03";
    public static final String RESULT_ERROR_NETWORK = "04";
    public static final String RESULT_SENSOR_CONNECT_OTHER = "05";
    public static final String RESULT_REGISTERED_NECON = "06";
    public static final String RESULT_SENSOR_BUYER_MISS_MATCH = "07";
    public static final String RESULT_SENSOR_DOOR_OPEN = "08";
    public static final String RESULT_NO_DEFINED_COMMAND = "09";
    public static final String RESULT_FAIL_PORTFORWARDING = "10";
    public static final String RESULT_ERROR_SECURITY_ALREADY = "11";

    /**
     * Native entry points resolved from the connNecon library. If the library failed to load,
     * calling any of them throws UnsatisfiedLinkError.
     */
    public native void setBuyerCode(int nCode);
    public native String enterCode(boolean isEnter);

    public native String encryptKey();
    public native String mqttURL(String udid);
    public native String mqttSessionRegi(String key);
    public native String danalURL(String udid);
    public native void decryptMQTT(String data);
    /**
     * Sensor commands take the udid plus a sensor id, followed by any extra string argument the
     * device command needs, such as a switch status, time, password or step.
     */
    public native String deleteSensor(String udid, String sensorId);
    public native String deleteNeconStation(String udid);
    public native String stationID();
    public native String sensorEventUpdate();
    public native String sensorPairing(String udid);
    public native String sensorPairingCancel();
    public native String lamp(int mode, String rgb);
    public native String getLampColor();
    public native String versionModel();
    public native String lampTemp(String city);
    public native String lampWeather(String code);
    public native String lampNormal(String code);
    public native String firmwareUpdate(String version);
    public native String firmwareUpdate2(String version, String version2);
    public native String reBoot();
    public native String smartPlug(String udid, String sensorId, String switchStatus);
    public native String smartPlug2(String udid, String sensorId, String switchStatus, String time);
    public native String gasCircuitBreaker(String udid, String sensorId);
    public native String gasCircuitBreakerTimer(String udid, String sensorId, String switchStatus);
    public native String gasCircuitBreakerTemp(String udid, String sensorId, String temp);
    public native String neconCamPortFowarding(String udid);
    public native String lightSwitch(String udid, String sensorId, String switchStatus, String first);
    public native String lightSwitchTwoLine(String udid, String sensorId, String switchStatus, String first);
    public native String zigbeeLamp(String udid, String switchStatus);
    public native String cherishDoorlock(String udid, String sensorId, String password);
    public native String cherishMotionBed(String udid, String sensorId, String switchStatus);
    public native String reclinerSofa(String udid, String sensorId, String step);
    public native String smartDoorLock(String udid, String sensorId, String password);
    public native String zigbeePetFeeder(String udid, String sensorId, String portionSize);
    public native String smartPlugCurrentWatt(String udid, String sensorId);
    public native String smartPlugStandbyPower(String udid, String sensorId, String switchStatus, String power);

    public native String setSecurityON(String udid);
    public native String setSecurityOFF(String udid);
    public native String setSensorAlertON(String udid, String sensorId);
    public native String setSensorAlertOFF(String udid, String sensorId);
    public native void decrypt(String data);
    public native String doorlockOpen();
    public native String serverURL(String kor);
    public native String nsokServerURL();
    public native String thirdPartyURL(String kor);
    public native String athomeStart(String udid);
    public native String athomeSensorON(String udid, String sensorId);
    public native String athomeSensorOFF(String udid, String sensorId);

    /**
     * Public wrapper that passes its argument unchanged to the native serverURL and returns that
     * string.
     */
    public String getServerURL(String eng) {
        return serverURL(eng);
    }
    /**
     * Public wrapper around the native encryptKey.
     */
    public String getEncryptKey() {
        return encryptKey();
    }
    /**
     * Unlike most natives here, these return byte arrays rather than strings, so callers receive
     * the payload as raw bytes.
     */
    public native byte[] iR(String irCode);
    public native String studyIR();
    public native byte[] zigbeeIR(String udid, String irCode);
    public native byte[] wifiConnect(String udid, String ssid, String password, String security);
    public native byte[] wifiExpertConnect(String udid, String ssid, String password, String security, String ip_address, String subnet_mask, String gateway, String gateway2, String dns);

    /**
     * Stores the application for all callbacks before making any native call. Class initialisation
     * has already tried to load the library, so setBuyerCode is the first native call this
     * instance makes.
     */
    public NeconJNI(ApplicationClass app, int buyerCode) {
        sApp = app;
        setBuyerCode(buyerCode);
    }

    /**
     * Writes a debug line prefixed with a fixed run of marker characters.
     */
    private void log(String msg) {
        MLog.d("@@@@@@@@@@@@@@@@@@@   " + msg);
    }

    /**
     * The message argument is ignored, and any call reports a completed connection to the
     * application. callbackMqttSessionRegi reaches the same method when its session check matches.
     */
    private void callbackEnterCode(String msg) {
        sApp.neconConnectedSuccessfully();
    }

    /**
     * Forwards the reply unparsed under CALLBACK_RESULT, the pattern most callbacks below follow.
     */
    private void callbackResultOfLampColorChange(String result) {
        Intent i = new Intent(ACTION_CHANGE_LAMP_COLOR);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    /**
     * Splits a fixed-width reply: characters 0-1 are the result code, 2 is the lamp mode and 3-11
     * the colour. For example, 001123456789 gives result 00, mode 1 and colour 123456789. Anything
     * past character 11 is dropped, and a reply shorter than 12 characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private void callbackLampColor(String json) {
        String result = json.substring(0, 2);
        String mode = json.substring(2, 3);
        String rgb = json.substring(3, 12);

        Intent i = new Intent(ACTION_CURRENT_LAMP_COLOR);
        i.putExtra(CALLBACK_RESULT, result);
        i.putExtra(CALLBACK_LAMP_MODE, mode);
        i.putExtra(CALLBACK_COLOR_RGB, rgb);
        sApp.sendBroadcast(i);
    }

    /**
     * The whole reply is sent as the station id, with no result code split off.
     */
    private void callbackStationID(String json) {
        Intent i = new Intent(ACTION_STATION_ID);
        i.putExtra(CALLBACK_STATION_ID, json);
        sApp.sendBroadcast(i);
    }

    /**
     * Characters 0-3 become the version and 4-7 the model, so ABCD1234 gives version ABCD and
     * model 1234. Characters past 7 are ignored, and a reply shorter than 8 characters throws
     * StringIndexOutOfBoundsException.
     */
    private void callbackStationVersionModel(String json) {
        String version = json.substring(0, 4);
        String model = json.substring(4, 8);

        Intent i = new Intent(ACTION_STATION_VER_MODEL);
        i.putExtra(CALLBACK_STATION_VERSION, version);
        i.putExtra(CALLBACK_STATION_MODEL, model);
        sApp.sendBroadcast(i);
    }

    private void callbackDoorLockOpen(String result) {
        Intent i = new Intent(ACTION_DOOR_LOCK_OPEN);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    /**
     * The whole reply goes under CALLBACK_RESULT unparsed, so receivers must split off any result
     * code themselves.
     */
    private void callbackSensorEventUpdate(String json) {
        Intent i = new Intent(ACTION_SENSOR_EVENT_UPDATE);
        i.putExtra(CALLBACK_RESULT, json);
        sApp.sendBroadcast(i);
    }

    private void callbackStudyIR(String result) {
        Intent i = new Intent(ACTION_STUDY_IR);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    /**
     * Logs after sendBroadcast returns. Delivery is asynchronous, so receivers may not have run
     * yet when this line is logged.
     */
    private void callbackIR(String result) {
        Intent i = new Intent(ACTION_IR);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
        MLog.e("IR BROADCAST END");
    }

    private void callbackZigbeeIR(String result) {
        Intent i = new Intent(ACTION_ZIGBEE_IR);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
        MLog.e("Zigbee IR BROADCAST END");
    }

    /**
     * Uses CALLBACK_WIFI_CONNECT instead of CALLBACK_RESULT as the extra key, so receivers must
     * read that key.
     */
    private void callbackWifiConnect(String result) {
        Intent i = new Intent(ACTION_NECON_WIFI_CONNECT);
        i.putExtra(CALLBACK_WIFI_CONNECT, result);
        sApp.sendBroadcast(i);
    }

    /**
     * Uses its own extra key, CALLBACK_WIFI_EXPERT_CONNECT, in the same way as
     * callbackWifiConnect.
     */
    private void callbackWifiExpertConnect(String result) {
        Intent i = new Intent(ACTION_NECON_WIFI_EXPERT_CONNECT);
        i.putExtra(CALLBACK_WIFI_EXPERT_CONNECT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackSensorPairing(String result) {
        Intent i = new Intent(ACTION_SENSOR_PAIRING);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackSensorPairingCancel(String result) {
        Intent i = new Intent(ACTION_SENSOR_PAIRING_CANCEL);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackSensorDelete(String result) {
        Intent i = new Intent(ACTION_SENSOR_DELETE);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    /**
     * Only the first two characters become the result. If they equal 08, the rest of the reply
     * goes under CALLBACK_SENSORS: 08abc gives result 08 and sensors abc, while 00abc gives result
     * 00 and drops abc. A reply shorter than two characters throws
     * StringIndexOutOfBoundsException.
     */
    private void callbackSecurityON(String json) {
        Intent i = new Intent(ACTION_SECURITY_ON);

        String result = json.substring(0, 2);
        i.putExtra(CALLBACK_RESULT, result);

        if (result.equals(RESULT_SENSOR_DOOR_OPEN)) {
            i.putExtra(CALLBACK_SENSORS, json.substring(2));
        }

        sApp.sendBroadcast(i);
    }

    private void callbackSecurityOFF(String result) {
        Intent i = new Intent(ACTION_SECURITY_OFF);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    /**
     * Unlike callbackSecurityON, this forwards the whole reply as the result with no code split
     * off.
     */
    private void callbackSensorAlertON(String json) {
        Intent i = new Intent(ACTION_SENSOR_ALERT_ON);
        i.putExtra(CALLBACK_RESULT, json);
        sApp.sendBroadcast(i);
    }

    private void callbackSensorAlertOFF(String json) {
        Intent i = new Intent(ACTION_SENSOR_ALERT_OFF);
        i.putExtra(CALLBACK_RESULT, json);
        sApp.sendBroadcast(i);
    }

    private void callbackDeleteNeconStation(String result) {
        Intent i = new Intent(ACTION_DELETE_NECON_STATION);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackLampTemp(String result) {
        Intent i = new Intent(ACTION_LAMP_TEMP);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }


    private void callbackLampWeather(String result) {
        Intent i = new Intent(ACTION_LAMP_WEATHER);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackLampNormal(String result) {
        Intent i = new Intent(ACTION_LAMP_NORMAL);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackFirmwareUpdate(String result) {
        Intent i = new Intent(ACTION_FIRMWARE_UPDATE);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackReboot(String result) {
        Intent i = new Intent(ACTION_REBOOT);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackSmartPlug(String result) {
        Intent i = new Intent(ACTION_SMART_PLUG);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackGasCircuitBreaker(String result) {
        Intent i = new Intent(ACTION_GAS_CIRCUIT_BREAKER);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackGasCircuitBreakerTimer(String result) {
        Intent i = new Intent(ACTION_GAS_CIRCUIT_BREAKER_TIMER);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackGasCircuitBreakerTemp(String result) {
        Intent i = new Intent(ACTION_GAS_CIRCUIT_BREAKER_TEMP);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    /**
     * Reads a result code followed by three 4-character ports at offsets 2, 6 and 10. For example,
     * 00111122223333 gives result 00, HTTP 1111, RTSP 2222 and audio 3333. The ports stay strings,
     * and a reply shorter than 14 characters throws StringIndexOutOfBoundsException.
     */
    private void callbackNeconCamPortFowarding(String json) {
        String result = json.substring(0, 2);
        String port_http = json.substring(2, 6);
        String porst_rtsp = json.substring(6, 10);
        String port_audio = json.substring(10, 14);

        Intent i = new Intent(ACTION_NECONCAM_PORTFOWARDING);
        i.putExtra(CALLBACK_RESULT, result);
        i.putExtra(CALLBACK_PORT_HTTP, port_http);
        i.putExtra(CALLBACK_PORT_RTSP, porst_rtsp);
        i.putExtra(CALLBACK_PORT_AUDIO, port_audio);
        sApp.sendBroadcast(i);
    }

    /**
     * Same rule as callbackSecurityON: the sensor list is forwarded only when the code is 08, and
     * other codes drop the rest of the reply.
     */
    private void callbackAthomeStart(String json) {
        Intent i = new Intent(ACTION_ATHOME_START);

        String result = json.substring(0, 2);
        i.putExtra(CALLBACK_RESULT, result);

        if (result.equals(RESULT_SENSOR_DOOR_OPEN)) {
            i.putExtra(CALLBACK_SENSORS, json.substring(2));
        }

        sApp.sendBroadcast(i);
    }

    /**
     * Forwards the whole reply, like the sensor alert callbacks.
     */
    private void callbackAthomeSensorON(String json) {
        Intent i = new Intent(ACTION_ATHOME_SENSOR_ON);
        i.putExtra(CALLBACK_RESULT, json);
        sApp.sendBroadcast(i);
    }

    private void callbackAthomeSensorOFF(String json) {
        Intent i = new Intent(ACTION_ATHOME_SENSOR_OFF);
        i.putExtra(CALLBACK_RESULT, json);
        sApp.sendBroadcast(i);
    }

    private void callbackLightSwitch(String result) {
        Intent i = new Intent(ACTION_LIGHT_SWITCH);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackZigbeeLED(String result) {
        Intent i = new Intent(ACTION_ZIGBEE_LED);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    /**
     * Broadcasts under ACTION_FIRMWARE_UPDATE2, a different action from callbackFirmwareUpdate, so
     * receivers registered for one action do not get the other's replies.
     */
    private void callbackFirmwareUpdate2(String result) {
        Intent i = new Intent(ACTION_FIRMWARE_UPDATE2);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackCherishDoorLock(String result) {
        Intent i = new Intent(ACTION_CHERISH_DOOR_LOCK);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackSmartDoorLock(String result) {
        Intent i = new Intent(ACTION_SMART_DOOR_LOCK);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    /**
     * Broadcasts under ACTION_CHERISH_RECLINER_SOFA, pairing with the native reclinerSofa call.
     */
    private void callbackReclinerSofa(String result) {
        Intent i = new Intent(ACTION_CHERISH_RECLINER_SOFA);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    private void callbackZigbeePetFeeder(String result) {
        Intent i = new Intent(ACTION_ZIGBEE_PET_FEEDER);
        i.putExtra(CALLBACK_RESULT, result);
        sApp.sendBroadcast(i);
    }

    /**
     * Only an exact 00 counts as connected; any other code, including the error codes, gives
     * false. The application state is set and onConnected called before the broadcast is sent, so
     * a receiver that reads the state sees the new value. The action string and extra key are
     * written inline here rather than taken from the constants above.
     */
    private void callbackMqttConnectNoti(String result) {
        boolean isConnect = result.equals(RESULT_SUCCESS);
        Intent i = new Intent("com.teltevex.necon.ACTION_MQTT_CONNECTED");
        i.putExtra("CONNECT_MQTT", isConnect);
        sApp.setMQTTConnectState(isConnect);
        sApp.onConnected(isConnect);
        sApp.sendBroadcast(i);
    }

    /**
     * On a mismatch, mqttConnetFail is called and the early return keeps
     * neconConnectedSuccessfully from running. A stored udid shorter than 36 characters makes
     * substring throw before either method is reached.
     */
    private void callbackMqttSessionRegi(String result) {
        // The session is accepted only when it echoes the first 36 characters of the stored udid
        if (!result.equals(sApp.prefs().get("udid").substring(0, 36))) {
            sApp.mqttConnetFail();
            return;
        }
        sApp.neconConnectedSuccessfully();
    }

    static {
        // Runs once, when the class is initialised and before any constructor. A failed load only
        // prints the stack trace, so the class still initialises and the error shows up later as
        // UnsatisfiedLinkError on the first native call.
        try {
            System.loadLibrary("connNecon");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
}
