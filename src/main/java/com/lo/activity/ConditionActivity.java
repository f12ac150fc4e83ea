/*
 * Air conditioner page. It shows outdoor weather from data cached in the application, indoor
 * temperature and humidity from sensors of one stored device type, and the on/off state of the air
 * conditioner given in the "device" extra. onResume queries that air conditioner, and the sensors
 * are queried from a background thread started in initHumitureData. State replies reach getMessage
 * and go to mHandler, which sets the on/off text for the air conditioner and the indoor readings
 * for other devices. The mode and power buttons pack mode, wind speed and temperature into a
 * six-byte infrared command for the air conditioner.
 */
package com.lo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.lo.app.AppConfig;
import com.lo.app.LeadonApplication;
import com.lo.client.Client;
import com.lo.db.CityDB;
import com.lo.db.DatabaseUITree;
import com.lo.devices.AbstractDevice;
import com.lo.devices.DevAirCondition;
import com.lo.entity.SimpleWeatherinfo;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.entity.Weatherinfo;
import com.lo.struct.DevCmd;
import com.lo.struct.DevGetState;
import com.lo.struct.IRCommand;
import com.lo.util.Constants;
import com.lo.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConditionActivity extends LeadonActivity implements View.OnClickListener {
    private static final int LOACTION_OK = 0;
    private static final int ON_NEW_INTENT = 1;
    private static final int UPDATE_EXISTS_CITY = 2;
    public static CityDB mCityDB;

    private static final int GET_WEATHER_RESULT = 3 ; //获取天气返回
    private static final int GET_DEV_STATE = 4 ;
    private TextView climateTv;
    private TextView temperatureTv;
    private ImageView weatherImg;


    private SimpleWeatherinfo mCurSimpleWeatherinfo;
    private Weatherinfo mCurWeatherinfo;
    private SharePreferenceUtil mSpUtil;

    private Map<String,Integer> mWeatherIcon;
	private RelativeLayout relativeLayout;
    private LocationClient mLocationClient;

	// 空调状态
    private static int _MODE = ConditionActivity.AIR_IR_MOD_AUTO ;
    /**
     * The air conditioner of the "device" extra, which the state query and sendIrCmd address.
     */
    private int devId;
    private TextView tmp,humidityTv,close2open,tv_indoor_temperature;
    /**
     * Set from byte 0 of the air conditioner's state reply; onClickClose reads it to choose
     * between the off and on commands.
     */
    private boolean mConLaunch = false;
    private List<AbstractDevice> abstractDevices;

     // 指令
    private static final int IR_CMD_ACTION = 1 ;
    private static final int IR_CMD_VAL_IS_SEND_CODE = 2 ;

    // 空调模式指令
    private static final int AIR_IR_MOD_AUTO = 100 ;
    private static final int AIR_IR_MOD_DRY = 200 ;
    private static final int AIR_IR_MOD_HEAT = 300 ;
    private static final int AIR_IR_MOD_COOL = 400 ;

    // 空调风速
    private static final int AIR_IR_WS_LVL_AUTO = 9000 ;

    // 默认温度
    private static final String DEFAULT_TMP = "25" ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.condition_activity);
		super.onCreate(savedInstanceState);
		initView();
		initWeatherData();
		initWeatherPager();
		// initView runs first because it sets devId and tmp, and the sensor list is built last,
		// after the weather views exist.
		initHumitureData();
	}

	/**
	 * devId is read here from the "device" extra, which onResume and sendIrCmd need. Without the
	 * extra, that read throws NullPointerException.
	 */
	private void initView(){
		mHeadText.setText("空调");
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadLeft.setOnClickListener(this);
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(this);
		
		relativeLayout = (RelativeLayout)findViewById(R.id.rl_conditionLayout);
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		tmp = (TextView) findViewById(R.id.tmp);
		tmp.setText(DEFAULT_TMP);
		close2open = (TextView) findViewById(R.id.close2open);
		// the air conditioner the environment page was opened on
		devId = ((AbstractDevice) getIntent().getSerializableExtra("device")).getDeviceID();
	}

	@Override
	protected void onResume() {

        super.onResume();

		// A one-byte state query of type 1, sent each time the page comes to the front, so the
		// on/off text is refreshed from the reply.
		int nparms = 1;
    	int type = 1;
		byte[] parm = new byte[nparms];
    	DevGetState getState = new DevGetState(devId, type, nparms, parm);
    	Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_EDVSTATE, getState.getDevGetState_bytes());
	}

	private void initHumitureData() {
        abstractDevices = new ArrayList<AbstractDevice>();
        databaseUITree = DatabaseUITree.getInstance();
        // Each stored UI entry of device type 55 is wrapped in a device object; only its id and
        // getDevState are used on this page.
        List<UIPhase> list = databaseUITree.findDevicesByType(55);
        int size = list.size();
        for (int i = 0; i < size; i++) {
        	AbstractDevice device = new DevAirCondition();
            device.setUIphase(list.get(i));
            abstractDevices.add(device);
        }
        // The per-sensor queries are sent from a new thread, off the main thread.
        new Thread(getDevState).start();
    }


	// 制冷
	public void onClickCold(View view){
		// The temperature is parsed from the tmp view, which initView set to DEFAULT_TMP. For
		// example, "25" sends cool mode with automatic wind at 25.
		int _tmp = Integer.parseInt(tmp.getText().toString());
		// _MODE is static, so the last chosen mode is shared by every instance of this page.
		_MODE = AIR_IR_MOD_COOL;
		sendIrCmd(_MODE, AIR_IR_WS_LVL_AUTO, _tmp);
	}

	// 制热
	public void onClickHot(View view){
		int _tmp = Integer.parseInt(tmp.getText().toString());
		_MODE = AIR_IR_MOD_HEAT;
		sendIrCmd(_MODE, AIR_IR_WS_LVL_AUTO, _tmp);
	}

	// 除湿
	public void onClickDamp(View view){
		int _tmp = Integer.parseInt(tmp.getText().toString());
		_MODE = AIR_IR_MOD_DRY;
		sendIrCmd(_MODE, AIR_IR_WS_LVL_AUTO, _tmp);
	}

	// 自动
	public void onClickAuto(View view){
		int _tmp = Integer.parseInt(tmp.getText().toString());
		_MODE = AIR_IR_MOD_AUTO;
		sendIrCmd(_MODE, AIR_IR_WS_LVL_AUTO, _tmp);
	}

	// 风速
	public void onClickWind(View view){

	}

	// 开关
	public void onClickClose(View view){
		// When the air conditioner is on, zero is sent for mode, wind and temperature. When it is
		// off, auto mode, automatic wind and 25 degrees are sent, and the text waits for a later
		// state reply.
		if (mConLaunch) {
            // 关闭, Mode: NULL, wind_lv: NULL, temper: NULL
            sendIrCmd(0, 0, 0);
            close2open.setText("关闭");
        } else {
            // open
            sendIrCmd(AIR_IR_MOD_AUTO, AIR_IR_WS_LVL_AUTO, Integer.parseInt(DEFAULT_TMP));
        }
	}

	private void sendIrCmd(int model, int wind_speed, int tmp) {
        // Each value goes in as two big-endian bytes. For example, mode 400, wind 9000 and
        // temperature 25 give 0x01,0x90,0x23,0x28,0x00,0x19.
        byte[] param = new byte[6] ;
        // 编辑红外 指令编码
        param[0] = (byte) ((model >> 8) & 0xff) ;
        param[1] = (byte) (model & 0xff) ;
        param[2] = (byte) ((wind_speed >> 8) & 0xff) ;
        param[3] = (byte) (wind_speed & 0xff) ;
        param[4] = (byte) ((tmp >> 8) & 0xff) ;
        param[5] = (byte) (tmp & 0xff) ;
        // The six bytes are wrapped with action 1 and value 2, then carried in a DevCmd of type 0
        // addressed to devId.
        IRCommand irCommand = new IRCommand((byte) IR_CMD_ACTION, (byte) IR_CMD_VAL_IS_SEND_CODE, param) ;

        // 发送指令
        int cmdType = 0 ;
        int nparms = irCommand.getNparams() ;
        DevCmd cmd = new DevCmd(devId, cmdType, nparms, irCommand.getParam()) ;

        Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_DEVCMD, cmd.getDevCmd_bytes());
    }
	
	private void initWeatherData(){
		// The weather Main fetched for the chosen city
		mWeatherIcon = LeadonApplication.getInstance().getWeatherIconMap();
		mCurWeatherinfo = LeadonApplication.getInstance().getAllWeather();
	}
	
	private void initWeatherPager() {

		humidityTv = (TextView) findViewById(R.id.tv_indoor_relative_humidity);
		tv_indoor_temperature = (TextView) findViewById(R.id.tv_indoor_temperature);//初始化设置为N/A
		tv_indoor_temperature.setText("N/A");
		humidityTv.setText("N/A");
		temperatureTv = (TextView) findViewById(R.id.temperature_new);
		climateTv = (TextView) findViewById(R.id.climate_new);
		weatherImg = (ImageView) findViewById(R.id.weather_img_new);
		updateWeatherInfo();
	}

	private void updateWeatherInfo(){
		// With no cached weather, the outdoor fields show N/A. Otherwise the temperature is the
		// first two characters of getTemp2, with ℃ added when missing. For example, "28℃~20℃"
		// gives "28℃", and "5℃" stays "5℃". A string shorter than two characters throws.
		if(mCurWeatherinfo == null){
			temperatureTv.setText("N/A");
			tv_indoor_temperature.setText("N/A");
			climateTv.setText("N/A");
			weatherImg.setImageResource(R.drawable.weather_qing);
		}else{			
			//温度
			String temperature = mCurWeatherinfo.getTemp2().substring(0, 2);
			if(temperature.indexOf("℃") == -1){
				temperature += "℃";
			}
			
			temperatureTv.setText(temperature);
			
			//天气
			String climate = mCurWeatherinfo.getWeather1();
			climateTv.setText(climate);

			String[] ss = {"晴","晴"};
			// Picks one condition name for the icon: the part before 转, and then the part after 到
			// if there is one. For example, "小雨到中雨转阴" gives "中雨".
			if(climate.contains("转")){
				climate =climate.split("转")[0];
				if(climate.contains("到"))
					climate = climate.split("到")[1];
			}
			// Only a name found in the icon map changes the image; any other name leaves the
			// previous icon in place.
			if(mWeatherIcon.containsKey(climate)){
				int iconRes = mWeatherIcon.get(climate);
				weatherImg.setImageResource(iconRes);
			}
			
			if(mCurSimpleWeatherinfo != null){
				if(!mCurSimpleWeatherinfo.getTime().equals(mSpUtil.getWeatherUpdateTime())){
					mSpUtil.setWeatherUpdateTime(mCurSimpleWeatherinfo.getTime());
					mSpUtil.setTimeSamp(System.currentTimeMillis());
				}
				mSpUtil.setSimpleTemp(mCurSimpleWeatherinfo.getTemp());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			this.finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void getMessage(TranObject tran) {
		super.getMessage(tran);
		switch (tran.getType()) {
		case Constants.BinTranInfo.LONET_RESP_EDVSTATE:
			DevGetState state = new DevGetState(tran.getBytes());
			int devId = state.getDevID();
			int size = abstractDevices.size();
			for (int i = 0 ; i < size ; i++) {
				AbstractDevice abstractDevice = abstractDevices.get(i);
				if (abstractDevice.getDeviceID() == devId) {
					Message msg = mHandler.obtainMessage();
					msg.what = GET_DEV_STATE;
					msg.obj = state;
					mHandler.sendMessage(msg);
				}
			}
			// the air conditioner's own state
			if (devId == this.devId) {
				mHandler.obtainMessage(GET_DEV_STATE, state).sendToTarget();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends one state query per listed sensor; the replies come back later through getMessage.
	 */
	Runnable getDevState = new Runnable() {

        @Override
        public void run() {
            int size = abstractDevices.size() ;
            for (int i = 0 ; i < size ; i++) {
            	AbstractDevice mabstractDevice = abstractDevices.get(i);
            	mabstractDevice.getDevState();
            }
        }
    };
	
	BDLocationListener mLocationListener = new BDLocationListener() {
		
		@Override
		public void onReceivePoi(BDLocation arg0) {
			
		}
		@Override
		public void onReceiveLocation(BDLocation location) {
			// When a city is found, the location client is stopped and the city name is posted as
			// LOACTION_OK. Otherwise a dialog offers to pick the city by hand through
			// SelectCityActivity.
			if(location != null && !TextUtils.isEmpty(location.getCity())){
					String cityName = location.getCity();
					mLocationClient.stop();
		        	Message msg = mHandler.obtainMessage();
		        	msg.what = LOACTION_OK;
		        	msg.obj = cityName;
		        	mHandler.sendMessage(msg);
			}
			else{
				alertDialog = new AlertDialog.Builder(ConditionActivity.this)
				.setMessage("定位失败, 是否手动选择城市?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
							startActivityForResult();
							alertDialog.dismiss();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.create();
				alertDialog.show();
			}
			
		}
	};
	private Dialog alertDialog;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case GET_DEV_STATE:
				DevGetState state = (DevGetState) msg.obj;
				byte[] parm = state.getParm();
				// The air conditioner's own id selects the on/off branch, and any other id is read
				// as a sensor reply.
				if (state.getDevID() == devId) {
					// on/off follows the air conditioner
					mConLaunch = parm[0] == 1;
					close2open.setText(mConLaunch ? "开启" : "关闭");
				} else {
					// the humiture sensor, read as Main reads it
					tv_indoor_temperature.setText((parm[1] + parm[2] / 10.0f) + "℃");
					humidityTv.setText(((parm[3] & 0xFF) + (parm[4] & 0xFF) / 10.0f) + "%");
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Opens SelectCityActivity with request code 0.
	 */
	private void startActivityForResult(){
		Intent i = new Intent(this,SelectCityActivity.class);
		startActivityForResult(i, 0);
	}

	@Override
	public void uiClientRelogined() {
		mHeadText.setText("空调");
	}
}
