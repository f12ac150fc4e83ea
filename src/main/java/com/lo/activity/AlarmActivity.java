/*
 * Controls one alarm device passed in the "device" extra. Opening the page asks the device for its
 * state, and a state reply for that device stores two parameter bytes in fields. A handler then
 * repaints the image and the status text from those fields. The open and close buttons send
 * operate value 1 or 0 and change the image at once, without waiting for a reply.
 */
package com.lo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.client.Client;
import com.lo.devices.AbstractDevice;
import com.lo.entity.TranObject;
import com.lo.struct.DevGetState;
import com.lo.util.Constants;

import java.io.Serializable;

public class AlarmActivity extends LeadonActivity implements View.OnClickListener{
	
	private Button openAlarm,closeAlarm;
	private ImageView alarmImg;
	private AbstractDevice device;
	private int isSafe;
	private int isAlarm;
	private TextView stateTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.alarm_layout);
		super.onCreate(savedInstanceState);
		// initData runs first, so the device is read and its state queried before initView looks
		// up the views.
		initData();
		initView();
	}

	private void initData(){
		Intent intent = getIntent();
		Serializable deviceSerializable = intent.getSerializableExtra("device");
		if(deviceSerializable!=null){
			device = (AbstractDevice) deviceSerializable;
			mHeadText.setText(device.getDeviceName());
			device.getDevState();
		}
	}
	
	private void initView(){
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadLeft.setOnClickListener(this);

		alarmImg = (ImageView) findViewById(R.id.state_img);
		// Until a state reply arrives, the page shows the closed image.
		alarmImg.setImageResource(R.drawable.close_alarm_img);
		openAlarm = (Button) findViewById(R.id.btn_open_alarm);
		closeAlarm = (Button) findViewById(R.id.btn_close_alarm);
		openAlarm.setOnClickListener(this);
		closeAlarm.setOnClickListener(this);
		stateTv = (TextView) findViewById(R.id.state_tv);
	}

	@Override
	public void getMessage(TranObject msg) {
		super.getMessage(msg);
		// Only state replies for this page's device are used; replies for other devices, or any
		// reply when no device was passed in, are ignored.
		if(msg.getType() == Constants.BinTranInfo.LONET_RESP_EDVSTATE){
			DevGetState devGetState = new DevGetState(msg.getBytes());
			int devId = devGetState.getDevID();
			if(device != null && devId == device.getDeviceID()){
				// Parameter byte 2 drives the image, where any nonzero value shows it open. Byte 3
				// drives the text, where only 0x55 shows the alarm message.
				isSafe = devGetState.getParm()[2];
				isAlarm = devGetState.getParm()[3];
				// The views are not touched here; the update is posted to the handler, which
				// applies it on the handler's thread.
				handler.sendEmptyMessage(0);
			}
		}
	}
	
   /**
    * Reads isSafe and isAlarm as last written by getMessage; the message's own content is not
    * used.
    */
   final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(isSafe != 0){
				alarmImg.setImageResource(R.drawable.open_alarm_img);
			}else{
				alarmImg.setImageResource(R.drawable.close_alarm_img);
			}
			// The alarm text follows the state: a state without the alarm clears it.
			if(isAlarm == 0x55){
				stateTv.setText("正在报警.");
			}else{
				stateTv.setText("");
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_open_alarm:
			if(device != null){
				Client.getInstance().sendComOperateDevice(device.getDeviceID(), 1);
				alarmImg.setImageResource(R.drawable.open_alarm_img);
			}
			break;
		case R.id.btn_close_alarm:
			if(device != null){
				Client.getInstance().sendComOperateDevice(device.getDeviceID(), 0);
				alarmImg.setImageResource(R.drawable.close_alarm_img);
			}
			break;
		case R.id.header_back:
			this.finish();
			break;
		}
	}
	
	@Override
	public void uiClientRelogined() {
		mHeadText.setText(device.getDeviceName());
		device.getDevState();
	}
}
