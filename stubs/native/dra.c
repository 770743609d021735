/*
 * Stand-in for the DRA (Bluvis) DVR SDK engine "dra" (libdra.so). Plain: no DVR is contacted and
 * no video is decoded; the DVR it plays is simulated here, for any address. It keeps the SDK's
 * session rules as the app's DeviceInfo drives them:
 *  - live, search and play sessions; a play session logs in through the search session it starts
 *    with; connect and disconnect finish later, on the engine's thread, as CB_DRA_CONNECT (value 0
 *    or a DRA_REASON_*) and CB_DRA_EXIT to the family chosen by set_cb;
 *  - login fails for an empty host or a port outside 1..65535 (15), an empty id (25) or, when a
 *    password is configured, another password (26); otherwise the DVR has `channels` cameras;
 *  - the DVR records all the time and keeps the last 30 days: date info ends with the number of
 *    recorded days, record-event info for a day ends with 0 or DRA_REASON_NO_DATA, date_id gives
 *    that day's id (days since 1970) or -1;
 *  - shown cameras (show: screen -1 = all, else the bit mask) get a frame every 100 ms: live at the
 *    present time, play at date + position advancing at the rate (0 = paused) until the end of the
 *    recording (now, for today), where CB_PLAY_EOF comes and the play stops showing. One camera
 *    shown is the main stream (704x480), several the sub stream (352x240).
 * Callbacks come from the engine's thread only, never with the lock held.
 */
#define _GNU_SOURCE
#include <pthread.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include "dra.h"

#define MAX_SESSIONS 32
#define MAX_CH 32
#define MAX_CALLS 512
#define KEEP_DAYS 30

typedef struct {
    int used, kind, client, family, av;
    dra_oid oid, via;
    char host[256], id[64], pw[64];
    int port;
    int connected, mask, width, height;
    long long connect_due, exit_due, di_due, rei_due, next_frame, last_ms;
    int rei_result, sel_day, date, playing, frames;
    double pos, rate;
} session;

typedef struct {
    int av, family, event, value, kind, ch, w, h, key, time[6];
    dra_oid oid;
} call;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t thread;
static int running;
static dra_callbacks cbs;
static int cam_count = 4;
static char password[64];
static session sessions[MAX_SESSIONS];
static dra_oid next_oid = 1;
static int frame_w[MAX_CH], frame_h[MAX_CH];
static call calls[MAX_CALLS];
static int ncalls;

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* Local day number (days since 1970-01-01) of a date, and back. */
static int day_of(int y, int m, int d) {
    struct tm t;
    memset(&t, 0, sizeof t);
    t.tm_year = y - 1900;
    t.tm_mon = m - 1;
    t.tm_mday = d;
    t.tm_hour = 12;
    t.tm_isdst = -1;
    return (int) (timegm(&t) / 86400);
}

static void date_of(int day, int out[3]) {
    time_t s = (time_t) day * 86400 + 43200;
    struct tm t;
    gmtime_r(&s, &t);
    out[0] = t.tm_year + 1900;
    out[1] = t.tm_mon + 1;
    out[2] = t.tm_mday;
}

static struct tm local_now(void) {
    time_t s = time(NULL);
    struct tm t;
    localtime_r(&s, &t);
    return t;
}

static int today(void) {
    struct tm t = local_now();
    return day_of(t.tm_year + 1900, t.tm_mon + 1, t.tm_mday);
}

static session *find(dra_oid oid) {
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i].used && sessions[i].oid == oid) return &sessions[i];
    }
    return NULL;
}

static void push_cb(session *s, int event, int value) {
    if (s->family < 0 || ncalls >= MAX_CALLS) return;
    call *c = &calls[ncalls++];
    memset(c, 0, sizeof *c);
    c->oid = s->oid;
    c->family = s->family;
    c->event = event;
    c->value = value;
}

static void push_frames(session *s, const int time[6]) {
    int key = s->frames++ % 10 == 0;
    for (int ch = 0; ch < cam_count && ch < MAX_CH; ch++) {
        if (!(s->mask & (1 << ch)) || ncalls >= MAX_CALLS) continue;
        frame_w[ch] = s->width;
        frame_h[ch] = s->height;
        call *c = &calls[ncalls++];
        memset(c, 0, sizeof *c);
        c->av = 1;
        c->oid = s->oid;
        c->kind = s->kind;
        c->ch = ch;
        c->w = s->width;
        c->h = s->height;
        c->key = key;
        memcpy(c->time, time, sizeof c->time);
    }
}

static int check_login(session *l) {
    if (l == NULL || l->host[0] == 0 || l->port < 1 || l->port > 65535) return DRA_REASON_INVALID_IP_PORT;
    if (l->id[0] == 0) return DRA_REASON_INVALID_ID;
    if (password[0] != 0 && strcmp(password, l->pw) != 0) return DRA_REASON_INVALID_PASSWORD;
    return DRA_REASON_SUCCESS;
}

static void play_tick(session *s, long long now) {
    int end = 86400;
    if (s->date == today()) {
        struct tm t = local_now();
        end = t.tm_hour * 3600 + t.tm_min * 60 + t.tm_sec;
    }
    s->pos += s->rate * (now - s->last_ms) / 1000.0;
    s->last_ms = now;
    if (s->pos >= end) {
        s->playing = 0;
        s->mask = 0;
        push_cb(s, CB_PLAY_EOF, 0);
        return;
    }
    int time[6], p = (int) s->pos;
    date_of(s->date, time);
    time[3] = p / 3600;
    time[4] = p / 60 % 60;
    time[5] = p % 60;
    if (s->rate > 0) push_frames(s, time);
}

static void tick(long long now) {
    for (int i = 0; i < MAX_SESSIONS; i++) {
        session *s = &sessions[i];
        if (!s->used) continue;
        if (s->connect_due && now >= s->connect_due) {
            s->connect_due = 0;
            int r = check_login(s->via ? find(s->via) : s);
            s->connected = (r == DRA_REASON_SUCCESS);
            push_cb(s, CB_DRA_CONNECT, r);
        }
        if (s->exit_due && now >= s->exit_due) {
            s->exit_due = 0;
            push_cb(s, CB_DRA_EXIT, 0);
        }
        if (s->di_due && now >= s->di_due) {
            s->di_due = 0;
            push_cb(s, CB_SEARCH_DI_START, 0);
            push_cb(s, CB_SEARCH_DI_END, KEEP_DAYS + 1);
        }
        if (s->rei_due && now >= s->rei_due) {
            s->rei_due = 0;
            push_cb(s, CB_SEARCH_REI_START, 0);
            push_cb(s, CB_SEARCH_REI_END, s->rei_result);
        }
        if (s->connected && s->av && s->mask && now >= s->next_frame) {
            s->next_frame = now + 100;
            if (s->kind == DRA_LIVE) {
                struct tm t = local_now();
                int time[6] = {t.tm_year + 1900, t.tm_mon + 1, t.tm_mday, t.tm_hour, t.tm_min, t.tm_sec};
                push_frames(s, time);
            } else if (s->kind == DRA_PLAY && s->playing) {
                play_tick(s, now);
            }
        }
    }
}

static void *engine(void *arg) {
    (void) arg;
    for (;;) {
        pthread_mutex_lock(&lock);
        if (!running) {
            pthread_mutex_unlock(&lock);
            break;
        }
        ncalls = 0;
        tick(now_ms());
        int n = ncalls;
        call batch[MAX_CALLS];
        memcpy(batch, calls, n * sizeof(call));
        pthread_mutex_unlock(&lock);
        for (int i = 0; i < n; i++) {
            if (batch[i].av) {
                cbs.av(batch[i].oid, batch[i].kind, batch[i].time, batch[i].key, batch[i].ch, batch[i].w, batch[i].h);
            } else {
                cbs.cb(batch[i].oid, batch[i].family, batch[i].event, batch[i].value);
            }
        }
        usleep(10000);
    }
    if (cbs.thread_done) cbs.thread_done();
    return NULL;
}

static void e_init(const dra_callbacks *cb, int channels, const char *pw) {
    pthread_mutex_lock(&lock);
    cbs = *cb;
    cam_count = channels < 1 ? 1 : channels > MAX_CH ? MAX_CH : channels;
    strncpy(password, pw ? pw : "", sizeof password - 1);
    int start = !running;
    running = 1;
    pthread_mutex_unlock(&lock);
    if (start) pthread_create(&thread, NULL, engine, NULL);
}

static void e_exit(void) {
    pthread_mutex_lock(&lock);
    int was = running;
    running = 0;
    memset(sessions, 0, sizeof sessions);
    pthread_mutex_unlock(&lock);
    if (!was) return;
    if (pthread_equal(pthread_self(), thread)) pthread_detach(thread);
    else pthread_join(thread, NULL);
}

static dra_oid e_create(int kind, int client) {
    dra_oid oid = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (!sessions[i].used) {
            memset(&sessions[i], 0, sizeof(session));
            sessions[i].used = 1;
            sessions[i].kind = kind;
            sessions[i].client = client;
            sessions[i].family = -1;
            sessions[i].oid = oid = next_oid++;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return oid;
}

static void e_destroy(dra_oid oid) {
    pthread_mutex_lock(&lock);
    session *s = find(oid);
    if (s) s->used = 0;
    pthread_mutex_unlock(&lock);
}

/* Runs the body on session s under the lock and returns r_: 0, or -1 when there is no session. */
#define WITH(oid, ...) do { int r_ = -1; pthread_mutex_lock(&lock); session *s = find(oid); \
    if (s) { r_ = 0; __VA_ARGS__; } pthread_mutex_unlock(&lock); return r_; } while (0)

static int e_client_id(dra_oid oid) {
    WITH(oid, r_ = (int) s->oid);
}

static int e_set_login(dra_oid oid, const char *host, int port, const char *id, const char *pw) {
    WITH(oid, {
        strncpy(s->host, host ? host : "", sizeof s->host - 1);
        strncpy(s->id, id ? id : "", sizeof s->id - 1);
        strncpy(s->pw, pw ? pw : "", sizeof s->pw - 1);
        s->port = port;
    });
}

static int e_set_cb(dra_oid oid, int family) {
    WITH(oid, s->family = family);
}

static int e_set_av_cb(dra_oid oid) {
    WITH(oid, s->av = 1);
}

static int e_connect(dra_oid oid, dra_oid via) {
    WITH(oid, {
        if (s->connected || s->connect_due) r_ = -1;
        else { s->via = via; s->connect_due = now_ms() + 50; }
    });
}

static int e_disconnect(dra_oid oid) {
    WITH(oid, {
        if (!s->connected) r_ = -1;
        else { s->connected = 0; s->mask = 0; s->playing = 0; s->exit_due = now_ms() + 20; }
    });
}

static int e_show(dra_oid oid, int cam_mask, int screen) {
    WITH(oid, {
        int all = (int) ((1u << cam_count) - 1u);
        s->mask = (screen == -1 ? all : cam_mask) & all;
        int one = s->mask && !(s->mask & (s->mask - 1));
        s->width = one ? 704 : 352;
        s->height = one ? 480 : 240;
        s->next_frame = 0;
    });
}

static int e_num_cam(dra_oid oid) {
    WITH(oid, r_ = s->connected ? cam_count : 0);
}

static int e_load_date_info(dra_oid oid) {
    WITH(oid, {
        if (!s->connected) r_ = -1;
        else s->di_due = now_ms() + 30;
    });
}

static int e_load_rei(dra_oid oid, int year, int month, int day) {
    WITH(oid, {
        int d = day_of(year, month, day), t = today();
        if (!s->connected) r_ = -1;
        else {
            s->sel_day = (d <= t && d >= t - KEEP_DAYS) ? d : -1;
            s->rei_result = s->sel_day < 0 ? DRA_REASON_NO_DATA : 0;
            s->rei_due = now_ms() + 30;
        }
    });
}

static int e_date_id(dra_oid oid, int *id) {
    WITH(oid, {
        if (!s->connected || s->sel_day <= 0) r_ = -1;
        else *id = s->sel_day;
    });
}

static int e_set_date(dra_oid oid, int id) {
    WITH(oid, { s->date = id; s->pos = 0; s->playing = s->connected; s->last_ms = now_ms(); });
}

static int e_rate(dra_oid oid, double rate) {
    WITH(oid, { s->rate = rate < 0 ? 0 : rate; s->last_ms = now_ms(); });
}

static int e_pos(dra_oid oid, double seconds) {
    WITH(oid, { s->pos = seconds; s->next_frame = 0; s->last_ms = now_ms(); });
}

static int e_frame_size(int ch, int *width, int *height) {
    if (ch < 0 || ch >= MAX_CH) return -1;
    pthread_mutex_lock(&lock);
    *width = frame_w[ch];
    *height = frame_h[ch];
    pthread_mutex_unlock(&lock);
    return *width > 0 ? 0 : -1;
}

static const dra_api_t api = {
    e_init, e_exit, e_create, e_destroy, e_client_id, e_set_login, e_set_cb, e_set_av_cb,
    e_connect, e_disconnect, e_show, e_num_cam, e_load_date_info, e_load_rei, e_date_id,
    e_set_date, e_rate, e_pos, e_frame_size
};

const dra_api_t *dra_api(void) {
    return &api;
}
