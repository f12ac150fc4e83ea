#!/bin/sh
# Stand-in for the app's prebuilt native FFmpeg libraries: builds libffmpeg.so,
# libmediaplayer.so and libffmpeg_jni.so for this machine (x86_64 or arm64) into the directory
# given as $1, for java.library.path.
set -e

if [ -z "$1" ]; then
	echo "usage: $0 OUTPUT_DIR" >&2
	exit 2
fi
OUT="$1"
SRC="$(cd "$(dirname "$0")" && pwd)"

if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
fi

mkdir -p "$OUT"
gcc -shared -fPIC -O2 -o "$OUT/libffmpeg.so" "$SRC/empty_lib.c"
gcc -shared -fPIC -O2 -o "$OUT/libmediaplayer.so" "$SRC/empty_lib.c"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$OUT/libffmpeg_jni.so" "$SRC/ffmpeg_jni.c"
