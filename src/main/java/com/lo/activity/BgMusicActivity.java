/*
 * Remote control page for a background music player given in the "device" extra. Each button press
 * maps to a command number, vibrates briefly, sends that command to the device and at once asks
 * for its state again. State replies for this device go through a handler that holds the activity
 * weakly. The handler splits the reply into song name, artist, play field and mute field, and
 * redraws the labels and the play and mute buttons. The button tags carry the state, which decides
 * whether a press plays or pauses, mutes or unmutes.
 */
package com.lo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo.app.AppConfig;
import com.lo.client.Client;
import com.lo.db.DatabaseUITree;
import com.lo.devices.AbstractDevice;
import com.lo.entity.TranObject;
import com.lo.struct.DevGetState;
import com.lo.util.Constants;
import com.lo.util.NetDataTypeTransform;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class BgMusicActivity extends LeadonActivity implements View.OnClickListener {
    
    private AbstractDevice device;
    private Button playBtn;
    private Button muteBtn;
    private Button preBtn;
    private Button nextBtn;
    private RelativeLayout relativeLayout;
    private Vibrator vibrator;
    
    /**
     * Command numbers sent as the operate value; onClick picks one per button.
     */
    class MusicControlCommandType
    {
    	    private static final int MUSIC_CMD_PLAY = 1;
    		private static final int MUSIC_CMD_PAUSE = 2;//暂停
    		private static final int MUSIC_CMD_BACK_SONG = 3;
    		private static final int MUSIC_CMD_NEXT_SONG = 4;
    		private static final int MUSIC_CMD_VOL_MINUS = 5;
    		private static final int MUSIC_CMD_VOL_PLUS = 6;
    		private static final int MUSIC_CMD_VOL_MUTE = 7;
    		private static final int MUSIC_CMD_VOL_NOMUTE = 8;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.music_play_control);
        super.onCreate(savedInstanceState);
        initData();
        initView();
    }
    
    private void initData(){
    	Intent intent = getIntent();
		Serializable deviceSerializable = intent.getSerializableExtra("device");
		if(deviceSerializable!=null){
			device = (AbstractDevice) deviceSerializable;
			mHeadText.setText(device.getDeviceName());
			device.getDevState();//查询设备状态
		}
		//震动
		vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
    }
    
    private void initView(){
    	relativeLayout = (RelativeLayout)findViewById(R.id.rl_music);
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		
    	mHeadLeft.setVisibility(View.VISIBLE);
    	mHeadLeft.setOnClickListener(this);
    	playBtn = (Button)findViewById(R.id.play_btn);
    	// With tag 0 a press sends play. updateMusicView sets the tag to 1 when the reported play
    	// field is not "110", so the next press sends pause.
    	playBtn.setTag(0);
    	preBtn = (Button)findViewById(R.id.pre_btn);
    	nextBtn = (Button)findViewById(R.id.next_btn);
    	Button voiceupBtn = (Button)findViewById(R.id.voiceup_btn);
    	Button voicelowBtn = (Button)findViewById(R.id.voicelow_btn);
    	muteBtn = (Button)findViewById(R.id.mute_btn);
    	// With tag 0 a press sends the unmute command, and with tag 1 the mute command;
    	// updateMusicView keeps the tag in step with the reported mute field.
    	muteBtn.setTag(0);
    	playBtn.setOnClickListener(BgMusicActivity.this);
    	preBtn.setOnClickListener(BgMusicActivity.this);
    	nextBtn.setOnClickListener(BgMusicActivity.this);
    	voiceupBtn.setOnClickListener(BgMusicActivity.this);
    	voicelowBtn.setOnClickListener(BgMusicActivity.this);
    	muteBtn.setOnClickListener(BgMusicActivity.this);
    }
    
    private void updateMusicView(DevGetState state){
    	byte[] ba = state.getParm();
    	// The parameter bytes become text of four fields split by ';'. For example,
    	// "Song;Singer;110;-1" sets both labels and gives both buttons tag 0. A reply that does
    	// not split into exactly four fields leaves the screen unchanged.
    	String str = NetDataTypeTransform.bytesToString(ba);
    	String []info = str.split(";");
    	
    	if(info.length == 4){
	    	TextView musicName = (TextView) findViewById(R.id.musicname_tv);
	    	musicName.setText(info[0]);
	    	TextView musicer = (TextView) findViewById(R.id.artist_tv);
	    	musicer.setText(info[1]);
	    	
	    	// "110" in the third field shows the play button; any other value shows the pause
	    	// button with tag 1.
	    	if(info[2]!=null && info[2].equals("110")){
	    		//播放
	    		playBtn.setBackgroundResource(R.drawable.btn_play_selector);
	    		playBtn.setText("播放");
	    		playBtn.setTag(0);
	    	}
	    	else{
	    		//暂停
	    		if(info[2]!=null){
		    		playBtn.setBackgroundResource(R.drawable.btn_pause_selector);
		    		playBtn.setText("暂停");
		    		playBtn.setTag(1);
	    		}
	    	}
	    	// "-1" in the fourth field shows the unmute button with tag 0; any other value shows
	    	// the mute button with tag 1.
	    	if(info[3]!=null && info[3].equals("-1")){
	    		//非静音
	    		muteBtn.setBackgroundResource(R.drawable.btn_mute_selector);
	    		muteBtn.setText("取消静音");
	    		muteBtn.setTag(0);
	    	}
	    	else{
	    		if(info[3]!=null){
		    		muteBtn.setBackgroundResource(R.drawable.btn_sound_selector);
		    		muteBtn.setText("静音");
		    		muteBtn.setTag(1);
	    		}
	    	}
    	}
    }

    @Override
    public void getMessage(TranObject tran) {
    	super.getMessage(tran);
    	if(tran.getType() == Constants.BinTranInfo.LONET_RESP_EDVSTATE){
			DevGetState state = new DevGetState(tran.getBytes());
			int devId = state.getDevID();
			// Only this page's own player refreshes the screen.
			if(devId == device.getDeviceID()){
				// The parsed DevGetState travels in msg.obj, and the handler applies it on its own
				// thread.
				Message msg = new Message();
				msg.obj = state;
				handler.sendMessage(msg);
			}
		}
    }
	
    private BgMusicActivityHandler handler = new BgMusicActivityHandler(this);
    
    /**
     * Being static, the handler holds no implicit reference to the activity. Through the weak
     * reference, a message that arrives after the activity has been collected is dropped.
     */
    static class BgMusicActivityHandler extends Handler
    {
    	WeakReference<BgMusicActivity> mBgMusicActivity;
    	
    	BgMusicActivityHandler(BgMusicActivity clazz)
    	{
    		mBgMusicActivity = new WeakReference<BgMusicActivity>(clazz);
    	}
    	
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		BgMusicActivity theBgMusicActivity = mBgMusicActivity.get();
    		if(theBgMusicActivity != null)
    		{
    			theBgMusicActivity.updateMusicView((DevGetState) msg.obj);
    		}
    	}
    }

    @Override
    public void onClick(View v) {
    	int cmd = 0;
		switch (v.getId()) {
		case R.id.header_back:
			this.finish();
			// Returning here skips the vibration, the command and the state query below.
			return;
		case R.id.play_btn:
			{
				if((Integer)v.getTag()==0)
				{
					cmd = MusicControlCommandType.MUSIC_CMD_PLAY;
				}
				else
				{
					cmd = MusicControlCommandType.MUSIC_CMD_PAUSE;
				}
			}
			break;
		case R.id.pre_btn:
			cmd = MusicControlCommandType.MUSIC_CMD_BACK_SONG;
			break;
		case R.id.next_btn:
			cmd = MusicControlCommandType.MUSIC_CMD_NEXT_SONG;
			break;
		case R.id.voicelow_btn:
			cmd = MusicControlCommandType.MUSIC_CMD_VOL_MINUS;
			break;
		case R.id.voiceup_btn:
			cmd = MusicControlCommandType.MUSIC_CMD_VOL_PLUS;
			break;
		case R.id.mute_btn:
			{
				if( (Integer)v.getTag() == 0)
				{
					cmd = MusicControlCommandType.MUSIC_CMD_VOL_NOMUTE;
				}
				else
				{
					cmd = MusicControlCommandType.MUSIC_CMD_VOL_MUTE;
				}
			}
			break;
		default:
			break;
		}
		// Every other press vibrates for 100 ms on the vibrator taken from the application
		// context, sends the chosen command and queries the state. The reply then resets the
		// button tags and labels.
		vibrator.vibrate(100);
		Client.getInstance().sendComOperateDevice(device.getDeviceID(), cmd);
		device.getDevState();
	}
    
	@Override
	public void uiClientRelogined() {
		mHeadText.setText(device.getDeviceName());
	}
}
