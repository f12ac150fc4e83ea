/*
 * Lists curtain devices in a grid and keeps their power and online state current from device
 * replies. initData loads devices of types 0x20 and 0x24 into curtains before initView builds the
 * adapter on that list, so their order in onCreate matters. Selecting a room swaps the adapter's
 * data for that room's subset. Tapping a tile hands the adapter's list to CurtainSlideControl
 * through its static field. State replies update the matching curtain, then go through the
 * weak-referenced handler, which can move powered curtains to the front and then refreshes the
 * grid.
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

import com.lo.adapter.CurtainAdapter;
import com.lo.app.AppConfig;
import com.lo.db.DatabaseUITree;
import com.lo.devices.DeviceCurtain;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.struct.DevGetState;
import com.lo.util.Constants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 窗帘界面---列表展示 
 * 
 *
 */
public class CurtainControlActivity extends LeadonActivity implements View.OnClickListener {
    private List<DeviceCurtain> curtains;
    private boolean isSort = false;
    private GridView mGridView;
    private CurtainAdapter mAdapter;
    /**
     * The list shown, which may be a room subset, is stored in CurtainSlideControl.curtains so
     * that position indexes the same list there. An entry named "添加" opens the device manager
     * instead.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    CurtainSlideControl.curtains = mAdapter.getData();
	    DeviceCurtain curtain = CurtainSlideControl.curtains.get(position);
	    if (!curtain.getDeviceName().equals("添加")) {
		Intent intent = new Intent(CurtainControlActivity.this, CurtainSlideControl.class);
		Bundle bundle = new Bundle();
		bundle.putInt("currentId", position);
		intent.putExtras(bundle);
		startActivity(intent);
            }else {
		Intent intent = new Intent(CurtainControlActivity.this, DeviceManagerActivity.class);
		startActivity(intent);
            }
        }
    };
    private CurtainControlActivityHandler handler = new CurtainControlActivityHandler(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	setContentView(R.layout.lightlist_layout);
	super.onCreate(savedInstanceState);
	
	// The setting is read only here, so a change to auto-sort takes effect the next time this
	// screen is created.
	isSort = AppConfig.getAppConfig(this).isDeviceAutoSort();
	initData();
	initView();
    }
    
    private void initView() {
	mHeadText.setText("窗帘");
	mHeadLeft.setVisibility(View.VISIBLE);
	mHeadLeft.setOnClickListener(this);
	mHeadRightBtn.setVisibility(View.VISIBLE);
	mHeadRightBtn.setOnClickListener(this);
        
	RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.rl_devicelist);
	// 加载背景图片
	int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
	relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
	
	mGridView = (GridView) findViewById(R.id.lignt_gridView);
	mGridView.setEmptyView((TextView)findViewById(R.id.empty_gridView));
	mGridView.setOnItemClickListener(itemClickListener);
	
	mAdapter = new CurtainAdapter(this, curtains);
	mGridView.setAdapter(mAdapter);
	
    }
    
    private void initData() {
	curtains = new ArrayList<DeviceCurtain>();
	databaseUITree = DatabaseUITree.getInstance();
	List<UIPhase> list = databaseUITree.findDevicesByTypes(0x20, 0x24);
	int size = list.size();
	for (int i = 0; i < size; i++) {
	    DeviceCurtain curtain = new DeviceCurtain();
	    curtain.setUIphase(list.get(i));
	    curtains.add(curtain);
	    // getDevState is called for each curtain as it is added; the values shown are set later in
	    // getMessage when a LONET_RESP_EDVSTATE reply arrives.
	    curtains.get(i).getDevState();
	}
    }
    
    @Override
    public void doSelectRoom(UIPhase room) {
	super.doSelectRoom(room);
	// Only the adapter's data is replaced; curtains itself stays the full list that getMessage
	// searches and the handler sorts.
	mAdapter.setData(getDeviceFromRoom(room, curtains));
	mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.other:
	    displayRoomPop(v);
	    break;
	case R.id.header_back:
	    Intent intent = new Intent(this,Main.class);
	    startActivity(intent);
	    this.finish();
	    break;
	default:
	    break;
	}

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getMessage(TranObject msg) {
	super.getMessage(msg);
	switch (msg.getType())
	{
	case Constants.BinTranInfo.LONET_RESP_EDVSTATE:
	    DevGetState devGetState = new DevGetState(msg.getBytes());
	    int devId = devGetState.getDevID();
	    // parm[0] is stored as the power state and parm[1] as the online state, and only the first
	    // curtain with a matching id is updated.
	    int value = devGetState.getParm()[0];
	    int devState = devGetState.getParm()[1];
	    int size = curtains.size();
	    for (int i = 0; i < size; i++) {
		DeviceCurtain curtain = curtains.get(i);
		if(curtain.getDeviceID() == devId){
		    curtain.setPowerState(value);
		    curtain.setOnlineState(devState);
		    break;
		}
	    }
	    // The sort and the refresh go through handler, which was created with the activity, so the
	    // list and the adapter are touched on that thread.
	    handler.sendEmptyMessage(0);
	    break;
	}
    }
    
    // 将处于开启状态的窗帘移到列表前部
    private void sort(List<DeviceCurtain> list){
	// Moves every curtain with power state 1 to the front in place, keeping the order within each
	// group; j marks the end of the powered block while i scans. For example, with states
	// [0,1,0,1], i=1 moves that curtain to index 0 giving [1,0,0,1] with j=1, and i=3 moves the
	// last one to index 1 giving [1,1,0,0] with j=2. A leading powered block is stepped over by
	// advancing j and i together.
	int size = list.size();
	for (int i = 0, j = 0; i < size; i++) {
	    if (list.get(j).getPowerState() == 1) {
		j++;
		continue;
            }
	    DeviceCurtain deviceCurtain = list.get(i);
	    if (deviceCurtain.getPowerState() == 1) {
		list.remove(i);
		list.add(j++, deviceCurtain);
	    }
        }        
    }

    /**
     * The activity is held only weakly so that a pending message does not keep a destroyed
     * activity alive; messages that arrive after it is collected are dropped.
     */
    static class CurtainControlActivityHandler extends Handler {
	WeakReference<CurtainControlActivity> mCurtainControlActivity;

	CurtainControlActivityHandler(CurtainControlActivity clazz) {
	    mCurtainControlActivity = new WeakReference<CurtainControlActivity>(clazz);
	}

	@Override
	public void handleMessage(Message msg) {
	    CurtainControlActivity theCurtainControlActivity = mCurtainControlActivity.get();
	    if (theCurtainControlActivity != null) {
		// curtains is reordered in place only when auto-sort was on at creation, and the grid is
		// refreshed in both cases.
		if (theCurtainControlActivity.isSort) {
		    theCurtainControlActivity.sort(theCurtainControlActivity.curtains);
		}
		theCurtainControlActivity.mAdapter.notifyDataSetChanged();
	    }
	}
    }
    
    @Override
    public void uiClientRelogined() {
	mHeadText.setText("窗帘");
    }
}
