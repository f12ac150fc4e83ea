/*
 * Shows a camera's live video full screen and turns drag gestures into pan-tilt commands. onCreate
 * reads the camera from the intent, sets up the image view and a player, and half a second later
 * requests video and shows a progress dialog. Replies arrive in getMessage: packets with certain
 * header values feed the player. An HTTP-style text packet is checked for a 200 status and parsed
 * for frame width, height and audio codec. Playback then starts through a handler message.
 * onDestroy releases the player and stops the camera's video and talkback.
 */
package com.lo.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lo.devices.DevHisIPCamera;
import com.lo.entity.TranObject;
import com.lo.ffmpeg.PlayerCore;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;
import com.lo.util.Utils;
import com.lo.util.WeakReferenceHandler;
import com.lo.views.LeaProgressDialog;

import java.io.IOException;

/**
 * 实时监控全屏显示界面
 */
public class MonitorFullScreenShow extends LeadonActivity {
    /**
     * Private msg.what codes for the handler; they share that field with the raw video response
     * codes that getMessage forwards.
     */
    private static final int MSG_WHAT_ERROR_NOT_200 = 407;
    private static final int MSG_WHAT_PLUGS_STATE_CHANGED = 151;
    private static final int MSG_WHAT_LIGHT_STATE_CHANGED = 152;
    private static final int MSG_WHAT_START_PLAY_VIDEO = 153;

    private static final LOlogger mLogger = new LOlogger(MonitorFullScreenShow.class);

    private DevHisIPCamera currentMonitor;
    private ImageView mVideoView;
    private PlayerCore playerCore; // 摄像头视频音频
    private MonitorFullScreenShowHandler handler = new MonitorFullScreenShowHandler(this);
    private LeaProgressDialog videoGetProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.monitor_full_screen);
        super.onCreate(savedInstanceState);
        // The caller must put a DevHisIPCamera under the key currentMonitor; the touch listener,
        // getMessage and onDestroy use it directly.
        currentMonitor = (DevHisIPCamera) getIntent().getSerializableExtra("currentMonitor");
        initProgressDialog();
        initVideo();
        // Video is requested 500 ms after creation; onDestroy removes this callback, so a page
        // closed sooner never requests it.
        handler.postDelayed(delayToGetVideo, 500L);
    }

    // 初始化视频
    private void initVideo() {
        mVideoView = (ImageView) findViewById(R.id.fullScreenVideo);
        mVideoView.setBackgroundColor(Color.BLACK);
        mVideoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mVideoView.setOnTouchListener(ptzTouchMoveListener);
        // currentMonitorGetVideo replaces this player with a new one before any video is
        // requested.
        playerCore = new PlayerCore(this, mVideoView);
    }

    private final void initProgressDialog() {
        // Created once; later calls keep the existing dialog.
        if (videoGetProgressDialog == null) {
            videoGetProgressDialog = LeaProgressDialog.createDialog(this);
            videoGetProgressDialog.setMessage("获取视频中");
        }
    }

    private final void dismissProgressDialog() {
        if (videoGetProgressDialog != null && videoGetProgressDialog.isShowing()) {
            videoGetProgressDialog.dismiss();
        }
    }

    /**
     * Sends at most one direction command per move event once the drag passes 30 pixels, then
     * resets the origin to the current point. With events every pixel, a 100-pixel drag to the
     * right sends three right commands, at about 31, 62 and 93 pixels. The horizontal axis is
     * checked first, so a diagonal drag past the threshold on both axes sends only left or right.
     */
    View.OnTouchListener ptzTouchMoveListener = new View.OnTouchListener() {
        /*
         * 代表触屏消息，点和点之间的联系,其实是一条线</BR> x轴，坐标分为正和负，右为正，左为负</BR> y轴，坐标分为正和负，下为正，上为负
         * 起点是指坐标的原点</BR> 坐标单位为像素</BR>
         */
        private float mPosX;
        private float mPosY;
        private float mCurrentPosX;
        private float mCurrentPosY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 按下
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPosX = event.getX();
                mPosY = event.getY();
            }

            // 拖动
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // 触摸面板的坐标和按下的坐标的差值
                mCurrentPosX = event.getX() - mPosX;
                mCurrentPosY = event.getY() - mPosY;

                if (mCurrentPosX > 30.0F) { // 右
                    mPosX = event.getX();
                    mPosY = event.getY();
                    currentMonitor.ipCamSendPtzCommand(DevHisIPCamera.DIRECT_RIGHT);
                } else if (mCurrentPosX < -30.0F) { // 左
                    mPosX = event.getX();
                    mPosY = event.getY();
                    currentMonitor.ipCamSendPtzCommand(DevHisIPCamera.DIRECT_LEFT);
                } else if (mCurrentPosY > 30.0F) { // 下
                    mPosX = event.getX();
                    mPosY = event.getY();
                    currentMonitor.ipCamSendPtzCommand(DevHisIPCamera.DIRECT_DOWN);
                } else if (mCurrentPosY < -30.0F) { // 上
                    mPosX = event.getX();
                    mPosY = event.getY();
                    currentMonitor.ipCamSendPtzCommand(DevHisIPCamera.DIRECT_UP);
                }
            }
            // Returning true consumes every event, so the view keeps receiving the move events of
            // the gesture.
            return true;
        }
    };

    @Override
    protected void uiClientRelogined() {

    }

    @Override
    public void getMessage(TranObject msg) {
        if (msg != null) {
            switch (msg.getType()) {
                case Constants.BinTranInfo.LONET_RESP_GETVIDEO:
                    // The first byte of the reply is the response code; only the three listed
                    // codes are posted to the handler, and all others are dropped.
                    int code = msg.getBytes()[0];
                    mLogger.debug("video resp code is {}", code);
                    switch (code) {
                        case Constants.VideoRespCode.RESP_CODE_IPC_CONN_ERROR:
                        case Constants.VideoRespCode.RESP_CODE_IPC_TALK_INIT_OK:
                        case Constants.VideoRespCode.RESP_CODE_IPC_TALK_INIT_ERROR:
                            handler.sendEmptyMessage(code);
                            break;
                        default:
                            break;
                    }
                    break;
                case Constants.BinTranInfo.LONET_RESP_AVPACK:
                    byte[] b = msg.getBytes();
                    // The header value sets the packet kind: 0x8060 and 0x80E0 packets go to the
                    // player, 0x8061 packets are ignored, and 0x8080 packets carry the text parsed
                    // below.
                    short nal = msg.getNalHead();
                    if (nal == (short) 0x8060 || nal == (short) 0x80E0) {
                        if (playerCore != null) {
                            playerCore.setVideoData(b);
                        }
                    } else if (nal == (short) 0x8061) {
                    } else if (nal == (short) 0x8080) {
                        String http_str = NetDataTypeTransform.bytesToString(b);
                        // A reply that doesn't start with the 200 status line posts the error
                        // message, which shows an error toast and hides the progress dialog, and
                        // parsing stops there.
                        if (!http_str.startsWith("HTTP/1.1 200")) {
                            mLogger.debug("Not begin with HTTP/1.1 200 Ok");
                            Message message = handler.obtainMessage();
                            message.what = MSG_WHAT_ERROR_NOT_200;
                            mLogger.warn("Video get from Camera error, not 200");
                            message.sendToTarget();
                            return;
                        }
                        // The host is the text between the first and second colons of the second
                        // reply line; a line "Host: cam:554" gives "cam".
                        String host = http_str.split("\r\n")[1].split(":")[1].trim();
                        // When isEqualHost returns true for this host, no new playback is started.
                        boolean isPlay = playerCore.isEqualHost(host);
                        if (!isPlay) {
                            // The text after the first "m=" is split on slashes, and fields 2 and
                            // 3 are read as width and height; "m=a/b/640/480/c" gives 640 and 480.
                            // Fewer than four fields, or non-numeric ones, end handling without
                            // starting playback.
                            String[] datas = http_str.split("m=")[1].split("/");
                            if (datas.length >= 4) {
                                int width, height;
                                String sWidth = datas[2].trim();
                                String sHeight = datas[3].trim();
                                try {
                                    width = Integer.parseInt(sWidth);
                                    height = Integer.parseInt(sHeight);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // 告知摄像头音频类型
                                if (http_str.contains("G711a")) {
                                    currentMonitor.ipCamSetAudioFormat(DevHisIPCamera.AuDIO_FORMAT_G711a);
                                } else {
                                    currentMonitor.ipCamSetAudioFormat(DevHisIPCamera.AUDIO_FORMAT_G726);
                                }
                                // Width and height travel in arg1 and arg2, so play runs on the
                                // handler's looper.
                                Message message = handler.obtainMessage();
                                message.what = MSG_WHAT_START_PLAY_VIDEO;
                                message.arg1 = width;
                                message.arg2 = height;
                                message.sendToTarget();
                                mLogger.info("start play video width is {}, height is {}", width, height);
                            }
                        }

                    }
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLogger.debug("MonitorFullScreenShow Page onDestroy");
        // Removing the delayed request first keeps it from running after the page is gone.
        handler.removeCallbacks(delayToGetVideo);
        // 释放解码线程和解码器
        playerCore.release();
        // 停止视频数据
        currentMonitor.ipCamStopVideo();
        // 停止对讲
        currentMonitor.ipCamSendStopTalkBack();
        finish();
    }

    static class MonitorFullScreenShowHandler extends WeakReferenceHandler<MonitorFullScreenShow> {

        public MonitorFullScreenShowHandler(MonitorFullScreenShow reference) {
            super(reference);
        }

        @Override
        protected void handleMessage(MonitorFullScreenShow reference, Message msg) {
            // Only the two codes below are acted on; the video response codes posted by getMessage
            // match no case and have no effect.
            switch (msg.what) {
                case MSG_WHAT_START_PLAY_VIDEO:
                    try {
                        // The progress dialog is dismissed when play starts, or with a message
                        // when it throws.
                        reference.playerCore.play(msg.arg1, msg.arg2);
                        reference.dismissProgressDialog();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        reference.dismissProgressDialog();
                        Utils.showInfo(reference, "视频获取错误");
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        reference.dismissProgressDialog();
                        Utils.showInfo(reference, "视频获取错误");
                    } catch (IOException e) {
                        e.printStackTrace();
                        reference.dismissProgressDialog();
                        Utils.showInfo(reference, "视频获取错误");
                    }
                    break;
                case MSG_WHAT_ERROR_NOT_200:
                    Utils.showInfo(reference, "视频获取错误");
                    reference.dismissProgressDialog();
                    break;
            }
        }
    }

    Runnable delayToGetVideo = new Runnable() {
        @Override
        public void run() {
            currentMonitorGetVideo();
        }
    };

    private void currentMonitorGetVideo() {
        // Each request starts with a fresh player on the same view, replacing the one built in
        // initVideo.
        playerCore = null;
        playerCore = new PlayerCore(this, mVideoView);
        currentMonitor.ipCamGetVideo();
        // The dialog stays up until playback starts or an error message arrives.
        if (videoGetProgressDialog != null) {
            videoGetProgressDialog.show();
        }
    }
}
