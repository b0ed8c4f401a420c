/*
 * Stand-in for the app's libffmpeg.so. On the device this library is FFmpeg itself; on this host
 * it holds no code of its own and only hands on to Debian's FFmpeg (libavformat, libavcodec,
 * libavutil, libswscale), which build.sh links into it.
 */
#include <libavformat/avformat.h>
