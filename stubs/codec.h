/*
 * Stand-in for the app's libcodec.so: what the player and the library's probe share. It opens a
 * file or URL with Debian's FFmpeg.
 */
#ifndef CODEC_H
#define CODEC_H
#include <libavformat/avformat.h>

/* Opens url and reads its stream info; 0 on success, -1 when FFmpeg cannot open it. */
int codec_open(const char *url, AVFormatContext **fmt);
/* Duration of stream s in seconds, or -1 when the stream does not tell it. */
double codec_stream_seconds(AVFormatContext *fmt, int s);
#endif
