/*
 * Lets the user view and edit the actions of an existing linkage event, or create a new one, for
 * the device named by the DeviceId, EventId and EventDeviceType extras. When EventManager already
 * holds the event, the screen opens in modify mode (4) and lists the action devices. Otherwise it
 * enters add mode (3), picks the first device with a free event and offers popups to change the
 * device and the event. The next button asks the host to allow the new event and waits up to 10
 * seconds; an allow reply arrives in getMessage, goes through mHandler and switches the screen to
 * the action list. Leaving sends a modify or cancel command, and in add mode it asks first.
 */
package com.lo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lo.adapter.EventActionListAdapter;
import com.lo.db.DatabaseUITree;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.linkage.EventManager;
import com.lo.linkage.SingleEvent;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;
import com.lo.util.Utils;
import com.lo.util.WeakReferenceHandler;
import com.lo.views.LeaProgressDialog;
import com.lo.views.LinkageChooseDevicePopup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventModifyActivity extends LeadonActivity implements
		View.OnClickListener {

	private static final LOlogger mLogger = new LOlogger(
			EventModifyActivity.class);
	private ListView eventModifyListView = null;
	// 4 = modify an existing event, 3 = add a new one
	private int modifyOrAdd = 4;
	private ImageView EML_chooseDevice, EML_deviceIcon, EML_chooseAction;
	private Button btn_EML_giveUpButton, btn_EML_nextButton;
	private LinearLayout bottomButtons;
	private TextView roomAndDevice, deviceAction;
	/**
	 * Candidate trigger devices: type 73 in alarm mode, and types 61, 36, 32, 74 and 75 otherwise.
	 * The device popup prunes this list in place, and ChooseDeviceAdapter reads it directly.
	 */
	private List<UIPhase> deviceList;
	/**
	 * Free events of currentDevice by id, as last returned by EventManager. In normal mode the
	 * values are templates containing NAME; in alarm mode they are put into the alarm template as
	 * the name.
	 */
	private Map<Integer, String> unusedEvents;
	private ChooseEventAdapter mChooseEventAdapter;
	/**
	 * Ids of the free events, passed into each EventManager lookup and read afterwards. Its order
	 * decides which event counts as first, and ChooseEventAdapter lists it.
	 */
	private List<Integer> unusedEventsIdList = new ArrayList<Integer>();
	/**
	 * The event being edited. In add mode it is a fresh SingleEvent that collects the device id,
	 * event id and description as the user picks them.
	 */
	private SingleEvent mEvent;
	private LeaProgressDialog mProgressDialog;

	/**
	 * Event id chosen for the trigger; it is sent with the add request and copied into mEvent on
	 * save.
	 */
	private int currentEventId;
	private UIPhase currentDevice;
	private ChooseDeviceAdapter mChooseDeviceAdapter;
	private EventActionListAdapter eventAdapter;
	private int eventDeviceType;
	/**
	 * Lets uiClientDisconnected alert only once; it is also cleared on back press, so no alert
	 * follows leaving.
	 */
	private boolean isFirstAlert = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, and the header fields from LeadonActivity are
		// used only after that call.
		setContentView(R.layout.event_modify_layout);
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry these extras; getExtras is read without a null check.
		short deviceId = extras.getShort("DeviceId");
		short eventId = extras.getShort("EventId");
		eventDeviceType = extras.getInt("EventDeviceType");
		mLogger.debug("eventDeviceType {}", eventDeviceType);
		mEvent = EventManager.getInstance().getEventByDeviceIdAndId(deviceId,
				eventId);

		roomAndDevice = (TextView) findViewById(R.id.EML_roomAndDeviceTV);
		deviceAction = (TextView) findViewById(R.id.EML_deviceActionTV);
		bottomButtons = (LinearLayout) findViewById(R.id.EML_addStepButtonLL);
		EML_chooseDevice = (ImageView) findViewById(R.id.EML_chooseDevice);
		EML_chooseAction = (ImageView) findViewById(R.id.EML_chooseAction);
		EML_deviceIcon = (ImageView) findViewById(R.id.EML_deviceIcon);
		btn_EML_giveUpButton = (Button) findViewById(R.id.EML_giveUpButton);
		btn_EML_nextButton = (Button) findViewById(R.id.EML_nextButton);

		btn_EML_nextButton.setOnClickListener(btn_EML_nextButtonOnClicked);
		btn_EML_giveUpButton.setOnClickListener(btn_EML_giveUpButtonOnClicked);
		EML_chooseDevice.setOnClickListener(EML_chooseDeviceOnClicked);
		EML_chooseAction.setOnClickListener(EML_chooseActionOnClicked);

		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadLeft.setOnClickListener(this);
		mHeadRightBtn.setVisibility(View.GONE);

		eventModifyListView = (ListView) findViewById(R.id.EML_eventModifyListView);

		// A known event means modify mode: the header reads "Modify linkage" and the trigger text
		// is shown read-only.
		if (mEvent != null) {
			mHeadText.setText("修改联动");
			this.currentDevice = DatabaseUITree.getInstance().getUiPhaseById(
					deviceId);
			roomAndDevice.setText(currentDevice.getParentUIPhase().getName()
					+ " \u2192 " + currentDevice.getName());
			String evnetString = mEvent.getDescrption();
			if (eventDeviceType == EventManager.LINKAGE_TYPE_ALARM) {
				// Alarm events name their source through a device property. For example, event id
				// 5 gives the key door_contact_5; its value is the alarm device name, and its
				// suffix parses back to 5 for currentEventId.
				String key = "door_contact_" + mEvent.getEventId();
				if (currentDevice.getProperties().containsKey(key)) {
					String alarmDeviceName = currentDevice.getProperties().get(
							key);
					this.currentEventId = Integer.valueOf(key
							.substring("door_contact_".length()));
					deviceAction.setText(evnetString.replace("NAME",
							alarmDeviceName));
				}
			} else {
				deviceAction.setText(evnetString.replace("NAME",
						currentDevice.getName()));
			}
			initEventActionShow();
		} else {
			// No event was found, so an empty one is started. initEventAdd picks the device and
			// event, then reflashAddEventShow reads the free list again and overwrites
			// currentEventId with its first id.
			mEvent = new SingleEvent();
			initEventAdd();
			reflashAddEventShow();
		}
		// modifyOrAdd is still 4 here unless initEventAdd set it to 3.
		switchUI(modifyOrAdd);
		initDeviceIcon();
		// The progress dialog is created once and the user cannot cancel it; only dimissDialog,
		// reached on a reply, a timeout or leaving, clears it.
		if (mProgressDialog == null) {
			mProgressDialog = LeaProgressDialog.createDialog(this);
			mProgressDialog.setCancelable(false);
		}
	}

	/**
	 * Refreshes the trigger text for currentDevice from its first free event id and stores that id
	 * in mEvent; it does nothing when no device was found. In alarm mode the free-event value is
	 * the name put into the template "When NAME alarm triggers"; in normal mode the value is
	 * itself the template, and the device name replaces NAME.
	 */
	private void reflashAddEventShow() {
		if (currentDevice != null) {
			String evnetString = "当 NAME 报警触发";
			if (eventDeviceType == EventManager.LINKAGE_TYPE_ALARM) {
				unusedEvents = EventManager.getInstance()
						.getAlarmDevUnusedEvents(currentDevice,
								unusedEventsIdList);
				this.currentEventId = unusedEventsIdList.get(0);

				deviceAction.setText(evnetString.replace("NAME",
						unusedEvents.get(currentEventId)));
			} else {
				unusedEvents = EventManager.getInstance().getUnusedEvents(
						currentDevice, unusedEventsIdList);
				this.currentEventId = unusedEventsIdList.get(0);
				evnetString = unusedEvents.get(currentEventId);

				deviceAction.setText(evnetString.replace("NAME",
						currentDevice.getName()));
			}
			mEvent.setEventId((short) this.currentEventId);
		}
	}

	/**
	 * Picks the trigger icon by device type; for example, 36 shows the pull-curtain icon. Types
	 * without a case, such as 74 and 75, keep the icon from the layout.
	 */
	private void initDeviceIcon() {
		if (currentDevice != null) {
			switch (currentDevice.getDevType()) {
			case 32:
				EML_deviceIcon
						.setImageResource(R.drawable.curtain_shade_icon_new);
				break;
			case 36:
				EML_deviceIcon
						.setImageResource(R.drawable.curtain_pull_icon_new);
				break;
			case 61:
				EML_deviceIcon.setImageResource(R.drawable.light_switch_off);
				break;
			case 93:
				EML_deviceIcon.setImageResource(R.drawable.plug_off_off);
				break;
			case 73:
				EML_deviceIcon.setImageResource(R.drawable.central_alarm_icon);
				break;
			}
		}
	}
	
    private UIPhase getFirstDeviceHasFreeEvent(){
    	 for (UIPhase device : deviceList) {
 			unusedEvents = EventManager.getInstance().getUnusedEvents(
					currentDevice, unusedEventsIdList);
			unusedEvents.size();
 		}
    	 return null;
    }

	/**
	 * Sets add mode, gathers the candidate devices and selects the first one that has a free
	 * event, filling currentDevice, currentEventId and mEvent. With no candidate, it shows a
	 * message and disables the next button; when candidates exist but none is free, it also
	 * disables both pickers and returns.
	 */
	private void initEventAdd() {
		modifyOrAdd = 3;
		mHeadText.setText("新建联动");

		if (eventDeviceType == EventManager.LINKAGE_TYPE_ALARM) {
			deviceList = DatabaseUITree.getInstance().findDevicesByTypes(73);
		} else {
			deviceList = DatabaseUITree.getInstance().findDevicesByTypes(61,
					36, 32, 74, 75);
		}
		if (deviceList.size() > 0) {

			String evnetString = "当 NAME 报警触发";
			if (eventDeviceType == EventManager.LINKAGE_TYPE_NORMAL) {
				for (UIPhase device : deviceList) {
					unusedEvents = EventManager.getInstance()
							.getUnusedEvents(device, unusedEventsIdList);
					if (unusedEvents.size() != 0) {
						this.currentDevice = device;
						break;
					}
				}
				// An empty id list after the loop means no device gave a free event. A null
				// currentDevice selects the message "all devices' events are used up" over "this
				// device has no free linkage".
				if (unusedEventsIdList.size() == 0) {
					roomAndDevice.setText("这个设备没有空闲的联动");
					if (currentDevice == null) {
						roomAndDevice.setText("所有设备的事件已经用完");
					}
					deviceAction.setText("");
					EML_chooseDevice.setEnabled(false);
					EML_chooseAction.setEnabled(false);
					btn_EML_nextButton.setEnabled(false);
					return;
				}
				roomAndDevice.setText(currentDevice.getParentUIPhase().getName()
						+ " \u2192 " + currentDevice.getName());
				// The first key in the map's iteration order becomes the event;
				// reflashAddEventShow later replaces it with the first id from the list.
				Iterator<Integer> iter = unusedEvents.keySet().iterator();
				if (iter.hasNext()) {
					Integer key = iter.next();
					evnetString = unusedEvents.get(key);
					this.currentEventId = key;
				}
				deviceAction.setText(evnetString.replace("NAME",
						currentDevice.getName()));
			} else {
				for (UIPhase device : deviceList) {
					unusedEvents = EventManager.getInstance()
							.getAlarmDevUnusedEvents(device, unusedEventsIdList);
					if (unusedEvents.size() != 0) {
						this.currentDevice = device;
						break;
					}
				}
				if (unusedEventsIdList.size() == 0) {
					roomAndDevice.setText("这个设备没有空闲的联动");
					if (currentDevice == null) {
						roomAndDevice.setText("所有设备的事件已经用完");
					}
					deviceAction.setText("");
					EML_chooseDevice.setEnabled(false);
					EML_chooseAction.setEnabled(false);
					btn_EML_nextButton.setEnabled(false);
					return;
				}
				roomAndDevice.setText(currentDevice.getParentUIPhase().getName()
						+ " \u2192 " + currentDevice.getName());
				// Alarm mode takes the device's first property: its value is the shown name, and
				// if its key has the form door_contact_<id>, that id becomes currentEventId.
				Iterator<String> iter = currentDevice.getProperties().keySet()
						.iterator();
				String alarmDeviceName = "";
				if (iter.hasNext()) {
					String key = iter.next();
					alarmDeviceName = currentDevice.getProperties().get(key);
					if (key.contains("door_contact_")) {
						this.currentEventId = Integer.valueOf(key
								.substring("door_contact_".length()));
					}
				}
				deviceAction.setText(evnetString.replace("NAME",
						alarmDeviceName));
			}
			mEvent.setDeviceId((short) this.currentDevice.getDevID());
			mEvent.setEventId((short) this.currentEventId);
			// The stored description is the unsubstituted text with NAME still in it; only the
			// on-screen text gets the name.
			mEvent.setDescrption(evnetString);
		} else {
			roomAndDevice.setText("没有符合的设备");
			deviceAction.setText("");
			btn_EML_nextButton.setEnabled(false);
		}

	}

	/**
	 * State 4 shows the action list and hides the pickers and bottom buttons; any other value
	 * shows the add controls instead.
	 */
	private void switchUI(int state) {
		if (state == 4) {
			eventModifyListView.setVisibility(View.VISIBLE);
			bottomButtons.setVisibility(View.GONE);
			EML_chooseDevice.setVisibility(View.GONE);
			EML_chooseAction.setVisibility(View.GONE);
		} else {
			eventModifyListView.setVisibility(View.GONE);
			bottomButtons.setVisibility(View.VISIBLE);
			EML_chooseDevice.setVisibility(View.VISIBLE);
			EML_chooseAction.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the action list from every action-capable device except the one that triggers mEvent,
	 * matched by device id.
	 */
	private void initEventActionShow() {
		List<UIPhase> DevListHasScenes = DatabaseUITree.getInstance()
				.findDevicesByTypes(61, 36, 32, 74, 75);
		for (UIPhase dev : DevListHasScenes) {
			if (dev.getDevID() == mEvent.getDeviceId()) {
				DevListHasScenes.remove(dev);
				// Stopping right after remove keeps the for-each loop from advancing over a
				// changed list, which would throw ConcurrentModificationException.
				break;
			}
		}
		eventAdapter = new EventActionListAdapter(DevListHasScenes, mEvent,
				this);
		eventModifyListView.setAdapter(eventAdapter);
	}

	/**
	 * Opens a popup of candidate devices; picking one makes it the trigger, with its first free
	 * event.
	 */
	View.OnClickListener EML_chooseDeviceOnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			final LinkageChooseDevicePopup mDevPopup = new LinkageChooseDevicePopup(
					EventModifyActivity.this);
			final ListView listView = mDevPopup.getListView();
			// Only devices with a free event are offered.
			List<Integer> freeEventIds = new ArrayList<Integer>();
			for (Iterator<UIPhase> it = deviceList.iterator(); it.hasNext();) {
				UIPhase device = it.next();
				if ((eventDeviceType == EventManager.LINKAGE_TYPE_ALARM ? EventManager.getInstance().getAlarmDevUnusedEvents(device, freeEventIds)
						: EventManager.getInstance().getUnusedEvents(device, freeEventIds)).isEmpty()) {
					it.remove();
				}
			}
			mChooseDeviceAdapter = new ChooseDeviceAdapter();
			listView.setAdapter(mChooseDeviceAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					currentDevice = mChooseDeviceAdapter.getItem(position);
					roomAndDevice.setText(currentDevice.getParentUIPhase()
							.getName() + " \u2192 " + currentDevice.getName());
					mEvent.setDeviceId((short) currentDevice.getDevID());
					String evnetString = "当 NAME 报警触发";
					if (eventDeviceType == EventManager.LINKAGE_TYPE_ALARM) {
						unusedEvents = EventManager.getInstance()
								.getAlarmDevUnusedEvents(currentDevice,
										unusedEventsIdList);
						// As in reflashAddEventShow, the first id in the refreshed list becomes
						// the event of the newly picked device.
						currentEventId = unusedEventsIdList.get(0);
						deviceAction.setText(evnetString.replace("NAME",
								unusedEvents.get(currentEventId)));
					} else {
						unusedEvents = EventManager.getInstance()
								.getUnusedEvents(currentDevice,
										unusedEventsIdList);
						currentEventId = unusedEventsIdList.get(0);
						evnetString = unusedEvents.get(currentEventId);
						deviceAction.setText(evnetString.replace("NAME",
								currentDevice.getName()));
					}
					mEvent.setEventId((short) currentEventId);
					// mEvent keeps the description with NAME unreplaced.
					mEvent.setDescrption(evnetString);
					mDevPopup.dismiss();
				}

			});
			mDevPopup.show(v);
		}
	};

	/**
	 * Opens a popup of the free event ids of currentDevice; picking one sets currentEventId and
	 * refreshes the text and mEvent.
	 */
	View.OnClickListener EML_chooseActionOnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			final LinkageChooseDevicePopup mDevPopup = new LinkageChooseDevicePopup(
					EventModifyActivity.this);
			final ListView listView = mDevPopup.getListView();
			mChooseEventAdapter = new ChooseEventAdapter();
			listView.setAdapter(mChooseEventAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					currentEventId = mChooseEventAdapter.getItem(position);
					String evnetString = "当 NAME 报警触发";
					if (eventDeviceType == EventManager.LINKAGE_TYPE_ALARM) {
						// The lookup is repeated to get the text for the chosen id.
						unusedEvents = EventManager.getInstance()
								.getAlarmDevUnusedEvents(currentDevice,
										unusedEventsIdList);
						deviceAction.setText(evnetString.replace("NAME",
								unusedEvents.get(currentEventId)));
					} else {
						unusedEvents = EventManager.getInstance()
								.getUnusedEvents(currentDevice,
										unusedEventsIdList);
						evnetString = unusedEvents.get(currentEventId);
						deviceAction.setText(evnetString.replace("NAME",
								currentDevice.getName()));
					}
					mEvent.setEventId((short) currentEventId);
					mEvent.setDescrption(evnetString);
					mDevPopup.dismiss();
				}
			});
			mDevPopup.show(v);
		}
	};

	/**
	 * Confirms discarding the new event. Confirming closes the screen and clears the progress
	 * state; declining only logs.
	 */
	View.OnClickListener btn_EML_giveUpButtonOnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			AlertDialog.Builder dialog = new AlertDialog.Builder(
					EventModifyActivity.this);
			dialog.setTitle("放弃新建");
			dialog.setMessage("是否放弃新建联动? 如果点击放弃，所有的操作将不会被保存而直接退出新建。");
			dialog.setPositiveButton("放弃新建",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							dimissDialog();
						}
					});
			dialog.setNegativeButton("继续新建",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mLogger.info("继续新建EVENT");
						}

					});
			dialog.show();
		}
	};

	/**
	 * Asks the host to allow adding currentEventId on currentDevice, then shows the progress
	 * dialog for up to 10 seconds; the reply arrives in getMessage.
	 */
	View.OnClickListener btn_EML_nextButtonOnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			EventManager.getInstance().sendAddEventsNetCMD(
					(short) currentDevice.getDevID(),
					(short) currentEventId);
			start10sAutoCancelProgress();
		}
	};

	/**
	 * Message code for the timeout. It shares the handler's switch with
	 * EventManager.RESP_CODE_ALLOW_ADD_EVENTS, so the two codes must differ.
	 */
	private static final int HC_NOT_RESP_IN_10_S = 1396316948;
	private EventModifyActivityHandler mHandler = new EventModifyActivityHandler(
			this);

	static class EventModifyActivityHandler extends
			WeakReferenceHandler<EventModifyActivity> {

		public EventModifyActivityHandler(EventModifyActivity reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(EventModifyActivity reference, Message msg) {
			switch (msg.what) {
			case EventManager.RESP_CODE_ALLOW_ADD_EVENTS:
				reference.initEventActionShow();
				reference.switchUI(4);
				reference.dimissDialog();
				break;
			case HC_NOT_RESP_IN_10_S:
				Utils.showInfo(reference, "操作超时，请重试。");
				reference.dimissDialog();
				break;
			}
		}
	}

	/**
	 * start10sAutoCancelProgress posts this with a 10-second delay and dimissDialog removes it, so
	 * it fires only if no reply came in time.
	 */
	private Runnable hcNotResp10SRunnable = new Runnable() {

		@Override
		public void run() {
			mHandler.sendEmptyMessage(HC_NOT_RESP_IN_10_S);
		}
	};

	/**
	 * Lists deviceList live as "room → device" lines; a new TextView is made for each row, and
	 * convertView is not reused.
	 */
	class ChooseDeviceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public UIPhase getItem(int position) {
			return deviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView tView = new TextView(EventModifyActivity.this);
			tView.setSingleLine();
			tView.setText(getItem(position).getParentUIPhase().getName()
					+ " \u2192 " + getItem(position).getName());
			return tView;
		}
	}

	/**
	 * Lists the ids in unusedEventsIdList, each shown as its text from unusedEvents with NAME
	 * replaced by the current device name; the item id is the position.
	 */
	class ChooseEventAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return unusedEventsIdList.size();
		}

		@Override
		public Integer getItem(int position) {
			return unusedEventsIdList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView tView = new TextView(EventModifyActivity.this);
			tView.setText(unusedEvents.get(getItem(position)).replace("NAME",
					currentDevice.getName()));
			return tView;
		}
	}

	@Override
	protected void uiClientDisconnected() {
		if (isFirstAlert) {
			Utils.alert(this, "和主机失去连接",
					"点击退出，所有的操作将被保存在主机上，您可以等重新连接后重新进行编辑！",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							dialog.dismiss();
							dimissDialog();
						}
					});
			isFirstAlert =false;
		}
	}

	@Override
	protected void uiClientRelogined() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (modifyOrAdd == 3) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("保存联动");
			dialog.setMessage("是否保存当前联动? 如果点击放弃，所有的操作将不会被保存而直接退出。");
			dialog.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// With no device there is no event to save.
							if (currentDevice == null) {
								setResult(Constants.ResultCode.RESULT_CODE_MODIFY_EVENT_OK);
								finish();
								return;
							}
							// Saving registers mEvent with EventManager and then sends it to the
							// host as a modify command.
							mEvent.setDeviceId((short) currentDevice
									.getDevID());
							mEvent.setEventId((short) currentEventId);
							EventManager.getInstance().addEventToList(mEvent);
							setResult(Constants.ResultCode.RESULT_CODE_MODIFY_EVENT_OK);
							finish();
							dimissDialog();
							mEvent.sendModifyEventsNetCMD();
							mLogger.info("给HC发送消息——保存新建的情景");
						}
					});
			dialog.setNegativeButton("放弃",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(Constants.ResultCode.RESULT_CODE_MODIFY_EVENT_OK);
							finish();
							// Discarding tells the host to cancel the event.
							mEvent.sendCancelEventsNetCMD();
							dimissDialog();
							mLogger.info("放弃保存新建的EVENT");
						}

					});
			dialog.show();
		} else {
			mEvent.sendModifyEventsNetCMD();
			setResult(Constants.ResultCode.RESULT_CODE_MODIFY_EVENT_OK);
			dimissDialog();
			finish();
		}
		isFirstAlert = false;
	}

	@Override
	public void getMessage(TranObject msg) {
		switch (msg.getType()) {

		case Constants.BinTranInfo.LONET_RESP_EVEMTS:
			final short eventId = (short) NetDataTypeTransform
					.bytesToUShort(msg.getBytes(), 0);
			short deviceId = (short) NetDataTypeTransform.bytesToUShort(
					msg.getBytes(), 2);
			short respCode = (short) NetDataTypeTransform.bytesToUShort(
					msg.getBytes(), 4);
			mLogger.debug("resp code is {}", respCode);
			switch (respCode) {
			case EventManager.RESP_CODE_ALLOW_ADD_EVENTS:
				Message scenesMsg = mHandler.obtainMessage();

				scenesMsg.what = respCode;
				scenesMsg.arg1 = eventId;
				scenesMsg.arg2 = deviceId;

				mHandler.sendMessage(scenesMsg);
				break;
			}
			break;
		}
	}

	/**
	 * Must follow onCreate, which creates mProgressDialog. Each call posts another timeout, which
	 * only dimissDialog clears.
	 */
	private void start10sAutoCancelProgress() {
		mProgressDialog.show();
		mHandler.postDelayed(hcNotResp10SRunnable, 10000);
	}

	/**
	 * Dismisses the dialog if it is showing and always drops the pending timeout, so a late
	 * timeout cannot fire after a reply or after leaving; it can be called repeatedly.
	 */
	private final void dimissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mHandler.removeCallbacks(hcNotResp10SRunnable);
	}
}
