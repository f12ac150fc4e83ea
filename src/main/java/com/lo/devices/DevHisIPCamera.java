package com.lo.devices;

import com.lo.app.AppConfig;
import com.lo.app.LeadonApplication;
import com.lo.client.Client;
import com.lo.struct.GetVideo;
import com.lo.struct.PresetAction;
import com.lo.struct.VideoDirection;
import com.lo.struct.VideoTalkBack;
import com.lo.util.Constants;
import com.lo.util.LOlogger;

/**
 * IP camera. Video, talk-back, PTZ and preset requests are built as byte frames and sent through
 * Client.sendCMD. ipCamGetType always reports 'H'.
 */
public class DevHisIPCamera extends AbstractDevice {

	private static final long serialVersionUID = 1L;

	public static final int DIRECT_LEFT = 1;
	public static final int DIRECT_RIGHT = 2;
	public static final int DIRECT_UP = 3;
	public static final int DIRECT_DOWN = 4;
	public static final int AUDIO_FORMAT_G726 = 0;
	public static final int AuDIO_FORMAT_G711a = 1;
	/**
	 * This static logger hides the inherited instance logger, so the code in this class logs
	 * through this one.
	 */
	private static final LOlogger mLogger = new LOlogger(DevHisIPCamera.class);
	
	private int mVideoWidth;
	private int mVideoHight;
	private String mHost;
	private int mAudioFormat = AUDIO_FORMAT_G726;

	/**
	 * @Title: ipCamGetHost
	 * @Description: 获取IpCam的网络地址
	 * @return String 返回类型
	 */
	public String ipCamGetHost() {
		return mHost;
	}

	/**
	 * @Title: ipCamSetHost
	 * @Description: 设置IpCam网络地址
	 * @param host
	 */
	public void ipCamSetHost(String host) {
		this.mHost = host;
	}

	public int ipCamGetVideoWidth() {
		return mVideoWidth;
	}

	public void ipCamSetVideoWidth(int videoWidth) {
		this.mVideoWidth = videoWidth;
	}

	/**
	 * @Title: ipCamGetVideoHight
	 * @Description: 获取视频 的高度
	 * @return int 返回类型
	 */
	public int ipCamGetVideoHight() {
		return mVideoHight;
	}

	/**
	 * @Title: ipCamSetVideoHight
	 * @Description: 设置视频的高度
	 * @param videoHight
	 */
	public void ipCamSetVideoHight(int videoHight) {
		this.mVideoHight = videoHight;
	}

	/** 
	* @Title: ipCamGetAudioFormat 
	* @Description: 获取当前类IpCam的音频格式
	* @return int 返回类型 
	*/
	public int ipCamGetAudioFormat() {
		return mAudioFormat;
	}

	/** 
	* @Title: ipCamSetAudioFormat 
	* @Description: 设置IpCam的音频格式
	* @param audioFormat 
	*/
	public void ipCamSetAudioFormat(int audioFormat) {
		this.mAudioFormat = audioFormat;
	}
	
	/** 
	* @Title: ipCamGetType 
	* @Description: 获取IpCam的类型
	* @return char 返回类型 
	*/
	public char ipCamGetType() {
		return 'H';
	}

	/**
	 * @Title: ipCamGetVideo
	 * @Description: 发送获取视频的命令
	 */
	public void ipCamGetVideo() {
		mLogger.debug("{} Send CMD IpCam Get Video", getDeviceName());
		// Quality is 3 by default and 2 when HD video is enabled in AppConfig. The stop request
		// repeats the same choice, so both frames agree.
		int quality = GetVideo.IPCAM_STREAM_VAL_MIN;
		if (AppConfig.getAppConfig(LeadonApplication.getLeadonContext())
				.isVideoHD()) {
			quality = GetVideo.IPCAM_STREAM_VAL_MAX;
		}
		GetVideo video = new GetVideo(GetVideo.IPCAM_VIDEO_ACTION, GetVideo.IPCAM_CMD_VAL_OPEN, quality, getDeviceID());
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_GETVIDEO, video.getVideoBytes());
	}

	/**
	 * @Title: ipCamStopVideo
	 * @Description: 发送停止视频的命令
	 */
	public void ipCamStopVideo() {
		mLogger.debug("{} Send CMD IpCam Stop Video", getDeviceName());
		int quality = GetVideo.IPCAM_STREAM_VAL_MIN;
		if (AppConfig.getAppConfig(LeadonApplication.getLeadonContext())
				.isVideoHD()) {
			quality = GetVideo.IPCAM_STREAM_VAL_MAX;
		}
		// Same frame as ipCamGetVideo except the second field is 0 instead of 1.
		GetVideo video = new GetVideo(GetVideo.IPCAM_VIDEO_ACTION, GetVideo.IPCAM_CMD_VAL_CLOSE, quality, getDeviceID());
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_GETVIDEO, video.getVideoBytes());
	}
	
	/** 
	* @Title: ipCamSendTalkBackRequest 
	* @Description: 发送对讲请求
	*/
	public void ipCamSendTalkBackRequest() {
		mLogger.debug("{} Send CMD IpCam Request TalkBack", getDeviceName());
		VideoTalkBack talkBack = new VideoTalkBack(
				VideoTalkBack.IPCAM_INIT_TALK_ACTION, this.getDeviceID(), null);
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_IPCTAKL,talkBack.getBytes());
	}
	
	/** 
	* @Title: ipCamSendStartTalkBack 
	* @Description: 开始对讲
	*/
	public void ipCamSendStartTalkBack() {
		mLogger.debug("{} Send CMD IpCam Start TalkBack", getDeviceName());
		// Start and stop both use code 6. Only the extra (byte) 1 argument marks this frame as
		// start.
		VideoTalkBack talkBack = new VideoTalkBack(
				VideoTalkBack.IPCAM_START_TALK_ACTION, VideoTalkBack.IPCAM_START_TALK_VAL,
				this.getDeviceID(), null);
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_IPCTAKL,talkBack.getBytes());
	}
	
	/** 
	* @Title: ipCamSendAudioData 
	* @Description: 发送对讲音频数据
	* @param pcmData
	* @param len
	*/
	public void ipCamSendAudioData(byte[] pcmData, int len) {
		// The first len bytes of pcmData go into a code 7 frame; the rest of its 40 data bytes
		// stay zero, not stale bytes of a reused buffer.
		byte[] talkData = new byte[Math.max(len, 40)];
		System.arraycopy(pcmData, 0, talkData, 0, Math.max(len, 0));
		VideoTalkBack talkBack = new VideoTalkBack(
				VideoTalkBack.IPCAM_TALK_DATA, this.getDeviceID(), talkData);
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_IPCTAKL,talkBack.getBytes());
	}
	
	/** 
	* @Title: ipCamSendStopTalkBack 
	* @Description: 停止对讲
	*/
	public void ipCamSendStopTalkBack() {
		mLogger.debug("{} Send CMD IpCam Stop TalkBack", getDeviceName());
		VideoTalkBack talkBack = new VideoTalkBack(
				VideoTalkBack.IPCAM_STOP_TALK_ACTION, this.getDeviceID(), null);
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_IPCTAKL,talkBack.getBytes());
	}

	/**
	 * @Title: ipCamSendPtzCommand
	 * @Description: 向IPCam发送视频转向命令
	 * @param direction
	 *            视频转向命令
	 */
	public void ipCamSendPtzCommand(int direction) {
		// Every move uses speed 63 and flag 1. direction is expected to be one of the DIRECT_
		// constants, 1 to 4.
		final int SPEED = 63;
		final int FLAG = 1;
		VideoDirection cmd = new VideoDirection(getDeviceID(),
				GetVideo.IPCAM_PTZ_ACTION,direction, SPEED, FLAG);
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SETPTZ, cmd.getVideoBytes());

	}

	/**
	 * @Title: ipCamSendSetPresetCMD
	 * @Description: 设置预置点
	 * @param presetIndex
	 *            预置点的标识
	 */
	public void ipCamSendSetPresetCMD(int presetIndex) {
		// Set and go-to share command 37144 and differ only in the PresetAction type.
		PresetAction action = new PresetAction(PresetAction.PRESET_SET_POINT,presetIndex, getDeviceID());
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_PRESET, action.getBytes());

	}

	/**
	 * @Title: ipCamSendGotoPresetCMD
	 * @Description: 去往预置点
	 * @param presetIndex
	 *            预置点的标识
	 */
	public void ipCamSendGotoPresetCMD(int presetIndex) {
		PresetAction action = new PresetAction(
				PresetAction.PRESET_GO_POINT,
				presetIndex, getDeviceID());
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_PRESET, action.getBytes());
	}

}
