/*
 * Loads three native libraries once per process and runs the native FFmpeg registration calls on
 * every construction. Construction fails with FFMpegException when any library could not be
 * loaded.
 */
package com.lo.ffmpeg;

import com.lo.exception.FFMpegException;
import com.lo.util.LOlogger;

public class FFMpeg
{
    private static boolean sLoaded = false;
    private static final LOlogger mLogger = new LOlogger(FFMpeg.class);

    public static final String LIBS[] =
    { "ffmpeg", "mediaplayer", "ffmpeg_jni" };

    public FFMpeg() throws FFMpegException
    {

        // load the require libraries
        if (!loadLibs())
        {
            throw new FFMpegException(-1, "Couldn't load native libs");
        }

        // register the libraries with FFmpeg
        native_avcodec_register_all();
        // Registration runs on every construction, not only the first.
        native_av_register_all();
    }

    private static boolean loadLibs()
    {
        if (!sLoaded)
        {
            boolean err = false;
            // Every library is tried even after one fails. sLoaded stays false on any failure, so
            // the next construction tries the whole list again.
            for (int i = 0; i < LIBS.length; i++)
            {
                try
                {
                    System.loadLibrary(LIBS[i]);
                }
                catch (UnsatisfiedLinkError e)
                {
                    mLogger.error("FFMpeg", "Couldn't load lib: " + LIBS[i] + " - " + e);
                    err = true;
                }
            }
            if (!err)
            {
                sLoaded = true;
            }
        }
        return sLoaded;
    }

    /* these methods are all implemented natively */
    private native void native_avcodec_register_all();

    private native void native_av_register_all();

}
