/*
 * Controls one valve device that arrives as the "device" intent extra. On start it asks for the
 * device's state. Open and close send a device command with code 1 or 2, and on a successful send
 * a type-74 device plays a forward or reverse animation. State replies for this device's ID store
 * the first parameter in gasValue, and a handler turns that value into open or closed text on the
 * UI thread.
 */
package com.lo.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo.app.AppConfig;
import com.lo.client.Client;
import com.lo.client.ISocketSend;
import com.lo.devices.AbstractDevice;
import com.lo.entity.TranObject;
import com.lo.struct.DevCmd;
import com.lo.struct.DevGetState;
import com.lo.struct.DevParm;
import com.lo.util.Constants;
import com.lo.util.Utils;
import com.lo.util.WeakReferenceHandler;

import java.io.Serializable;

public class GasActivity extends LeadonActivity implements View.OnClickListener {

	private AbstractDevice device;
	private Button open, close;
	private GasActivityHandler handler = new GasActivityHandler(this);
	private TextView stateTv;
	private ImageView imageView;
	private int gasValue;
	private RelativeLayout relativeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.alarm_layout);
		super.onCreate(savedInstanceState);
		initData();
		initView();
	}

	private void initData() {
		Serializable object = getIntent().getSerializableExtra("device");

		// The title is set and the state is requested only when the extra is present.
		if (object != null) {
			device = (AbstractDevice) object;
			mHeadText.setText(device.getDeviceName());
			device.getDevState();
		}
	}

	private void initView() {
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadRightBtn.setVisibility(View.GONE);
		mHeadLeft.setOnClickListener(this);
		relativeLayout = (RelativeLayout) findViewById(R.id.rl_alarm);
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		imageView = (ImageView) findViewById(R.id.state_img);
		stateTv = (TextView) findViewById(R.id.gas_state_tv);
		// Sets the animation drawable as the initial background without starting it.
		imageView.setBackgroundResource(R.drawable.animation_water_gas);
		open = (Button) findViewById(R.id.btn_open_alarm);
		open.setText("打开");
		close = (Button) findViewById(R.id.btn_close_alarm);
		close.setText("关闭");
		open.setOnClickListener(this);
		close.setOnClickListener(this);

	}

	private void startAnimation(int resourceId) {
		ImageView imageView = (ImageView) findViewById(R.id.state_img);
		// The background is replaced before it is cast, and the cast only succeeds if the resource
		// is an animation-list drawable.
		imageView.setBackgroundResource(resourceId);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

	/**
	 * Builds a 3-byte parameter block from DevParm(1, cmd, 1), wraps it in a DevCmd for devId, and
	 * sends it as LONET_CMD_DEVCMD. The boolean from build_send_msg then picks the callback, which
	 * runs on the caller's thread, the UI thread for button clicks.
	 */
	private void sendCMD(int devId, int cmd, final ISocketSend iSocketSend) {

		byte[] parm = new byte[3];

		DevParm devParm = new DevParm(1, cmd, 1);

		// If DevParm gives more than 3 bytes, arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(devParm.getDevParmBytes(), 0, parm, 0,
				devParm.getDevParmBytes().length);

		DevCmd devCmd = new DevCmd(devId, 1, 3, parm);

		TranObject pack = new TranObject(Constants.BinTranInfo.LONET_CMD_DEVCMD, devCmd.getDevCmd_bytes());

		// Success here only reflects the send. The state text changes only when a later state
		// reply for this device arrives.
		if (Client.getInstance().build_send_msg(pack))
			iSocketSend.sendSuccess();
		else
			iSocketSend.sendFailure();
	}

	@Override
	public void getMessage(TranObject msg) {
		super.getMessage(msg);
		switch (msg.getType()) {
		case Constants.BinTranInfo.LONET_RESP_EDVSTATE: {
			DevGetState devGetState = new DevGetState(msg.getBytes());

			int devId = devGetState.getDevID();

			if (devId == device.getDeviceID()) {
				// Written here and read by the handler, which turns it into text on the thread
				// that built the activity.
				gasValue = devGetState.getParm()[0];
				handler.sendEmptyMessage(0);
			}

		}
			break;

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			finish();
			break;
		case R.id.btn_open_alarm:
			openGas();
			
			break;
		case R.id.btn_close_alarm:
			closeGas();
	
			break;

		default:
			break;
		}

	}

	@Override
	public void uiClientRelogined() {
		mHeadText.setText(device.getDeviceName());
	}

	private void openGas() {
		
		// Command code 1 opens the valve.
		sendCMD(device.getDeviceID(), 1, new ISocketSend() {

			@Override
			public void sendSuccess() {
				// Only device type 74 gets the animation; other types change only through the
				// state text.
				if (device.getDeviceType() == 74) {
					startAnimation(R.drawable.animation_water_gas);
				}
			}

			@Override
			public void sendFailure() {
				Utils.showInfo(GasActivity.this, "操作失败.");
			}
		});

	}

	private void closeGas() {

		// Command code 2 closes the valve.
		sendCMD(device.getDeviceID(), 2, new ISocketSend() {

			@Override
			public void sendSuccess() {
				if (device.getDeviceType() == 74) {
					startAnimation(R.drawable.animation_water_gas_reverse);
				}

			}

			@Override
			public void sendFailure() {
				Utils.showInfo(GasActivity.this, "操作失败.");
			}
		});

	}

	static class GasActivityHandler extends
			WeakReferenceHandler<GasActivity> {

		public GasActivityHandler(GasActivity reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(GasActivity reference, Message msg) {

			// For example, gasValue 4 shows valve closed and 2 shows valve open; any value other
			// than 1 to 4 leaves the previous text as it was.
			if (reference.gasValue == 3 || reference.gasValue == 4) {
				reference.stateTv.setText("阀门关");
			}
			if (reference.gasValue == 1 || reference.gasValue == 2) {
				reference.stateTv.setText("阀门开");
			}

		}
	}

}
