/*
 * Stand-in for the native library "jnilib" behind com.galvefen.ear_magic.NDKHelper.
 *
 * The real library can't be had. This small replacement keeps the state of each hearing aid under
 * its mac string and computes the frames that MyDevice sends to the aid and the JSON dump that it
 * reads back. Only the natives that MyDevice calls are here. A call for a mac that has no state, or
 * that comes before the data it needs, returns a negative number.
 *
 * Frames (read through HFKGetQueueSize and HFGetQueueData; every call that queues frames starts
 * from an empty queue) have an 8-byte header and an optional payload:
 *   [0] 0xA5   [1] program index, 0xFF for the whole device   [2..3] register address, little endian
 *   [4] type: 0 read, 1 write of settings, 2 write of a tone command
 *   [5] 0      [6] payload length of a write, byte count of a read   [7] XOR of all other bytes
 * Register addresses: 0x0000 connect data, 0x0100 + 0x20 * p program p (field offsets below),
 * 0x0400 tone generator.
 *
 * Connect data (step1 reads it, HFConnectParse takes the reply), 3 + 2 * count bytes:
 *   [0] program count (1..8)  [1] current program  [2] volume step
 *   [3..] volume_min of each program, then volume_max of each program
 * Program data (HFProfileRead queues one read a program, HFProfileParse takes the replies one
 * after another), 17 bytes each:
 *   [0] th1 [1] th2 [2] r1 [3] r2 [4] mpo_threshold [5] input_source [6] epd_level [7] enr_level
 *   [8] wind_level [9] dfbc_level [10] iss_level [11] current_volume [12..16] eq gains (signed dB)
 * Events (HFParseBLENotify): [0] 1 = program change to [1]; [0] 2 = volume of the current program
 * set to [1].
 * Tone frames: HFTuneActive writes [1]; HFTune writes freq (2 bytes LE), level, duration (2 bytes LE).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PROGRAMS 8
#define EQ_BANDS 5
#define PROGRAM_LEN (12 + EQ_BANDS)
#define CONNECT_LEN (3 + 2 * MAX_PROGRAMS)
#define MAX_FRAMES 16
#define MAX_FRAME (8 + PROGRAM_LEN)

enum { TH1, TH2, R1, R2, MPO, INPUT_SOURCE, EPD, ENR, WIND, DFBC, ISS, VOLUME, EQ };

typedef struct device {
    char mac[64];
    int connected, profiled;
    int count, current, step;
    unsigned char vmin[MAX_PROGRAMS], vmax[MAX_PROGRAMS];
    unsigned char programs[MAX_PROGRAMS][PROGRAM_LEN];
    unsigned char profile[MAX_PROGRAMS][PROGRAM_LEN]; /* as the profile gave them, for HFReset */
    int frames;
    int frame_len[MAX_FRAMES];
    unsigned char frame[MAX_FRAMES][MAX_FRAME];
    struct device *next;
} device;

static device *devices;
static char *root_dir;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static device *find(JNIEnv *env, jstring jmac) {
    const char *mac = (*env)->GetStringUTFChars(env, jmac, NULL);
    device *d = devices;
    while (d && strcmp(d->mac, mac) != 0) d = d->next;
    (*env)->ReleaseStringUTFChars(env, jmac, mac);
    return d;
}

static void queue(device *d, int program, int addr, int type, int len, const unsigned char *payload) {
    if (d->frames == MAX_FRAMES) return;
    unsigned char *f = d->frame[d->frames];
    int n = 8 + (type == 0 ? 0 : len);
    f[0] = 0xA5; f[1] = (unsigned char) program; f[2] = addr & 0xFF; f[3] = (addr >> 8) & 0xFF;
    f[4] = (unsigned char) type; f[5] = 0; f[6] = (unsigned char) len; f[7] = 0;
    if (type != 0) memcpy(f + 8, payload, len);
    for (int i = 0; i < n; i++) if (i != 7) f[7] ^= f[i];
    d->frame_len[d->frames++] = n;
}

/* Writes fields [field, field + len) of program p of the state. */
static void write_program(device *d, int p, int field, int len) {
    queue(d, p, 0x0100 + 0x20 * p + field, 1, len, d->programs[p] + field);
}

/* Sets one field of the current program and queues its write. */
static jint set_field(JNIEnv *env, jstring jmac, int field, int value) {
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    int ret = -1;
    if (d && !d->profiled) ret = -2;
    else if (d) {
        d->frames = 0;
        d->programs[d->current][field] = (unsigned char) value;
        write_program(d, d->current, field, 1);
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

static int read_bytes(JNIEnv *env, jbyteArray data, unsigned char *buf, int max) {
    if (data == NULL) return 0;
    int n = (*env)->GetArrayLength(env, data);
    if (n > max) n = max;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) buf);
    return n;
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_galvefen_ear_1magic_NDKHelper_##name

NATIVE(jint, HFAllocateDevice)(JNIEnv *env, jclass cls, jstring jmac) {
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    if (d == NULL) {
        d = calloc(1, sizeof(device));
        const char *mac = (*env)->GetStringUTFChars(env, jmac, NULL);
        snprintf(d->mac, sizeof d->mac, "%s", mac);
        (*env)->ReleaseStringUTFChars(env, jmac, mac);
        d->next = devices;
        devices = d;
    }
    d->connected = d->profiled = d->frames = 0;
    queue(d, 0xFF, 0x0000, 0, CONNECT_LEN, NULL);
    pthread_mutex_unlock(&lock);
    return 0;
}

NATIVE(jint, HFKGetQueueSize)(JNIEnv *env, jclass cls, jstring jmac) {
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    int ret = d ? d->frames : -1;
    pthread_mutex_unlock(&lock);
    return ret;
}

NATIVE(jbyteArray, HFGetQueueData)(JNIEnv *env, jclass cls, jstring jmac, jint index) {
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    jbyteArray out = NULL;
    if (d && index >= 0 && index < d->frames) {
        out = (*env)->NewByteArray(env, d->frame_len[index]);
        (*env)->SetByteArrayRegion(env, out, 0, d->frame_len[index], (jbyte *) d->frame[index]);
    }
    pthread_mutex_unlock(&lock);
    return out;
}

NATIVE(jint, HFConnectParse)(JNIEnv *env, jclass cls, jstring jmac, jbyteArray data) {
    unsigned char buf[CONNECT_LEN];
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    int n = read_bytes(env, data, buf, CONNECT_LEN), ret = -1;
    if (d) {
        int count = n > 0 ? buf[0] : 0;
        if (count < 1 || count > MAX_PROGRAMS || n < 3 + 2 * count || buf[1] >= count) ret = -3;
        else {
            d->count = count; d->current = buf[1]; d->step = buf[2];
            memcpy(d->vmin, buf + 3, count);
            memcpy(d->vmax, buf + 3 + count, count);
            d->connected = 1; d->profiled = 0;
            ret = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

NATIVE(jint, HFProfileRead)(JNIEnv *env, jclass cls, jstring jmac) {
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    int ret = d ? -2 : -1;
    if (d && d->connected) {
        d->frames = 0;
        for (int p = 0; p < d->count; p++) queue(d, p, 0x0100 + 0x20 * p, 0, PROGRAM_LEN, NULL);
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

NATIVE(jint, HFProfileParse)(JNIEnv *env, jclass cls, jstring jmac, jbyteArray data) {
    unsigned char buf[MAX_PROGRAMS * PROGRAM_LEN];
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    int n = read_bytes(env, data, buf, sizeof buf), ret = d ? -2 : -1;
    if (d && d->connected) {
        if (n < d->count * PROGRAM_LEN) ret = -3;
        else {
            memcpy(d->programs, buf, d->count * PROGRAM_LEN);
            memcpy(d->profile, buf, d->count * PROGRAM_LEN);
            d->profiled = 1;
            ret = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

NATIVE(jstring, HFDumpDevice)(JNIEnv *env, jclass cls, jstring jmac) {
    static const char *names[] = {"th1", "th2", "r1", "r2", "mpo_threshold", "input_source", "epd_level",
                                  "enr_level", "wind_level", "dfbc_level", "iss_level", "current_volume"};
    char json[8192];
    int n = 0;
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    if (d == NULL || !d->profiled) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    n += snprintf(json + n, sizeof json - n, "{\"current_program\":%d,\"volume_step\":%d,\"volume_min\":[", d->current, d->step);
    for (int p = 0; p < d->count; p++) n += snprintf(json + n, sizeof json - n, "%s%d", p ? "," : "", d->vmin[p]);
    n += snprintf(json + n, sizeof json - n, "],\"volume_max\":[");
    for (int p = 0; p < d->count; p++) n += snprintf(json + n, sizeof json - n, "%s%d", p ? "," : "", d->vmax[p]);
    n += snprintf(json + n, sizeof json - n, "],\"programs\":[");
    for (int p = 0; p < d->count; p++) {
        n += snprintf(json + n, sizeof json - n, "%s{\"program_index\":%d", p ? "," : "", p);
        for (int f = TH1; f < EQ; f++) n += snprintf(json + n, sizeof json - n, ",\"%s\":%d", names[f], d->programs[p][f]);
        n += snprintf(json + n, sizeof json - n, ",\"eq\":[");
        for (int b = 0; b < EQ_BANDS; b++)
            n += snprintf(json + n, sizeof json - n, "%s%d", b ? "," : "", (signed char) d->programs[p][EQ + b]);
        n += snprintf(json + n, sizeof json - n, "]}");
    }
    snprintf(json + n, sizeof json - n, "]}");
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, json);
}

NATIVE(jint, HFSetVolume)(JNIEnv *env, jclass cls, jstring jmac, jint v) { return set_field(env, jmac, VOLUME, v); }
NATIVE(jint, HFInputSourceAdjust)(JNIEnv *env, jclass cls, jstring jmac, jint v) { return set_field(env, jmac, INPUT_SOURCE, v); }
NATIVE(jint, HFDFBCAdjust)(JNIEnv *env, jclass cls, jstring jmac, jint v) { return set_field(env, jmac, DFBC, v); }
NATIVE(jint, HFSetENR)(JNIEnv *env, jclass cls, jstring jmac, jint v) { return set_field(env, jmac, ENR, v); }
NATIVE(jint, HFSetISS)(JNIEnv *env, jclass cls, jstring jmac, jint v) { return set_field(env, jmac, ISS, v); }

/* MyDevice passes the eq gains, then volume, enr, wind, epd and iss of the program. */
NATIVE(jint, HFAlgorithmAdjust)(JNIEnv *env, jclass cls, jstring jmac, jintArray eq, jint volume, jint enr,
                                jint wind, jdouble epd, jint iss) {
    jint gains[EQ_BANDS];
    int bands = eq ? (*env)->GetArrayLength(env, eq) : 0;
    if (bands > EQ_BANDS) bands = EQ_BANDS;
    if (bands > 0) (*env)->GetIntArrayRegion(env, eq, 0, bands, gains);
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    int ret = d ? -2 : -1;
    if (d && d->profiled) {
        unsigned char *p = d->programs[d->current];
        for (int b = 0; b < bands; b++) p[EQ + b] = (unsigned char) gains[b];
        p[VOLUME] = volume; p[ENR] = enr; p[WIND] = wind; p[EPD] = (int) epd; p[ISS] = iss;
        d->frames = 0;
        write_program(d, d->current, 0, PROGRAM_LEN);
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

NATIVE(jint, HFParseBLENotify)(JNIEnv *env, jclass cls, jstring jmac, jbyteArray data) {
    unsigned char buf[2];
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    int n = read_bytes(env, data, buf, 2), ret = d ? -2 : -1;
    if (d && d->profiled) {
        ret = -3;
        if (n == 2 && buf[0] == 1 && buf[1] < d->count) { d->current = buf[1]; ret = 0; }
        if (n == 2 && buf[0] == 2) { d->programs[d->current][VOLUME] = buf[1]; ret = 0; }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

static jint tone(JNIEnv *env, jstring jmac, int len, const unsigned char *payload) {
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    int ret = d ? -2 : -1;
    if (d && d->connected) {
        d->frames = 0;
        queue(d, 0xFF, 0x0400, 2, len, payload);
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

NATIVE(jint, HFTuneActive)(JNIEnv *env, jclass cls, jstring jmac) {
    unsigned char on = 1;
    return tone(env, jmac, 1, &on);
}

NATIVE(jint, HFTune)(JNIEnv *env, jclass cls, jstring jmac, jint freq, jint level, jint duration) {
    unsigned char p[5] = {freq & 0xFF, (freq >> 8) & 0xFF, level & 0xFF, duration & 0xFF, (duration >> 8) & 0xFF};
    return tone(env, jmac, 5, p);
}

/* The five hearing thresholds (dB HL) become the eq gains of every program by the half-gain rule. */
NATIVE(jint, HFAutoFitAll)(JNIEnv *env, jclass cls, jstring jmac, jint mode, jint t0, jint t1, jint t2, jint t3, jint t4) {
    int thresholds[EQ_BANDS] = {t0, t1, t2, t3, t4};
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    int ret = d ? -2 : -1;
    if (d && d->profiled) {
        d->frames = 0;
        for (int p = 0; p < d->count; p++) {
            for (int b = 0; b < EQ_BANDS; b++) {
                int gain = thresholds[b] > 20 ? (thresholds[b] - 20) / 2 : 0;
                d->programs[p][EQ + b] = (unsigned char) (gain > 40 ? 40 : gain);
            }
            write_program(d, p, EQ, EQ_BANDS);
        }
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

NATIVE(jint, HFKrSetRootDir)(JNIEnv *env, jclass cls, jstring jdir) {
    const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
    pthread_mutex_lock(&lock);
    free(root_dir);
    root_dir = strdup(dir);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jdir, dir);
    return 0;
}

/* Puts every program back to what the profile gave and queues their writes; needs the root dir. */
NATIVE(jint, HFReset)(JNIEnv *env, jclass cls, jstring jmac, jstring name) {
    pthread_mutex_lock(&lock);
    device *d = find(env, jmac);
    int ret = d ? -2 : -1;
    if (root_dir == NULL) ret = -4;
    else if (d && d->profiled) {
        memcpy(d->programs, d->profile, sizeof d->programs);
        d->frames = 0;
        for (int p = 0; p < d->count; p++) write_program(d, p, 0, PROGRAM_LEN);
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}
