/*
 * Stand-in for the Smart-WiFi native library "multicast" (libmulticast.so) behind
 * com.zennedex.smartconnector.SmartConnector. A real one puts the frame on the air for a camera
 * that is not on any network yet. Here the air is UDP on 127.0.0.1: StartMultiCast2 sends the
 * frame (each int one byte) as one datagram to 127.0.0.1:<port>, count times every span ms, with
 * the given type of service, until StopMultiCast. StartMultiCast sends it once a second; MultiCast
 * sends nothing. All return 0 (-1 when no socket can be made).
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <stdlib.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int generation;

struct job {
    unsigned char *data;
    int len, port, count, span, tos, gen;
};

static void *sender(void *arg) {
    struct job *j = arg;
    int s = socket(AF_INET, SOCK_DGRAM, 0);
    struct sockaddr_in to;
    memset(&to, 0, sizeof to);
    to.sin_family = AF_INET;
    to.sin_port = htons((unsigned short) j->port);
    to.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (s >= 0) {
        setsockopt(s, IPPROTO_IP, IP_TOS, &j->tos, sizeof j->tos);
        while (generation == j->gen) {
            for (int i = 0; i < j->count; i++) sendto(s, j->data, j->len, 0, (struct sockaddr *) &to, sizeof to);
            usleep((useconds_t) (j->span > 0 ? j->span : 100) * 1000);
        }
        close(s);
    }
    free(j->data);
    free(j);
    return NULL;
}

static jint start(JNIEnv *env, jintArray data, jint port, jint count, jint span, jint tos) {
    int probe = socket(AF_INET, SOCK_DGRAM, 0);
    if (probe < 0) return -1;
    close(probe);
    struct job *j = calloc(1, sizeof *j);
    j->len = (*env)->GetArrayLength(env, data);
    j->data = malloc(j->len > 0 ? j->len : 1);
    jint *v = (*env)->GetIntArrayElements(env, data, NULL);
    for (int i = 0; i < j->len; i++) j->data[i] = (unsigned char) v[i];
    (*env)->ReleaseIntArrayElements(env, data, v, JNI_ABORT);
    j->port = port;
    j->count = count > 0 ? count : 1;
    j->span = span;
    j->tos = tos;
    pthread_mutex_lock(&lock);
    j->gen = ++generation;
    pthread_mutex_unlock(&lock);
    pthread_t t;
    pthread_create(&t, NULL, sender, j);
    pthread_detach(t);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zennedex_smartconnector_SmartConnector_StartMultiCast2(JNIEnv *env, jobject self,
        jintArray data, jint port, jint num, jint count, jint span, jint tos) {
    return start(env, data, port, count, span, tos);
}

JNIEXPORT jint JNICALL Java_com_zennedex_smartconnector_SmartConnector_StartMultiCast(JNIEnv *env, jobject self,
        jintArray data, jint port, jint num) {
    return start(env, data, port, 1, 1000, 0);
}

JNIEXPORT jint JNICALL Java_com_zennedex_smartconnector_SmartConnector_StopMultiCast(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    generation++;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zennedex_smartconnector_SmartConnector_MultiCast(JNIEnv *env, jobject self) {
    return 0;
}
