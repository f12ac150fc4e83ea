/*
 * Runs the home screen of the app as four pages in a ScrollLayout (main, messages, scenes and
 * more), switched by swiping or by the bottom tabs. Devices of selected types are loaded from
 * DatabaseUITree and their states are requested. getMessage decodes each state reply, updates the
 * matching device and posts it to MsgReflashHandler, which sets the light and plug icons and the
 * indoor temperature and humidity on the UI thread. Weather starts from the saved city, from a
 * Baidu location fix or from the city picker, and goes through the same handler into
 * GetWeatherTask and the display methods. Pulling to refresh the message list requests newer
 * messages; the HCMessageListener callbacks and a five-second timeout all end the refresh through
 * mHandler.
 */
package com.lo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.lo.adapter.MsgAdapter;
import com.lo.adapter.SceneListItemApapter;
import com.lo.app.AppConfig;
import com.lo.app.AppManager;
import com.lo.app.LeadonApplication;
import com.lo.client.Client;
import com.lo.db.CityDB;
import com.lo.db.DatabaseUITree;
import com.lo.devices.AbstractDevice;
import com.lo.devices.DevHumitureSensor;
import com.lo.devices.DevPlug;
import com.lo.devices.DevSwitchLight;
import com.lo.devices.DeviceCurtain;
import com.lo.entity.City;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.entity.Weatherinfo;
import com.lo.messages.MessageManager;
import com.lo.messages.MessageStruct;
import com.lo.scenes.SingleScenes;
import com.lo.service.GetMsgService;
import com.lo.struct.DevGetState;
import com.lo.util.Constants;
import com.lo.util.GetWeatherTask;
import com.lo.util.LOlogger;
import com.lo.util.NetworkTool;
import com.lo.util.SharePreferenceUtil;
import com.lo.util.SoftUpdateManager;
import com.lo.util.TimeUtil;
import com.lo.util.Utils;
import com.lo.views.ExitPopWindow;
import com.lo.views.MsgReflashListView;
import com.lo.views.ScrollLayout;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers itself as an application event listener for network and city events, as the click
 * listener for the exit button and weather icon, and as GetMsgService's message listener.
 */
public class Main extends LeadonActivity implements LeadonApplication.EventHandler, View.OnClickListener,
GetMsgService.HCMessageListener {
	/**
	 * Holds the bottom tab containers, one for each ScrollLayout child; array index, tab tag and
	 * page index are all the same number.
	 */
	private LinearLayout[] mImageViews;
	/**
	 * These two are public. MsgReflashHandler reads the weather from the application on the
	 * success code rather than from msg.obj.
	 */
	public final static int GET_WEATHER_SCUESS = 4;
	public final static int GET_WEATHER_FAIL = 5;

	/**
	 * The page indices follow the order of the ScrollLayout children, and the tab tags share that
	 * order; setCurPoint switches on them.
	 */
	private static final int MAIN_MSG_PAGE = 1;

	private static final int MAIN_SCENES_PAGE = 2;

	private static final int MAIN_MORE_PAGE = 3;

	private static final int MAIN_PAGE_MAIN = 0;

	private View mTitleView;
	private String[] mHeadTitles;

	private ImageView imgViewMainPage;
	private ImageView imgViewMsg;
	private ImageView imgViewScenes;
	private ImageView imgViewMore;

	private ScrollLayout mScrollLayout;
	/**
	 * Index of the page now shown. Its tab is kept disabled to mark the selection, and it starts
	 * at 0.
	 */
	private int mCurSel;
	/**
	 * Static so that the static MsgReflashHandler can read the weather from it without going
	 * through the activity.
	 */
	private static LeadonApplication mApplication;
	private SharePreferenceUtil mSpUtil;
	private LocationClient mLocationClient;
	/**
	 * Static and read directly by MsgReflashHandler when it looks up the saved city by name.
	 */
	public static CityDB mCityDB;
	/**
	 * LOACTION_OK carries the located City in msg.obj, while UPDATE_EXISTS_CITY carries nothing
	 * and makes the handler read the saved city again.
	 */
	private static final int LOACTION_OK = 0;
	private static final int UPDATE_EXISTS_CITY = 2;

	private TextView temperatureTv;
	private TextView climateTv;
	private ImageView weatherImg;
	private ProgressBar mUpdateProgressBar;
	private TextView humidityTv;
	private TextView pmQualityTv;
	private TextView tv_indoor_temperature;

	/**
	 * Created in a field initializer, so it is built while the activity is constructed on the main
	 * thread; the network, location and message callbacks all reach the views through it.
	 */
	private MsgReflashHandler mHandler = new MsgReflashHandler(this);

	private MsgAdapter adapter;

	private MsgReflashListView listView = null;

	private GridView sceneGridView;
	private SceneListItemApapter sceneListItemApapter;

	/**
	 * Posted five seconds after a refresh request. Both reply codes remove it, so it only runs
	 * when no reply came in time; it then ends the refresh spinner and shows a timeout notice.
	 */
	Runnable msgReflashRunnable = new Runnable() {

		@Override
		public void run() {
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			Utils.showInfo(Main.this, "5秒超时，没有获取到消息");
		}
	};
	/**
	 * These codes share MsgReflashHandler's switch with 0, 2, 4, 5 and the device types 55, 61 and 93,
	 * so every message code sent to mHandler must stay distinct from all of them.
	 */
	private final static int HC_RESP_COMES_MSG = 1396273968;
	private final static int HC_RESP_NO_MSG = 1396273969;

	private final static LOlogger mLogger = new LOlogger(Main.class);

	public void update(View v) {
		SoftUpdateManager mgr = SoftUpdateManager.getInstance();
		mgr.checkAppUpdate(this, true);
	}

	public void about(View v) {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	public void equipmentManagment(View v) {
		Intent intent = new Intent(this, EquipmentManagementActivity.class);
		startActivity(intent);
	}

	public void contact(View v) {
		Intent intent = new Intent(this, ContactActivity.class);
		startActivity(intent);
	}

	public void personalized_setting(View v) {
		Intent intent = new Intent(this, PersonalizedSettingActivity.class);
		startActivity(intent);
	}

	private RelativeLayout rlLayout;
	private ImageView iv_light;
	private ImageView iv_elec;
	private ImageView iv_media;
	private ImageView iv_curtain;
	private ImageView iv_monitor;
	private ImageView iv_envir;

	private Dialog alertDialog;

	/**
	 * Request code 0 is the case in onActivityResult that stores the picked city and fetches its
	 * weather.
	 */
	private void startSelectCity() {
		Intent i = new Intent(this, SelectCityActivity.class);
		startActivityForResult(i, 0);
	}

	private MyBroadcastReciver bgReceiver;

	/**
	 * The receiver is kept in bgReceiver so that onDestroy can unregister the same instance.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		// cn.abel.action.broadcast 要跟广播发送者中设置的要一致
		filter.addAction("cn.abel.action.broadcast");
		registerReceiver(bgReceiver = new MyBroadcastReciver(), filter);
	}

	private List<AbstractDevice> abstractDeviceList;

	/**
	 * Returns false as soon as one device of the given type reports power state 1, and true
	 * otherwise, also when no device has that type. Example: with lights in states 0 and 1, the
	 * result for type 61 is false.
	 */
	private boolean isAllDevicesOff(int deviceType) {
		boolean result = true;

		for (AbstractDevice device : abstractDeviceList) {
			if (device.getDeviceType() == deviceType) {
				if (device.getPowerState() == 1) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters here. initHead runs before initPageScroll writes to mHeadText, and
		// initWeatherData must run before initWeatherPager, which reads mSpUtil and
		// mLocationClient.
		setContentView(R.layout.main_activity);

		GetMsgService.setHCMessageListener(this);

		rlLayout = (RelativeLayout) findViewById(R.id.main_rl);
		// 设置rlLayout的背景
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		// -1 means no background has been stored. Any other value indexes Constants.resIds, the
		// same table the broadcast receiver uses.
		if (bg_position != -1) {
			rlLayout.setBackgroundResource(Constants.resIds[bg_position]);
		}
		initHead();
		initPageScroll();
		initMessage();
		initScene();
		initMore();
		registerReceiver();
		initWeatherData();
		initWeatherPager();

		initAllData();

		// The state replies that the loop below asks for are matched against it on the network
		// thread while the loop still adds to it.
		abstractDeviceList = new CopyOnWriteArrayList<AbstractDevice>();

		databaseUITree = DatabaseUITree.getInstance();
		// Types 61, 32/36, 55 and 93 become a light, a curtain, a humidity and temperature sensor
		// and a plug. Any other returned type, 72 among the requested ones, creates no device and
		// is not tracked.
		List<UIPhase> list = databaseUITree.findDevicesByTypes(61, 32, 36, 72, 55, 93);
		for (UIPhase uiPhase : list) {
			AbstractDevice device = null;
			switch (uiPhase.getDevType()) {
			case 61:
				device = new DevSwitchLight();
				break;
			case 32:
			case 36:
				device = new DeviceCurtain();
				break;
			case 55:
				device = new DevHumitureSensor();
				break;
			case 93:
				device = new DevPlug();
				break;
			default:
				break;
			}
			if (device != null) {
				// Each device is added to the list before its state request goes out, so the reply
				// can be matched in findRegDeviceById.
				device.setUIphase(uiPhase);
				abstractDeviceList.add(device);
				// 发起状态请求
				device.getDevState();
			}

		}
	}

	/**
	 * Only the light and plug icons are looked up, because handler cases 61 and 93 are the only
	 * ones that change an icon.
	 */
	private void initAllData() {
		iv_light = (ImageView) this.findViewById(R.id.iv_light);

		iv_elec = (ImageView) this.findViewById(R.id.iv_elec);

	}

	public void onClickPower(View view) {
		Intent intent = new Intent(this, LightControlActivity.class);
		startActivity(intent);
	}

	public void onClickCurtain(View view) {
		Intent intent = new Intent(this, CurtainControlActivity.class);
		startActivity(intent);
	}

	public void onClickSafe(View v) {
		Intent intent = new Intent(this, SafeControlActivity.class);
		startActivity(intent);
	}

	public void onClickEnvir(View v) {
		Intent intent = new Intent(this, EnvironmentControlActivity.class);
		startActivity(intent);
	}

	public void onClickMedia(View v) {
		Intent intent = new Intent(this, MulMediaControlActivity.class);
		startActivity(intent);
	}

	public void onClickElec(View v) {
		Intent intent = new Intent(this, PlugControlActivity.class);
		startActivity(intent);
	}

	private void initPageScroll() {
		imgViewMainPage = (ImageView) findViewById(R.id.zhuye);
		imgViewMsg = (ImageView) findViewById(R.id.xinxi);
		imgViewScenes = (ImageView) findViewById(R.id.qingjing);
		imgViewMore = (ImageView) findViewById(R.id.gengduo);

		mScrollLayout = (ScrollLayout) findViewById(R.id.main_scrolllayout);
		mTitleView = findViewById(R.id.head_layout);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.lllayout);
		mHeadTitles = getResources().getStringArray(R.array.head_titles);
		mViewCount = mScrollLayout.getChildCount();
		mImageViews = new LinearLayout[mViewCount];

		// Each tab stores its own index as its tag, and the click handler snaps to that index.
		// Picking the scenes page also refreshes the scene grid.
		for (int i = 0; i < mViewCount; i++) {
			mImageViews[i] = (LinearLayout) linearLayout.getChildAt(i);
			mImageViews[i].setEnabled(true);
			mImageViews[i].setTag(i);
			mImageViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mScrollLayout.snapToScreen((Integer) v.getTag());
					if ((Integer) v.getTag() == MAIN_SCENES_PAGE) {
						sceneListItemApapter.notifyDataSetChanged();
					}

				}
			});
		}

		// Page 0 is set up here with the title bar hidden. setCurPoint returns early when the
		// index equals mCurSel, so it would not do this for page 0 at start.
		mCurSel = 0;
		mImageViews[mCurSel].setEnabled(false);
		mHeadText.setText(mHeadTitles[mCurSel]);
		mTitleView.setVisibility(View.GONE);
		// A swipe reaches setCurPoint through this listener, so swiping and tab clicks update the
		// same state.
		mScrollLayout.SetOnViewChangeListener(new ScrollLayout.OnViewChangeListener() {

			@Override
			public void OnViewChange(int viewIndex) {
				setCurPoint(viewIndex);
			}
		});
	}

	private void initMessage() {
		listView = (MsgReflashListView) findViewById(R.id.MsgReflashListView);
		adapter = new MsgAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position is one ahead of the adapter index, so the first row, at
				// position 1, is item 0. Only device type 61 is passed over silently; every other
				// type shows a notice.
				MessageStruct mesStruct = adapter.getItem(position - 1);
				int devId = mesStruct.getDeviceId();
				UIPhase uiPhase = databaseUITree.getUiPhaseById(devId);
				switch (uiPhase.getDevType()) {
				case 61:
					break;
				default:
					Utils.showInfo(Main.this, "现在只做了灯的跳转，仅供测试，其他的还没有做");
					break;
				}
				mLogger.debug("onItemClick pos {}", position);
			}
		});

		listView.setonRefreshListener(new MsgReflashListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mLogger.debug("I am in onRefresh, i will send request!!!");
				// only what came after the newest message listed; with none, all of them
				long latest = MessageManager.getInstance().getLatestMsgSeconds();
				Client.getInstance().sendGetLatestMessage(latest == 0 ? 100 : latest);
				// Arms the timeout fallback. A reply of either kind removes it in the handler.
				mHandler.postDelayed(msgReflashRunnable, 5000);
			}
		});
	}

	@Override
	public void hcMessageComes(MessageStruct msg) {

		// The message is handed to mHandler, so the shared message list and the adapter are
		// changed only inside handleMessage.
		Message message = mHandler.obtainMessage();
		message.what = HC_RESP_COMES_MSG;
		message.obj = msg;
		mHandler.sendMessage(message);
	}

	@Override
	public void hcReplayNoMessage() {

		mHandler.sendEmptyMessage(HC_RESP_NO_MSG);
	}

	private int mViewCount;

	private void setCurPoint(int index) {
		// With four pages, -1, 4 and the current index are all ignored and nothing is redrawn.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}
		// The title bar is shown for every page and hidden again only in the main page case below.
		mTitleView.setVisibility(View.VISIBLE);
		mImageViews[mCurSel].setEnabled(true);
		mImageViews[index].setEnabled(false);
		mCurSel = index;
		mHeadText.setText(mHeadTitles[index]);
		mHeadRightBtn.setVisibility(View.INVISIBLE);
		mHeadLeft.setVisibility(View.GONE);
		// All four tab icons are reset to their normal image first, so only the selected page's
		// icon ends up pressed.
		imgViewMainPage.setImageResource(R.drawable.main_main);
		imgViewMsg.setImageResource(R.drawable.main_info);
		imgViewScenes.setImageResource(R.drawable.main_scene);
		imgViewMore.setImageResource(R.drawable.main_more);
		switch (index) {
		case MAIN_PAGE_MAIN:
			mTitleView.setVisibility(View.GONE);
			imgViewMainPage.setImageResource(R.drawable.main_main_press);
			break;
		case MAIN_MSG_PAGE:
			imgViewMsg.setImageResource(R.drawable.main_info_press);
			break;
		case MAIN_SCENES_PAGE:
			imgViewScenes.setImageResource(R.drawable.main_scene_press);
			sceneListItemApapter.notifyDataSetChanged();
			break;
		case MAIN_MORE_PAGE:
			imgViewMore.setImageResource(R.drawable.main_more_press);
			break;
		default:
			break;
		}

		mLogger.info("switch to page {}", mHeadTitles[index]);
	}

	private void initWeatherPager() {

		mUpdateProgressBar = (ProgressBar) findViewById(R.id.title_update_progress);

		humidityTv = (TextView) findViewById(R.id.tv_indoor_relative_humidity);
		pmQualityTv = (TextView) findViewById(R.id.tv_indoor_air_quality);
		temperatureTv = (TextView) findViewById(R.id.temperature_new);
		tv_indoor_temperature = (TextView) findViewById(R.id.tv_indoor_temperature);
		tv_indoor_temperature.setText("N/A");
		humidityTv.setText("N/A");
		climateTv = (TextView) findViewById(R.id.climate_new);
		weatherImg = (ImageView) findViewById(R.id.weather_img_new);
		weatherImg.setOnClickListener(this);

		// With no saved city, a location request starts when NetworkTool reports a non-zero state;
		// otherwise only a network error notice is shown. With a saved city, the handler fetches
		// its weather.
		if (TextUtils.isEmpty(mSpUtil.getCity())) {
			if (NetworkTool.getNetworkState(this) != 0) {
				mLocationClient.start();
				mLocationClient.requestLocation();
				Utils.showInfo(this, "正在定位...");
				mUpdateProgressBar.setVisibility(View.VISIBLE);
			} else {
				Utils.showInfo(this, R.string.net_err);
			}

		} else {
			mHandler.sendEmptyMessage(UPDATE_EXISTS_CITY);
		}
	}

	private void initScene() {
		sceneGridView = (GridView) findViewById(R.id.scene_gridView);
		sceneListItemApapter = new SceneListItemApapter(this);
		sceneGridView.setAdapter(sceneListItemApapter);
		// A transparent selector keeps the grid from drawing a highlight on tapped items.
		sceneGridView.setSelector(new ColorDrawable(0));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		lp.setMargins(10, 10, 10, 90);
		sceneGridView.setLayoutParams(lp);

		sceneGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A tap only sends the scene's id to the client; nothing local changes here.
				SingleScenes scenes = sceneListItemApapter.getItem(position);

				Client.getInstance().sendSceneControlCMD(scenes.getScenesId());

				mLogger.info("Triggle scenes {} id {}", scenes.getScenesName(),
						scenes.getScenesId());
			}
		});
	}

	private void initMore() {
		Button exitBtn = (Button) findViewById(R.id.more_exit_btn);
		exitBtn.setOnClickListener(this);
	}

	/**
	 * The app exits only through the popup's button listener; building the popup does not exit.
	 */
	public void exit() {
		ExitPopWindow popWindow = new ExitPopWindow(this,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AppManager.getAppManager().AppExit(Main.this);
					}
				});
		popWindow.showAtLocation(mScrollLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the exit popup and the event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			exit();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 当用户按返回键的时候,返回桌面.
	@Override
	public void onBackPressed() {
		// Moves the task to the background instead of finishing, so the activity and its device
		// list stay alive.
		moveTaskToBack(false);
	}

	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.abel.action.broadcast")) {
				// A missing extra gives -1, which is ignored, so only an index into
				// Constants.resIds changes the background.
				int bg_position = intent.getIntExtra("position", -1);
				if (bg_position != -1) {
					rlLayout.setBackgroundResource(Constants.resIds[bg_position]);
				}
			}

		}

	}

	private void initWeatherData() {
		// The listener added here is removed in onDestroy. The location listener is registered
		// once per onCreate.
		LeadonApplication.mListeners.add(this);

		mApplication = LeadonApplication.getInstance();
		mSpUtil = mApplication.getSharePreferenceUtil();
		mLocationClient = mApplication.getLocationClient();
		mLocationClient.registerLocationListener(mLocationListener);
		mCityDB = mApplication.getCityDB();
	}

	BDLocationListener mLocationListener = new BDLocationListener() {

		@Override
		public void onReceivePoi(BDLocation arg0) {

		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			// The client is stopped on the first fix with a city name. A city that CityDB does not
			// know, or a fix without a city, asks the user to pick one.
			if (location != null && !TextUtils.isEmpty(location.getCity())) {
				String cityName = location.getCity();
				Main.this.mLocationClient.stop();
				City curCity = mCityDB.getCity(cityName);
				if (curCity != null) {
					Message msg = mHandler.obtainMessage();
					msg.what = LOACTION_OK;
					msg.obj = curCity;
					mHandler.sendMessage(msg);
				} else {
					showLocationFailDialog();
				}

			} else {
				showLocationFailDialog();
			}
		}
	};

	static class MsgReflashHandler extends Handler {
		/**
		 * The handler is static and holds the activity only weakly, so queued messages do not keep
		 * a destroyed activity reachable.
		 */
		WeakReference<Main> mMain;

		public MsgReflashHandler(Main clazz) {
			mMain = new WeakReference<Main>(clazz);
		}

		@Override
		public void handleMessage(Message msg) {
			Main theMain = mMain.get();
			// Once the activity has been collected, every message is dropped.
			if (theMain != null) {
				switch (msg.what) {
				case LOACTION_OK:
					City curCity = (City) msg.obj;
					if (curCity != null) {

						theMain.mSpUtil.setCity(curCity.getCity());
						theMain.updateWeather(curCity);
					}

					break;
				case UPDATE_EXISTS_CITY:
					String sPCityName = theMain.mSpUtil.getCity();
					// getCity may return null for an unknown name; updateWeather then starts no
					// task.
					theMain.updateWeather(mCityDB.getCity(sPCityName));
					break;
				case GET_WEATHER_SCUESS:
					Weatherinfo weatherInfo = mApplication.getAllWeather();

					theMain.updateWeatherInfo(weatherInfo);
					theMain.updateAqiInfo(weatherInfo);
					theMain.mUpdateProgressBar.setVisibility(View.GONE);
					break;
				case GET_WEATHER_FAIL:
					theMain.updateWeatherInfo(null);
					theMain.updateAqiInfo(null);
					Utils.showInfo(theMain, "获取天气失败，请重试");
					theMain.mUpdateProgressBar.setVisibility(View.GONE);
					break;
				// For device messages, msg.what is the device type, so it is passed straight to
				// isAllDevicesOff. Example: one light reports 0 while another is still 1, so the
				// icon stays lit.
				case 61:
					DevSwitchLight light = (DevSwitchLight) msg.obj;
					if (light.getPowerState() == 0) {
						if (theMain.isAllDevicesOff(msg.what)) {
							theMain.iv_light.setImageResource(R.drawable.main_power);
						} else {
							theMain.iv_light.setImageResource(R.drawable.main_power_open);
						}
					} else {
						theMain.iv_light.setImageResource(R.drawable.main_power_open);
					}
					break;
				case 93:
					// For a plug, both a null object and a report of 1 leave the icon as it is or
					// set it to lit, following the same all-off rule as lights.
					DevPlug outlet = (DevPlug) msg.obj;
					if (outlet != null) {
						if (outlet.getPowerState() == 0) {
							if (theMain.isAllDevicesOff(msg.what)) {
								theMain.iv_elec.setImageResource(R.drawable.main_elec_new);
							} else {
								theMain.iv_elec.setImageResource(R.drawable.main_elec_new_open);
							}
						} else {
							theMain.iv_elec.setImageResource(R.drawable.main_elec_new_open);
						}
					}
					break;
				case 55:
					DevHumitureSensor sensor = (DevHumitureSensor) msg.obj;
					// Readings are shown as they are stored on the sensor, with a degree sign or a
					// percent sign added.
					theMain.tv_indoor_temperature.setText(sensor.getTemperature() + "℃");
					theMain.humidityTv.setText(sensor.getHumidity() + "%");
					break;
				case HC_RESP_COMES_MSG:
					MessageStruct structMsg = (MessageStruct) msg.obj;
					// New messages go in at index 0, so the newest is at the top. Each reply also
					// ends the spinner and cancels the timeout.
					MessageManager.getInstance().addMessage(0, structMsg);
					theMain.adapter.notifyDataSetChanged();
					theMain.listView.onRefreshComplete();
					theMain.mHandler.removeCallbacks(theMain.msgReflashRunnable);
					break;
				case HC_RESP_NO_MSG:
					Utils.showInfo(theMain, "没有消息");
					theMain.listView.onRefreshComplete();
					theMain.mHandler.removeCallbacks(theMain.msgReflashRunnable);
					break;
				default:
					break;
				}
			}
		}
	}

	// ================WeatherUtils==============
	private void updateAqiInfo(Weatherinfo allWeather) {
		if (allWeather != null && null != allWeather.getAQIData()) {
			// getAQIData must hold a plain integer, or parseInt throws.
			int aqi = Integer.parseInt(allWeather.getAQIData());
			pmQualityTv.setTextColor(getResources().getColor(R.color.red));
			String pm = null;
			int color = 0;

			// The first bound that the value passes picks the label and color. Example: an AQI of
			// 120 fails >300, >200 and >150 but passes >100, so it gets the fourth label in gray;
			// an AQI of 50 falls through to the last branch.
			if (aqi > 300) {
				pm = "严重污染";
				color = getResources().getColor(R.color.red);
			} else if (aqi > 200) {
				pm = "重度污染";
				color = getResources().getColor(R.color.pink);
			} else if (aqi > 150) {
				pm = "中度污染";
				color = getResources().getColor(R.color.lavenderblush);
			} else if (aqi > 100) {
				pm = "轻度污染";
				color = getResources().getColor(R.color.gray);
			} else if (aqi > 50) {
				pm = "良";
				color = getResources().getColor(R.color.palegreen);
			} else {
				pm = "优";
				color = getResources().getColor(R.color.lightgreen);
			}
			pmQualityTv.setText(pm);
			pmQualityTv.setTextColor(color);
		} else {
			pmQualityTv.setText("无");
		}

	}

	private void updateWeather(City city) {
		if (city != null) {
			// The task is given mHandler and reports through it.
			new GetWeatherTask(mHandler, city).execute();
		}
	}

	private void updateWeatherInfo(Weatherinfo allWeather) {
		if (allWeather != null) {
			String temp = null;
			if (!TextUtils.isEmpty(allWeather.getFeelTemp())) {

				// Keeps the first two characters and adds a degree sign if none is there. Example:
				// "25℃" gives "25", which becomes "25℃", while "5℃" already contains the sign and
				// stays as it is. The feel temperature wins over temp0 when it is not empty, and
				// both need at least two characters.
				temp = allWeather.getFeelTemp().substring(0, 2);
				if (temp.indexOf("℃") == -1) {
					temp += "℃";
				}
				temperatureTv.setText(temp);
				mSpUtil.setSimpleTemp(temp);
			} else {
				temp = allWeather.getTemp0().substring(0, 2);
				if (temp.indexOf("℃") == -1) {
					temp += "℃";
				}
				temperatureTv.setText(temp);
				mSpUtil.setSimpleTemp(temp);
			}
			String climate = allWeather.getWeather0();
			climateTv.setText(climate);
			// The temperature and climate are also saved to preferences, together with the report
			// time converted by TimeUtil.
			mSpUtil.setSimpleClimate(climate);
			weatherImg.setImageResource(getWeatherIcon(climate));

			String time = allWeather.getIntime();
			mSpUtil.setTimeSamp(TimeUtil.getLongTime(time));

		} else {
			temperatureTv.setText("N/A");
			climateTv.setText("N/A");
			weatherImg.setImageResource(R.drawable.weather_icon_qing);

			Utils.showInfo(mApplication, "获取天气信息失败");
		}
	}

	private int getWeatherIcon(String climate) {
		int resId = R.drawable.weather_icon_qing;
		// Reduces a compound forecast to one icon key. Example: "A到B转C" is cut at 转 to "A到B" and
		// then at 到 to "B". A name not in the icon map keeps the default icon.
		if (climate.contains("转")) {
			climate = climate.split("转")[0];
			if (climate.contains("到")) {
				climate = climate.split("到")[1];
			}
		}
		if (mApplication.getWeatherIconMap().containsKey(climate)) {
			resId = mApplication.getWeatherIconMap().get(climate);
		}
		return resId;
	}

	@Override
	public void onNetChange() {
		if (NetworkTool.getNetworkState(this) == 0) {
			Utils.showInfo(this, R.string.net_err);
		} else {
			// When the network comes back and a city is saved, the weather is refreshed; with no
			// city saved, nothing is requested.
			if (!TextUtils.isEmpty(mSpUtil.getCity())) {
				mHandler.sendEmptyMessage(UPDATE_EXISTS_CITY);
			}
		}

	}

	@Override
	public void onCityComplite() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		mLogger.debug("requestCode is {}", requestCode);
		switch (requestCode) {
		// Request 0 is the city picker opened by startSelectCity(). The returned city is
		// stored and its weather fetched only on RESULT_OK.
		case 0:
                  if(resultCode == RESULT_OK){
                	  City city = (City) data.getSerializableExtra("city");
                	  mSpUtil.setCity(city.getCity());
                      updateWeather(city);
                  }
			break;
		case 1:
		case 2:
			// Request codes 1 and 2 only redraw the scene grid so that edited scenes show up.
			sceneListItemApapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	};

	@Override
	public void onClick(View v) {
		// The exit button opens the exit popup, and the weather icon opens the city picker.
		switch (v.getId()) {
		case R.id.more_exit_btn:
			exit();
			break;
		case R.id.weather_img_new:
			startSelectCity();
			break;
		}

	}

	/**
	 * 在已注册的设备列表中按ID查找设备
	 * 
	 * @param devcieId
	 * @return 找不到时返回null
	 */
	private AbstractDevice findRegDeviceById(int devcieId) {
		// Linear search that returns the first device with the id, or null.
		AbstractDevice result = null;
		for (AbstractDevice device : abstractDeviceList) {
			if (device.getDeviceID() == devcieId) {
				result = device;
				break;
			}
		}
		return result;
	}

	@Override
	public void getMessage(TranObject msg) {
		// The superclass handles the message first, and only device state replies are handled
		// here.
		super.getMessage(msg);
		switch (msg.getType()) {
		case Constants.BinTranInfo.LONET_RESP_EDVSTATE:

			DevGetState devGetState = new DevGetState(msg.getBytes()); 
			int devId = devGetState.getDevID();
			// For lights and plugs, parm[0] is written to the device as its power state before the
			// device is posted to the handler.
			int parm = devGetState.getParm()[0];
			AbstractDevice device = findRegDeviceById(devId);
			if (device != null) {
				Message message = mHandler.obtainMessage();
				switch (device.getDeviceType()) {
				case 61:
					DevSwitchLight light = (DevSwitchLight) device;
					light.setPowerState(parm);
					message.what = device.getDeviceType();
					message.obj = light;
					mHandler.sendMessage(message);
					break;
				case 93:
					DevPlug outlet = (DevPlug) device;
					outlet.setPowerState(parm);
					message.what = device.getDeviceType();
					message.obj = outlet;
					mHandler.sendMessage(message);
					break;
				case 55:
					DevHumitureSensor sensor = (DevHumitureSensor) device;
					int temperature_integer = devGetState.getParm()[1];
					int temperature_deciaml = devGetState.getParm()[2];
					// The humidity bytes are masked to 0 to 255 and the temperature ones are not,
					// so a temperature part can be negative. Example: 23 and 5 give 23.5; -3 and 5
					// give -3 + 0.5 = -2.5.
					int humidity_integer = devGetState.getParm()[3]& 0xFF;
					int humidity_deciaml = devGetState.getParm()[4]& 0xFF;
					sensor.setHumidity(humidity_integer + humidity_deciaml / 10.0f);
					sensor.setTemperature(temperature_integer + temperature_deciaml / 10.0f);
					message.what = device.getDeviceType();
					message.obj = sensor;
					mHandler.sendMessage(message);
				default:
					break;
				}
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches registerReceiver and the listener added in initWeatherData.
		unregisterReceiver(bgReceiver);
		LeadonApplication.mListeners.remove(this);
	}

	@Override
	public void uiClientRelogined() {
		// 更新界面
		mHeadText.setText(mHeadTitles[mCurSel]);
		// 发出状态请求
		for (AbstractDevice device : abstractDeviceList) {
			// After a relogin, every tracked device's state is requested again, so the icons and
			// readings are rebuilt from fresh replies.
			device.getDevState();
		}
	}

	private void showLocationFailDialog() {
		// The positive button opens the city picker, and the negative button has no action of its
		// own.
		alertDialog = new AlertDialog.Builder(this)
				.setMessage("定位失败, 是否手动选择城市?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startSelectCity();
						alertDialog.dismiss();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		alertDialog.show();
	}

}
