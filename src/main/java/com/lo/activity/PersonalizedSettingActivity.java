/*
 * Presents slide switches bound to stored AppConfig flags: device auto-sort, auto-login, HD video,
 * message reception and notification ring. Each switch first shows the stored value, then writes
 * the new value back through AppConfig on every toggle. onCreate calls initHead, then initView,
 * then initData. initData uses the switch fields found in initView and the header views inherited
 * from LeadonActivity. The ring switch also posts a sample notification so the user hears or feels
 * the new setting. It then passes the new state to GetMsgService and hands the notification
 * manager to the application object.
 */
package com.lo.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.lo.app.AppConfig;
import com.lo.app.LeadonApplication;
import com.lo.service.GetMsgService;
import com.lo.util.Constants;
import com.lo.views.LeaSlipSwitch;

public class PersonalizedSettingActivity extends LeadonActivity implements
		View.OnClickListener {
	private LeaSlipSwitch myslipswitch_autosort;
	private LeaSlipSwitch myslipswitch_autologin;
	private NotificationManager mNotificationManager;
	private LeadonApplication application;
	private LeaSlipSwitch myslipswitch_informring;
	private LeaSlipSwitch myslipswitch_receives_message;
	private RelativeLayout relativeLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personalizedsetting);
		// initView must come before initData, because initData reads the switch fields that
		// initView assigns.
		initHead();
		initView();
		initData();
	}

	private void initView() {
		myslipswitch_autosort = (LeaSlipSwitch) findViewById(R.id.myslipswitch_autosort);
		myslipswitch_autologin = (LeaSlipSwitch) findViewById(R.id.myslipswitch_autologin);
		LeaSlipSwitch videoQualitySet = (LeaSlipSwitch) findViewById(R.id.videoQualitySet);
		// Sets the on and off labels of this switch. Its state is read from and written to
		// AppConfig right here, not in initData.
		videoQualitySet.setOnOffStrings("高", "普");
		videoQualitySet.setSwitchState(AppConfig.getAppConfig(this).isVideoHD());
		videoQualitySet.setOnSwitchListener(new LeaSlipSwitch.OnSwitchListener() {
			
			@Override
			public void onSwitched(boolean isSwitchOn) {
				AppConfig.getAppConfig(PersonalizedSettingActivity.this).setVideoHD(isSwitchOn);
			}
		});
		myslipswitch_informring = (LeaSlipSwitch) findViewById(R.id.myslipswitch_informring);
		// These true defaults are replaced in initData by the stored values.
		myslipswitch_informring.setSwitchState(true);
		myslipswitch_receives_message = (LeaSlipSwitch)findViewById(R.id.myslipswitch_receives_message);
		myslipswitch_receives_message.setSwitchState(true);
	}

	private void initData() {
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		relativeLayout = (RelativeLayout)findViewById(R.id.rl_personalizedsetting);
		if(bg_position !=-1 ){
			relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		}
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadLeft.setOnClickListener(this);
		mHeadText.setText("个性化设置");
		mHeadRightBtn.setVisibility(View.GONE);
		myslipswitch_autosort.setSwitchState(AppConfig.getAppConfig(this)
				.isDeviceAutoSort());
		myslipswitch_autosort.setOnSwitchListener(new LeaSlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
				AppConfig.getAppConfig(PersonalizedSettingActivity.this)
						.setDeviceAutoSort(isSwitchOn);
			}
		});

		myslipswitch_autologin.setSwitchState(AppConfig.getAppConfig(this)
				.isAutoLogin());
		myslipswitch_autologin.setOnSwitchListener(new LeaSlipSwitch.OnSwitchListener() {

			@Override
			public void onSwitched(boolean isSwitchOn) {
				AppConfig.getAppConfig(PersonalizedSettingActivity.this)
						.setAutoLogin(isSwitchOn);
			}
		});
		// Same effect as setSwitchState(getIsInformRing()).
		if (AppConfig.getAppConfig(this).getIsInformRing()) {
			myslipswitch_informring.setSwitchState(true);
		} else {
			myslipswitch_informring.setSwitchState(false);
		}
		myslipswitch_receives_message.setSwitchState(AppConfig.getAppConfig(this).getIsReceivesMmessage());
		myslipswitch_receives_message.setOnSwitchListener(new LeaSlipSwitch.OnSwitchListener() {

			@Override
			public void onSwitched(boolean isSwitchOn) {
				AppConfig.getAppConfig(PersonalizedSettingActivity.this)
				.setIsReceivesMmessage(isSwitchOn);
			}
		});
		// On each toggle: save the flag, then post a notification under Constants.NOTIFY_ID, which
		// replaces any earlier one with that id. Turning on uses default sound plus vibration;
		// turning off uses vibration only. Finally pass the state to GetMsgService and the
		// application.
		myslipswitch_informring.setOnSwitchListener(new LeaSlipSwitch.OnSwitchListener() {

			@Override
			public void onSwitched(boolean turnOn) {
				if (turnOn) {
					AppConfig.getAppConfig(PersonalizedSettingActivity.this)
							.setIsInformRing(true);
					Notification mNotification = new Notification();
					// The platform shows no notification without a small icon.
					mNotification.icon = R.drawable.notify;
					// 设置通知的默认声音
					mNotification.defaults |= Notification.DEFAULT_SOUND;
					// 设置通知的默认振动
					mNotification.defaults |= Notification.DEFAULT_VIBRATE;

					mNotificationManager
							.notify(Constants.NOTIFY_ID, mNotification);
				} else {
					AppConfig.getAppConfig(PersonalizedSettingActivity.this)
							.setIsInformRing(false);
					// The off case still posts a notification, but with vibration only and no
					// sound.
					Notification mNotification = new Notification();
					mNotification.icon = R.drawable.notify;
					mNotification.defaults |= Notification.DEFAULT_VIBRATE;

					mNotificationManager
							.notify(Constants.NOTIFY_ID, mNotification);
				}
				// Static setter, so the ring choice reaches GetMsgService without a reference to a
				// service instance.
				GetMsgService.setInformRing(turnOn);
				application = (LeadonApplication) getApplication();
				// The application object keeps this screen's notification manager; the field is
				// set again on every toggle.
				application.setmNotificationManager(mNotificationManager);
			}
		});

	}

	@Override
	public void uiClientRelogined() {
		// After a re-login the title is set again.
		mHeadText.setText("个性化设置");
	}

	/**
	 * Opens BgSettingActivity; the View argument is not used.
	 */
	public void bg_setting(View view) {
		Intent intent = new Intent(this, BgSettingActivity.class);
		this.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled; other clicks are ignored.
		switch (v.getId()) {
		case R.id.header_back:
			finish();
			break;

		default:
			break;
		}
	}
}
