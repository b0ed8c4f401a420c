/*
 * Stand-in for the app's libplayer.so, the natives of PlayerActivity. The device build decodes to
 * a screen and a sound device that this host lacks; here the media is really opened with Debian's
 * FFmpeg (through libcodec), the getters report what FFmpeg found, and playback is a clock in place
 * of screen and speaker: play starts it, pause holds it, play2 resumes it, seek moves it, restart
 * starts it over and stop ends it. One player at a time, as on the device. The surface, output
 * size, fast-decode and volume settings are taken and have nothing here to act on.
 */
#include <jni.h>
#include <time.h>
#include "codec.h"

#define NO_DATA -2

static AVFormatContext *fmt;
static int video = -1, audio = -1;
static double fps, seconds;          /* frame rate, media length in s */
static int running, stopped;
static double base, started;         /* position when the clock last started, and when */

static double now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static double position(void)
{
    double p = running ? base + now() - started : base;
    return seconds > 0 && p > seconds ? seconds : p;
}

static void run_from(double p)
{
    base = p;
    started = now();
}

static double media_seconds(void)
{
    double s = codec_stream_seconds(fmt, video >= 0 ? video : audio);
    return s >= 0 ? s : (fmt->duration != AV_NOPTS_VALUE ? fmt->duration / (double)AV_TIME_BASE : 0);
}

#define PLAYER(type, name) JNIEXPORT type JNICALL Java_com_garsalor_player_PlayerActivity_##name

PLAYER(jint, initialize)(JNIEnv *env, jobject self, jstring media, jint online, jint audioOnly)
{
    const char *url = (*env)->GetStringUTFChars(env, media, NULL);
    int ret;
    if (fmt)
        avformat_close_input(&fmt);
    running = stopped = 0;
    base = 0;
    ret = codec_open(url, &fmt);
    (*env)->ReleaseStringUTFChars(env, media, url);
    if (ret < 0)
        return -1;
    video = audioOnly ? -1 : av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    audio = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    fps = video >= 0 ? av_q2d(fmt->streams[video]->avg_frame_rate) : 0;
    if (fps <= 0 && video >= 0)
        fps = av_q2d(fmt->streams[video]->r_frame_rate);
    seconds = media_seconds();
    return 0;
}

PLAYER(jlong, getMediaDuration)(JNIEnv *env, jobject self)
{
    return fmt && fmt->duration != AV_NOPTS_VALUE ? fmt->duration : 0;
}

PLAYER(jdouble, getMediaDuration2)(JNIEnv *env, jobject self)
{
    return fmt ? codec_stream_seconds(fmt, video >= 0 ? video : audio) : -1;
}

PLAYER(jint, getMediaFrameRate)(JNIEnv *env, jobject self)
{
    return (jint)(fps + 0.5);
}

PLAYER(jintArray, getVideoRes)(JNIEnv *env, jobject self)
{
    jint res[2] = {0, 0};
    jintArray arr = (*env)->NewIntArray(env, 2);
    if (fmt && video >= 0) {
        res[0] = fmt->streams[video]->codecpar->width;
        res[1] = fmt->streams[video]->codecpar->height;
    }
    (*env)->SetIntArrayRegion(env, arr, 0, 2, res);
    return arr;
}

PLAYER(jint, setFastDecode)(JNIEnv *env, jobject self, jint value)
{
    return 0;
}

PLAYER(jint, setSurface)(JNIEnv *env, jobject self, jobject s)
{
    return 0;
}

PLAYER(jint, setup)(JNIEnv *env, jobject self, jint width, jint height, jint scale)
{
    return 0;
}

PLAYER(jint, setVolume)(JNIEnv *env, jobject self, jint vol, jint oldvol)
{
    return 0;
}

PLAYER(jint, play)(JNIEnv *env, jobject self)
{
    if (!fmt)
        return -1;
    running = 1;
    stopped = 0;
    run_from(0);
    return 0;
}

PLAYER(jint, play2)(JNIEnv *env, jobject self)
{
    if (!fmt)
        return -1;
    run_from(position());
    running = 1;
    stopped = 0;
    return 0;
}

PLAYER(jint, pause)(JNIEnv *env, jobject self)
{
    base = position();
    running = 0;
    return 0;
}

PLAYER(jint, seek)(JNIEnv *env, jobject self, jint second)
{
    if (!fmt)
        return -1;
    run_from(second);
    return 0;
}

PLAYER(jint, restart)(JNIEnv *env, jobject self)
{
    return Java_com_garsalor_player_PlayerActivity_play(env, self);
}

/* Ends playback: the getters have no data until play or restart starts it over. */
PLAYER(jint, stop)(JNIEnv *env, jobject self)
{
    running = 0;
    stopped = 1;
    base = 0;
    return 0;
}

PLAYER(jint, getCurrentFrame)(JNIEnv *env, jobject self)
{
    return fmt && !stopped ? (jint)(position() * fps) : NO_DATA;
}

PLAYER(jdouble, getMediaProgress)(JNIEnv *env, jobject self)
{
    return fmt && !stopped ? position() : NO_DATA;
}

PLAYER(jint, isFinished)(JNIEnv *env, jobject self)
{
    return fmt && !stopped && seconds > 0 && position() >= seconds;
}
