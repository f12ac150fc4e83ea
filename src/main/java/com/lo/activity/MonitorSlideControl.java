/*
 * Shows a live camera stream with pan/tilt, preset, snapshot, listen and talk-back controls, plus
 * pop-up dialogs for the lights, curtains, plugs and scenes in the room the selected camera
 * belongs to. onCreate builds the views and loads cameras and devices from the UI tree database,
 * and onResume starts the stream after a short delay. Replies arrive through getMessage, which
 * updates device state and hands UI work to a Handler as messages. A stream reply whose header
 * starts with HTTP 200 supplies the frame size and audio format that start PlayerCore; later video
 * and audio packets are fed to the player and to AudioConn. Switching cameras keeps a fixed order:
 * stop the old stream, change currentMonitor, refresh the room's device lists, then request the
 * new stream.
 */
package com.lo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.decoder.util.DecG726;
import com.lo.adapter.ItemCurtainAdapter;
import com.lo.adapter.ItemLightAdapter;
import com.lo.adapter.ItemPlugAdapter;
import com.lo.adapter.SceneListApapter;
import com.lo.app.AppConfig;
import com.lo.client.Client;
import com.lo.db.DatabaseUITree;
import com.lo.devices.DevHisIPCamera;
import com.lo.devices.DevPlug;
import com.lo.devices.DevSwitchLight;
import com.lo.devices.DeviceCurtain;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.ffmpeg.AudioConn;
import com.lo.ffmpeg.G711;
import com.lo.ffmpeg.PlayerCore;
import com.lo.ffmpeg.RecordConn;
import com.lo.scenes.SingleScenes;
import com.lo.struct.DevGetState;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;
import com.lo.util.Utils;
import com.lo.views.LeaProgressDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements RecordConn.AudioRecordResult so that microphone chunks captured for talk-back come
 * back through AudioRecordData.
 */
public class MonitorSlideControl extends LeadonActivity implements RecordConn.AudioRecordResult{
	private static final LOlogger mLogger = new LOlogger(MonitorSlideControl.class);
	
	/**
	 * Handler message codes. Video response codes from getMessage are also used directly as
	 * message "what" values, so these constants must stay distinct from every
	 * Constants.VideoRespCode value the handler switches on.
	 */
	private static final int MSG_WHAT_PLUGS_STATE_CHANGED = 151;
	private static final int MSG_WHAT_LIGHT_STATE_CHANGED = 152;
	private static final int MSG_WHAT_START_PLAY_VIDEO = 153;

	private static final int MSG_WHAT_ERROR_NOT_200 = 407;
	private static final int MSG_WHAT_UI_RELOGINED = 408;

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the activity; it holds the activity only weakly.
	 */
	private MonitorSlideControlHandler handler = new MonitorSlideControlHandler(this);
	
	private Button secondMonitorBtn;
	private Button firstMonitorBtn;
	private Button moreMonitorBtn;
	
	private ImageView iv_light;
	private ImageView iv_condition;
	private ImageView iv_electrical;
	private ImageView iv_scene;
	
	private RelativeLayout relativeLayout;

	
	int screenHeight;
	int screenWidth;
	
	private ImageView mVideoView;
	private Button presetBtn_1;
	private Button presetBtn_2;
	private Button presetBtn_3;
	private Button presetBtn_4;
	
	private ImageView imageBtnUp;
	private ImageView imageBtnDown;
	private ImageView imageBtnLeft;
	private ImageView imageBtnRight;
	
	private PlayerCore playerCore;
	
	private LeaProgressDialog videoGetProgressDialog;
	private ItemLightAdapter mAdapter;
	private ItemCurtainAdapter curtainAdapter;
	private ItemPlugAdapter mPlugAdapter;
	private SceneListApapter sceneListApapter;

	private List<DevSwitchLight> devSwitchLights;
	private List<DevHisIPCamera> mMonitorList;
	private List<DevHisIPCamera> moreMonitorList;
	private List<DeviceCurtain> curtains;
	private List<DevPlug> plugs;
	/**
	 * Maps each camera button to the camera it shows. Filled in initData only when a button stands
	 * for exactly one camera; when there are more than three cameras the "more" button has no
	 * entry and opens a list instead.
	 */
	private HashMap<Button, DevHisIPCamera> btnForMonitor = new HashMap<Button, DevHisIPCamera>();
	/**
	 * The camera that every control, talk-back step and stream reply acts on; set to the first
	 * camera in initData.
	 */
	private DevHisIPCamera currentMonitor;
	
	private ImageView setFullScreenImageView;
	
	/**
	 * Output buffer reused for every G726 audio packet; the decoder writes the decoded byte count
	 * into G726OutBufLen[0], a one-element array used as an out parameter.
	 */
	private byte[] G726OutBuf = new byte[2048];
	private long[] G726OutBufLen = new long[1];
	
	/**
	 * mAudioConn plays audio received from the camera; mRecordConn captures the microphone for
	 * talk-back.
	 */
	private AudioConn mAudioConn = new AudioConn();
	private RecordConn mRecordConn = new RecordConn();
	
	private AlertDialog dialog_moremonitr;
	
	/**
	 * Becomes true only when the handler receives the talk-back-ready response, and is cleared on
	 * stop; AudioRecordData checks it before sending any audio.
	 */
	private boolean isTalkingBack = false;
	private boolean isPlayingAudio = false;
	
	/**
	 * Creates the "getting video" dialog once; currentMonitorGetVideo shows it, and it is
	 * dismissed when playback starts, on a stream error, or when the stream stops.
	 */
	private final void initProgressDialog() {
		if (videoGetProgressDialog == null) {
			videoGetProgressDialog = LeaProgressDialog.createDialog(this);
			videoGetProgressDialog.setMessage("获取视频中");
		}
	}
	
	private final void dismissProgressDialog() {
		if ((videoGetProgressDialog != null) && videoGetProgressDialog.isShowing()) {
			videoGetProgressDialog.dismiss();
		}
	}

	/**
	 * Called by RecordConn with each recorded chunk. Chunks are forwarded to the camera only while
	 * talk-back is active, so data still arriving after a stop is dropped.
	 */
	@Override
	public void AudioRecordData(byte[] data, int len) {
		if (isTalkingBack) {
			currentMonitor.ipCamSendAudioData(data, len);
		}
	}
	
	/**
	 * Talk-back starts in two steps: this only sends the request, and recording begins when the
	 * camera's ready response reaches the handler. Stopping is immediate: the recorder stops
	 * first, then the camera is told to stop.
	 */
	public void btnTalkBackClicked(View v) {
		if (!isTalkingBack) {
			currentMonitor.ipCamSendTalkBackRequest();
		} else {
			mRecordConn.stopRecord();
			currentMonitor.ipCamSendStopTalkBack();
			isTalkingBack = false;
		}
	}
	
	/**
	 * A long press on preset button 1 to 4 stores the camera's current position under that number,
	 * while a short press in clickListener moves the camera to it. Returning true consumes the
	 * long press, so the click listener does not also fire.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btn_1:
				currentMonitor.ipCamSendSetPresetCMD(1);
				break;
			case R.id.btn_2:
				currentMonitor.ipCamSendSetPresetCMD(2);
				break;
			case R.id.btn_3:
				currentMonitor.ipCamSendSetPresetCMD(3);
				break;
			case R.id.btn_4:
				currentMonitor.ipCamSendSetPresetCMD(4);
				break;
			default:
				break;
			}
			return true;
		}
	};
	
	/**
	 * Position indexes moreMonitorList, which holds the cameras from index 2 on. With five cameras
	 * the list holds cameras 2, 3 and 4, so position 1 selects mMonitorList index 3. The old
	 * stream is stopped before currentMonitor changes so that the stop reaches the old camera.
	 */
	private AdapterView.OnItemClickListener moreMonitrItemOnClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			currentMonitorStopVideo();
			currentMonitor = moreMonitorList.get(position);
			changeMonitorUI();
			currentMonitorGetVideo();
			moreMonitorBtn.setText(currentMonitor.getParentName() + "\n" + currentMonitor.getDeviceName());
			dialog_moremonitr.dismiss();
		}
		
	};
	
	/**
	 * A button's background doubles as its selection state: a button already showing the pressed
	 * drawable is the active camera, and clicking it returns early without restarting the stream.
	 * Constant states are compared because each getDrawable call returns a new Drawable object.
	 */
	private View.OnClickListener chooseMonitorBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Button currentButton = (Button) v;
			switch (v.getId()) {
			case R.id.firstMonitorBtn:
			case R.id.secondMonitorBtn:
				if (!currentButton.getBackground().getConstantState().equals(getResources().getDrawable(R.drawable.btn_type_choose_bg_press).getConstantState())){
					currentMonitorStopVideo();
					currentMonitor = btnForMonitor.get(currentButton);
					changeMonitorUI();
					currentMonitorGetVideo();
				} else {
					return;
				}
				break;
			case R.id.moreMonitorBtn:
				// With exactly three cameras the third button holds one camera and behaves like
				// the first two. With more, it opens a list dialog whose item listener does the
				// actual switch.
				if (mMonitorList.size() == 3) {
					if (!v.getBackground().getConstantState().equals(getResources().getDrawable(R.drawable.btn_type_choose_bg_press).getConstantState())) {
						currentMonitorStopVideo();
						currentMonitor = btnForMonitor.get(currentButton);
						changeMonitorUI();
						currentMonitorGetVideo();
					} else {
						return;
					}
				} else {
					LinearLayout linearLayoutMain = new LinearLayout(MonitorSlideControl.this);
					linearLayoutMain.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
					ListView listview = new ListView(MonitorSlideControl.this);
					listview.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
					MoreMonitorArrayAdapter adapter = new MoreMonitorArrayAdapter(MonitorSlideControl.this,android.R.layout.simple_expandable_list_item_1,moreMonitorList);
					listview.setAdapter(adapter);
					listview.setFadingEdgeLength(0);
					listview.setCacheColorHint(0);
					listview.setOnItemClickListener(moreMonitrItemOnClickListener);
					linearLayoutMain.addView(listview);
					dialog_moremonitr = new AlertDialog.Builder(MonitorSlideControl.this).setView(linearLayoutMain).create();
					dialog_moremonitr.show();
				}
				break;
			default:
				break;
			}
			// Clears all three highlights and marks the clicked button pressed; the early returns
			// above skip this. This background is the state read by the checks above, so it must
			// stay in step with currentMonitor.
			firstMonitorBtn.setBackgroundResource(R.drawable.btn_type_choose_bg);
			secondMonitorBtn.setBackgroundResource(R.drawable.btn_type_choose_bg);
			moreMonitorBtn.setBackgroundResource(R.drawable.btn_type_choose_bg);
			currentButton.setBackgroundResource(R.drawable.btn_type_choose_bg_press);
		}
	};
	
	/**
	 * Same flow as btnTalkBackClicked, and it also restores the muted icon when talk-back stops.
	 * The active icon is set by the handler once the camera confirms talk-back.
	 */
	View.OnClickListener monitorBtnTalkbackClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!isTalkingBack) {
				currentMonitor.ipCamSendTalkBackRequest();
			} else {
				mRecordConn.stopRecord();
				currentMonitor.ipCamSendStopTalkBack();
				isTalkingBack = false;
				v.setBackgroundResource(R.drawable.monitor_talk_back_mute);
			}
		}
	};
	
	/**
	 * Decides from AudioConn's own playing state rather than a flag. Playback uses the camera's
	 * audio format, which getMessage sets from the stream header, so before any header arrives the
	 * camera's default format is used.
	 */
	View.OnClickListener monitorBtnMuteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mAudioConn.isAudioPlaying()) {
				v.setBackgroundResource(R.drawable.monitor_mute);
				mAudioConn.stop();
			} else {
				mAudioConn.play(currentMonitor.ipCamGetAudioFormat());
				v.setBackgroundResource(R.drawable.monitor_not_mute);

			}
		}
	};
	
	/**
	 * A single listener for the header buttons, device dialogs, snapshot, direction arrows and
	 * preset buttons, dispatched by view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_light:
				// Starts a background state query for the lights before opening the dialog. The
				// replies update the light objects in getMessage, and the handler then refreshes
				// the grid. The dialog is shifted by 10 and 150 pixels and drawn at 60% opacity.
				if (!mAdapter.isEmpty()) {
					new Thread(getLightsDevState).start();
					LinearLayout linearLayoutMain_light = new LinearLayout(MonitorSlideControl.this);
					linearLayoutMain_light.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
					GridView gridView_light = new GridView(MonitorSlideControl.this);
					gridView_light.setNumColumns(2);
					gridView_light.setAdapter(mAdapter);
					gridView_light.setOnItemClickListener(itemClickListener);
					linearLayoutMain_light.addView(gridView_light);
					AlertDialog dialog = new AlertDialog.Builder(MonitorSlideControl.this).setView(linearLayoutMain_light).create();
					Window w = dialog.getWindow();
					WindowManager.LayoutParams lp = w.getAttributes();
					lp.x = 10; // 新位置X坐标
					lp.y = 150; // 新位置Y坐标
					lp.alpha = 0.6f;
					w.setAttributes(lp);
					dialog.show();
				} else {
					Toast.makeText(MonitorSlideControl.this, "该房间内没有改这个设备", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_condition:
				// The curtain dialog sends no state query and attaches no item listener here; it
				// only shows the room's curtains through curtainAdapter.
				if (!curtainAdapter.isEmpty()) {
					LinearLayout linearLayoutMain_condition = new LinearLayout(MonitorSlideControl.this);
					linearLayoutMain_condition.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
					ListView curtainListView = new ListView(MonitorSlideControl.this);
					curtainListView.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
					curtainListView.setFadingEdgeLength(0);
					curtainListView.setCacheColorHint(0);
					curtainListView.setAdapter(curtainAdapter);
					linearLayoutMain_condition.addView(curtainListView);
					AlertDialog condition_dialog = new AlertDialog.Builder(MonitorSlideControl.this).setView(linearLayoutMain_condition).create();
					Window w = condition_dialog.getWindow();
					WindowManager.LayoutParams lp = w.getAttributes();
					lp.x = 10; // 新位置X坐标
					lp.y = 150; // 新位置Y坐标
					lp.alpha = 0.6f;
					w.setAttributes(lp);
					condition_dialog.show();
				} else {
					Toast.makeText(MonitorSlideControl.this, "该房间内没有改这个设备", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_electrical:
				// As with the lights, plug states are queried on a separate thread, and replies
				// refresh the list through MSG_WHAT_PLUGS_STATE_CHANGED.
				if (!mPlugAdapter.isEmpty()) {
					new Thread(getPlugsDevState).start();
					LinearLayout linearLayoutMain_plug = new LinearLayout(MonitorSlideControl.this);
					linearLayoutMain_plug.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));

					ListView pluglListView = new ListView(MonitorSlideControl.this);
					pluglListView.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
					pluglListView.setAdapter(mPlugAdapter);
					pluglListView.setOnItemClickListener(plugItemOnClickListener);
					pluglListView.setFadingEdgeLength(0);
					pluglListView.setCacheColorHint(0);
					linearLayoutMain_plug.addView(pluglListView);
					AlertDialog dialog_plug = new AlertDialog.Builder(MonitorSlideControl.this).setView(linearLayoutMain_plug).create();
					Window w = dialog_plug.getWindow();
					WindowManager.LayoutParams lp = w.getAttributes();
					lp.x = 10; // 新位置X坐标
					lp.y = 150; // 新位置Y坐标
					lp.alpha = 0.6f;
					w.setAttributes(lp);
					dialog_plug.show();
				} else {
					Toast.makeText(MonitorSlideControl.this, "该房间内没有改这个设备", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_scene:
				// Each tap builds a new scene adapter, so the emptiness test and the dialog both
				// use the freshly built list.
				getScene();
				if (!sceneListApapter.isEmpty()) {
					LinearLayout linearLayoutMain_scence = new LinearLayout(MonitorSlideControl.this);
					linearLayoutMain_scence.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));

					ListView sceneListView = new ListView(MonitorSlideControl.this);
					sceneListView.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
					sceneListView.setAdapter(sceneListApapter);
					sceneListView.setOnItemClickListener(sceneItemOnClickListener);
					sceneListView.setFadingEdgeLength(0);
					sceneListView.setCacheColorHint(0);
					linearLayoutMain_scence.addView(sceneListView);
					AlertDialog dialog_scence = new AlertDialog.Builder(MonitorSlideControl.this).setView(linearLayoutMain_scence).create();
					Window w = dialog_scence.getWindow();
					WindowManager.LayoutParams lp = w.getAttributes();
					lp.x = 10; // 新位置X坐标
					lp.y = 150; // 新位置Y坐标
					lp.alpha = 0.6f;
					w.setAttributes(lp);
					dialog_scence.show();
				} else {
					Toast.makeText(MonitorSlideControl.this, "该房间内没有改这个设备", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.other:
					// Opens Main and closes this page; header_back only closes it.
					Intent backhome_intent = new Intent(MonitorSlideControl.this,Main.class);
					startActivity(backhome_intent);
					finish();
				break;
			case R.id.header_back:
				finish();
				break;
			case R.id.monitor_btn_capture:
				// Only sets a flag on the player; the snapshot itself is taken by PlayerCore.
				if (playerCore != null) {
					playerCore.setIsSnapPicture();
				}
				break;
			case R.id.ib_video_up:
				currentMonitor.ipCamSendPtzCommand(DevHisIPCamera.DIRECT_UP);
				break;
			case R.id.ib_video_right:
				currentMonitor.ipCamSendPtzCommand(DevHisIPCamera.DIRECT_RIGHT);
				break;
			case R.id.ib_video_left:
				currentMonitor.ipCamSendPtzCommand(DevHisIPCamera.DIRECT_LEFT);
				break;
			case R.id.ib_video_down:
				currentMonitor.ipCamSendPtzCommand(DevHisIPCamera.DIRECT_DOWN);
				break;
			// A short press moves the camera to the stored preset; see longClickListener for
			// storing one.
			case R.id.btn_1:
				currentMonitor.ipCamSendGotoPresetCMD(1);
				break;
			case R.id.btn_2:
				currentMonitor.ipCamSendGotoPresetCMD(2);
				break;
			case R.id.btn_3:
				currentMonitor.ipCamSendGotoPresetCMD(3);
				break;
			case R.id.btn_4:
				currentMonitor.ipCamSendGotoPresetCMD(4);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Queries every light in the full list, not only those in the current room. Results arrive
	 * later as LONET_RESP_EDVSTATE messages, not as return values.
	 */
	private Runnable getLightsDevState = new Runnable() {
		
		@Override
		public void run() {
			for (int i = 0, size = devSwitchLights.size(); i < size; i++) {
				devSwitchLights.get(i).getDevState();
			} 
		}
	};
	
	/**
	 * Same pattern as getLightsDevState, for every plug.
	 */
	private Runnable getPlugsDevState = new Runnable() {
		
		@Override
		public void run() {
			for (int i = 0, plugsize = plugs.size(); i < plugsize; i++) {
				plugs.get(i).getDevState();
			} 
		}
	};
	
	/**
	 * Toggles a light: a power state of 0 sends 1, and any other value sends 0. The local object
	 * is not changed here; its state is updated when the device state reply reaches getMessage.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DevSwitchLight item = mAdapter.getItem(position);
			int newState = item.getPowerState() == 0 ? 1 : 0;
			Client.getInstance().sendComOperateDevice(item.getDeviceID(), newState);
		}
	};
	
	/**
	 * Sends the scene command, then records the tapped position in the adapter and redraws the
	 * list.
	 */
	private AdapterView.OnItemClickListener sceneItemOnClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SingleScenes item = sceneListApapter.getItem(position);
			Client.getInstance().sendSceneControlCMD(item.getScenesId());
			sceneListApapter.setPos(position);
			sceneListApapter.notifyDataSetChanged();
		}
	};

	/**
	 * Same toggle rule as the lights, using the plug state.
	 */
	private AdapterView.OnItemClickListener plugItemOnClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DevPlug item = mPlugAdapter.getItem(position);
			int newState = item.getPlugState() == 0 ? 1 : 0;
			Client.getInstance().sendComOperateDevice(item.getDeviceID(), newState);
		}
	};
	
	/**
	 * Turns drags on the video into pan/tilt commands using a 30-pixel threshold. After each
	 * command the anchor moves to the current point, so a long drag sends one command per 30
	 * pixels. Horizontal movement is tested first: a drag of +40 in x and +50 in y sends only
	 * RIGHT. Positive y is downward on screen, so it maps to DOWN.
	 */
	private View.OnTouchListener ptzTouchMoveListener = new View.OnTouchListener() {
		private float mPosX;
		private float mPosY;
		private float mCurrentPosX;
		private float mCurrentPosY;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_DOWN sets the anchor. Returning true for every event keeps the move events of
			// the gesture coming to this listener.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mPosX = event.getX();
				mPosY = event.getY();
			}

			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				mCurrentPosX = event.getX() - mPosX;
				mCurrentPosY = event.getY() - mPosY;
				
				if (mCurrentPosX > 30.0) {
					mPosX = event.getX();
					mPosY = event.getY();
					currentMonitor.ipCamSendPtzCommand(DevHisIPCamera.DIRECT_RIGHT);
				} else if (mCurrentPosX < -30.0) {
					mPosX = event.getX();
					mPosY = event.getY();
					currentMonitor.ipCamSendPtzCommand(DevHisIPCamera.DIRECT_LEFT);
				} else if (mCurrentPosY > 30.0) {
					mPosX = event.getX();
					mPosY = event.getY();
					currentMonitor.ipCamSendPtzCommand(DevHisIPCamera.DIRECT_DOWN);
				} else if (mCurrentPosY < -30.0) {
					mPosX = event.getX();
					mPosY = event.getY();
					currentMonitor.ipCamSendPtzCommand(DevHisIPCamera.DIRECT_UP);
				} 
				
			}

			return true;
		}
	};
	
	/**
	 * Hands the current camera object to the full-screen page as an intent extra, which the
	 * putExtra overloads allow only for Serializable or Parcelable types.
	 */
	View.OnClickListener clickFullScreenOrBack = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MonitorSlideControl.this, MonitorFullScreenShow.class);
			intent.putExtra("currentMonitor", currentMonitor);
			startActivity(intent);
		}
	};

	/**
	 * Lists the extra cameras as "room name" over "device name". It inflates a new view for each
	 * row instead of reusing convertView, and the cast assumes the row layout's root is a
	 * TextView, as with simple_expandable_list_item_1.
	 */
	public class MoreMonitorArrayAdapter extends ArrayAdapter<DevHisIPCamera> {
		
		LayoutInflater mInflater;
		private int resourceId;
		
		public MoreMonitorArrayAdapter(Context context, int textViewResourceId,
				List<DevHisIPCamera> objects) {
			super(context, textViewResourceId, objects);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resourceId = textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DevHisIPCamera monitor = getItem(position);
			TextView tView = (TextView) mInflater.inflate(resourceId, parent, false);
			tView.setText(monitor.getParentName() + "\n" + monitor.getDeviceName());
			return tView;
		}
	}
	
	/**
	 * After a relogin, the stream is restarted one second later through MSG_WHAT_UI_RELOGINED; the
	 * handler skips the restart while the page is in the background.
	 */
	@Override
	public void uiClientRelogined() {
		mHeadText.setText("摄像头");
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_WHAT_UI_RELOGINED);
			}
		}, 1000);
	}
	
	/**
	 * A new PlayerCore is created for each request. The camera's reply then goes through
	 * getMessage's header branch, which starts playback. The progress dialog is shown only when it
	 * exists and this activity is the root of its task.
	 */
	private void currentMonitorGetVideo() {
		playerCore = null;
		playerCore = new PlayerCore(this, mVideoView);
		currentMonitor.ipCamGetVideo();
		
		if (videoGetProgressDialog != null && isTaskRoot()) {
			videoGetProgressDialog.show();
		}
	}
	
	/**
	 * Tears down everything tied to the current camera: the player, the last frame, the camera's
	 * stream, recording and playback, the progress dialog and both flags. Callers run it before
	 * changing currentMonitor so that the stop reaches the old camera.
	 */
	private void currentMonitorStopVideo() {
		playerCore.release();
		mVideoView.setImageBitmap(null);
		currentMonitor.ipCamStopVideo();
		mRecordConn.stopRecord();
		mAudioConn.stop();
		dismissProgressDialog();
		isPlayingAudio = false;
		isTalkingBack = false;
	}
	
	/**
	 * The room is the parent UI phase of the camera's node. Lights, curtains and plugs are all
	 * filtered to that room.
	 */
	private void changeMonitorUI() {
		UIPhase room = currentMonitor.getUIphase().getParentUIPhase();
		doSelectRoom(room);
		getRoom_Curtain(room);
		getRoom_Plug(room);
	}
	
	/**
	 * Extends the base room selection by narrowing the light adapter to the room. devSwitchLights
	 * itself keeps every light, so state replies for lights in other rooms still find their
	 * object.
	 */
	@Override
	public void doSelectRoom(UIPhase room) {
		super.doSelectRoom(room);
		mAdapter.setData(getDeviceFromRoom(room, devSwitchLights));
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Handles three response types: device state, video request result, and stream packets. UI
	 * changes go to the handler instead of touching views directly.
	 */
	@Override
	public void getMessage(TranObject msg) {
		if (msg != null) {
			switch (msg.getType()) {
			case Constants.BinTranInfo.LONET_RESP_EDVSTATE:
				 DevGetState devGetState = new DevGetState(msg.getBytes());
				 int devId = devGetState.getDevID();
				 // The first parameter is the new power or plug value and the second is the online
				 // state.
				 int value = devGetState.getParm()[0];
				 int devState = devGetState.getParm()[1];
				 // a matching light ends the search; plugs are only checked otherwise
				 findState: {
					 for (int i = 0, size = devSwitchLights.size(); i < size; i++) {
						 DevSwitchLight light = devSwitchLights.get(i);
						 if (light.getDeviceID() == devId) {
							 light.setPowerState(value);
							 light.setOnlineState(devState);
							 handler.sendEmptyMessage(MSG_WHAT_LIGHT_STATE_CHANGED);
							 break findState;
						 }
					 }
					 for (int i = 0, size = plugs.size(); i < size; i++) {
						 DevPlug plug = plugs.get(i);
						 if (plug.getDeviceID() == devId) {
							 plug.setPlugState(value);
							 plug.setOnlineState(devState);
							 handler.sendEmptyMessage(MSG_WHAT_PLUGS_STATE_CHANGED);
							 // Leaves only the plug loop, after the first plug whose id matches.
							 break;
						 }
					 }
				 }
				 break;
				
			case Constants.BinTranInfo.LONET_RESP_GETVIDEO:
			{
				// The first payload byte is the response code. Only the three codes below are
				// forwarded, and each one is sent as its own message "what".
				int resp =  msg.getBytes()[0];
				mLogger.debug("video resp code is {}", resp);
				switch (resp) {
					case Constants.VideoRespCode.RESP_CODE_IPC_CONN_ERROR:
					case Constants.VideoRespCode.RESP_CODE_IPC_TALK_INIT_OK:
					case Constants.VideoRespCode.RESP_CODE_IPC_TALK_INIT_ERROR:
						handler.sendEmptyMessage(resp);
						break;
	
					default:
						break;
				}
				break;
			}
			case Constants.BinTranInfo.LONET_RESP_AVPACK:
			{
				byte[] b = msg.getBytes();
				short nal = msg.getNalHead();
				// Packets are routed by their NAL head value: two values are passed to the player
				// as video, one carries audio payloads, and one carries a text header. Video data
				// is dropped while no player exists.
				if (nal == -32672 || nal == -32544) {
					if (playerCore != null) {
						playerCore.setVideoData(b);
					}
				} else if (nal == -32671) {
					// Audio packets start with a 24-byte header that is skipped, and anything
					// shorter is ignored. A 172-byte packet leaves a 148-byte payload.
					if (b == null || b.length < 24) {
						break;
					}
					byte[] oriBuff = Arrays.copyOfRange(b, 24, b.length);
					if (currentMonitor.ipCamGetAudioFormat() == DevHisIPCamera.AUDIO_FORMAT_G726) {
						DecG726.g726_decode(oriBuff, oriBuff.length, G726OutBuf, G726OutBufLen);
						mAudioConn.addData(currentMonitor.ipCamGetType(), G726OutBuf, (int)G726OutBufLen[0]);
					} else if (oriBuff.length >= 12) {
						short[] outBuff = new short[oriBuff.length - 12];
						G711.alaw2linear(oriBuff, outBuff, outBuff.length);
						mAudioConn.addData(currentMonitor.ipCamGetType(), outBuff, outBuff.length);
					}
					
				} else if (nal == -32640) {
					// The header is accepted only if it begins with the "HTTP/1.1 200" status
					// line. The second line is split on ':' and the trimmed text after the first
					// colon is taken as the host.
					String http_str = NetDataTypeTransform.bytesToString(b);
					if (http_str.startsWith("HTTP/1.1 200")) {
						String[] http_li = http_str.split("\r\n");
						if (http_li.length < 2) {
							break;
						}
						String[] hostParts = http_li[1].split(":");
						if (hostParts.length < 2) {
							break;
						}
						String host = hostParts[1].trim();
						// If the player is already playing this host, the header is ignored;
						// otherwise the frame size is read and playback is started.
						boolean isPlay = playerCore.isEqualHost(host);
						if (!isPlay) {
							// The text after the first "m=" is split on '/', and fields 2 and 3
							// are the width and height. For "m=video 96 H264/90000/1280/720" the
							// fields are "video 96 H264", "90000", "1280" and "720", giving
							// 1280×720. A non-numeric size abandons this packet.
							String[] mediaParts = http_str.split("m=");
							if (mediaParts.length < 2) {
								break;
							}
							String[] datas = mediaParts[1].split("/");
							if (datas.length >= 4) {
								String sWidth = datas[2].trim();
								String sHeight = datas[3].trim();
								int width;
								int height;
								try {
									width = Integer.parseInt(sWidth);
									height = Integer.parseInt(sHeight);
								} catch (NumberFormatException e) {
									e.printStackTrace();
									break;
								}
								
								// 音频格式设置
								if (http_str.contains("G711a")) {
									currentMonitor.ipCamSetAudioFormat(DevHisIPCamera.AuDIO_FORMAT_G711a);
								} else {
									currentMonitor.ipCamSetAudioFormat(DevHisIPCamera.AUDIO_FORMAT_G726);
								}
								// Width and height travel in arg1 and arg2 so that the handler
								// starts the player.
								Message message = handler.obtainMessage();
								message.what = MSG_WHAT_START_PLAY_VIDEO;
								message.arg1 = width;
								message.arg2 = height;
								message.sendToTarget();
								mLogger.info("start play video width is {}, height is {}", width, height);
							}
						}
					} else {
						mLogger.debug("Not begin with HTTP/1.1 200 Ok");
						// Any other status line is reported through MSG_WHAT_ERROR_NOT_200, which
						// also dismisses the progress dialog.
						Message message = handler.obtainMessage();
						message.what = MSG_WHAT_ERROR_NOT_200;
						mLogger.warn("Video get from Camera error, not 200");
						message.sendToTarget();
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Narrows the curtain adapter to the room; the full curtain list stays unchanged.
	 */
	private void getRoom_Curtain(UIPhase room) {
		List<DeviceCurtain> curtainlist = getDeviceFromRoom(room, curtains);
		curtainAdapter.setData(curtainlist);
		curtainAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Narrows the plug adapter to the room; the full plugs list stays unchanged, so getMessage can
	 * still match any plug id.
	 */
	private void getRoom_Plug(UIPhase room) {
		List<DevPlug> devicePlugList = getDeviceFromRoom(room, plugs);
		mPlugAdapter.setData(devicePlugList);
		mPlugAdapter.notifyDataSetChanged();
	}
	
	private void getScene() {
		sceneListApapter = new SceneListApapter(this);
	}

	/**
	 * Wraps each UI tree node of the given type codes in a device object, keeping database order;
	 * the first camera becomes current. It runs after initView because it writes to the camera
	 * buttons. With one camera the other buttons are hidden; with two or three each button shows
	 * one camera; with more, "more" opens a list of cameras from index 2 on. For example, five
	 * cameras gives two buttons plus a list of three.
	 */
	private void initData() {
		devSwitchLights = new ArrayList<DevSwitchLight>();
		databaseUITree = DatabaseUITree.getInstance();
		List<UIPhase> monitorList = databaseUITree.findDevicesByType(76);
		mMonitorList = new LinkedList<DevHisIPCamera>();
		for (UIPhase m : monitorList) {
			DevHisIPCamera ipCamera = new DevHisIPCamera();
			ipCamera.setUIphase(m);
			mMonitorList.add(ipCamera);
		}
		
		if (monitorList != null && monitorList.size() > 0) {
			currentMonitor = mMonitorList.get(0);
		}
		
		List<UIPhase> list = databaseUITree.findDevicesByType(61);
		for (int i = 0, size = list.size(); i < size; i++) {
			DevSwitchLight devSwitchLight = new DevSwitchLight();
			devSwitchLight.setUIphase(list.get(i));
			devSwitchLights.add(devSwitchLight);
		}
		mAdapter = new ItemLightAdapter(this, devSwitchLights);
		
		curtains = new ArrayList<DeviceCurtain>();
		List<UIPhase> curtainList = databaseUITree.findDevicesByTypes(32, 36);
		for (int i = 0, size = curtainList.size(); i < size; i++) {
			DeviceCurtain curtain = new DeviceCurtain();
			curtain.setUIphase(curtainList.get(i));
			curtains.add(curtain);
		}
		curtainAdapter = new ItemCurtainAdapter(this, curtains);
		
		plugs = new ArrayList<DevPlug>();
		List<UIPhase> pulglist = databaseUITree.findDevicesByType(93);
		for (int i = 0, size = pulglist.size(); i < size; i++) {
			DevPlug plug = new DevPlug();
			plug.setUIphase(pulglist.get(i));
			plugs.add(plug);
		}
		mPlugAdapter = new ItemPlugAdapter(this, plugs);
		
		List<UIPhase> rightUIPhaseList = new ArrayList<UIPhase>();
		List<String> rightList = new ArrayList<String>();
		int monitorNum = mMonitorList.size();
		
		// The first button starts highlighted because currentMonitor is camera 0; this matches the
		// background test in chooseMonitorBtnClickListener.
		firstMonitorBtn.setBackgroundResource(R.drawable.btn_type_choose_bg_press);
		firstMonitorBtn.setText(currentMonitor.getParentName() + "\n" + currentMonitor.getDeviceName());
		mLogger.debug("monitorNum is {}", monitorNum);
		switch (monitorNum) {
		case 1:
			secondMonitorBtn.setVisibility(View.GONE);
			moreMonitorBtn.setVisibility(View.GONE);
			break;
		case 2:
			secondMonitorBtn.setText(mMonitorList.get(1).getParentName() + "\n" + mMonitorList.get(1).getDeviceName());
			moreMonitorBtn.setVisibility(View.GONE);
			btnForMonitor.put(firstMonitorBtn, mMonitorList.get(0));
			btnForMonitor.put(secondMonitorBtn, mMonitorList.get(1));
			break;
		case 3:
			secondMonitorBtn.setText(mMonitorList.get(1).getParentName() + "\n" + mMonitorList.get(1).getDeviceName());
			moreMonitorBtn.setText(mMonitorList.get(2).getParentName() + "\n" + mMonitorList.get(2).getDeviceName());
			moreMonitorBtn.setOnClickListener(chooseMonitorBtnClickListener);
			btnForMonitor.put(firstMonitorBtn, mMonitorList.get(0));
			btnForMonitor.put(secondMonitorBtn, mMonitorList.get(1));
			btnForMonitor.put(moreMonitorBtn, mMonitorList.get(2));
			break;
		default:
			moreMonitorBtn.setText("更多\n地方");
			moreMonitorList = new ArrayList<DevHisIPCamera>();
			for (int i = 2; i < monitorNum; i++) {
				moreMonitorList.add(mMonitorList.get(i));
			}
			secondMonitorBtn.setText(mMonitorList.get(1).getParentName() + "\n" + mMonitorList.get(1).getDeviceName());
			moreMonitorBtn.setVisibility(View.VISIBLE);
			moreMonitorBtn.setOnClickListener(chooseMonitorBtnClickListener);
			btnForMonitor.put(firstMonitorBtn, mMonitorList.get(0));
			btnForMonitor.put(secondMonitorBtn, mMonitorList.get(1));
			break;
		}
		// Runs last because it needs every adapter built above and the current camera set.
		changeMonitorUI();
		
	}

	/**
	 * The video view's height is set to a 16:9 ratio of the screen width using integer division: a
	 * width of 1080 gives 1080 × 720 / 1280 = 607. The PlayerCore made here is replaced on each
	 * stream request.
	 */
	private void initVideo() {
		mVideoView = (ImageView) this.findViewById(R.id.rl_monitor);
		
		int videoHeight = screenWidth * 720 / 1280;
		mLogger.debug("videoHeight is = {}", videoHeight);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
		params.height = videoHeight;
		
		mVideoView.setOnTouchListener(ptzTouchMoveListener);
		mVideoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mVideoView.setBackgroundColor(Color.BLACK);
		mVideoView.setLayoutParams(params);
		playerCore = new PlayerCore(this, mVideoView);
	}

	private void initView() {
		mHeadText.setText("摄像头");
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadLeft.setOnClickListener(clickListener);
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(clickListener);
		
		relativeLayout = (RelativeLayout) findViewById(R.id.monitor_layout);
		// -1 keeps the layout's own background; any other value indexes Constants.resIds.
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		if(bg_position != -1){
			relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		}
		
		moreMonitorBtn = (Button) findViewById(R.id.moreMonitorBtn);
		
		firstMonitorBtn = (Button) findViewById(R.id.firstMonitorBtn);
		firstMonitorBtn.setOnClickListener(chooseMonitorBtnClickListener);
		secondMonitorBtn = (Button) findViewById(R.id.secondMonitorBtn);
		secondMonitorBtn.setOnClickListener(chooseMonitorBtnClickListener);
		
		Button monitoBtnCapture = (Button) findViewById(R.id.monitor_btn_capture);
		monitoBtnCapture.setOnClickListener(clickListener);
		
		Button monitorBtnMute = (Button) findViewById(R.id.monitor_btn_mute);
		monitorBtnMute.setOnClickListener(monitorBtnMuteClickListener);
		
		Button monitorBtnTalkback = (Button) findViewById(R.id.monitor_btn_talk_back);
		monitorBtnTalkback.setOnClickListener(monitorBtnTalkbackClickListener);
		
		iv_light = (ImageView) findViewById(R.id.iv_light);
		iv_light.setOnClickListener(clickListener);
		iv_condition = (ImageView) findViewById(R.id.iv_condition);
		iv_condition.setOnClickListener(clickListener);
		iv_electrical = (ImageView) findViewById(R.id.iv_electrical);
		iv_electrical.setOnClickListener(clickListener);
		iv_scene = (ImageView) findViewById(R.id.iv_scene);
		iv_scene.setOnClickListener(clickListener);

		presetBtn_1 = (Button) findViewById(R.id.btn_1);
		presetBtn_1.setOnClickListener(clickListener);
		presetBtn_1.setOnLongClickListener(longClickListener);
		presetBtn_2 = (Button) findViewById(R.id.btn_2);
		presetBtn_2.setOnClickListener(clickListener);
		presetBtn_2.setOnLongClickListener(longClickListener);
		presetBtn_3 = (Button) findViewById(R.id.btn_3);
		presetBtn_3.setOnClickListener(clickListener);
		presetBtn_3.setOnLongClickListener(longClickListener);
		presetBtn_4 = (Button) findViewById(R.id.btn_4);
		presetBtn_4.setOnClickListener(clickListener);
		presetBtn_4.setOnLongClickListener(longClickListener);
		
		imageBtnUp = (ImageView) findViewById(R.id.ib_video_up);
		imageBtnUp.setOnClickListener(clickListener);
		imageBtnDown = (ImageView) findViewById(R.id.ib_video_down);
		imageBtnDown.setOnClickListener(clickListener);
		imageBtnLeft = (ImageView) findViewById(R.id.ib_video_left);
		imageBtnLeft.setOnClickListener(clickListener);
		imageBtnRight = (ImageView) findViewById(R.id.ib_video_right);
		imageBtnRight.setOnClickListener(clickListener);
		
		setFullScreenImageView = (ImageView) findViewById(R.id.setfullScreen);
		setFullScreenImageView.setOnClickListener(clickFullScreenOrBack);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class runs with the content view
		// already in place.
		setContentView(R.layout.monitor_slide_activity);
		super.onCreate(savedInstanceState);	
		
		// Keeps the screen on while the video page is showing.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 获取屏幕的尺寸
		Point size = new Point();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getSize(size);

		screenWidth = size.x;

		screenHeight = size.y;
		mLogger.debug("screenWidth is = {}", screenWidth);
		mLogger.debug("screenHeight is = {}", screenHeight);
		
		// View setup, then data that writes into those views, then the dialog and video view. The
		// stream is not requested here; onResume starts it.
		initView();
		initData();
		
		initProgressDialog();
		initVideo();
		
	}

	/**
	 * Posted by onResume and removed in onPause and onDestroy, so only one delayed start is
	 * pending at a time.
	 */
	Runnable getVideoLater = new Runnable() {
		
		@Override
		public void run() {
			currentMonitorGetVideo();
		}
	};
	
	@Override
	protected void onDestroy() {
		mLogger.debug("Video Page onDestroy");
		
		// Sends a stop to every camera in the list, not only the current one, before releasing the
		// recorder, audio and player.
		for (DevHisIPCamera monitor : mMonitorList) {
			monitor.ipCamStopVideo();
		}
		
		dismissProgressDialog();
		mRecordConn.stopRecord();
		mRecordConn.releaseRecorder();
		mAudioConn.stop();
		playerCore.release();
		currentMonitor.ipCamSendStopTalkBack();
		handler.removeCallbacks(getVideoLater);
		finish();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		mLogger.debug("Video Page onPause");
		// Pausing always stops the stream, and onResume starts it again after a delay; a delayed
		// start still pending is dropped, so it cannot open a stream while the page is away.
		handler.removeCallbacks(getVideoLater);
		currentMonitorStopVideo();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mLogger.debug("Video Page onResume");
		// Waits 500 ms before requesting video; onPause cancels the request if the page leaves
		// first.
		handler.postDelayed(getVideoLater, 500);
		super.onResume();
	}
	
	/**
	 * Runs every UI reaction to replies from getMessage. A message that arrives after the activity
	 * has been collected finds a null reference and is ignored.
	 */
	static class MonitorSlideControlHandler extends Handler {
		WeakReference<MonitorSlideControl> mMonitorSlideControl;
		
		MonitorSlideControlHandler(MonitorSlideControl clazz) {
			mMonitorSlideControl = new WeakReference<MonitorSlideControl>(clazz);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MonitorSlideControl theMonitorSlideControl = mMonitorSlideControl.get();
			
			if (theMonitorSlideControl != null) {
				switch (msg.what) {
				case Constants.VideoRespCode.RESP_CODE_IPC_CONN_ERROR:
					Utils.showInfo(theMonitorSlideControl, "连接摄像头错误，请检查摄像头设置");
					break;
					
				case Constants.VideoRespCode.RESP_CODE_IPC_TALK_INIT_OK:
					// The flag is set before recording starts, so the first recorded chunks
					// already pass the check in AudioRecordData.
					theMonitorSlideControl.isTalkingBack = true;
					theMonitorSlideControl.currentMonitor.ipCamSendStartTalkBack();
					theMonitorSlideControl.mRecordConn.StartRecord(theMonitorSlideControl.currentMonitor.ipCamGetType(), theMonitorSlideControl);
					Button button = (Button) theMonitorSlideControl.findViewById(R.id.monitor_btn_talk_back);
					button.setBackgroundResource(R.drawable.monitor_talk_back);
					break;

				case MSG_WHAT_ERROR_NOT_200:
					Utils.showInfo(theMonitorSlideControl, "视频获取错误");
					theMonitorSlideControl.dismissProgressDialog();
					break;
					
				case MSG_WHAT_START_PLAY_VIDEO:
					try {
						// Starts decoding at the size parsed from the stream header. Any of the
						// three exceptions dismisses the progress dialog and reports a video
						// error.
						theMonitorSlideControl.playerCore.play(msg.arg1, msg.arg2);
						theMonitorSlideControl.dismissProgressDialog();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						theMonitorSlideControl.dismissProgressDialog();
						Utils.showInfo(theMonitorSlideControl, "视频获取错误");
					} catch (IllegalStateException e) {
						e.printStackTrace();
						theMonitorSlideControl.dismissProgressDialog();
						Utils.showInfo(theMonitorSlideControl, "视频获取错误");
					} catch (IOException e) {
						e.printStackTrace();
						theMonitorSlideControl.dismissProgressDialog();
						Utils.showInfo(theMonitorSlideControl, "视频获取错误");
					}
					break;
					
				case MSG_WHAT_PLUGS_STATE_CHANGED:
					theMonitorSlideControl.mPlugAdapter.notifyDataSetChanged();
					break;
					
				case MSG_WHAT_LIGHT_STATE_CHANGED:
					theMonitorSlideControl.mAdapter.notifyDataSetChanged();
					break;
					
				case MSG_WHAT_UI_RELOGINED:
					// Restarts the stream after a relogin, stopping first so the old player and
					// camera stream are released, but only while the page is in the foreground.
					if (!theMonitorSlideControl.isRunInBackground()) {
						theMonitorSlideControl.currentMonitorStopVideo();
						theMonitorSlideControl.currentMonitorGetVideo();
					}
					break;

				default:
					break;
				}
			}
		}
	}

}
