/*
 * Stand-in for libffmpeg.so and libmediaplayer.so, the FFmpeg and player libraries that
 * com.lo.ffmpeg.FFMpeg loads before libffmpeg_jni.so. The app calls nothing in them directly,
 * so each is built from this file only so that System.loadLibrary finds it.
 */
static const char stub_name[] __attribute__((used)) = "lo-ffmpeg-stub";
