/*
 * Registers a scanned device under a chosen floor and room, shows a control view for each device
 * the server reports, and saves name and room changes. A scan returns in onActivityResult. For
 * cameras, showDialog first collects login fields. A LoadingDialog then runs
 * dialogExecute.execute, which sends the add or save request. Replies reach getMessage only while
 * isReceive is true; it fills uiLists and posts what codes 0–3, which handleMessage turns into
 * updateView, error messages, state updates or the final databaseUITree.addDevices. uiLists and
 * mlayout share indexes, and isSave switches both execute and getMessage between adding and
 * saving.
 */
package com.lo.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo.app.AppConfig;
import com.lo.client.Client;
import com.lo.client.ISocketSend;
import com.lo.client.ISocketSendImpl;
import com.lo.devices.DevHisIPCamera;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.ffmpeg.PlayerCore;
import com.lo.struct.DevCmd;
import com.lo.struct.DevGetState;
import com.lo.struct.DevInfo;
import com.lo.struct.DevParm;
import com.lo.struct.GetVideo;
import com.lo.struct.IRCommand;
import com.lo.struct.VideoDirection;
import com.lo.util.Constants;
import com.lo.util.LoadingDialog;
import com.lo.util.LoadingDialogExecute;
import com.lo.util.NetDataTypeTransform;
import com.lo.util.Utils;
import com.lo.views.DropDownListPop;
import com.lo.views.DropDownListPop.onItemChangeListenner;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 设备管理页面
 */
public class DeviceManagerActivity extends LeadonActivity implements
		OnClickListener {
	/** 楼层 */
	private Button mSelFloor;
	/** 房间/区域/场景 */
	private Button mSelRoom;
	/** 扫描 */
	private Button mScan;
	/** 保存 */
	private Button mSave;
	/** 取消 */
	private Button mCancal;
	/** 设备名称，根据扫描返回的结果进行编辑 */
	private EditText mDevName;
	/** 设备，二维码扫描 */
	private EditText mDevId;
	/** 下方布局，在扫描到有效设备可见 */
	private LinearLayout mBottomLayout;

	/** 楼层列表 */
	private List<UIPhase> floors;

	/**
	 * Root layout whose background onCreate sets from AppConfig's background index; -1 leaves the
	 * layout's own background.
	 */
	private RelativeLayout relativeLayout;

	/** 承载各设备布局的容器 */
	private LinearLayout mFrameLayout;

	/**
	 * 服务器时返回信息
	 */
	private List<UIPhase> uiLists = new ArrayList<UIPhase>();
	/**
	 * 渲染区域
	 */
	private BaseLayout[] mlayout;

	/** 选择的楼层 */
	private UIPhase mFloor;
	/** 选择的房间 */
	private UIPhase mRoom;

	/** 是否可以接受消息 */
	private volatile boolean isReceive;

	/** 记录添加了哪些设备 */
	private HashMap<Integer, Boolean> flag = new HashMap<Integer, Boolean>();

	/**
	 * Camera login fields filled by showDialog's OK button; execute requires all four only when
	 * isMonitor is set and otherwise sends empty strings in their place.
	 */
	private String name;
	private String password;
	private String ip;
	private String port;
	/**
	 * True from a Save click until handleMessage case 3; it makes execute send updates instead of
	 * an add, and makes getMessage read LIVEDEV replies as save confirmations rather than new
	 * devices.
	 */
	private boolean isSave;
	private boolean isSaveAlready = false;

	/**
	 * Set from the scanned code by isMonitorDevice; decides whether the login dialog is shown and
	 * whether login fields are checked and sent.
	 */
	private boolean isMonitor;

	/**
	 * Created anew for each scan around dialogExecute; Save reruns the last one and does nothing
	 * while it is null. getMessage also posts through it, so it must exist before replies arrive.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * 跟服务器交互执行的动作
	 */
	final LoadingDialogExecute dialogExecute = new LoadingDialogExecute() {

		// Opens isReceive so getMessage accepts replies, checks room, code and camera fields, then
		// sends either one add request or, when isSave is set, a save command followed by an
		// update for each changed layout. Every rejected input posts what 1 instead of sending.
		@Override
		public void execute() {
			isReceive = true;


			// No room selected: what 1 with arg1 1 shows the room-not-found text; any other what 1
			// shows the add-failed text.
			if (mRoom == null) {
				Message message = new Message();
				message.what =1;
				message.arg1=1;
				loadingDialog.getHandler().sendMessage(message);
				return;
			}


			String deviceName = mDevName.getText().toString();
			String deviceId = mDevId.getText().toString();
			String deviceUserName= name;//用户名
			String devicePassword=password;//密码
			String devicefIp=ip;//IP
			String devicePort=port;//端口


			int parentDevId = mRoom.getDevID();

			// A room with id 0 or an empty code posts a plain what 1, so the add-failed text is
			// shown and nothing is sent.
			if(parentDevId==0 || TextUtils.isEmpty(deviceId))
			{
				loadingDialog.getHandler().sendEmptyMessage(1);
				return;
			}
			else
			{
				if(isMonitor)
				{
					if(TextUtils.isEmpty(deviceUserName)||TextUtils.isEmpty(devicePassword)||TextUtils.isEmpty(devicefIp)||TextUtils.isEmpty(devicePort))
					{
						loadingDialog.getHandler().sendEmptyMessage(1);
						return;
					}
				}
			}

			// Non-camera devices go out with empty login fields, so values left over from an
			// earlier camera dialog are never sent with them.
			if(!isMonitor)
			{
				//不是监控设备置空用户信息
				deviceUserName="";
				devicePassword="";
				devicefIp="";
				devicePort="";
			}


			if (isSave) {
				Client.getInstance().sendComSaveDevice();
				// With a single layout, its name is taken from the name field; with several, each
				// keeps its own name and only the selected room is applied.
				int lengh = mlayout.length;
				for (int i = 0; i < lengh; i++) {
					if (lengh == 1) {
						mlayout[i].setPhaseName(deviceName);
					}
					mlayout[i].setParentDevId(parentDevId);

					// setPhaseName and setParentDevId set isUpdateDB only when a value actually
					// changed; only those layouts send an update, carrying the phase's id and name
					// with the shared code and login fields.
					boolean isUpdateDB = mlayout[i].isUpdateDB;
					if (isUpdateDB) {


						UIPhase phase = mlayout[i].getPhase();
						Client.getInstance().sendComUpdateDevice(
								parentDevId,
								phase.getDevID(),
								phase.getName(),
								deviceId,devicefIp,devicePort,deviceUserName,devicePassword);



					}
				}
			} else {
				// An add starts from an empty uiLists, which the LIVEDEV replies then refill one
				// device per reply.
				uiLists.clear();
				Client.getInstance().sendComAddDevice(parentDevId,
						deviceName, deviceId,devicefIp,devicePort,deviceUserName,devicePassword);
			}
		}

		// UI side of each step, chosen by what: 0 builds the device views, 1 reports failure, 2
		// gives a state reply to the layout at index arg1, 3 finishes a save. Cases 0 to 2 close
		// isReceive.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					isReceive = false;
					updateView();
					break;
				case 1:
					if (msg.arg1 == 1) {
						Utils.showInfo(DeviceManagerActivity.this, "未找到房间");

					} else {

						Utils.showInfo(DeviceManagerActivity.this, "添加失败");
					}
					isReceive = false;
					break;
				case 2:
					isReceive = false;
					// arg1 is the uiLists index matched in getMessage; mlayout has the same order
					// because updateView built it from uiLists.
					mlayout[msg.arg1].onMessage((TranObject) msg.obj);
					break;
				case 3:
					isSave = false;
					Utils.showInfo(DeviceManagerActivity.this, "保存成功");


					// Only a result of exactly one camera keeps isReceive open after saving, so
					// its video packets still reach mlayout[0]; every other result stops accepting
					// replies.
					int size = uiLists.size();
					if (size != 1 || uiLists.get(0).getDevType() != 0x4C) {
						isReceive = false;
					}

					// isSaveAlready makes a second save of the same scan skip
					// databaseUITree.addDevices. Every scan result in onActivityResult resets
					// it.
					if (!isSaveAlready) {
						isSaveAlready = true;
						databaseUITree.addDevices(uiLists);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Binds the views and preselects the first floor and that floor's first room, so a scan can be
	 * sent without using the pickers. With no floors or no rooms, mFloor or mRoom stays null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.device_manager_layout);
		super.onCreate(savedInstanceState);

		mSelFloor = (Button) findViewById(R.id.btn_sel_floor);
		mSelFloor.setOnClickListener(this);
		mSelRoom = (Button) findViewById(R.id.btn_sel_room);
		mSelRoom.setOnClickListener(this);
		mScan = (Button) findViewById(R.id.btn_scan_code);
		mScan.setOnClickListener(this);
		mSave = (Button) findViewById(R.id.btn_save);
		mSave.setOnClickListener(this);
		mCancal = (Button) findViewById(R.id.btn_cancel);
		mCancal.setOnClickListener(this);
		mScan = (Button) findViewById(R.id.btn_scan_code);
		mScan.setOnClickListener(this);
		mDevId = (EditText) findViewById(R.id.edit_device_id);
		mDevName = (EditText) findViewById(R.id.edit_device_name);

		mHeadLeft.setOnClickListener(this);
		mHeadText.setText("设备管理");

		mBottomLayout = (LinearLayout) findViewById(R.id.dev_manager_bottom_layout);
		mFrameLayout = (LinearLayout) findViewById(R.id.embed_layout);

		relativeLayout = (RelativeLayout) findViewById(R.id.rl_devicemanager);

		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		if (bg_position != -1) {
			relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		}

		floors = databaseUITree.getFloors();

		if (floors.size() > 0) {
			mFloor = floors.get(0);
			mSelFloor.setText(mFloor.getName());

			List<UIPhase> listRooms = databaseUITree.findChildrenByParent(mFloor.getDevID());
			if (listRooms.size() > 0) {
				mRoom = listRooms.get(0);
				mSelRoom.setText(mRoom.getName());
			}
		}
	}

	/**
	 * 设备编号第3、4位为4c的是监控设备
	 */
	public boolean isMonitorDevice(String uuid) {
		// Requires more than five characters, then compares characters 2 and 3 case-insensitively;
		// for example "A14C9F" yields "4C" and counts as a camera, while a four-character code
		// never does.
		return !TextUtils.isEmpty(uuid) && uuid.length() > 5
				&& uuid.substring(2, 4).equalsIgnoreCase("4c");
	}

	/**
	 * 二维码
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 0, the CaptureActivity scan started from onClick, is handled, and only
		// on RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0:

					// The scanner returns the code under the extras key "result"; an empty code
					// shows an error and starts no request.
					String result = data.getExtras().getString("result");
					if (TextUtils.isEmpty(result)) {
						Utils.showInfo(this, "扫描出错~");
					} else {
						mDevId.setText(result);

						isMonitor = isMonitorDevice(result);
						// A new scan reopens the one-time databaseUITree.addDevices step for its
						// own save.
						isSaveAlready = false;
						// Cameras wait for the login dialog before the request is sent; other
						// devices start it at once.
						if (isMonitor) {
							showDialog();
						} else {
							loadingDialog = new LoadingDialog(this, dialogExecute);
							loadingDialog.start();
						}

					}
					break;
			}
		}
	}

	private void showDialog() {
		// Builds a four-field form in code. Only the OK button stores the fields and starts a new
		// LoadingDialog, so dismissing the dialog sends nothing. Fields are not checked here;
		// execute rejects empty ones for cameras.
		Builder builder = new AlertDialog.Builder(this);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		final EditText editName = new EditText(this);
		editName.setHint("用户名");
		editName.setLayoutParams(params);
		final EditText editPassword = new EditText(this);
		editPassword.setHint("密码");
		editPassword.setLayoutParams(params);
		final EditText editIP = new EditText(this);
		editIP.setHint("IP");
		editIP.setLayoutParams(params);
		final EditText editPort = new EditText(this);
		editPort.setHint("端口");
		editPort.setLayoutParams(params);
		layout.addView(editName);
		layout.addView(editPassword);
		layout.addView(editIP);
		layout.addView(editPort);
		builder.setView(layout);
		builder.setTitle("请输入下列信息");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				name = editName.getText().toString();
				password=editPassword.getText().toString();
				ip=editIP.getText().toString();
				port=editPort.getText().toString();
				loadingDialog = new LoadingDialog(DeviceManagerActivity.this, dialogExecute);
				loadingDialog.start();
			}
		});
		builder.create().show();
	}

	/**
	 * 扫描到，并且添加设备发送响应后展示视图
	 */
	private void updateView() {
		// Runs from handleMessage case 0 after a LIVEDEV reply with flag[0] equal to 0. It adds
		// one view per uiLists entry to mFrameLayout. An empty list still shows both panels but
		// adds nothing, and a single device prefills the name field so it can be edited before
		// saving.
		mBottomLayout.setVisibility(View.VISIBLE);
		mFrameLayout.setVisibility(View.VISIBLE);

		List<UIPhase> list = uiLists;
		int size = list.size();
		if (size == 0) {
			return;
		}
		if (size == 1) {
			mDevName.setText(list.get(0).getName());
		}

		// mlayout matches uiLists in size. A type with no layout gets a TextView, and a plain
		// BaseLayout in its mlayout slot, so saving moves and renames it too.
		mlayout = new BaseLayout[size];
		for (int i = 0; i < size; i++) {
			UIPhase phase = list.get(i);
			int type = phase.getDevType();

			// Type 0x3D gets a light layout that starts with the off image until a state reply
			// changes it.
			if (type == 0x3D) {
				DeviceLightLayout layout = new DeviceLightLayout(this);

				layout.setImageView(R.drawable.light_switch_off);

				layout.setDevice(phase);
				mFrameLayout.addView(layout);

				mlayout[i] = layout;
			} else if (type == 0x20 || type == 0x24) {
				DeviceCurtainLayout layout = new DeviceCurtainLayout(this);

				layout.setImageView(R.drawable.device_curtain_shade01);

				layout.setDevice(phase);
				mFrameLayout.addView(layout);

				mlayout[i] = layout;
			} else if (type == 0x4C) {
				// The PlayerCore draws into this layout's ImageView; it must be set before any
				// packet arrives, because onMessage throws when it is null.
				DeviceMonitorLayout layout = new DeviceMonitorLayout(this);
				PlayerCore playerCore = new PlayerCore(this,
						layout.getImageView());
				layout.setPlayerCore(playerCore);

				layout.setDevice(phase);
				// In mlayout before the video is asked for: getMessage hands the camera's first
				// reply to mlayout[0] on the network thread.
				mlayout[i] = layout;

				// Asks the camera to open its stream. isReceive is reopened right after, because
				// case 0 closed it before calling updateView; without it, no video packets would
				// pass getMessage.
				ISocketSend iSocketSend = new ISocketSendImpl();
				sendComGetVideo(phase.getDevID(), iSocketSend);

				isReceive = true;
				mFrameLayout.addView(layout);
			} else if (type == 0x53) {// IR转换器

				DeviceIRConverter layout = new DeviceIRConverter(this);

				layout.setDevice(phase);

				mFrameLayout.addView(layout);
				mlayout[i] = layout;

			} else {
				TextView v = new TextView(this);
				v.setText("该设备类型还没UI.");
				mFrameLayout.addView(v);
				mlayout[i] = new BaseLayout(this);
				mlayout[i].setDevice(phase);
			}
		}
		mFrameLayout.setVisibility(View.VISIBLE);
		mBottomLayout.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 选择楼层
			case R.id.btn_sel_floor:
				// The list is captured so the popup callback indexes the same list that produced
				// its labels.
				final List<UIPhase> localFloors = floors;

				int size = localFloors.size();
				if (size == 0) {
					Utils.showInfo(this, "没有找到楼层");
					return;
				}
				String[] data = new String[size];
				for (int i = 0; i < size; i++) {
					data[i] = localFloors.get(i).getName();
				}
				DropDownListPop downListPop = new DropDownListPop(this, v,
						data);
				downListPop
						.setOnItemChangeListenner(new onItemChangeListenner() {
							@Override
							public void onItem(int pos) {
								// Changing the floor leaves mRoom as it was; the room changes only
								// through the room picker.
								mFloor = localFloors.get(pos);

								mSelFloor.setText(mFloor.getName());

							}
						});
				break;
			case R.id.btn_sel_room:
				// Rooms are the selected floor's children in databaseUITree, read fresh on each
				// click.
				if (mFloor != null && floors.size() != 0) {
					final List<UIPhase> rooms = databaseUITree
							.findChildrenByParent(mFloor.getDevID());

					int size1 = rooms.size();
					if (size1 == 0) {
						Utils.showInfo(this, "没有找到房间");
						return;
					}
					String[] data1 = new String[size1];
					for (int i = 0; i < size1; i++) {
						data1[i] = rooms.get(i).getName();
					}
					DropDownListPop downListPop1 = new DropDownListPop(this, v,
							data1);
					downListPop1
							.setOnItemChangeListenner(new onItemChangeListenner() {
								@Override
								public void onItem(int pos) {
									mRoom = rooms.get(pos);

									mSelRoom.setText(mRoom.getName());
								}
							});

				}

				break;
			case R.id.btn_scan_code:

				// Clears the previous result before scanning, so updateView fills an empty
				// container and the LIVEDEV replies fill an empty uiLists.
				if (mFrameLayout.getChildCount() > 0) {
					mFrameLayout.removeAllViews();
				}
				if (uiLists.size() > 0) {
					uiLists.clear();
				}
				mDevId.setText("");
				mDevName.setText("");

				Intent intent = new Intent(this, CaptureActivity.class);
				startActivityForResult(intent, 0);

				break;
			case R.id.btn_save:
				// Save needs a scanned result in uiLists; it sets isSave and reruns the last
				// LoadingDialog, which sends execute down its update branch.
				if (uiLists.size() == 0) {
					Utils.showInfo(this, "请扫描设备.");
					return;
				}
				isSave = true;
				if(loadingDialog!=null)
				{
					loadingDialog.start();
				}

				break;
			case R.id.btn_cancel:
				// Clears views, uiLists and both text fields; because uiLists is empty afterwards,
				// a later Save is refused until a new scan.
				if (mFrameLayout.getChildCount() > 0) {
					mFrameLayout.removeAllViews();
				}
				if (uiLists.size() > 0) {
					uiLists.clear();
				}
				mDevId.setText("");
				mDevName.setText("");
				break;

			case R.id.header_back:// 返回按钮点击
				finish();
				break;

			default:
				break;
		}
	}

	/**
	 * 点击家居对应的按钮---点击才会发送消息给服务器 添加设备主页面接受数据
	 *
	 * @param msg
	 */
	public void getMessage(TranObject msg) {
		// Every message goes to the base class first; the rest runs only while isReceive is open.
		// Three reply types are handled: LIVEDEV answers add and save requests, EDVSTATE carries
		// one device's state, AVPACK carries video.
		super.getMessage(msg);
		if (isReceive) {
			int type = msg.getType();
			if (type == Constants.BinTranInfo.LONET_RESP_LIVEDEV) {
				loadingDialog.setDelayed(true);
				if (isSave) {
					DevInfo devInfo = new DevInfo(msg.getBytes());
					int devid = devInfo.devid;
					int state = devInfo.state;

					// flag holds device ids that light or IR clicks marked false; a reply for one
					// of them marks it true.
					if (flag.containsKey(devid)) {
						flag.put(devid, true);
					}
					// A save completes on a state-1 reply whose devid is 0, or on a state-1 reply
					// once no flagged device is still false, which also holds when flag is empty.
					// flag is then cleared and what 3 is posted.
					if ((state == 1 && devid == 0)
							|| (state == 1 && !flag.containsValue(false))) {
							flag.clear();
							loadingDialog.getHandler().sendEmptyMessage(3);
						}
				} else {
					// Outside a save, each reply adds one device under the selected room. The list
					// is shown only when a reply has flag[0] equal to 0; for example, replies with
					// flag[0] of 1 and then 0 give two entries and one updateView.
					DevInfo devInfo = new DevInfo(msg.getBytes());
					UIPhase phase = new UIPhase();
					phase.setDevID(devInfo.devid);
					phase.setDevType(devInfo.type);
					phase.setName(devInfo.getDevName());
					phase.setParentDevID(mRoom.getDevID());

					phase.setParentUIPhase(databaseUITree.getUiPhaseById(mRoom
							.getDevID()));

					uiLists.add(phase);
					if (devInfo.flag[0] == 0) {
						loadingDialog.getHandler().sendEmptyMessage(0);
					}
				}
			}
			// A state reply is matched by device id against uiLists and posted once for each
			// matching index; the layout call itself runs in handleMessage case 2.
			if (type == Constants.BinTranInfo.LONET_RESP_EDVSTATE) {
				DevGetState devGetState = new DevGetState(msg.getBytes());
				int devId = devGetState.getDevID();
				int size = uiLists.size();

				for (int i = 0; i < size; i++) {
					if (uiLists.get(i).getDevID() == devId) {
						Message message = new Message();
						message.what = 2;
						message.arg1 = i;
						message.obj = msg;
						loadingDialog.getHandler().sendMessage(message);
					}
				}
			}
			// Video packets go directly to mlayout[0], and only when the result held exactly one
			// device.
			if (type == Constants.BinTranInfo.LONET_RESP_AVPACK) {
				if (mlayout != null && mlayout.length == 1) {
					mlayout[0].onMessage(msg);
				}
			}
		}
	}

	/**
	 * 退出时发送停止视频控制 标准命令
	 *
	 * @param deviceId
	 */
	private void sendStopCom(int deviceId) {
		// Same request as sendComGetVideo, with the close value instead of open; the monitor
		// layout sends it when it leaves the window.
		GetVideo getVideo = new GetVideo(GetVideo.IPCAM_VIDEO_ACTION, GetVideo.IPCAM_CMD_VAL_CLOSE, GetVideo.IPCAM_STREAM_VAL_MIN, deviceId);
		TranObject tranObject = new TranObject(Constants.BinTranInfo.LONET_CMD_GETVIDEO,
				getVideo.getVideoBytes());
		Client.getInstance().build_send_msg(tranObject);
	}

	/**
	 * 获取视频控制 标准命令
	 *
	 * @param deviceId
	 * @param iSocketSend
	 */
	private void sendComGetVideo(int deviceId, ISocketSend iSocketSend) {
		// Builds an open request on the minimum stream for the device and sends it through the
		// shared Client instance.
		GetVideo getVideo = new GetVideo(GetVideo.IPCAM_VIDEO_ACTION, GetVideo.IPCAM_CMD_VAL_OPEN, GetVideo.IPCAM_STREAM_VAL_MIN, deviceId);
		TranObject tranObject = new TranObject(Constants.BinTranInfo.LONET_CMD_GETVIDEO,
				getVideo.getVideoBytes());
		Client.getInstance().build_send_msg(tranObject);
	}

	/**
	 * 创建视频命令 标准命令
	 *
	 * @param deviceId
	 * @param action
	 */
	private void build_send_videocmd(int deviceId, int action) {
		// Each call sends one pan/tilt step in the given direction with the fixed values 63 and 1;
		// onTouch calls it once per 20-pixel drag.
		VideoDirection videoDirection = new VideoDirection(deviceId, GetVideo.IPCAM_PTZ_ACTION, action,
				63, 1);
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SETPTZ,
				videoDirection.getVideoBytes());
	}

	/**
	 * 自定义线图层(屏蔽 自己的)
	 */
	class BaseLayout extends LinearLayout implements OnClickListener {
		/**
		 * Set when setPhaseName or setParentDevId changed the phase; once true it stays true for
		 * this layout, and execute sends a database update only for layouts that have it set.
		 */
		public boolean isUpdateDB;
		public UIPhase phase;

		public BaseLayout(Context context) {
			super(context);
		}

		public void setDevice(UIPhase phase) {
			this.phase = phase;
		}

		public UIPhase getPhase() {
			// Throws instead of returning null, so a save stops at once on a layout that has no
			// device.
			if (phase == null) {
				throw new NullPointerException("Device may null.");
			}
			return phase;
		}

		/**
		 * Does nothing by default; the light and monitor layouts override it to show state or
		 * video.
		 */
		public void onMessage(TranObject msg) {
		}

		@Override
		public void onClick(View v) {
			if (phase == null) {
				throw new NullPointerException("Device may null.");
			}
		}

		/**
		 * 设置设备名称 根据上下文来判断是否需要更新数据库
		 *
		 * @param name
		 */
		public void setPhaseName(String name) {
			// Rejects a null phase or name. An unchanged name returns without changing isUpdateDB;
			// a new name is stored only in memory and flags the layout for update.
			if (phase == null) {
				throw new NullPointerException("UIPhase may be null.");
			}

			if (name == null) {
				throw new NullPointerException("name may be null.");
			}
			if (phase.getName().equals(name)) {
				if (!isUpdateDB) {
					isUpdateDB = false;

				}
				return;
			}

			isUpdateDB = true;
			phase.setName(name); // 只在内存中添加,当所有设备添加成功时一次性更新到数据库

		}

		public void setParentDevId(int parentDevId) {
			if (phase == null) {
				throw new NullPointerException("UIPhase may be null.");
			}

			// An unchanged room returns at once; a new room flags the update and also moves the
			// phase in the in-memory tree.
			if (phase.getParentDevID() == parentDevId) {
				if (!isUpdateDB) {
					isUpdateDB = false;
				}
				return;
			}

			isUpdateDB = true;
			phase.setParentDevID(parentDevId);
			// The device moves from its old room's children to the new room's in the in-memory
			// tree.
			databaseUITree.changeParent(phase, databaseUITree.getUiPhaseById(parentDevId));
		}
	}

	/**
	 * 自定义的窗帘布局
	 */
	class DeviceCurtainLayout extends BaseLayout {
		private ImageView img;

		/** 开 */
		private Button openButton;
		/** 停 */
		private Button stopButton;
		/** 关 */
		private Button closeButton;

		/**
		 * Image on top, then a row of three 100-pixel buttons that all use this layout as their
		 * click listener.
		 */
		public DeviceCurtainLayout(Context context) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);

			LayoutParams layoutParams = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			this.setLayoutParams(layoutParams);

			img = new ImageView(context);
			LayoutParams params = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			img.setLayoutParams(params);
			img.setScaleType(ScaleType.MATRIX);

			this.addView(img);

			LinearLayout layout = new LinearLayout(context);
			LayoutParams layoutParams2 = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams2.setMargins(0, 15, 0, 0);
			layout.setLayoutParams(layoutParams2);

			LayoutParams buttonParams = new LayoutParams(100,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonParams.gravity = Gravity.CENTER;

			openButton = new Button(context);
			openButton.setOnClickListener(this);
			openButton.setLayoutParams(buttonParams);
			openButton.setText("开");
			layout.addView(openButton);

			stopButton = new Button(context);
			stopButton.setOnClickListener(this);
			stopButton.setLayoutParams(buttonParams);
			stopButton.setText("停");
			layout.addView(stopButton);

			closeButton = new Button(context);
			closeButton.setOnClickListener(this);
			closeButton.setLayoutParams(buttonParams);
			closeButton.setText("关");
			layout.addView(closeButton);

			this.addView(layout);
		}

		public void setImageView(int res) {
			img.setBackgroundResource(res);
		}

		@Override
		public void onClick(View v) {
			// super.onClick throws if no device is set. The open button sends 1, stop sends 0, and
			// any other view, which is the close button, sends 2.
			super.onClick(v);
			int id = phase.getDevID();
			if (v == openButton) {
				sendCMD(id, 1);
			} else if (v == stopButton) {
				sendCMD(id, 0);
			} else {
				sendCMD(id, 2);
			}
		}

		private void startAnimation(int res) {
			img.setBackgroundResource(res);
			AnimationDrawable animationDrawable = (AnimationDrawable) img
					.getBackground();
			animationDrawable.start();
		}

		private void stopAnimation() {
			AnimationDrawable animationDrawable = (AnimationDrawable) img
					.getBackground();
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
			}
		}

		private void sendCMD(int deviceId, int type) {
			// Copies the DevParm bytes into a 3-byte buffer and wraps it in a DevCmd with the
			// values 1 and 3; the copy assumes DevParm yields at most 3 bytes.
			byte[] parm = new byte[3];
			DevParm devParm = new DevParm(1, type, 1);
			System.arraycopy(devParm.getDevParmBytes(), 0, parm, 0, devParm
					.getDevParmBytes().length);

			DevCmd devCmd = new DevCmd(deviceId, 1, 3, parm);
			TranObject tranObject = new TranObject(
					Constants.BinTranInfo.LONET_CMD_DEVCMD, devCmd.getDevCmd_bytes());
			Client.getInstance().build_send_msg(tranObject);
		}

	}

	/**
	 * 自定线灯光区 layout
	 */
	class DeviceLightLayout extends BaseLayout implements OnLongClickListener {
		/**
		 * Name to show on the button; the handler copies it to the button text after setPhaseName
		 * or setDeviceName.
		 */
		private String mName;

		/** 图片 */
		public ImageView img;
		/** 对应设备名称 */
		public Button button;

		/**
		 * Image above a 100-pixel name button; the button takes both short clicks (state query)
		 * and long clicks (rename).
		 */
		public DeviceLightLayout(Context context) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);

			LayoutParams layoutParams = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(5, 5, 5, 0);
			layoutParams.gravity = Gravity.CENTER;
			this.setLayoutParams(layoutParams);

			img = new ImageView(context);
			LayoutParams params = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			img.setLayoutParams(params);
			img.setScaleType(ScaleType.MATRIX);

			this.addView(img);

			button = new Button(context);
			LayoutParams buttonParams = new LayoutParams(100,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
			buttonParams.setMargins(0, 50, 0, 0);
			button.setLayoutParams(buttonParams);
			button.setGravity(Gravity.CENTER);

			button.setOnClickListener(this);
			button.setOnLongClickListener(this);
			this.addView(button);
		}

		public void setImageView(int res) {
			img.setImageResource(res);
		}

		@Override
		public void setDevice(UIPhase phase) {
			super.setDevice(phase);
			button.setText(phase.getName());
		}

		/**
		 * Changes the name without setting isUpdateDB, so a later save does not send this name.
		 */
		public void setDeviceName(String name) {
			phase.setName(name);
			mName = name;
			handler.sendEmptyMessage(0);
		}

		/**
		 * Goes through the base rule so the rename is saved, then refreshes the button text
		 * through the handler; execute also calls it during a save with one layout.
		 */
		public void setPhaseName(String name) {
			super.setPhaseName(name);
			mName = name;
			handler.sendEmptyMessage(0);
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			// Clicking the name button marks the device in flag as waiting for a LIVEDEV reply,
			// opens isReceive and sends operate value 7.
			if (v.getId() == button.getId()) {
				if (this instanceof DeviceLightLayout) {
					flag.put(phase.getDevID(), false);

					isReceive = true;
					Client.getInstance().sendComOperateDevice(phase.getDevID(),
							7);
				}
			}

		}

		@Override
		public void onMessage(TranObject msg) {
			// Reads the first parameter byte of the state reply: 1 shows the on image and any
			// other value shows the off image.
			DevGetState devGetState = new DevGetState(msg.getBytes());

			byte onLine = devGetState.getParm()[0];
			if (onLine == 1) {
				setImageView(R.drawable.light_switch_on);
			} else {
				setImageView(R.drawable.light_switch_off);
			}

		}

		@Override
		public boolean onLongClick(View v) {
			// Opens a rename dialog prefilled with the button text; an empty or unchanged name is
			// ignored. Returning true consumes the long press, so the short click does not also
			// fire.
			Context context = getContext();
			Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("请输入名字");
			LinearLayout layout = new LinearLayout(context);
			LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(params);
			final EditText editText = new EditText(context);
			editText.setLayoutParams(params);
			mName = button.getText().toString();

			editText.setText(mName);

			layout.addView(editText);
			builder.setView(layout);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = editText.getText().toString();
							if (!TextUtils.isEmpty(name)
									&& !mName.equals(name)) {
								setPhaseName(name);
							}
						}
					});
			builder.create().show();
			return true;
		}

		/**
		 * Holds this layout through a weak reference; every message it receives rewrites the
		 * button text.
		 */
		private DeviceLightLayoutHandler handler = new DeviceLightLayoutHandler(
				this);
	}

	/**
	 * Holds the light layout weakly, so a pending message does not keep it alive. Any message
	 * copies mName to the button text, and nothing happens once the layout is gone.
	 */
	static class DeviceLightLayoutHandler extends Handler {
		WeakReference<DeviceLightLayout> mDeviceLightLayout;

		DeviceLightLayoutHandler(DeviceLightLayout clazz) {
			mDeviceLightLayout = new WeakReference<DeviceLightLayout>(clazz);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceLightLayout theDeviceLightLayout = mDeviceLightLayout
					.get();
			if (theDeviceLightLayout != null) {
				theDeviceLightLayout.button
						.setText(theDeviceLightLayout.mName);
			}
		}
	}

	/**
	 * IR转换器的布局的布局。因为用的LightLayout。
	 */
	class DeviceIRConverter extends DeviceLightLayout {

		/**
		 * The button keeps a fixed label, because setDevice is overridden to store the device
		 * without renaming the button.
		 */
		public DeviceIRConverter(Context context) {
			super(context);
			button.setText("测试");
		}

		/**
		 * Toggles between 0x03 and 0x01 on each click, so the first click sends 0x01.
		 */
		private int cmdVal = 0x03;

		@Override
		public void setDevice(UIPhase device) {
			this.phase = device;
		}

		@Override
		public void onClick(View v) {
			// super.onClick runs the light layout's click first, so the same click also marks
			// flag, opens isReceive and sends operate value 7 before the IR command.
			super.onClick(v);
			if (v.getId() == button.getId()) {
				if (cmdVal == 0x03) {
					cmdVal = 0x01;
				} else {
					cmdVal = 0x03;
				}
				sendIrCmd(phase.getDevID(), (byte) 0x01, (byte) cmdVal);
				flag.put(phase.getDevID(), false);

				isReceive = true;
			}
		}

		/**
		 * @param devId
		 * @param cmdType
		 *            01调用设备，，。。
		 * @param cmdVal
		 */
		private void sendIrCmd(int devId, byte cmdType, byte cmdVal) {
			// IRCommand builds the parameter bytes from the type, the value and a one-byte zero
			// array; the DevCmd length is taken from those bytes.
			IRCommand irCommand = new IRCommand(cmdType, cmdVal, new byte[1]);
			byte[] parms = irCommand.getParam();
			DevCmd devCmd = new DevCmd(devId, cmdType, parms.length, parms);

			Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_DEVCMD,
					devCmd.getDevCmd_bytes());
		}

		/**
		 * Returns false, so no rename dialog appears and the press is handled as a normal click.
		 */
		public boolean onLongClick(View v) {
			return false;
		}
	}

	/**
	 * 视频拖拽区域
	 */
	class DeviceMonitorLayout extends BaseLayout implements OnTouchListener {
		private ImageView img;
		private PlayerCore playerCore;

		/**
		 * A 400×300 black ImageView both shows the video and receives the drag gestures.
		 */
		public DeviceMonitorLayout(Context context) {
			super(context);

			LayoutParams layoutParams = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			this.setLayoutParams(layoutParams);

			LayoutParams params = new LayoutParams(400, 300);
			img = new ImageView(context);
			img.setScaleType(ScaleType.FIT_XY);
			img.setLayoutParams(params);
			img.setBackgroundColor(0xFF000000);
			img.setOnTouchListener(this);

			addView(img);
		}

		public ImageView getImageView() {
			return img;
		}

		public void setPlayerCore(PlayerCore playerCore) {
			this.playerCore = playerCore;
		}

		@Override
		public void onMessage(TranObject msg) {

			super.onMessage(msg);

			if (playerCore == null) {
				throw new NullPointerException("PlayerCore may be null.");
			}

			byte[] b = msg.getBytes();
			// 获取包的id 这里用了十进制而不是十六进制
			short nal = msg.getNalHead();

			// Two header values pass the bytes to the player as video data. A third marks a text
			// header: the part after "m=" is split on "/", and fields 2 and 3 are read as width
			// and height, so "m=x/y/640/480" gives 640 and 480. Other values are ignored.
			if (nal == -32672
					|| nal == -32544) {
				// 播放视频通知
				playerCore.setVideoData(b);
			} else if (nal == -32640) {
				String http_str = NetDataTypeTransform.bytesToString(b);

				String[] mStrs = http_str.split("m=");

				String[] datas = mStrs[1].split("/");
				// Fewer than four fields, or non-numeric sizes, end the call without starting
				// playback.
				if (datas.length >= 4) {
					String a = datas[2].trim();
					String b1 = datas[3].trim();

					int width;
					int height;

					try {
						width = Integer.parseInt(a);
						height = Integer.parseInt(b1);
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
						return;
					}
					// Width and height go to the handler as what 1, so playerCore.play runs on the
					// handler's thread rather than inside this call.
					Message message = handler.obtainMessage();
					message.what = 1;
					message.arg1 = width;
					message.arg2 = height;
					message.sendToTarget();
				}
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			// Removing the view, which scan and cancel both do, closes isReceive, sends the camera
			// its stop request and releases the player.
			super.onDetachedFromWindow();
			isReceive = false;
			int deviceId = phase.getDevID();
			sendStopCom(deviceId);
			playerCore.release();
		}

		/**
		 * Anchor of the current drag; it is reset after each step, so a long drag sends one
		 * command per 20 pixels moved.
		 */
		private float mPosX;
		private float mPosY;
		private float mCurrentPosX;
		private float mCurrentPosY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Horizontal movement is checked first: a move of 25 right and 30 down sends only
			// RIGHT. The method returns true in every case so later events of the gesture keep
			// arriving.
			if (phase != null) {
				int deviceId = phase.getDevID();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mPosX = event.getX();
					mPosY = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					mCurrentPosX = event.getX() - mPosX;
					mCurrentPosY = event.getY() - mPosY;
					if (mCurrentPosX > 20) {
						mPosX = event.getX();
						mPosY = event.getY();
						build_send_videocmd(deviceId, DevHisIPCamera.DIRECT_RIGHT);
					} else if (mCurrentPosX < -20) {
						mPosX = event.getX();
						mPosY = event.getY();
						build_send_videocmd(deviceId, DevHisIPCamera.DIRECT_LEFT);
					} else if (mCurrentPosY > 20) {
						mPosX = event.getX();
						mPosY = event.getY();
						build_send_videocmd(deviceId, DevHisIPCamera.DIRECT_DOWN);
					} else if (mCurrentPosY < -20) {
						mPosX = event.getX();
						mPosY = event.getY();
						build_send_videocmd(deviceId, DevHisIPCamera.DIRECT_UP);
					}
				}
			}
			return true;
		}

		private DeviceMonitorLayoutHandler handler = new DeviceMonitorLayoutHandler(
				this);
	}

	/**
	 * Holds the monitor layout weakly; for what 1 it starts playback at arg1 by arg2, and any
	 * error from play is printed and reported through Utils.showInfo.
	 */
	static class DeviceMonitorLayoutHandler extends Handler {
		WeakReference<DeviceMonitorLayout> mDeviceMonitorLayout;

		DeviceMonitorLayoutHandler(DeviceMonitorLayout clazz) {
			mDeviceMonitorLayout = new WeakReference<DeviceMonitorLayout>(
					clazz);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceMonitorLayout theDeviceMonitorLayout = mDeviceMonitorLayout
					.get();
			if (theDeviceMonitorLayout != null) {
				if (msg.what == 1) {
					try {
						theDeviceMonitorLayout.playerCore.play(msg.arg1,
								msg.arg2);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						Utils.showInfo(theDeviceMonitorLayout.getContext(), "视频获取错误");
					} catch (IllegalStateException e) {
						e.printStackTrace();
						Utils.showInfo(theDeviceMonitorLayout.getContext(), "视频获取错误");
					} catch (IOException e) {
						e.printStackTrace();
						Utils.showInfo(theDeviceMonitorLayout.getContext(), "视频获取错误");
					}
				}
			}
		}
	}

	/**
	 * A client re-login triggers no action on this page.
	 */
	@Override
	public void uiClientRelogined() {
	}
}
