/*
 * Stand-in for the C interface of the DRA (Bluvis) DVR SDK "dra" (libdra.so), shared by the
 * engine (dra.c) and the JNI bridge (dra2jni.c, libdra2jni.so). The bridge finds the engine's
 * table of functions through the one exported symbol dra_api.
 */
#ifndef DRA_STANDIN_H
#define DRA_STANDIN_H

typedef long long dra_oid;

/* Session kinds; draSetCb's useEvent uses the same numbers for its callback family. */
enum { DRA_LIVE = 0, DRA_SEARCH = 1, DRA_PLAY = 2 };

/* Callback events, as Dra2JniLib names them. */
#define CB_DRA_CONNECT      0x10001
#define CB_DRA_EXIT         0x10002
#define CB_SEARCH_DI_START  0x20001
#define CB_SEARCH_DI_END    0x20003
#define CB_SEARCH_REI_START 0x20011
#define CB_SEARCH_REI_END   0x20013
#define CB_PLAY_EOF         0x30004

/* Connect results (DRA_REASON_*). */
#define DRA_REASON_SUCCESS          0
#define DRA_REASON_INVALID_IP_PORT  15
#define DRA_REASON_INVALID_ID       25
#define DRA_REASON_INVALID_PASSWORD 26
#define DRA_REASON_NO_DATA          55

/* What the engine calls, always from its own thread and never while it holds its lock. */
typedef struct {
    void (*cb)(dra_oid oid, int family, int event, int value);
    /* time = {year, month, day, hour, minute, second} of the frame */
    void (*av)(dra_oid oid, int kind, const int time[6], int frame_type, int ch, int width, int height);
    void (*thread_done)(void);
} dra_callbacks;

typedef struct {
    void (*init)(const dra_callbacks *cb, int channels, const char *password);
    void (*exit)(void);
    dra_oid (*create)(int kind, int client);
    void (*destroy)(dra_oid oid);
    int (*client_id)(dra_oid oid);
    int (*set_login)(dra_oid oid, const char *host, int port, const char *id, const char *pw);
    int (*set_cb)(dra_oid oid, int family);
    int (*set_av_cb)(dra_oid oid);
    int (*connect)(dra_oid oid, dra_oid via);
    int (*disconnect)(dra_oid oid);
    int (*show)(dra_oid oid, int cam_mask, int screen);
    int (*num_cam)(dra_oid oid);
    int (*load_date_info)(dra_oid oid);
    int (*load_rei)(dra_oid oid, int year, int month, int day);
    int (*date_id)(dra_oid oid, int *id);
    int (*set_date)(dra_oid oid, int id);
    int (*rate)(dra_oid oid, double rate);
    int (*pos)(dra_oid oid, double seconds);
    int (*frame_size)(int ch, int *width, int *height);
} dra_api_t;

const dra_api_t *dra_api(void);

#endif
