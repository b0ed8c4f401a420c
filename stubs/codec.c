/*
 * Stand-in for the app's libcodec.so (the device build decodes with it). Here it opens media with
 * Debian's FFmpeg for the player stand-in and implements MainActivity.probeMedia: what FFmpeg finds
 * in a file (size, codec ids, duration, audio tracks, a one-line description of the video and of
 * the audio stream) and a JPEG of its first video frame as the preview.
 */
#include <jni.h>
#include <stdio.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include "codec.h"

#define PREVIEW_WIDTH 160

int codec_open(const char *url, AVFormatContext **fmt)
{
    av_log_set_level(AV_LOG_ERROR);
    avformat_network_init();
    *fmt = NULL;
    if (avformat_open_input(fmt, url, NULL, NULL) < 0)
        return -1;
    if (avformat_find_stream_info(*fmt, NULL) < 0) {
        avformat_close_input(fmt);
        return -1;
    }
    return 0;
}

double codec_stream_seconds(AVFormatContext *fmt, int s)
{
    AVStream *st;
    if (s < 0)
        return -1;
    st = fmt->streams[s];
    if (st->duration == AV_NOPTS_VALUE)
        return -1;
    return st->duration * av_q2d(st->time_base);
}

static void dump_stream(JNIEnv *env, jobjectArray dumps, int i, AVFormatContext *fmt, int s)
{
    char line[512] = "";
    AVCodecContext *ctx;
    if (s >= 0 && (ctx = avcodec_alloc_context3(NULL)) != NULL) {
        avcodec_parameters_to_context(ctx, fmt->streams[s]->codecpar);
        avcodec_string(line, sizeof line, ctx, 0);
        avcodec_free_context(&ctx);
    }
    (*env)->SetObjectArrayElement(env, dumps, i, (*env)->NewStringUTF(env, line));
}

/* Encodes frame, scaled to PREVIEW_WIDTH wide, as a JPEG file at path. */
static int write_jpeg(AVFrame *frame, const char *path)
{
    int w = PREVIEW_WIDTH, h = (frame->height * PREVIEW_WIDTH / frame->width) & ~1, ret = -1;
    const AVCodec *jpeg = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
    AVCodecContext *enc = avcodec_alloc_context3(jpeg);
    AVFrame *small = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    struct SwsContext *sws = sws_getContext(frame->width, frame->height, frame->format, w, h,
                                            AV_PIX_FMT_YUVJ420P, SWS_BILINEAR, NULL, NULL, NULL);
    FILE *out;
    enc->width = w;
    enc->height = h;
    enc->pix_fmt = AV_PIX_FMT_YUVJ420P;
    enc->time_base = (AVRational){1, 25};
    small->width = w;
    small->height = h;
    small->format = AV_PIX_FMT_YUVJ420P;
    if (sws && avcodec_open2(enc, jpeg, NULL) >= 0 && av_frame_get_buffer(small, 0) >= 0) {
        sws_scale(sws, (const uint8_t *const *)frame->data, frame->linesize, 0, frame->height,
                  small->data, small->linesize);
        if (avcodec_send_frame(enc, small) >= 0 && avcodec_receive_packet(enc, pkt) >= 0
            && (out = fopen(path, "wb")) != NULL) {
            ret = fwrite(pkt->data, 1, pkt->size, out) == (size_t)pkt->size ? 0 : -1;
            fclose(out);
        }
    }
    sws_freeContext(sws);
    av_packet_free(&pkt);
    av_frame_free(&small);
    avcodec_free_context(&enc);
    return ret;
}

/* Decodes the first frame of video stream s and writes it as the preview. */
static void write_preview(AVFormatContext *fmt, int s, const char *path)
{
    AVStream *st = fmt->streams[s];
    const AVCodec *dec = avcodec_find_decoder(st->codecpar->codec_id);
    AVCodecContext *ctx = avcodec_alloc_context3(dec);
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    int done = 0;
    if (dec && avcodec_parameters_to_context(ctx, st->codecpar) >= 0 && avcodec_open2(ctx, dec, NULL) >= 0) {
        while (!done && av_read_frame(fmt, pkt) >= 0) {
            if (pkt->stream_index == s && avcodec_send_packet(ctx, pkt) >= 0
                && avcodec_receive_frame(ctx, frame) >= 0) {
                write_jpeg(frame, path);
                done = 1;
            }
            av_packet_unref(pkt);
        }
        if (!done && avcodec_send_packet(ctx, NULL) >= 0 && avcodec_receive_frame(ctx, frame) >= 0)
            write_jpeg(frame, path);
    }
    av_frame_free(&frame);
    av_packet_free(&pkt);
    avcodec_free_context(&ctx);
}

/* Returns {width, height, video codec id, audio codec id, duration in s, audio tracks}, or null
 * when FFmpeg cannot open the file; fills dumps with the video and the audio description. */
JNIEXPORT jintArray JNICALL Java_com_garsalor_player_MainActivity_probeMedia(JNIEnv *env, jobject self,
        jstring file, jstring preview, jobjectArray dumps)
{
    const char *url = (*env)->GetStringUTFChars(env, file, NULL);
    AVFormatContext *fmt;
    jintArray result = NULL;
    if (codec_open(url, &fmt) == 0) {
        int v = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
        int a = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
        jint info[6] = {0, 0, 0, 0, 0, 0};
        unsigned i;
        if (v >= 0 && fmt->streams[v]->disposition & AV_DISPOSITION_ATTACHED_PIC)
            v = -1;
        if (v >= 0) {
            info[0] = fmt->streams[v]->codecpar->width;
            info[1] = fmt->streams[v]->codecpar->height;
            info[2] = fmt->streams[v]->codecpar->codec_id;
        }
        if (a >= 0)
            info[3] = fmt->streams[a]->codecpar->codec_id;
        if (fmt->duration != AV_NOPTS_VALUE)
            info[4] = (jint)(fmt->duration / AV_TIME_BASE);
        for (i = 0; i < fmt->nb_streams; i++)
            if (fmt->streams[i]->codecpar->codec_type == AVMEDIA_TYPE_AUDIO)
                info[5]++;
        dump_stream(env, dumps, 0, fmt, v);
        dump_stream(env, dumps, 1, fmt, a);
        if (v >= 0) {
            const char *jpeg = (*env)->GetStringUTFChars(env, preview, NULL);
            write_preview(fmt, v, jpeg);
            (*env)->ReleaseStringUTFChars(env, preview, jpeg);
        }
        result = (*env)->NewIntArray(env, 6);
        (*env)->SetIntArrayRegion(env, result, 0, 6, info);
        avformat_close_input(&fmt);
    }
    (*env)->ReleaseStringUTFChars(env, file, url);
    return result;
}
