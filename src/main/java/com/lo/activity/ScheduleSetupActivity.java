/*
 * Edits one schedule for one device and sends it to the HCS. onCreate looks up the schedule by the
 * ScheduleId extra and the device by DeviceId, starting a fresh enabled schedule in add mode when
 * no schedule is found. setupUI then copies start type, time, weekdays, randomize flag and the
 * device's on/off action into the views, and each listener writes its change straight back into
 * mSchedule. Leaving the page sends the add or modify command and waits. getMessage forwards
 * LONET_RESP_SCHEDULE answers to mHandler, which closes the page on an OK for this schedule or
 * reports a 10-second timeout.
 */
package com.lo.activity;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lo.app.AppConfig;
import com.lo.db.DatabaseUITree;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.schedule.ScheduleManager;
import com.lo.schedule.SingleSchedule;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;
import com.lo.util.Utils;
import com.lo.util.WeakReferenceHandler;
import com.lo.views.LeaProgressDialog;
import com.lo.views.LeaSlipSwitch;

import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleSetupActivity extends LeadonActivity {
	private static final LOlogger mLogger = new LOlogger(ScheduleSetupActivity.class);
	
	/**
	 * Passed to setResult when the page closes, so the caller learns whether the schedule was
	 * modified or added.
	 */
	public static final int SCHEDULE_TYPE_MODIFY = 1398129339;
	public static final int SCHEDULE_TYPE_ADD = 1398129340;
	
	/**
	 * The schedule being edited; every listener reads and writes it, so it must be set before
	 * setupUI runs.
	 */
	private SingleSchedule mSchedule = null;
	
	/**
	 * Device the schedule acts on; its id selects which action command setupUI and the switch
	 * listener use.
	 */
	private UIPhase devicePhase = null;
	
	/**
	 * Weekday buttons in Sunday-to-Saturday order; index i must line up with index i of
	 * ScheduleManager's weekday mask array.
	 */
	private ArrayList<Button> buttonGroup = new ArrayList<Button>();

	/**
	 * Maps each weekday button's view id to its mask bit, read back by buttonGroupClickListener.
	 */
	private HashMap<Integer, Short> weekDayMask = new HashMap<Integer, Short>();
	
	/**
	 * Switched to SCHEDULE_TYPE_ADD in onCreate when the id matches no stored schedule; it decides
	 * which command onBackPressed sends and which title is shown.
	 */
	private int scheduleType = SCHEDULE_TYPE_MODIFY;
	
	/** view reference for current activity */
	private Button btnStartTypeDefault, btnStartTyoeOther, btnChooseMinutes;
	
	private Button btnChooseSunTypeButton, btnChooseSunMinutes;
	
	private Button randomizeCheckBox, randomizePickTime;
	
	private LeaSlipSwitch scheduleActionSwitch;
	
	private LeaProgressDialog mProgressDialog;
	/** The schedule was sent and the HCS's answer is awaited. */
	private boolean actionDoing = false;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and the header views are touched only after
        // that call.
        setContentView(R.layout.schedule_task2);
        super.onCreate(savedInstanceState);

        mHeadLeft.setVisibility(View.VISIBLE);
        mHeadRightBtn.setVisibility(View.GONE);
        mHeadLeft.setOnClickListener(onBackClickListner);
        mHeadText.setText("修改计划任务");
        
        RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.schdeule_task2_layout);
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		// -1 means no background has been chosen
		if (bg_position != -1) {
			rlLayout.setBackgroundResource(Constants.resIds[bg_position]);
		}
        
        Bundle extras = getIntent().getExtras();
        // Bundle.getShort returns 0 when the key is absent; an id with no stored schedule leads to
        // the add branch below.
        short scheduleId = extras.getShort("ScheduleId");
        int deviceId = extras.getInt("DeviceId");
        devicePhase = DatabaseUITree.getInstance().getUiPhaseById(deviceId);
        
        mSchedule = ScheduleManager.getInstance().getScheduleById(scheduleId);


        btnStartTypeDefault = (Button) findViewById(R.id.btnStartTypeDefault);
        btnStartTyoeOther = (Button) findViewById(R.id.btnStartTyoeOther);
        btnStartTypeDefault.setOnClickListener(chooseStartTypeClickListener);        
        btnStartTyoeOther.setOnClickListener(chooseStartTypeClickListener);        
        btnChooseMinutes = (Button) findViewById(R.id.btnChooseMinutes);
        btnChooseMinutes.setOnClickListener(btnChooseMinutesClickListener);
        
        btnChooseSunTypeButton = (Button) findViewById(R.id.btnChooseSunTypeButton);
        btnChooseSunMinutes = (Button) findViewById(R.id.btnChooseSunMinutes);
        btnChooseSunMinutes.setOnClickListener(btnChooseSunMinutesClickListener);
        
        randomizeCheckBox = (Button) findViewById(R.id.randomizeCheckBox);
        randomizeCheckBox.setOnClickListener(randomizeCheckBoxClickListener);
        randomizePickTime = (Button) findViewById(R.id.randomizePickTime);
        randomizePickTime.setOnClickListener(randomizePickTimeClickListener);
        
        // Must run before setupUI, which reads mSchedule throughout; a new schedule starts enabled
        // and is treated as an addition.
        if (mSchedule == null) {
        	mSchedule = new SingleSchedule();
        	mSchedule.setEnabled(true);
        	mHeadText.setText("新建计划任务");
        	scheduleType = SCHEDULE_TYPE_ADD;
        }
        
        scheduleActionSwitch = (LeaSlipSwitch) findViewById(R.id.scheduleActionSwitch);
        scheduleActionSwitch.setOnSwitchListener(scheduleActionSwitchListener);
        
        setupActionSwitch();
        setupUI();
        mProgressDialog = LeaProgressDialog.createDialog(this);
        // Not cancelable, so the user cannot leave while the answer is awaited; the dialog is
        // closed in dimissDialog.
        mProgressDialog.setCancelable(false);
    }
    
    private void setupActionSwitch() {        
        TextView scheduleDeviceLocation = (TextView) findViewById(R.id.scheduleDeviceLocation);
        TextView schdeuleDeviceName = (TextView) findViewById(R.id.schdeuleDeviceName);
        schdeuleDeviceName.setText(devicePhase.getName());
        scheduleDeviceLocation.setText(devicePhase.getParentUIPhase().getName());
        devicePhase.getDevType();
    }
    
    private void setupUI() {
	    
        // Exactly one radio button is marked checked; any start type other than the default marks
        // the second one.
        if (mSchedule.getStartType() == SingleSchedule.START_TYPE_DEFAULT) {
        	btnStartTypeDefault.setBackgroundResource(R.drawable.schedule_radio_btn_checked);
        } else {
        	btnStartTyoeOther.setBackgroundResource(R.drawable.schedule_radio_btn_checked);
        }
        
        // -1 is taken as no time set, and the current time of day becomes the offset in minutes:
        // 14:05 gives 14*60+5 = 845.
        if (mSchedule.getOffsetMinutes() == -1) {
        	Time time = new Time();
        	time.setToNow();
        	mSchedule.setOffsetMinutes((short) (time.hour * 60 + time.minute));
        }
        
        // Shown as hours, then two-digit minutes, so 845 reads 14 : 05.
        btnChooseMinutes.setText(String.valueOf(mSchedule.getOffsetMinutes()/60) + " : "  
	    		+ String.format("%02d", mSchedule.getOffsetMinutes()%60));
        
		buttonGroup.add((Button) findViewById(R.id.btn_select_sunday));
		buttonGroup.add((Button) findViewById(R.id.btn_select_monday));
		buttonGroup.add((Button) findViewById(R.id.btn_select_tuesday));
		buttonGroup.add((Button) findViewById(R.id.btn_select_wednesday));
		buttonGroup.add((Button) findViewById(R.id.btn_select_thurday));
		buttonGroup.add((Button) findViewById(R.id.btn_select_friday));
		buttonGroup.add((Button) findViewById(R.id.btn_select_saturday));
		// The tag holds each button's checked Boolean, which buttonGroupClickListener unboxes and
		// flips, so it is set on all seven buttons before any click.
		for (int i = 0; i < buttonGroup.size(); i++) {
			Button btn = buttonGroup.get(i);
			btn.setTag(false);
			short mask = ScheduleManager.getInstance().getWeekDayMasks()[i];
			// A day counts as selected when its bit is set in the schedule's weekday mask; only
			// selected buttons change background here.
			if ((mSchedule.getWeekdayMask() & mask) != 0) {
				btn.setTag(true);
	    		setupWeekDayButtonGroupBG(btn, true);
			}
			weekDayMask.put(btn.getId(), mask);
		    buttonGroup.get(i).setOnClickListener(buttonGroupClickListener);
		}
		
		//randomize sections' setup begin
		if (mSchedule.getRandomize() != 0) {
			randomizeCheckBox.setBackgroundResource(R.drawable.schedule_checkbox_checked);
			randomizePickTime.setEnabled(true);
		}
		//randomize sections' setup end
		
		//schedule action setup begin
		SingleSchedule.ScheduleActionCMD cmd = 
				mSchedule.findScheduleActionCMDByDevId((short) devicePhase.getDevID());
					
		// With no action for this device yet, an off action (command id 0) is added, so
		// scheduleActionSwitchListener finds one to update.
		if (cmd == null) {
			cmd = mSchedule.new ScheduleActionCMD();
			cmd.setDevId((short) devicePhase.getDevID());
			cmd.setCmdId((short) 0);
			mSchedule.addScheduleActionCMD(cmd);
		}
		// Command id 1 shows the switch on; any other value shows it off.
		scheduleActionSwitch.setSwitchState(cmd.getCmdId() == 1);
		//schedule action setup end	    
    }

	/**
	 * Sunday and Saturday use the left and right end drawables, the other days the middle one,
	 * each with a pressed form when selected; other ids are left unchanged.
	 */
	private void setupWeekDayButtonGroupBG(Button btn, boolean hasSelect) {
		switch (btn.getId()) {
		case R.id.btn_select_monday:
		case R.id.btn_select_tuesday:
		case R.id.btn_select_wednesday:
		case R.id.btn_select_thurday:
		case R.id.btn_select_friday:
			if (hasSelect) {
				btn.setBackgroundResource(R.drawable.iv_week_bg_centert_press);
			} else {
				btn.setBackgroundResource(R.drawable.iv_week_bg_centert);
			}
			break;
		case R.id.btn_select_sunday:
			if (hasSelect) {
				btn.setBackgroundResource(R.drawable.iv_week_bg_left_press);
			} else {
				btn.setBackgroundResource(R.drawable.iv_week_bg_left);
			}
			break;
		case R.id.btn_select_saturday:
			if (hasSelect) {
				btn.setBackgroundResource(R.drawable.iv_week_bg_right_press);
			} else {
				btn.setBackgroundResource(R.drawable.iv_week_bg_right);
			}
			break;
		}
	}
    
    @Override
	public void onBackPressed() {
        // Both the system back key and the header back button end up here. The schedule goes to
        // the HCS, a new one joining ScheduleManager first (once, though it may be sent again after
        // a timeout); the page closes when the HCS has taken it.
        if (scheduleType == SCHEDULE_TYPE_ADD) {
        	if (!ScheduleManager.getInstance().getSingleScheduleList().contains(mSchedule)) {
        		ScheduleManager.getInstance().addSchedule(mSchedule);
        	}
        	ScheduleManager.getInstance().sendAddScheduleNetCMD(mSchedule.getScheduleId());
        } else {
        	ScheduleManager.getInstance().sendModifyScheduleNetCMD(mSchedule.getScheduleId());
        }
        // actionDoing lets the handler accept an OK answer; the timeout is posted 10,000 ms ahead
        // and removed again by dimissDialog.
        actionDoing = true;
        mProgressDialog.show();
        mHandler.postDelayed(hcNotResp10SRunnable, 10000);
	};

	/**
	 * Must differ from the response codes, which reach the same handler as message what values.
	 */
	private final static int HC_NOT_RESP_IN_10_S = 1396316948;
	private Runnable hcNotResp10SRunnable = new Runnable() {
		@Override
		public void run() {
			// Goes through the handler so the timeout is handled in the same switch as the HCS
			// answers.
			mHandler.sendEmptyMessage(HC_NOT_RESP_IN_10_S);
		}
	};

	private ScheduleSetupActivityHandler mHandler = new ScheduleSetupActivityHandler(this);

	/**
	 * Used on both success and timeout; removing the pending runnable stops a timeout message from
	 * following a successful answer.
	 */
	private final void dimissDialog() {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mHandler.removeCallbacks(hcNotResp10SRunnable);
	}

	/**
	 * LONET_RESP_SCHEDULE: the schedule id (bytes 0-1), then the response code (2-3). Only the
	 * answer for this page's schedule with code 1 is acted on: a refusal leaves the page to its
	 * timeout, as in the scene editor.
	 */
	@Override
	public void getMessage(TranObject msg) {
		super.getMessage(msg);
		if (msg.getType() == Constants.BinTranInfo.LONET_RESP_SCHEDULE) {
			// The response code becomes the message's what and the schedule id its arg1, which the
			// handler compares with this page's schedule.
			mHandler.sendMessage(mHandler.obtainMessage(NetDataTypeTransform.bytesToShort(msg.getBytes(), 2),
					NetDataTypeTransform.bytesToShort(msg.getBytes(), 0), 0));
		}
	}

	static class ScheduleSetupActivityHandler extends WeakReferenceHandler<ScheduleSetupActivity> {

		public ScheduleSetupActivityHandler(ScheduleSetupActivity reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(ScheduleSetupActivity reference, Message msg) {
			switch (msg.what) {
			case ScheduleManager.RESP_CODE_SCHEDULE_OK:
				// Both checks are needed: answers for other schedules, or arriving when nothing
				// was sent, are ignored. The timeout does not reset actionDoing, so a late OK
				// still closes the page.
				if (reference.actionDoing && msg.arg1 == reference.mSchedule.getScheduleId()) {
					reference.actionDoing = false;
					reference.dimissDialog();
					reference.setResult(reference.scheduleType);
					reference.finish();
				}
				break;
			// On timeout the page stays open and may be left again, which sends the schedule anew.
			case HC_NOT_RESP_IN_10_S:
				reference.dimissDialog();
				Utils.showInfo(reference, "操作超时，请重试。");
				break;
			default:
				break;
			}
		}
	}
    
    View.OnClickListener btnChooseSunMinutesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
    
    
	View.OnClickListener randomizeCheckBoxClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Flips the stored flag and saves it as 1 or 0; the time button is enabled only while
			// randomizing.
			boolean isRandomized = mSchedule.isRandomized();
			isRandomized = !isRandomized;
			mSchedule.setRandomize((short) (isRandomized ? 1 : 0));
			if (isRandomized == true) {
				randomizeCheckBox.setBackgroundResource(R.drawable.schedule_checkbox_checked);
				randomizePickTime.setEnabled(true);
			} else {
				randomizeCheckBox.setBackgroundResource(R.drawable.schedule_checkbox);
				randomizePickTime.setEnabled(false);
			}
		}
	};
	
	View.OnClickListener randomizePickTimeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	LeaSlipSwitch.OnSwitchListener scheduleActionSwitchListener = 
			new LeaSlipSwitch.OnSwitchListener() {
		@Override
		public void onSwitched(boolean state) {
			
			// cmd is expected to exist because setupUI adds an action for this device when none is
			// found.
			SingleSchedule.ScheduleActionCMD cmd = 
					mSchedule.findScheduleActionCMDByDevId((short) devicePhase.getDevID());
			
			SingleSchedule.ScheduleActionCMDParam param = 
					mSchedule.new ScheduleActionCMDParam();
			
			// One parameter per action, however often the switch is flipped.
			if (cmd.getCmdParams().isEmpty())
				cmd.addCmdParams(param);
			// On stores command id 1 and off stores 0, the values setupUI reads back for the
			// switch.
			cmd.setCmdId((short) (state ? 1 : 0));
			
			mLogger.debug("schedule is {}", mSchedule.getScheduleId());
		}
	};
	
    
	View.OnClickListener btnChooseMinutesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker starts at the stored offset split into hours and minutes, in 24-hour
			// mode.
			TimePickerDialog dialog = new TimePickerDialog(ScheduleSetupActivity.this, 
					new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Stored back as minutes since midnight: 7:30 gives 450, displayed as 7 : 30.
					mSchedule.setOffsetMinutes((short) (hourOfDay * 60 + minute));
					btnChooseMinutes.setText(
							String.valueOf(mSchedule.getOffsetMinutes()/60) + " : "  
							+ String.format("%02d", mSchedule.getOffsetMinutes()%60));
				}
				
			}, mSchedule.getOffsetMinutes()/60, mSchedule.getOffsetMinutes()%60, true);
			
			dialog.show();
		}
	};
	
	View.OnClickListener chooseStartTypeClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// The default start type uses the fixed-time button; the other type, stored as 1, uses
			// the two sun-related buttons instead.
			if (v.getId() == btnStartTypeDefault.getId()) {
				btnChooseMinutes.setEnabled(true);
				btnChooseSunTypeButton.setEnabled(false);
				btnChooseSunMinutes.setEnabled(false);
				mSchedule.setStartType(SingleSchedule.START_TYPE_DEFAULT);
			} else {
				btnChooseMinutes.setEnabled(false);
				btnChooseSunTypeButton.setEnabled(true);
				btnChooseSunMinutes.setEnabled(true);
				mSchedule.setStartType((short) 1);
			}
			
			// Both radios are reset first, then only the clicked one is marked checked.
			btnStartTypeDefault.setBackgroundResource(R.drawable.schedule_radio_btn);
			btnStartTyoeOther.setBackgroundResource(R.drawable.schedule_radio_btn);
			
			v.setBackgroundResource(R.drawable.schedule_radio_btn_checked);
		}
	};
	
	View.OnClickListener buttonGroupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unboxes the Boolean tag set in setupUI and stores the flipped state back before
			// adding or removing the day's bit.
			boolean isChecked = (Boolean) v.getTag();
			short dayMask = weekDayMask.get(v.getId());
			isChecked = !isChecked;
			v.setTag(isChecked);
			if (isChecked) {
				mSchedule.addScheduleRepeat(dayMask);
			} else {
				mSchedule.removeScheduleRepeat(dayMask);
			}
			
			mLogger.debug("New day Mask = {}", mSchedule.getWeekdayMask());
			
			setupWeekDayButtonGroupBG((Button) v, isChecked);
		}
	};


	/**
	 * restores the header title after the client has logged in again
	 */
	@Override
	public void uiClientRelogined() {
		// Uses the same two titles as onCreate, chosen by scheduleType.
		mHeadText.setText(scheduleType == SCHEDULE_TYPE_ADD ? "新建计划任务" : "修改计划任务");
	}
	


    
    
    /** view click listen per activity */
	View.OnClickListener onBackClickListner = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Goes through onBackPressed, which sends the schedule to the HCS.
			ScheduleSetupActivity.this.onBackPressed();
		}
	};


}
