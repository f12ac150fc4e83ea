/*
 * Stand-in for libffmpeg_jni.so, the JNI glue of the FFmpeg build that com.lo.ffmpeg.FFMpeg
 * loads. It holds the two natives FFMpeg calls after loading the libraries. No codec or format
 * is compiled into the stand-in (FFMpegPlayer decodes nothing natively), so there is nothing to
 * register and both return at once.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_lo_ffmpeg_FFMpeg_native_1avcodec_1register_1all(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL
Java_com_lo_ffmpeg_FFMpeg_native_1av_1register_1all(JNIEnv *env, jobject thiz)
{
}
