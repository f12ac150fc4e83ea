/*
 * Shows one door lock passed in the "device" extra, with a door image and a lock-state label, and
 * lets the user open or close the lock. initData asks for the device's state. A
 * LONET_RESP_EDVSTATE reply for that device id stores parm[0] as the door value and parm[1] as the
 * lock value, and the handler then redraws the image and the label from those two fields. The open
 * and close handlers read the label to decide whether to send a command.
 */
package com.lo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo.app.AppConfig;
import com.lo.client.Client;
import com.lo.devices.AbstractDevice;
import com.lo.entity.TranObject;
import com.lo.struct.DevGetState;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.WeakReferenceHandler;

import java.io.Serializable;

/**
 * 单个门锁控制界面 
 * 
 *
 */
public class DoorLockActivity extends LeadonActivity implements View.OnClickListener {
    private static final LOlogger mLogger = new LOlogger(DoorLockActivity.class);
    private AbstractDevice device;
    private ImageView doorImg;
    private TextView stateTv;
    private int lockValue;
    private int doorValue;
    private RelativeLayout relativeLayout;
    
    /**
     * Messages posted here only trigger a redraw; the values travel in doorValue and lockValue,
     * not in the message.
     */
    final Handler handler = new DoorLockActivtyHandler(this);
    
    static class DoorLockActivtyHandler extends WeakReferenceHandler<DoorLockActivity>{

	public DoorLockActivtyHandler(DoorLockActivity reference) {
	    super(reference);
	}

	@Override
	protected void handleMessage(DoorLockActivity reference, Message msg) {
	    // Any nonzero door value shows the closed-door image and zero shows the open one;
	    // likewise, a nonzero lock value shows "锁关".
	    if (reference.doorValue != 0) {
		reference.doorImg.setImageResource(R.drawable.door_close_img);
	    } else
		reference.doorImg.setImageResource(R.drawable.door_open_img);
	    if (reference.lockValue != 0) {
		reference.stateTv.setText("锁关");
	    } else {
		reference.stateTv.setText("锁开");
	    }
        }
	
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void getMessage(TranObject msg) {
	super.getMessage(msg);
	switch (msg.getType()) {
	case Constants.BinTranInfo.LONET_RESP_EDVSTATE:
	    DevGetState devGetState = new DevGetState(msg.getBytes());
	    int devId = devGetState.getDevID();
	    // Replies for other devices are ignored, so only this screen's lock changes the display.
	    if (devId == device.getDeviceID()) {
		doorValue = devGetState.getParm()[0];
		mLogger.debug("Door State is {}", doorValue);
		lockValue = devGetState.getParm()[1];
		mLogger.debug("lock State is {}", lockValue);
		handler.sendEmptyMessage(0);
	    }
	    break;
	}
    }

    private void initData() {
	Serializable object = getIntent().getSerializableExtra("device");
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

	relativeLayout = (RelativeLayout)findViewById(R.id.rl_doorlock);
	// 加载背景图片
	int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
	// A stored index of -1 keeps the layout's own background.
	if (bg_position != -1) {
	    relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
	}
	
	doorImg = (ImageView) findViewById(R.id.door_image);
	stateTv = (TextView) findViewById(R.id.state_tv);
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {

	case R.id.header_back:
	    finish();
	    break;
	default:
	    break;
	}

    }

    /**
     * 关锁
     * 
     * @param view
     */
    public void onClickDoorLockClose(View view) {
	// The label is the only record of the last known state, so no command is sent while it already
	// reads "锁关". Before any reply arrives, the label holds the layout's initial text and either
	// command can be sent.
	if (!stateTv.getText().toString().equals("锁关"))
	    // 功能号--关锁，传0
	    Client.getInstance().sendComOperateDevice(device.getDeviceID(), 0);
    }

    /**
     * 开锁
     * 
     * @param view
     */
    public void onClickDoorLockOpen(View view) {
	if (!stateTv.getText().toString().equals("锁开"))
	    Client.getInstance().sendComOperateDevice(device.getDeviceID(), 1);
        }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	setContentView(R.layout.doorlock_layout);
	super.onCreate(savedInstanceState);

	initData();
	initView();
        }

    @Override
    public void uiClientRelogined() {
	mHeadText.setText(device.getDeviceName());
    }
    }
