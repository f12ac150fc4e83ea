/*
 * Shows the lighting devices with type code 61 in a grid, toggles a light when its cell is tapped,
 * and keeps the cells in step with device state replies. initData builds one DevSwitchLight per
 * matching UI node and asks each one for its state. getMessage matches each state reply to a light
 * by device id, stores its power and online values, and posts to a handler that refreshes the
 * adapter. The header's right button opens the room picker, whose choice narrows the adapter's
 * data. A relogin asks every light for its state again.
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

import com.lo.adapter.LightAdapter;
import com.lo.app.AppConfig;
import com.lo.db.DatabaseUITree;
import com.lo.devices.AbstractDevice;
import com.lo.devices.DevSwitchLight;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.struct.DevGetState;
import com.lo.util.Constants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 灯光控制器
 */
public class LightControlActivity extends LeadonActivity implements View.OnClickListener {
    private GridView mGridview;
    private LightAdapter mAdapter;
    private List<DevSwitchLight> devSwitchLights;
    private LightControlActivityHandler handler = new LightControlActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so the base class finds the header views.
        // initData runs before initView because the adapter is built on devSwitchLights.
        setContentView(R.layout.lightlist_layout);
        super.onCreate(savedInstanceState);
        initData();
        initView();
    }

    private void initView() {
        mHeadText.setText("照明");
        mHeadLeft.setVisibility(View.VISIBLE);
        mHeadLeft.setOnClickListener(this);
        mHeadRightBtn.setVisibility(View.VISIBLE);
        mHeadRightBtn.setOnClickListener(this);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_devicelist);
        int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
        // The stored value indexes Constants.resIds directly, so it must be a valid index there.
        relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
        mGridview = (GridView) findViewById(R.id.lignt_gridView);
        mGridview.setEmptyView((TextView) findViewById(R.id.empty_gridView));
        mGridview.setOnItemClickListener(itemClickListener);
        mAdapter = new LightAdapter(this, devSwitchLights);
        mGridview.setAdapter(mAdapter);
    }

    private void initData() {
        // Holds every light of the type; the room filter hands the adapter a subset but leaves
        // this list whole.
        devSwitchLights = new ArrayList<>();
        databaseUITree = DatabaseUITree.getInstance();
        List<UIPhase> list = databaseUITree.findDevicesByType(61);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            DevSwitchLight devSwitchLight = new DevSwitchLight();
            devSwitchLight.setUIphase(list.get(i));
            devSwitchLights.add(devSwitchLight);
            // 请求设备状态
            devSwitchLights.get(i).getDevState();
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position refers to the adapter's current data, which may be a room-filtered
            // subset, so the light is read from the adapter and not from devSwitchLights.
            DevSwitchLight light = mAdapter.getItem(position);
            light.toggleSwitchLight();
        }
    };

    @Override
    public void getMessage(TranObject msg) {
        super.getMessage(msg);
        switch (msg.getType()) {
            case Constants.BinTranInfo.LONET_RESP_EDVSTATE:
                DevGetState devGetState = new DevGetState(msg.getBytes());
                int devId = devGetState.getDevID();
                // The first state parameter is stored as the power state and the second as the
                // online state.
                int onOrOff = devGetState.getParm()[0];
                int netState = devGetState.getParm()[1];
                int size = devSwitchLights.size();
                for (int i = 0; i < size; i++) {
                    DevSwitchLight light = devSwitchLights.get(i);
                    // Only the first light with a matching id is updated; a reply for an unknown
                    // id changes nothing but still triggers a refresh.
                    if (light.getDeviceID() == devId) {
                        light.setPowerState(onOrOff);
                        light.setOnlineState(netState);
                        break;
                    }
                }
                // The refresh goes through the handler, so notifyDataSetChanged runs on the
                // handler's looper.
                handler.sendEmptyMessage(0);
                break;
        }
    }

    @Override
    public void doSelectRoom(UIPhase room) {
        super.doSelectRoom(room);
        // For the "all" entry getDeviceFromRoom returns devSwitchLights itself, so the adapter
        // shows every light again.
        mAdapter.setData(getDeviceFromRoom(room, devSwitchLights));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.other:
                displayRoomPop(v);
                break;
            case R.id.header_back:
                // Back starts Main explicitly and then finishes this page.
                Intent intent = new Intent(this, Main.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    static class LightControlActivityHandler extends Handler {

        WeakReference<LightControlActivity> mLightControlActivity;

        LightControlActivityHandler(LightControlActivity clazz) {
            mLightControlActivity = new WeakReference<>(clazz);
        }

        @Override
        public void handleMessage(Message msg) {
            LightControlActivity theLightControlActivity = mLightControlActivity.get();
            if (theLightControlActivity != null) {
                // The message code is not checked; any message refreshes the grid as long as the
                // page is still referenced.
                theLightControlActivity.mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void uiClientRelogined() {
        // Restores the title the base class replaced with its connecting text, then asks each
        // light for its state again.
        mHeadText.setText("照明");
        for (AbstractDevice device : devSwitchLights) {
            device.getDevState();
        }
    }
}
