/*
 * Shows a remote-control page for one device and turns each key press into an infrared device
 * command. onCreate reads the device from the "device" extra and sets title and background.
 * IrButtonOnClick maps the pressed view's id to a key code; sendIrCmd packs it with the action
 * type and device-code values into a six-byte payload, wraps it with the device id in a DevCmd and
 * hands it to Client as LONET_CMD_DEVCMD, after which a short vibration follows. onStop cancels
 * any vibration still running.
 */
package com.lo.activity;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.RelativeLayout;

import com.lo.app.AppConfig;
import com.lo.client.Client;
import com.lo.devices.AbstractDevice;
import com.lo.struct.DevCmd;
import com.lo.struct.IRCommand;
import com.lo.util.Constants;
import com.lo.util.LOlogger;

import java.io.Serializable;

public class WatchActivity extends LeadonActivity{
	
	private RelativeLayout relativeLayout;
	private Vibrator vibrator;
	private AbstractDevice device;
	private static final LOlogger mLogger = new LOlogger(WatchActivity.class);
	private DevCmd devCmd;
	/**
	 * Rebuilt on every send by sendIrCmd; they carry no state from one key press to the next.
	 */
	private byte irCmdType, irCmdVal;
	private byte[] param;
	/**
	 * devId is set once in initData and goes into every command; cmdType and nparms are reset to 1
	 * and 6 on each send.
	 */
	private int devId, cmdType, nparms;
	/**
	 * sendIrCmd writes these values into the first two bytes of the command.
	 */
	public final static int IRACTION_TYPE=0x1;
	public final static int IR_CMD_DEV_CODE=0x2;
	
	/**
	 * Key codes sent in bytes 2-3 of the payload; the digits run consecutively from 0x0A for 0 to
	 * 0x13 for 9.
	 */
	public final static int IR_KEY_NUMBER_0 = 0x0A;
	public final static int IR_KEY_NUMBER_1 = 0x0B;
	public final static int IR_KEY_NUMBER_2 = 0x0C;
	public final static int IR_KEY_NUMBER_3 = 0x0D;
	public final static int IR_KEY_NUMBER_4 = 0x0E;
	public final static int IR_KEY_NUMBER_5 = 0x0F;
	public final static int IR_KEY_NUMBER_6 = 0x10;
	public final static int IR_KEY_NUMBER_7 = 0x11;
	public final static int IR_KEY_NUMBER_8 = 0x12;
	public final static int IR_KEY_NUMBER_9 = 0x13;
	public final static int IR_KEY_INFO = 0x0C;
	public final static int IR_KEY_S_MINUE = 0x0A;
	public final static int IR_KEY_S_ASTERISK = 0x0A;
	public final static int IR_KEY_S_POUND = 0x0A;
	public final static int IR_KEY_TV_POWER_TOGGLE = 0x14;
	public final static int IR_KEY_CHANNEL_UP = 0x15;
	public final static int IR_KEY_CHANNEL_DOWN = 0x16;
	public final static int IR_KEY_VOLUME_UP = 0x17;
	public final static int IR_KEY_VOLUME_DOWN = 0x18;
	public final static int IR_KEY_STB_POWER = 0x19;
	public final static int IR_KEY_MUTE = 0x1A;
	public final static int IR_KEY_TOGGLE_INPUT = 0x1E;
	public final static int IR_KEY_TV_VIDEO = 0x1F;
	public final static int IR_KEY_RECALL = 0x20;
	public final static int IR_KEY_MENU = 0x28;
	public final static int IR_KEY_ENTER = 0x29;
	public final static int IR_KEY_UP = 0x2A;
	public final static int IR_KEY_DOWN = 0x2B;
	public final static int IR_KEY_LEFT = 0x2C;
	public final static int IR_KEY_RIGHT = 0x2D;
	public final static int IR_KEY_CANCEL = 0x2E;
	public final static int IR_KEY_BACK = 0x2F;

	public final static int IR_KEY_CUSTOM_BEGIN = 0xC8;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.scrollview_watch_activity);
		super.onCreate(savedInstanceState);
		initData();
		initView();
		// The vibrator is fetched after setup and gives a 30 ms pulse on every key press.
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	public void initData(){
		// The device arrives serialized; its id is kept in devId for all later commands and its
		// name becomes the title.
		Serializable seri = getIntent().getSerializableExtra("device");
		if (seri != null) {
			device =(AbstractDevice)seri;
			mHeadText.setText(device.getDeviceName());
			devId = device.getDeviceID();
			mLogger.debug("Device id is {}", devId);
		}
	}
	
	public void initView(){
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadText.setText(device.getDeviceName());
		mHeadLeft.setOnClickListener(clickListener);
		mHeadRightBtn.setVisibility(View.GONE);
		relativeLayout = (RelativeLayout) findViewById(R.id.rl_watch);
		
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		// -1 means no background has been chosen; otherwise the value indexes Constants.resIds.
		if (bg_position != -1) {
			relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		}
	}

	
	/**
	 * Payload layout: byte 0 action type, byte 1 device-code value, bytes 2-3 the key code high
	 * byte first, bytes 4-5 left zero. For IR_KEY_MENU (0x28) the payload is 01 02 00 28 00 00.
	 */
	private void sendIrCmd(char keynum){
		irCmdType=IRACTION_TYPE;
		irCmdVal=IR_CMD_DEV_CODE;
		cmdType=1;
		nparms=6; 
		byte[] date=new byte[6];
		param = new byte[2];	
		// The high byte is 0 for every key code defined here, all being below 0x100.
		param[0] = (byte) (keynum >> 8 & 0xff);
		param[1] = (byte) (keynum & 0xff);
		new IRCommand(irCmdType, irCmdVal, param);
		byte[] b = { irCmdType };
		System.arraycopy(b, 0, date, 0, 1);
		b[0] = irCmdVal;
		System.arraycopy(b, 0, date, 1, 1);
		System.arraycopy(param, 0, date, 2, 2);	
		// The device id, command type 1, parameter count 6 and the payload are turned into bytes
		// by DevCmd before sending.
		devCmd = new DevCmd(devId, cmdType, nparms, date);
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_DEVCMD, devCmd.getDevCmd_bytes());
		
	}

	
    /**
     * 发送ir红外命令
     */
    public void IrButtonOnClick(View view) {
        // An id not listed below leaves keynum at 0, and that value is still sent.
        char keynum = 0;
        switch (view.getId()) {
            case R.id.IR_Btn_key_1:
            	keynum = IR_KEY_NUMBER_1;
                break;
            case R.id.IR_Btn_key_2:
            	keynum = IR_KEY_NUMBER_2;
                break;
            case R.id.IR_Btn_key_3:
            	keynum = IR_KEY_NUMBER_3;
                break;
            case R.id.IR_Btn_key_tv_power:
            	keynum = IR_KEY_TV_POWER_TOGGLE;
                break;
            case R.id.IR_Btn_key_tv_mute:
            	keynum = IR_KEY_MUTE;
                break;
            case R.id.IR_Btn_key_4:
            	keynum = IR_KEY_NUMBER_4;
                break;
            case R.id.IR_Btn_key_5:
            	keynum = IR_KEY_NUMBER_5;
                break;
            case R.id.IR_Btn_key_6:
            	keynum = IR_KEY_NUMBER_6;
                break;
            case R.id.IR_Btn_key_7:
            	keynum = IR_KEY_NUMBER_7;
                break;
            case R.id.IR_Btn_key_8:
            	keynum = IR_KEY_NUMBER_8;
                break;
            case R.id.IR_Btn_key_9:
            	keynum = IR_KEY_NUMBER_9;
                break;
            case R.id.IR_Btn_key_0:
            	keynum = IR_KEY_NUMBER_0;
                break;
            case R.id.IR_Btn_key_watch_btn_recall:
            	keynum = IR_KEY_RECALL;
                break;
            case R.id.IR_Btn_key_watch_btn_signal:
            	keynum = IR_KEY_TOGGLE_INPUT;
                break;
            case R.id.IR_Btn_key_watch_menu:
            	keynum = IR_KEY_MENU;
                break;
            case R.id.IR_Btn_key_stb_power:
            	keynum = IR_KEY_STB_POWER;
                break;
            case R.id.IR_Btn_key_watch_back:
            	keynum = IR_KEY_BACK;
                break;
            case R.id.IR_Btn_key_sound_rise:
            	keynum = IR_KEY_VOLUME_UP;
                break;
            case R.id.IR_Btn_key_sound_lower:
            	keynum = IR_KEY_VOLUME_DOWN;
                break;
            case R.id.IR_Btn_key_channel_rise:
            	keynum = IR_KEY_CHANNEL_UP;
                break;
            case R.id.IR_Btn_key_channel_lower:
            	keynum = IR_KEY_CHANNEL_DOWN;
                break;
            case R.id.IR_Btn_key_watch_ok:
            	keynum = IR_KEY_ENTER;
                break;
            case R.id.IR_Btn_key_watch_up:
            	keynum = IR_KEY_UP;
                break;
            case R.id.IR_Btn_key_watch_right:
            	keynum = IR_KEY_RIGHT;
                break;
            case R.id.IR_Btn_key_watch_left:
            	keynum = IR_KEY_LEFT;
                break;
            case R.id.IR_Btn_key_watch_down:
            	keynum = IR_KEY_DOWN;
                break;
        }
        mLogger.debug("keynum is {}",(int)keynum);
		sendIrCmd(keynum);
        // The 30 ms vibration confirms the press after the command has been handed to Client.
        vibrator.vibrate(30);
    }
    
	View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only the header back button is handled; it closes the page without sending anything.
			switch(v.getId()){
			case R.id.header_back:
				WatchActivity.this.finish();
				break;
			}
		}
	};

	@Override
	protected void onStop() {
		// Stops a vibration still running when the page leaves the screen.
		if (vibrator != null) {
			vibrator.cancel();
		}
		super.onStop();
	}

	/**
	 * restores the header title after the client has logged in again
	 */
	@Override
	public void uiClientRelogined() {
		// Takes the title from the same device name that initView shows.
		mHeadText.setText(device.getDeviceName());
	}
}
