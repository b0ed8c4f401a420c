#!/bin/sh
# Builds the native stand-ins (see each file's top) for the host: $1 is the JDK (jni.h), $2 the
# output folder, which the tests and the start get as java.library.path.
set -eu
JDK=$1; OUT=$2; SRC=$(dirname "$0")
mkdir -p "$OUT"
CC="gcc -shared -fPIC -Wall -I$JDK/include -I$JDK/include/linux"
FF="-lavformat -lavcodec -lavutil -lswscale"
$CC -o "$OUT/libffmpeg.so" "$SRC/ffmpeg.c" -Wl,--no-as-needed $FF
$CC -o "$OUT/libcodec.so" "$SRC/codec.c" $FF
$CC -o "$OUT/libplayer.so" "$SRC/player.c" -L"$OUT" -Wl,-rpath,'$ORIGIN' -lcodec $FF
