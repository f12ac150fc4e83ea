/*
 * Lists the home's security devices in a grid and opens a control screen for the one tapped.
 * initData reads records of the security type codes from DatabaseUITree and wraps each as a door
 * lock, detector or valve. Every type-76 record is folded into one camera entry, and the list is
 * sorted by type before initView hands it to SafeAdapter. getMessage writes state replies into the
 * matching device, then SafeControlHandler re-sorts the list when auto-sort is on and redraws the
 * grid. Choosing a room swaps the adapter's data for that room's subset.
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

import com.lo.adapter.SafeAdapter;
import com.lo.app.AppConfig;
import com.lo.db.DatabaseUITree;
import com.lo.devices.AbstractDevice;
import com.lo.devices.DevDetector;
import com.lo.devices.DevDoorLock;
import com.lo.devices.DevHisIPCamera;
import com.lo.devices.DevValve;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.struct.DevGetState;
import com.lo.util.Constants;
import com.lo.util.WeakReferenceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SafeControlActivity extends LeadonActivity implements View.OnClickListener {
	private GridView mGridView;
	private List<AbstractDevice> mDevices;
	private SafeAdapter mSafeAdapter;
	private RelativeLayout  relativeLayout;
	/**
	 * Set during the scan when any type-76 record is found; one camera entry is then added,
	 * however many type-76 records there are.
	 */
	private Boolean is_havamonitr = false;

	/**
	 * Read once in onCreate, so a change to the setting takes effect only when the screen is
	 * created again.
	 */
	private boolean isSort = false;
	
	private final Handler handler = new SafeControlHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.safecontorl_layout);
		super.onCreate(savedInstanceState);
		isSort = AppConfig.getAppConfig(this).isDeviceAutoSort();
		initData();
		initView();
	}

	private void initData() {
		mDevices = new ArrayList<AbstractDevice>();
		databaseUITree = DatabaseUITree.getInstance();
		// Type 76 is queried only to set is_havamonitr; its records are never added as devices
		// themselves.
		List<UIPhase> list = databaseUITree.findDevicesByTypes(73, 72, 76,
				74, 77, 78, 79, 101, 
				102, 103, 75);
		for (UIPhase saftyDevice : list) {
			switch (saftyDevice.getDevType()) {
			case 72:
				AbstractDevice devDoorLock = new DevDoorLock();
				devDoorLock.setUIphase(saftyDevice);
				mDevices.add(devDoorLock);
				break;

			case 73:
			case 77:
			case 78:
			case 79:
			case 101:
			case 102:
			case 103:
				AbstractDevice devAlarm = new DevDetector();
				devAlarm.setUIphase(saftyDevice);
				mDevices.add(devAlarm);
				break;

			case 76:
				is_havamonitr = true;
				break;   
				
			case 74:	
			case 75:
				AbstractDevice devGas = new DevValve();
				devGas.setUIphase(saftyDevice);
				mDevices.add(devGas);
				break;
			}   
		}
		// The camera entry gets no UIPhase; only its type, name and location are set here.
		if (is_havamonitr == true) {
			AbstractDevice devMonitor = new DevHisIPCamera();
			devMonitor.setDeviceType(76);
			devMonitor.setDeviceName("监控");
			devMonitor.setLocation("全部");
			mDevices.add(devMonitor);
		}
		for (AbstractDevice dev : mDevices) {
			dev.getDevState();
		}
		// Ascending by type: records of types 75, 72 and 73 end up as 72, 73, 75. Devices of one
		// type keep their order, since Collections.sort is stable.
		Collections.sort(mDevices, new DeviceTypeComparator());
	}

	private void initView() {
		mHeadText.setText("安防");
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadLeft.setOnClickListener(this);
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(this);
		
		relativeLayout = (RelativeLayout) findViewById(R.id.rl_safecontorl);
		int bg_position =  AppConfig.getAppConfig(this).getLayoutBg();
		if(bg_position!=-1){
			relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		}
		mGridView = (GridView) findViewById(R.id.gridView);
		mGridView.setEmptyView((TextView) findViewById(R.id.empty_listview));
		mGridView.setOnItemClickListener(itemClickListener);
		mSafeAdapter = new SafeAdapter(this, mDevices);
		mGridView.setAdapter(mSafeAdapter);
	}
	/**
	 * Reads the device from the adapter's current data, not mDevices, so positions stay right
	 * after doSelectRoom has narrowed the list. Only types 72, 73, 76, 74 and 75 start a screen;
	 * both valve types open GasActivity, and a tap on any other type does nothing.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			List<AbstractDevice> devices = mSafeAdapter.getData();
			AbstractDevice device = devices.get(position);
			int devType = device.getDeviceType();
			if (devType == 72) {
				Intent i = new Intent(SafeControlActivity.this, DoorLockActivity.class);
				i.putExtra("device", device);
				startActivity(i);
			} else if (devType == 73) {
				Intent i = new Intent(SafeControlActivity.this, AlarmActivity.class);
				i.putExtra("device", device);
				startActivity(i);
			} else if (devType == 76) {
				Intent i = new Intent(SafeControlActivity.this, MonitorSlideControl.class);
				i.putExtra("device", device);
				startActivity(i);
			} else if(devType == 74){
				Intent i = new Intent(SafeControlActivity.this, GasActivity.class);
				i.putExtra("device", device);
				startActivity(i);
			}else if(devType == 75){
				Intent i = new Intent(SafeControlActivity.this, GasActivity.class);
				i.putExtra("device", device);
				startActivity(i);
			}
		}
	};

	@Override
	public void doSelectRoom(UIPhase room) {
		super.doSelectRoom(room);
		// The subset is built from mDevices and replaces only the adapter's data.
		mSafeAdapter.setData(getDeviceFromRoom(room, mDevices));
		mSafeAdapter.notifyDataSetChanged();
	}

	@Override
	public void uiClientRelogined() {
		mHeadText.setText("安防");
	}

	@Override
	public void getMessage(TranObject msg) {
		super.getMessage(msg);
		switch (msg.getType()) {
		case Constants.BinTranInfo.LONET_RESP_EDVSTATE:
			DevGetState state = new DevGetState(msg.getBytes());
			int devID = state.getDevID();
			int onoff = state.getParm()[0];
			int size = mDevices.size();
			for (int i = 0; i < size; i++) {
				final AbstractDevice dev = mDevices.get(i);
				if (dev.getDeviceID() == devID) {
					// 更新设备的开关状态
					dev.setPowerState(onoff);
					break;
				}
			}
			// The sort and the redraw go through the handler, so they run on the looper the
			// handler was created on.
			handler.sendEmptyMessage(0);
			break;
		default:
			break;
		}
	}

	static class SafeControlHandler extends WeakReferenceHandler<SafeControlActivity> {

		public SafeControlHandler(SafeControlActivity reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(SafeControlActivity reference, Message msg) {
			if (reference.isSort)
				reference.sort(reference.mDevices);
			reference.mSafeAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			Intent intent = new Intent(SafeControlActivity.this, Main.class);
			startActivity(intent);
			finish();
			break;
			case R.id.other:
				displayRoomPop(v);
				break;
			default:
				break;
		}
	}

	// 将处于开启状态的设备移到列表前部
	private void sort(List<AbstractDevice> list) {
		int size = list.size();
		int flag = 0;
		for (int i = 0; i < size; i++) {
			AbstractDevice dev = list.get(i);
			if (list.get(flag).getPowerState() == 1) {
				flag += 1;
				continue;
			}
			if (dev.getPowerState() == 1) {
				list.remove(i);
				list.add(flag++, dev);
			}
		}
	}
	public class DeviceTypeComparator implements Comparator<Object> {

		public int compare(Object arg0, Object arg1) {
			AbstractDevice dev0 = (AbstractDevice) arg0;
			AbstractDevice dev1 = (AbstractDevice) arg1;
			// The type codes used here (72 to 103) are small, so the difference cannot overflow; a
			// negative result puts dev0 first.
			return dev0.getDeviceType()-dev1.getDeviceType();
		}
	}

}
