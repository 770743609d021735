/*
 * Stand-in for the station-protocol native library "connNecon" (libconnNecon.so) that backs
 * com.teltevex.necon.conn.NeconJNI. It gives the app its settings, turns each command native into
 * a plain-text frame for the station, and turns the station's frames back into calls of NeconJNI's
 * private callbackXxx(String) methods.
 *
 * Settings (read at every call through System.getProperty(name, default)):
 *   necon.server.url      serverURL(stage), nsokServerURL()  "http://127.0.0.1:18480/"
 *   necon.mqtt.url        mqttURL(stage)                     "tcp://127.0.0.1:1883"
 *   necon.danal.url       danalURL(stage)                    "http://127.0.0.1:18480/danal/"
 *   necon.thirdparty.url  thirdPartyURL(stage)               "http://127.0.0.1:18480/thirdparty/"
 *   necon.encrypt.key     encryptKey() (AES-256, 32 chars)   "NeconStandInKey0123456789abcdefX"
 * The stage argument is ignored. The three http URLs always end with '/' ('/' is added if missing).
 *
 * Frame protocol (plain ASCII, no encryption; the same on TCP port 7001 and on MQTT, where the app
 * publishes to "<sid>/A2N/" and listens on "<sid>/N2A/"):
 *   app -> station:  @CMD,arg1,arg2,...;     (no args: @CMD;)
 *   station -> app:  @CMD,payload;           (CMD = the command it answers; no payload: @CMD;)
 * In args and payloads the bytes ',' ';' '@' '%', control bytes and every byte >= 0x7F are sent as
 * %HH (upper-case hex of the UTF-8 bytes; e.g. ',' = %2C, ';' = %3B, '@' = %40, '%' = %25).
 * The receiver decodes every %HH. A whole frame is at most 400 chars: a command frame that would be
 * longer is not built (the native returns "" or an empty byte[], so nothing is sent). Booleans
 * are sent as 1/0 and ints in decimal. Args are listed in the order the app's call sites pass
 * them. Several differ from NeconJNI's parameter names. RR = 2-char result code ("00" = ok, see
 * NeconJNI.RESULT_*). One MQTT message may hold several frames.
 *   CMD         native                    args                               station answers
 *   ENTER       enterCode                 isEnter(1/0), buyerCode            any, e.g. 00 (= connected)
 *   SESSION     mqttSessionRegi           udid36                             the same udid36
 *   MQTTCONN    - (station sends it first on MQTT, e.g. retained on <sid>/N2A/)  00 = connected
 *   LAMP        lamp                      mode, rgb RRRGGGBBB                RR
 *   LAMPCOLOR   getLampColor              -                                  RR + mode(1) + RRRGGGBBB
 *   LAMPTEMP    lampTemp                  value                              RR
 *   LAMPWEATHER lampWeather               value                              RR
 *   LAMPNORMAL  lampNormal                mode                               RR
 *   STATIONID   stationID                 -                                  station id
 *   VERMODEL    versionModel              -                                  version(4) + model(4)
 *   DOOROPEN    doorlockOpen              -                                  RR
 *   EVENTUPD    sensorEventUpdate         -                                  event text (whole)
 *   PAIR        sensorPairing             udid, buyerCode                    RR (07 = buyer mismatch)
 *   PAIRCANCEL  sensorPairingCancel       -                                  RR
 *   SENSORDEL   deleteSensor              udid, sensorId                     RR
 *   STATIONDEL  deleteNeconStation        uid                                RR
 *   SECUON      setSecurityON             uid                                RR; if 08: 08 + NN + NN x 10-char ids
 *   SECUOFF     setSecurityOFF            uid                                RR
 *   ALERTON     setSensorAlertON          sensorId, uid                      RR
 *   ALERTOFF    setSensorAlertOFF         sensorId, uid                      RR
 *   ATHOME      athomeStart               uid                                as SECUON
 *   ATHOMEON    athomeSensorON            sensorId, uid                      RR
 *   ATHOMEOFF   athomeSensorOFF           sensorId, uid                      RR
 *   FWUPDATE    firmwareUpdate            mcuURL                             RR
 *   FWUPDATE2   firmwareUpdate2           mcuURL, zigbeeURL                  RR
 *   REBOOT      reBoot                    -                                  RR
 *   IR          iR (byte[])               irCode                             RR
 *   STUDYIR     studyIR                   -                                  learned code (21..390 chars), or RR on failure
 *   ZIR         zigbeeIR (byte[])         udid, irCode                       RR
 *   WIFI        wifiConnect (byte[])      ssid, pw, uid, buyerHex            00 / 06 registered / 07 buyer mismatch
 *   WIFIX       wifiExpertConnect (byte[]) ssid, pw, uid, buyerHex, ipHex8, portHex4, maskHex8, gwHex8, dnsHex8   as WIFI
 *   CAMPORT     neconCamPortFowarding     camera IP info                     RR + http(4) + rtsp(4) + audio(4)
 *   SPLUG       smartPlug                 sensorId, uid, state 1/0           RR
 *   SPLUG2      smartPlug2                udid, sensorId, state, time        RR
 *   SPLUGWATT   smartPlugCurrentWatt      udid, sensorId                     text (under RESULT)
 *   SPLUGSTBY   smartPlugStandbyPower     udid, sensorId, state, power       RR
 *   GCB         gasCircuitBreaker         sensorId, uid                      RR (04 = busy)
 *   GCBTIMER    gasCircuitBreakerTimer    sensorId, uid, minutes             RR
 *   GCBTEMP     gasCircuitBreakerTemp     sensorId, uid, temp                RR
 *   LSWITCH     lightSwitch               sensorId, channel(00 = all), 1/0, uid   RR
 *   LSWITCH2    lightSwitchTwoLine        sensorId, channel(00 = all), 1/0, uid   RR
 *   ZLED        zigbeeLamp                udid, state                        RR
 *   CDOORLOCK   cherishDoorlock           sensorId, 1, uid                   RR
 *   MOTIONBED   cherishMotionBed          sensorId, code 00..15, uid         none (no callback; ignored)
 *   SOFA        reclinerSofa              sensorId, step 00..0B, uid         RR
 *   SDOORLOCK   smartDoorLock             sensorId, 1 unlock / 0 lock, uid   RR
 *   PETFEED     zigbeePetFeeder           sensorId, portion, uid             RR
 * Unknown commands and frames not starting with '@' are ignored.
 *
 * Build: gcc -shared -fPIC -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libconnNecon.so stubs/native/connNecon.c
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FRAME 400

/* The single command table: frame command name -> NeconJNI callback (NULL = none). */
#define COMMANDS(X) \
    X(ENTER, "callbackEnterCode") \
    X(SESSION, "callbackMqttSessionRegi") \
    X(MQTTCONN, "callbackMqttConnectNoti") \
    X(LAMP, "callbackResultOfLampColorChange") \
    X(LAMPCOLOR, "callbackLampColor") \
    X(LAMPTEMP, "callbackLampTemp") \
    X(LAMPWEATHER, "callbackLampWeather") \
    X(LAMPNORMAL, "callbackLampNormal") \
    X(STATIONID, "callbackStationID") \
    X(VERMODEL, "callbackStationVersionModel") \
    X(DOOROPEN, "callbackDoorLockOpen") \
    X(EVENTUPD, "callbackSensorEventUpdate") \
    X(PAIR, "callbackSensorPairing") \
    X(PAIRCANCEL, "callbackSensorPairingCancel") \
    X(SENSORDEL, "callbackSensorDelete") \
    X(STATIONDEL, "callbackDeleteNeconStation") \
    X(SECUON, "callbackSecurityON") \
    X(SECUOFF, "callbackSecurityOFF") \
    X(ALERTON, "callbackSensorAlertON") \
    X(ALERTOFF, "callbackSensorAlertOFF") \
    X(ATHOME, "callbackAthomeStart") \
    X(ATHOMEON, "callbackAthomeSensorON") \
    X(ATHOMEOFF, "callbackAthomeSensorOFF") \
    X(FWUPDATE, "callbackFirmwareUpdate") \
    X(FWUPDATE2, "callbackFirmwareUpdate2") \
    X(REBOOT, "callbackReboot") \
    X(IR, "callbackIR") \
    X(STUDYIR, "callbackStudyIR") \
    X(ZIR, "callbackZigbeeIR") \
    X(WIFI, "callbackWifiConnect") \
    X(WIFIX, "callbackWifiExpertConnect") \
    X(CAMPORT, "callbackNeconCamPortFowarding") \
    X(SPLUG, "callbackSmartPlug") \
    X(SPLUG2, "callbackSmartPlug") \
    X(SPLUGWATT, "callbackSmartPlug") \
    X(SPLUGSTBY, "callbackSmartPlug") \
    X(GCB, "callbackGasCircuitBreaker") \
    X(GCBTIMER, "callbackGasCircuitBreakerTimer") \
    X(GCBTEMP, "callbackGasCircuitBreakerTemp") \
    X(LSWITCH, "callbackLightSwitch") \
    X(LSWITCH2, "callbackLightSwitch") \
    X(ZLED, "callbackZigbeeLED") \
    X(CDOORLOCK, "callbackCherishDoorLock") \
    X(MOTIONBED, NULL) \
    X(SOFA, "callbackReclinerSofa") \
    X(SDOORLOCK, "callbackSmartDoorLock") \
    X(PETFEED, "callbackZigbeePetFeeder")

#define AS_ENUM(name, cb) C_##name,
#define AS_ROW(name, cb) { #name, cb },
enum { COMMANDS(AS_ENUM) C_COUNT };
static const struct { const char *name, *callback; } CMDS[] = { COMMANDS(AS_ROW) };

static volatile jint sBuyerCode;

/* Java String -> malloc'd UTF-8 C string ("" for null). */
static char *utf8(JNIEnv *e, jstring s) {
    char *out;
    jsize n = 0;
    jbyteArray b = NULL;
    if (s != NULL) {
        jclass c = (*e)->FindClass(e, "java/lang/String");
        jmethodID m = (*e)->GetMethodID(e, c, "getBytes", "(Ljava/lang/String;)[B");
        jstring cs = (*e)->NewStringUTF(e, "UTF-8");
        b = (jbyteArray) (*e)->CallObjectMethod(e, s, m, cs);
        (*e)->DeleteLocalRef(e, cs);
        (*e)->DeleteLocalRef(e, c);
        if ((*e)->ExceptionCheck(e)) b = NULL;
        if (b != NULL) n = (*e)->GetArrayLength(e, b);
    }
    out = malloc(n + 1);
    if (out == NULL) abort();
    if (b != NULL) {
        (*e)->GetByteArrayRegion(e, b, 0, n, (jbyte *) out);
        (*e)->DeleteLocalRef(e, b);
    }
    out[n] = 0;
    return out;
}

/* UTF-8 bytes -> Java String (bad bytes become U+FFFD). */
static jstring jutf8(JNIEnv *e, const char *s, jsize n) {
    jclass c = (*e)->FindClass(e, "java/lang/String");
    jmethodID m = (*e)->GetMethodID(e, c, "<init>", "([BLjava/lang/String;)V");
    jbyteArray b = (*e)->NewByteArray(e, n);
    jstring cs = (*e)->NewStringUTF(e, "UTF-8");
    jstring r;
    (*e)->SetByteArrayRegion(e, b, 0, n, (const jbyte *) s);
    r = (jstring) (*e)->NewObject(e, c, m, b, cs);
    (*e)->DeleteLocalRef(e, b);
    (*e)->DeleteLocalRef(e, cs);
    (*e)->DeleteLocalRef(e, c);
    return r;
}

/* System.getProperty(name, def); with slash, a missing trailing '/' is added. */
static jstring prop(JNIEnv *e, const char *name, const char *def, int slash) {
    jclass sys = (*e)->FindClass(e, "java/lang/System");
    jmethodID m = (*e)->GetStaticMethodID(e, sys, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*e)->CallStaticObjectMethod(e, sys, m,
            (*e)->NewStringUTF(e, name), (*e)->NewStringUTF(e, def));
    jsize n;
    jchar last = 0;
    if ((*e)->ExceptionCheck(e) || v == NULL || !slash) return v;
    n = (*e)->GetStringLength(e, v);
    if (n > 0) (*e)->GetStringRegion(e, v, n - 1, 1, &last);
    if (last != '/') {
        jclass sc = (*e)->GetObjectClass(e, v);
        jmethodID cat = (*e)->GetMethodID(e, sc, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
        v = (jstring) (*e)->CallObjectMethod(e, v, cat, (*e)->NewStringUTF(e, "/"));
    }
    return v;
}

static int needsEscape(unsigned char c) {
    return c < 0x20 || c >= 0x7F || c == ',' || c == ';' || c == '@' || c == '%';
}

/* Writes "@CMD,arg,...;" into out (MAX_FRAME + 1 bytes). Returns its length, or -1 if too long. */
static int frame(char *out, int cmd, int n, char **args) {
    static const char hex[] = "0123456789ABCDEF";
    int p = snprintf(out, MAX_FRAME + 1, "@%s", CMDS[cmd].name);
    int i;
    for (i = 0; i < n; i++) {
        const unsigned char *a = (const unsigned char *) args[i];
        if (p + 1 > MAX_FRAME - 1) return -1;
        out[p++] = ',';
        for (; *a; a++) {
            if (p + (needsEscape(*a) ? 3 : 1) > MAX_FRAME - 1) return -1;
            if (needsEscape(*a)) {
                out[p++] = '%';
                out[p++] = hex[*a >> 4];
                out[p++] = hex[*a & 15];
            } else {
                out[p++] = (char) *a;
            }
        }
    }
    out[p++] = ';';
    out[p] = 0;
    return p;
}

/*
 * Builds the frame for cmd from the native's arguments, described by types: 's' jstring,
 * 'i' jint (decimal), 'b' jboolean (1/0). Returns a String, or a byte[] when bytes is set.
 */
static jobject mk(JNIEnv *e, int bytes, int cmd, const char *types, ...) {
    char *args[10], nums[10][12], out[MAX_FRAME + 1];
    int n = (int) strlen(types), i, len;
    va_list ap;
    va_start(ap, types);
    for (i = 0; i < n; i++) {
        if (types[i] == 's') {
            args[i] = utf8(e, va_arg(ap, jstring));
        } else {
            int v = va_arg(ap, int);
            snprintf(nums[i], sizeof nums[i], "%d", types[i] == 'b' ? (v ? 1 : 0) : v);
            args[i] = nums[i];
        }
    }
    va_end(ap);
    len = frame(out, cmd, n, args);
    for (i = 0; i < n; i++) {
        if (types[i] == 's') free(args[i]);
    }
    if (len < 0) {
        len = 0;
        out[0] = 0;
    }
    if (bytes) {
        jbyteArray b = (*e)->NewByteArray(e, len);
        if (b != NULL) (*e)->SetByteArrayRegion(e, b, 0, len, (const jbyte *) out);
        return b;
    }
    return (*e)->NewStringUTF(e, out);
}

/* Decodes %HH in place; returns the new length. */
static int unescape(char *s) {
    static const char hex[] = "0123456789ABCDEF0123456789abcdef";
    char *r = s, *w = s, *h1, *h2;
    while (*r) {
        if (r[0] == '%' && r[1] && r[2] && (h1 = strchr(hex, r[1])) != NULL
                && (h2 = strchr(hex, r[2])) != NULL) {
            *w++ = (char) ((((h1 - hex) & 15) << 4) | ((h2 - hex) & 15));
            r += 3;
        } else {
            *w++ = *r++;
        }
    }
    *w = 0;
    return (int) (w - s);
}

/* Calls the callback of one frame body "@CMD[,payload]" (without ';'). Unknown ones are ignored. */
static void dispatchOne(JNIEnv *e, jobject self, char *f) {
    char *payload;
    int i, n;
    char *end = f + strlen(f);
    while (end > f && strchr(" \t\r\n", end[-1]) != NULL) *--end = 0;
    while (*f && strchr(" \t\r\n", *f) != NULL) f++;
    if (*f++ != '@') return;
    payload = strchr(f, ',');
    if (payload != NULL) *payload++ = 0;
    else payload = f + strlen(f);
    for (i = 0; i < C_COUNT; i++) {
        if (strcmp(CMDS[i].name, f) == 0) break;
    }
    if (i == C_COUNT || CMDS[i].callback == NULL) return;
    n = unescape(payload);
    {
        jstring js = jutf8(e, payload, n);
        jclass c = (*e)->GetObjectClass(e, self);
        jmethodID m = (*e)->ExceptionCheck(e) ? NULL
                : (*e)->GetMethodID(e, c, CMDS[i].callback, "(Ljava/lang/String;)V");
        if (m != NULL) (*e)->CallVoidMethod(e, self, m, js);
        (*e)->DeleteLocalRef(e, c);
        (*e)->DeleteLocalRef(e, js);
    }
}

/* Splits data into frames at ';' and dispatches each; stops at a Java exception. */
static void dispatch(JNIEnv *e, jobject self, jstring data) {
    char *s = utf8(e, data), *f = s, *end;
    while (*f && !(*e)->ExceptionCheck(e)) {
        end = strchr(f, ';');
        if (end != NULL) *end = 0;
        dispatchOne(e, self, f);
        if (end == NULL) break;
        f = end + 1;
    }
    free(s);
}

#define J(name) JNIEXPORT jstring JNICALL Java_com_teltevex_necon_conn_NeconJNI_##name
#define JB(name) JNIEXPORT jbyteArray JNICALL Java_com_teltevex_necon_conn_NeconJNI_##name
#define JV(name) JNIEXPORT void JNICALL Java_com_teltevex_necon_conn_NeconJNI_##name
#define ARGS JNIEnv *e, jobject self
#define S(cmd, ...) return (jstring) mk(e, 0, C_##cmd, __VA_ARGS__)
#define B(cmd, ...) return (jbyteArray) mk(e, 1, C_##cmd, __VA_ARGS__)
typedef jstring js;

/* Settings */
J(serverURL)(ARGS, js stage) { return prop(e, "necon.server.url", "http://127.0.0.1:18480/", 1); }
J(nsokServerURL)(ARGS) { return prop(e, "necon.server.url", "http://127.0.0.1:18480/", 1); }
J(mqttURL)(ARGS, js stage) { return prop(e, "necon.mqtt.url", "tcp://127.0.0.1:1883", 0); }
J(danalURL)(ARGS, js stage) { return prop(e, "necon.danal.url", "http://127.0.0.1:18480/danal/", 1); }
J(thirdPartyURL)(ARGS, js stage) {
    return prop(e, "necon.thirdparty.url", "http://127.0.0.1:18480/thirdparty/", 1);
}
J(encryptKey)(ARGS) { return prop(e, "necon.encrypt.key", "NeconStandInKey0123456789abcdefX", 0); }
JV(setBuyerCode)(ARGS, jint code) { sBuyerCode = code; }

/* Station answers */
JV(decrypt)(ARGS, js data) { dispatch(e, self, data); }
JV(decryptMQTT)(ARGS, js data) { dispatch(e, self, data); }

/* Commands */
J(enterCode)(ARGS, jboolean isEnter) { S(ENTER, "bi", (int) isEnter, (int) sBuyerCode); }
J(mqttSessionRegi)(ARGS, js key) { S(SESSION, "s", key); }
J(lamp)(ARGS, jint mode, js rgb) { S(LAMP, "is", (int) mode, rgb); }
J(getLampColor)(ARGS) { S(LAMPCOLOR, ""); }
J(lampTemp)(ARGS, js a) { S(LAMPTEMP, "s", a); }
J(lampWeather)(ARGS, js a) { S(LAMPWEATHER, "s", a); }
J(lampNormal)(ARGS, js a) { S(LAMPNORMAL, "s", a); }
J(stationID)(ARGS) { S(STATIONID, ""); }
J(versionModel)(ARGS) { S(VERMODEL, ""); }
J(doorlockOpen)(ARGS) { S(DOOROPEN, ""); }
J(sensorEventUpdate)(ARGS) { S(EVENTUPD, ""); }
J(sensorPairing)(ARGS, js a) { S(PAIR, "si", a, (int) sBuyerCode); }
J(sensorPairingCancel)(ARGS) { S(PAIRCANCEL, ""); }
J(deleteSensor)(ARGS, js a, js b) { S(SENSORDEL, "ss", a, b); }
J(deleteNeconStation)(ARGS, js a) { S(STATIONDEL, "s", a); }
J(setSecurityON)(ARGS, js a) { S(SECUON, "s", a); }
J(setSecurityOFF)(ARGS, js a) { S(SECUOFF, "s", a); }
J(setSensorAlertON)(ARGS, js a, js b) { S(ALERTON, "ss", a, b); }
J(setSensorAlertOFF)(ARGS, js a, js b) { S(ALERTOFF, "ss", a, b); }
J(athomeStart)(ARGS, js a) { S(ATHOME, "s", a); }
J(athomeSensorON)(ARGS, js a, js b) { S(ATHOMEON, "ss", a, b); }
J(athomeSensorOFF)(ARGS, js a, js b) { S(ATHOMEOFF, "ss", a, b); }
J(firmwareUpdate)(ARGS, js a) { S(FWUPDATE, "s", a); }
J(firmwareUpdate2)(ARGS, js a, js b) { S(FWUPDATE2, "ss", a, b); }
J(reBoot)(ARGS) { S(REBOOT, ""); }
J(studyIR)(ARGS) { S(STUDYIR, ""); }
J(neconCamPortFowarding)(ARGS, js a) { S(CAMPORT, "s", a); }
J(smartPlug)(ARGS, js a, js b, js c) { S(SPLUG, "sss", a, b, c); }
J(smartPlug2)(ARGS, js a, js b, js c, js d) { S(SPLUG2, "ssss", a, b, c, d); }
J(smartPlugCurrentWatt)(ARGS, js a, js b) { S(SPLUGWATT, "ss", a, b); }
J(smartPlugStandbyPower)(ARGS, js a, js b, js c, js d) { S(SPLUGSTBY, "ssss", a, b, c, d); }
J(gasCircuitBreaker)(ARGS, js a, js b) { S(GCB, "ss", a, b); }
J(gasCircuitBreakerTimer)(ARGS, js a, js b, js c) { S(GCBTIMER, "sss", a, b, c); }
J(gasCircuitBreakerTemp)(ARGS, js a, js b, js c) { S(GCBTEMP, "sss", a, b, c); }
J(lightSwitch)(ARGS, js a, js b, js c, js d) { S(LSWITCH, "ssss", a, b, c, d); }
J(lightSwitchTwoLine)(ARGS, js a, js b, js c, js d) { S(LSWITCH2, "ssss", a, b, c, d); }
J(zigbeeLamp)(ARGS, js a, js b) { S(ZLED, "ss", a, b); }
J(cherishDoorlock)(ARGS, js a, js b, js c) { S(CDOORLOCK, "sss", a, b, c); }
J(cherishMotionBed)(ARGS, js a, js b, js c) { S(MOTIONBED, "sss", a, b, c); }
J(reclinerSofa)(ARGS, js a, js b, js c) { S(SOFA, "sss", a, b, c); }
J(smartDoorLock)(ARGS, js a, js b, js c) { S(SDOORLOCK, "sss", a, b, c); }
J(zigbeePetFeeder)(ARGS, js a, js b, js c) { S(PETFEED, "sss", a, b, c); }
JB(iR)(ARGS, js a) { B(IR, "s", a); }
JB(zigbeeIR)(ARGS, js a, js b) { B(ZIR, "ss", a, b); }
JB(wifiConnect)(ARGS, js a, js b, js c, js d) { B(WIFI, "ssss", a, b, c, d); }
JB(wifiExpertConnect)(ARGS, js a, js b, js c, js d, js f, js g, js h, js i, js k) {
    B(WIFIX, "sssssssss", a, b, c, d, f, g, h, i, k);
}
