/*
 * Shows a grid of plug devices, built from UI tree entries of device type 93, and keeps their
 * state current. initData wraps each entry in a DevPlug and asks it for its state. Replies arrive
 * in getMessage, which decodes four integers and copies them onto the plug with the matching ID.
 * It then signals the handler to redraw the grid. A tap toggles a plug, and a long press opens
 * PlugShowElecAndSchedule for a result. A repeating runnable re-requests state every 10 seconds,
 * only for plugs whose state is 1, until onDestroy removes it.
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

import com.lo.adapter.PlugAdapter;
import com.lo.app.AppConfig;
import com.lo.db.DatabaseUITree;
import com.lo.devices.DevPlug;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.struct.DevGetState;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;
import com.lo.util.WeakReferenceHandler;

import java.util.ArrayList;
import java.util.List;

public class PlugControlActivity extends LeadonActivity implements View.OnClickListener {
	private static final LOlogger mLogger = new LOlogger( PlugControlActivity.class );
	private GridView mGridview;
	private PlugAdapter mAdapter;
	public static final int REQUEST_CODE_MONIFY_SCHEDULE = 2;
	private RelativeLayout relativeLayout;
	private List<DevPlug> plugs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.pluglist_layout);
		super.onCreate(savedInstanceState);
		// initData must run before initView, because the adapter is built from the plugs list.
		initData();
		initView();
		// The first poll runs 10000 ms after creation; each run then schedules the next one.
		handler.postDelayed(runnable, 10000);
	}

	private void initView() {
		mHeadText.setText("电器");
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadLeft.setOnClickListener(this);
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(this);

		relativeLayout = (RelativeLayout) findViewById(R.id.rl_pulglist);
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		if (bg_position != -1) {
			relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		}

		mGridview = (GridView) findViewById(R.id.plug_gridView);
		mGridview.setEmptyView((TextView) findViewById(R.id.empty_listview));
		mGridview.setOnItemClickListener(itemClickListener);
		mGridview.setOnItemLongClickListener(itemLongClickListener);
		mAdapter = new PlugAdapter(this, plugs);
		mGridview.setAdapter(mAdapter);
	}

	private void initData() {
		plugs = new ArrayList<DevPlug>();
		databaseUITree = DatabaseUITree.getInstance();
		// Only entries with device type 93 are loaded.
		List<UIPhase> list = databaseUITree.findDevicesByType(93);
		int size = list.size();
		for (int i = 0; i < size; i++) {
			DevPlug plug = new DevPlug();
			plug.setUIphase(list.get(i));
			plugs.add(plug);
			// Each plug requests its state as soon as it is created; the reply is handled in
			// getMessage.
			plugs.get(i).getDevState();
		}
	}

	@Override
	public void doSelectRoom(UIPhase room) {
		super.doSelectRoom(room);
		// The adapter receives only the plugs in the selected room, taken from the full list, so
		// grid positions index that subset and not plugs.
		mAdapter.setData(getDeviceFromRoom(room, plugs));
		mAdapter.notifyDataSetChanged();
	}

	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
			DevPlug plug = mAdapter.getItem(position);
			Intent intent = new Intent(PlugControlActivity.this, PlugShowElecAndSchedule.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("plug", plug);
			intent.putExtras(mBundle);
			// Request code 2 identifies this launch when the result comes back.
			startActivityForResult(intent, REQUEST_CODE_MONIFY_SCHEDULE);
			return true;
		}
	};
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			DevPlug plug = mAdapter.getItem(position);
			// The grid is not redrawn here; it is redrawn only when a state reply reaches
			// getMessage.
			plug.togglePlug();
		}
	};

	@Override
	public void getMessage(TranObject msg) {
		super.getMessage(msg);
		switch (msg.getType()) {
		case Constants.BinTranInfo.LONET_RESP_EDVSTATE:
			DevGetState devGetState = new DevGetState(msg.getBytes());
			int deviceID = devGetState.getDevID();
			// The parameter bytes hold four 4-byte ints at offsets 0, 4, 8 and 12: state, power,
			// electricity quantity and total electricity quantity. At least 16 bytes are needed.
			int plugState = NetDataTypeTransform.bytesToInt(devGetState.getParm(), 0);
			int plugPower = NetDataTypeTransform.bytesToInt(devGetState.getParm(), 4);
			int plugElecQuantity = NetDataTypeTransform.bytesToInt(devGetState.getParm(), 8);
			int plugTotleElecQuantity = NetDataTypeTransform.bytesToInt(devGetState.getParm(), 12);
			// Only the first plug with a matching ID is updated. An unknown ID changes nothing,
			// but the grid is still refreshed.
			for (DevPlug dev : plugs) {
				if (dev.getDeviceID() != deviceID)
					continue;
				dev.setPlugState(plugState);
				dev.setPower(plugPower);
				dev.setElecQuantity(plugElecQuantity);
				dev.setTotleElecQuantity(plugTotleElecQuantity);
				break;
			}
			// The redraw goes through the handler, so notifyDataSetChanged runs on the handler's
			// thread rather than the thread that delivered the message.
			handler.sendEmptyMessage(0);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.other:
			// 显示弹出菜单
			displayRoomPop(v);
			break;
		// Back opens Main explicitly and then closes this screen.
		case R.id.header_back: {
			Intent intent = new Intent(this, Main.class);
			this.startActivity(intent);
			this.finish();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Created when the activity object is constructed, and bound to that thread's looper.
	 */
	final Handler handler = new PlugControlHandler(this);

	/**
	 * A static nested class holds no implicit reference to the activity; the activity is passed in
	 * as t.
	 */
	static class PlugControlHandler extends WeakReferenceHandler<PlugControlActivity> {
		public PlugControlHandler(PlugControlActivity t) {
			super(t);
		}

		@Override
		protected void handleMessage(PlugControlActivity t, Message msg) {
			switch (msg.what) {
			case 0:
				t.mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	// 每10秒刷新处于开启状态的插座
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Plugs that are off (state not 1) are not polled again; they were only queried once
			// in initData.
			for (DevPlug dev : plugs) {
				if (dev.getPlugState() == 1)
					dev.getDevState();
			}
			handler.postDelayed(this, 10000);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this removal the runnable would keep rescheduling itself and polling after the
		// screen is gone.
		handler.removeCallbacks(runnable);
	}

	@Override
	public void uiClientRelogined() {
		// After a re-login the title is set again.
		mHeadText.setText("电器");
	}
}
