/*
 * Shows a grid of environment devices read from the UI tree for device types 57 and 53 and asks
 * each for its state when the screen opens. Device-state replies that come into getMessage set the
 * power state of devices with a matching ID, then post to a handler that refreshes the grid.
 * Choosing a room narrows the adapter to that room's devices, and tapping a type-53 item opens
 * ConditionActivity for it. initData has to run before initView, because the adapter is built over
 * mDevices.
 */
package com.lo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo.adapter.EnvironmentAdapter;
import com.lo.app.AppConfig;
import com.lo.db.DatabaseUITree;
import com.lo.devices.AbstractDevice;
import com.lo.devices.DevAirCondition;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.struct.DevGetState;
import com.lo.util.Constants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EnvironmentControlActivity extends LeadonActivity implements
		View.OnClickListener {
	private GridView mGridview;
	private EnvironmentAdapter mAdapter;

	private List<AbstractDevice> mDevices;

	/**
	 * Reads the item from the adapter's current data rather than from mDevices, so the position
	 * matches the room-filtered list the grid shows.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			List<AbstractDevice> devices = mAdapter.getData();

			AbstractDevice device = devices.get(position);

			// 53: air conditioner
			if (device.getDeviceType() == 53) {
				Intent intent = new Intent(EnvironmentControlActivity.this,
						ConditionActivity.class);
				intent.putExtra("device", device);
				startActivity(intent);
			}

		}

	};
	private RelativeLayout relativeLayout;

	private EnvironmentControlActivityHandler handler = new EnvironmentControlActivityHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.lightlist_layout);
		super.onCreate(savedInstanceState);
		initData();
		initView();
	}

	private void initView() {
		mHeadText.setText("环境");
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadLeft.setOnClickListener(this);
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(this);
		relativeLayout = (RelativeLayout) findViewById(R.id.rl_devicelist);
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		// The stored background setting is used as an index into Constants.resIds, so it must be a
		// valid index of that array.
		relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		mGridview = (GridView) findViewById(R.id.lignt_gridView);
		// The empty view appears whenever the adapter has no items, for example when the selected
		// room has no matching devices.
		mGridview.setEmptyView((TextView) findViewById(R.id.empty_gridView));
		mGridview.setOnItemClickListener(itemClickListener);
		mAdapter = new EnvironmentAdapter(this, mDevices);

		mGridview.setAdapter(mAdapter);
	}

	private void initData() {
		mDevices = new ArrayList<AbstractDevice>();

		databaseUITree = DatabaseUITree.getInstance();

		// Every match, whether type 57 or 53, is wrapped as a DevAirCondition.
		List<UIPhase> list = databaseUITree.findDevicesByTypes(57, 53);

		int size = list.size();

		for (int i = 0; i < size; i++) {
			AbstractDevice device = new DevAirCondition();
			device.setUIphase(list.get(i));
			mDevices.add(device);
			// mDevices.get(i) is the device just added, because i tracks the list's size on each
			// pass.
			mDevices.get(i).getDevState();
		}

	}

	@Override
	public void getMessage(TranObject msg) {
		super.getMessage(msg);
		switch (msg.getType()) {
		case Constants.BinTranInfo.LONET_RESP_EDVSTATE: {
			DevGetState devGetState = new DevGetState(msg.getBytes());
			
			int devId = devGetState.getDevID();
			
			// Only the first parameter of the reply is used, and it is stored as the power state.
			int value = devGetState.getParm()[0];
			
			int size = mDevices.size();
			// The loop has no break, so every device with that ID gets the value, duplicates
			// included.
			for (int i = 0; i < size; i++) {
				AbstractDevice device = mDevices.get(i);
				if (device.getDeviceID() == devId) {
					
					device.setPowerState(value);
				}
			}

			// The handler is bound to the looper of the thread that built the activity, so the
			// refresh runs there and not on the thread that delivered the reply.
			handler.sendEmptyMessage(0);
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void doSelectRoom(UIPhase room) {
		super.doSelectRoom(room);
		// mDevices always keeps the full list, so each room choice filters from all devices and
		// not from the previous room's subset.
		mAdapter.setData(getDeviceFromRoom(room, mDevices));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
		
			finish();
			break;
		case R.id.other:

			displayRoomPop(v);
			break;

		default:
			break;
		}
	}

	@Override
	public void uiClientRelogined() {
		mHeadText.setText("环境");
	}

	static class EnvironmentControlActivityHandler extends Handler {

		/**
		 * Holds the activity weakly, so queued messages do not keep a closed activity alive; once
		 * it has been collected, the refresh is skipped.
		 */
		WeakReference<EnvironmentControlActivity> mEnvironmentControlActivity;

		EnvironmentControlActivityHandler(EnvironmentControlActivity clazz) {
			mEnvironmentControlActivity = new WeakReference<EnvironmentControlActivity>(
					clazz);
		}

		@Override
		public void handleMessage(Message msg) {

			EnvironmentControlActivity theEnvironmentControlActivity = mEnvironmentControlActivity
					.get();
			if (theEnvironmentControlActivity != null) {
				theEnvironmentControlActivity.mAdapter.notifyDataSetChanged();
			}

		}

	}

}
