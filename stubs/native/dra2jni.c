/*
 * Stand-in for the DRA (Bluvis) SDK's JNI bridge "dra2jni" (libdra2jni.so) behind
 * com.lanvolio.drasample.Dra2JniLib. It turns the natives the app calls into calls of the engine in
 * libdra.so (loaded first by Dra2JniLib, found here through dra_api) and the engine's callbacks
 * into calls of Dra2JniLib's private static onCbLive/onCbSearch/onCbPlay (by draSetCb's family 0, 1,
 * 2) and onLiveAv/onPlayAv, made on the engine's thread as the SDK's are. The AV arguments are
 * (oid, year, month, day, hour, minute, second, keyFrame, channel, width, height), the order the
 * app's stream listeners read them in. The stand-in raises no live/play events. updateTexture
 * uploads nothing (no GL here) and returns the {u, v} extent of the channel's last frame in its
 * texture: 1 with NPOT textures, else the frame size over the next power of two.
 * Settings (System properties, read at draInit): dra.standin.channels (cameras, default 4, 1..32),
 * dra.standin.password (when set, the only password login accepts).
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include "dra.h"

#define J(ret, name) JNIEXPORT ret JNICALL Java_com_lanvolio_drasample_Dra2JniLib_##name

static JavaVM *vm;
static jclass lib;
static jmethodID on_cb[3], on_av[3];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    (void) reserved;
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* The engine: libdra.so next to this library, already loaded by System.loadLibrary("dra"). */
static const dra_api_t *api(void) {
    static const dra_api_t *a;
    if (a == NULL) {
        Dl_info info;
        char path[4096];
        dladdr((void *) api, &info);
        strncpy(path, info.dli_fname, sizeof path - 16);
        path[sizeof path - 16] = 0;
        char *slash = strrchr(path, '/');
        strcpy(slash ? slash + 1 : path, "libdra.so");
        void *h = dlopen(path, RTLD_NOW | RTLD_NOLOAD);
        if (h == NULL) h = dlopen(path, RTLD_NOW);
        const dra_api_t *(*get)(void) = h ? (const dra_api_t *(*)(void)) dlsym(h, "dra_api") : NULL;
        a = get ? get() : NULL;
    }
    return a;
}

static JNIEnv *env_here(void) {
    JNIEnv *env = NULL;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    }
    return env;
}

static void done_call(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void cb(dra_oid oid, int family, int event, int value) {
    JNIEnv *env = env_here();
    if (family < 0 || family > 2) return;
    (*env)->CallStaticVoidMethod(env, lib, on_cb[family], (jlong) oid, (jint) event, (jint) value);
    done_call(env);
}

static void av(dra_oid oid, int kind, const int t[6], int key, int ch, int width, int height) {
    JNIEnv *env = env_here();
    (*env)->CallStaticVoidMethod(env, lib, on_av[kind], (jlong) oid, t[0], t[1], t[2], t[3], t[4], t[5],
                                 key, ch, width, height);
    done_call(env);
}

static void thread_done(void) {
    (*vm)->DetachCurrentThread(vm);
}

static int int_property(JNIEnv *env, jclass sys, jmethodID get, const char *name, int def) {
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
    if (v == NULL) return def;
    const char *c = (*env)->GetStringUTFChars(env, v, NULL);
    int r = atoi(c);
    (*env)->ReleaseStringUTFChars(env, v, c);
    return r > 0 ? r : def;
}

J(void, draInit)(JNIEnv *env, jclass cls) {
    static const dra_callbacks callbacks = {cb, av, thread_done};
    const char *avSig = "(JIIIIIIIIII)V";
    if (lib == NULL) {
        lib = (jclass) (*env)->NewGlobalRef(env, cls);
        on_cb[DRA_LIVE] = (*env)->GetStaticMethodID(env, cls, "onCbLive", "(JII)V");
        on_cb[DRA_SEARCH] = (*env)->GetStaticMethodID(env, cls, "onCbSearch", "(JII)V");
        on_cb[DRA_PLAY] = (*env)->GetStaticMethodID(env, cls, "onCbPlay", "(JII)V");
        on_av[DRA_LIVE] = (*env)->GetStaticMethodID(env, cls, "onLiveAv", avSig);
        on_av[DRA_PLAY] = (*env)->GetStaticMethodID(env, cls, "onPlayAv", avSig);
    }
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    int channels = int_property(env, sys, get, "dra.standin.channels", 4);
    jstring pw = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "dra.standin.password"));
    const char *p = pw ? (*env)->GetStringUTFChars(env, pw, NULL) : NULL;
    api()->init(&callbacks, channels, p);
    if (p) (*env)->ReleaseStringUTFChars(env, pw, p);
}

J(void, draExit)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    api()->exit();
}

J(jlong, draLiveNew)(JNIEnv *env, jclass cls, jint userId, jint channelId) {
    (void) env; (void) cls; (void) userId; (void) channelId;
    return api()->create(DRA_LIVE, 0);
}

J(jlong, draSearchNew)(JNIEnv *env, jclass cls, jint userId) {
    (void) env; (void) cls; (void) userId;
    return api()->create(DRA_SEARCH, 0);
}

J(jlong, draPlayNew)(JNIEnv *env, jclass cls, jint clientId) {
    (void) env; (void) cls;
    return api()->create(DRA_PLAY, clientId);
}

static void destroy(JNIEnv *env, jclass cls, jlong oid) {
    (void) env; (void) cls;
    api()->destroy(oid);
}

J(void, draLiveDelete)(JNIEnv *env, jclass cls, jlong oid) { destroy(env, cls, oid); }
J(void, draSearchDelete)(JNIEnv *env, jclass cls, jlong oid) { destroy(env, cls, oid); }
J(void, draPlayDelete)(JNIEnv *env, jclass cls, jlong oid) { destroy(env, cls, oid); }

J(jint, draClientId)(JNIEnv *env, jclass cls, jlong oid) {
    (void) env; (void) cls;
    return api()->client_id(oid);
}

J(jint, draSetLogin)(JNIEnv *env, jclass cls, jlong oid, jstring host, jint port, jstring id, jstring pw, jint authMode) {
    (void) cls; (void) authMode;
    const char *h = host ? (*env)->GetStringUTFChars(env, host, NULL) : NULL;
    const char *i = id ? (*env)->GetStringUTFChars(env, id, NULL) : NULL;
    const char *p = pw ? (*env)->GetStringUTFChars(env, pw, NULL) : NULL;
    int r = api()->set_login(oid, h, port, i, p);
    if (h) (*env)->ReleaseStringUTFChars(env, host, h);
    if (i) (*env)->ReleaseStringUTFChars(env, id, i);
    if (p) (*env)->ReleaseStringUTFChars(env, pw, p);
    return r;
}

J(jint, draSetCb)(JNIEnv *env, jclass cls, jlong oid, jint family) {
    (void) env; (void) cls;
    return api()->set_cb(oid, family);
}

static jint set_av(JNIEnv *env, jclass cls, jlong oid) {
    (void) env; (void) cls;
    return api()->set_av_cb(oid);
}

J(jint, draLiveSetAvCb)(JNIEnv *env, jclass cls, jlong oid) { return set_av(env, cls, oid); }
J(jint, draPlaySetAvCb)(JNIEnv *env, jclass cls, jlong oid) { return set_av(env, cls, oid); }

/* No events come from the stand-in, and it decodes nothing: these only accept the settings. */
static jint accept(JNIEnv *env, jclass cls, jlong oid) {
    (void) env; (void) cls; (void) oid;
    return 0;
}

J(jint, draLiveSetEventCb)(JNIEnv *env, jclass cls, jlong oid) { return accept(env, cls, oid); }
J(jint, draPlaySetEventCb)(JNIEnv *env, jclass cls, jlong oid) { return accept(env, cls, oid); }
J(jint, draLiveSetDecMode)(JNIEnv *env, jclass cls, jlong oid, jint mode) { (void) mode; return accept(env, cls, oid); }
J(jint, draPlaySetDecMode)(JNIEnv *env, jclass cls, jlong oid, jint mode) { (void) mode; return accept(env, cls, oid); }
J(void, draLiveDecodeInstance)(JNIEnv *env, jclass cls, jlong oid, jint idx, jint use) { (void) idx; (void) use; accept(env, cls, oid); }
J(void, draPlayDecodeInstance)(JNIEnv *env, jclass cls, jlong oid, jint idx) { (void) idx; accept(env, cls, oid); }

J(jint, draLiveStart)(JNIEnv *env, jclass cls, jlong oid) {
    (void) env; (void) cls;
    return api()->connect(oid, 0);
}

J(jint, draSearchConnect)(JNIEnv *env, jclass cls, jlong oid) {
    (void) env; (void) cls;
    return api()->connect(oid, 0);
}

J(jint, draPlayStart)(JNIEnv *env, jclass cls, jlong oid, jlong via) {
    (void) env; (void) cls;
    return api()->connect(oid, via);
}

static jint disconnect(JNIEnv *env, jclass cls, jlong oid) {
    (void) env; (void) cls;
    return api()->disconnect(oid);
}

J(jint, draLiveStop)(JNIEnv *env, jclass cls, jlong oid) { return disconnect(env, cls, oid); }
J(jint, draSearchDisconnect)(JNIEnv *env, jclass cls, jlong oid) { return disconnect(env, cls, oid); }
J(jint, draPlayStop)(JNIEnv *env, jclass cls, jlong oid) { return disconnect(env, cls, oid); }

J(jint, draLiveShowEx)(JNIEnv *env, jclass cls, jlong oid, jint cams, jint screen, jint draw) {
    (void) env; (void) cls; (void) draw;
    return api()->show(oid, cams, screen);
}

J(jint, draPlayShowEx)(JNIEnv *env, jclass cls, jlong oid, jint cams, jint screen) {
    (void) env; (void) cls;
    return api()->show(oid, cams, screen);
}

J(jint, draNumCam)(JNIEnv *env, jclass cls, jlong oid) {
    (void) env; (void) cls;
    return api()->num_cam(oid);
}

J(jint, draSearchLoadDataInfo)(JNIEnv *env, jclass cls, jlong oid) {
    (void) env; (void) cls;
    return api()->load_date_info(oid);
}

/* Called as (oid, year, month, day, 0). */
J(jint, draSearchLoadRei)(JNIEnv *env, jclass cls, jlong oid, jint year, jint month, jint day, jint unused) {
    (void) env; (void) cls; (void) unused;
    return api()->load_rei(oid, year, month, day);
}

J(jint, draSearchGetDateId)(JNIEnv *env, jclass cls, jlong oid, jintArray out) {
    (void) cls;
    jint id = 0;
    int r = api()->date_id(oid, (int *) &id);
    if (r == 0) (*env)->SetIntArrayRegion(env, out, 0, 1, &id);
    return r;
}

J(jint, draPlaySetDate)(JNIEnv *env, jclass cls, jlong oid, jint date) {
    (void) env; (void) cls;
    return api()->set_date(oid, date);
}

J(jint, draPlayRate)(JNIEnv *env, jclass cls, jlong oid, jdouble rate) {
    (void) env; (void) cls;
    return api()->rate(oid, rate);
}

/* Called with the position in seconds of the day. */
J(jint, draPlayPos)(JNIEnv *env, jclass cls, jlong oid, jdouble seconds) {
    (void) env; (void) cls;
    return api()->pos(oid, seconds);
}

static float extent(int size, int npot, int limit) {
    if (size <= 0) return 1.f;
    int tex = 1;
    while (tex < size) tex <<= 1;
    if (npot) tex = size;
    if (tex > limit && limit > 0) tex = limit;
    return size >= tex ? 1.f : (float) size / (float) tex;
}

/* Called as (channel, npot 1/0, texture size limit, int[4] texture names). */
J(jfloatArray, updateTexture)(JNIEnv *env, jclass cls, jint ch, jint npot, jint limit, jintArray textures) {
    (void) cls; (void) textures;
    int w = 0, h = 0;
    api()->frame_size(ch, &w, &h);
    jfloat uv[2] = {extent(w, npot, limit), extent(h, npot, limit)};
    jfloatArray r = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, r, 0, 2, uv);
    return r;
}
