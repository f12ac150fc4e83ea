/*
 * Drives an FFMpegPlayer for live video and shows decoded frames in an ImageView. play suspends
 * any running playback, prepares the player on a bundled single-frame file, starts it and gives
 * the view a new RGB_565 bitmap sized to the video. After that, setVideoData passes stream bytes
 * to the player while it plays, and setPixBuffer copies each pixel array into that same bitmap and
 * asks the view to redraw. setPixBuffer, play and the snapshot path all lock on this object.
 */
package com.lo.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lo.activity.R;
import com.lo.app.LeadonApplication;
import com.lo.exception.FFMpegException;
import com.lo.util.Constants;
import com.lo.util.FileUtil;
import com.lo.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PlayerCore implements Serializable
{
    private static final long serialVersionUID = 2822192181087397314L;

    private ImageView imageView;
    private Context context;

    private FFMpegPlayer mPlayer;
    private ByteBuffer buffer;
    private byte[] nativePixels;
    private Bitmap bitmap;
    private String host;

    public PlayerCore(Context context, ImageView imageView)
    {
        this.context = context;
        this.imageView = imageView;

        try
        {
            new FFMpeg();
        }
        catch (FFMpegException e)
        {
            // A failed library load becomes an unchecked exception, so a constructed PlayerCore
            // has its native code loaded.
            throw new IllegalArgumentException("PlayerCore Construct fail.");
        }

        mPlayer = new FFMpegPlayer();
    }

    /**
     * pixs must hold at least width × height × 2 bytes for RGB_565, for example 614400 for 640 ×
     * 480. A shorter array makes copyPixelsFromBuffer throw, and that frame is skipped without a
     * redraw. A bitmap is created here only if none exists yet.
     */
    public synchronized void setPixBuffer(byte[] pixs)
    {
        this.nativePixels = pixs;
        this.buffer = ByteBuffer.wrap(nativePixels);

        if (this.bitmap == null)
        {
            this.bitmap = Bitmap.createBitmap(mPlayer.getVideoWidth(), mPlayer.getVideoHeight(),
                    Bitmap.Config.RGB_565);
        }
        try
        {
            this.bitmap.copyPixelsFromBuffer(buffer);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        // postInvalidate may be called off the UI thread. The view already shows this bitmap
        // object, so the redraw shows the new pixels.
        imageView.postInvalidate();
    }

    /**
     * 设置播放的ImageView
     * 
     * @param imageView
     */
    public void setImageView(ImageView imageView)
    {
        this.imageView = imageView;
    }

    public void playAgain(ImageView imageView, int displayWidth, int displayHeight)
            throws IllegalArgumentException, IllegalStateException, IOException
    {
        this.imageView = imageView;
        play(displayWidth, displayHeight);

    }

    /**
     * Returns true only when host equals the value stored by the previous call; otherwise it
     * stores host. Example: "a" gives false, "a" again gives true, then "b" gives false and "b" is
     * stored.
     */
    public boolean isEqualHost(String host)
    {
        boolean sameHost = false;

        if (this.host == null)
        {
            this.host = host;
        }
        else if (this.host.equals(host))
        {
            sameHost = true;
        }
        else
        {
            this.host = host;
        }

        return sameHost;
    }

    /**
     * 放直播数据
     * 
     * @param data
     */
    public void setVideoData(byte[] data)
    {
        if (mPlayer == null)
        {
            throw new NullPointerException("mPlayer may be null.");
        }
        // Data that arrives while the player is not playing is dropped.
        if (mPlayer.isPlaying())
        {
            mPlayer._setVideoData(data);
        }
    }

    /**
     * 设置要播放的文件路径
     * 
     * @param videoPath
     * @throws IOException 
     * @throws IllegalStateException 
     * @throws IllegalArgumentException 
     */
    private void setVideoPath(String videoPath) throws IllegalArgumentException, IllegalStateException, IOException
    {
        if (mPlayer == null)
        {
            throw new NullPointerException("mPlayer may be null.");
        }
        this.mPlayer.setDataSource(videoPath);
    }

    private File initData(Context context) 
    {
        // The copy lives in the application's files directory and is reused once it exists, so the
        // raw resource is copied only on the first call or after a failed copy.
        File file = LeadonApplication.getLeadonContext().getFileStreamPath("singleframe.h264");
        if (file.exists() == false)
        {
            try
            {
                file.createNewFile();
                InputStream is = context.getResources().openRawResource(R.raw.singleframe);
                OutputStream os = new FileOutputStream(file.getAbsolutePath());
                int length;
                byte[] buffer = new byte[1024];
                while (true)
                {
                    // read returns -1 at the end of the resource, which ends the loop.
                    length = is.read(buffer);
                    if (length <= 0)
                        break;
                    os.write(buffer, 0, length);
                }

                os.flush();
                os.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A partial copy is not kept, so the next call copies again.
                file.delete();
            }
        }

        return file;
    }

    /**
     * Any running playback is suspended first. The bundled single-frame file is opened only to
     * start the decoder; live frames then arrive through setVideoData.
     * Synchronized with setPixBuffer, so a frame decoded right after start() waits for the
     * bitmap made here.
     */
    public synchronized void play(int displayWidth, int displayHeight)
            throws IllegalArgumentException, IllegalStateException, IOException
    {
        release();

        File file = initData(context);

        setVideoPath(file.getAbsolutePath());

        mPlayer.setPlayerCore(this);
        mPlayer.setWidthAndHeigh(displayWidth, displayHeight);
        mPlayer.prepare();
        mPlayer.start();

        // Each play makes a new bitmap sized to the just-prepared stream and replaces any earlier
        // one; setPixBuffer then writes into this object.
        bitmap = Bitmap.createBitmap(mPlayer.getVideoWidth(), mPlayer.getVideoHeight(),
                Bitmap.Config.RGB_565);

        imageView.setImageBitmap(bitmap);
    }

    /**
     * 释放解码器
     */
    public void release()
    {
        if (this.mPlayer == null)
        {
            throw new NullPointerException("mPlayer may be null.");
        }
        // Only a playing player is suspended, so on an idle player this does nothing beyond the
        // null check.
        if (this.mPlayer.isPlaying())
        {
            this.mPlayer.suspend();
        }
    }

    /**
     * 是否正在播放
     * 
     * @return
     */
    public boolean isPlaying()
    {
        return mPlayer == null ? false : mPlayer.isPlaying();
    }

    /**
     * 设置抓拍图片
     */
    public synchronized void setIsSnapPicture()
    {
        // Nothing is saved until play or setPixBuffer has created a bitmap. Because this method is
        // synchronized, it cannot run while setPixBuffer is copying a frame.
        if (bitmap != null)
        {
            savePicture(bitmap);
        }
    }

    /**
     * 
     * 保存图片
     * 
     * @param bitmap
     *            需要保存的bitmap
     * 
     */
    private void savePicture(Bitmap bitmap)
    {
        if (!FileUtil.isHaveExternalStorage())
        {
            Utils.showInfo(context, "保存失败,没找到SD卡");
        }
        else
        {
            FileOutputStream outputStream;
            boolean isSave = false;
            File file;
            // The file name is "picture", then twelve digits for two-digit year, month, day, hour,
            // minute and second, then ".png". Locale.US keeps the digits ASCII.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
            String time = sdf.format(new Date());
            file = FileUtil.createNewFile(Constants.VIDEO_CAPTRUE_DIR_PATH, "picture" + time
                    + ".png");

            if (file != null)
            {
                try
                {
                    outputStream = new FileOutputStream(file);

                    // PNG is lossless, so compress ignores the quality value 100.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    
                    isSave = true;
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    isSave = false;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    isSave = false;
                }
            }

            // isSave stays false when createNewFile returned null or writing threw, and the user
            // then sees the failure message.
            if (isSave)
            {
                Utils.showInfo(context, "保存为:" + file.getAbsolutePath());
            }
            else
            {
                Utils.showInfo(context, "保存失败.");
            }
        }
    }
}
