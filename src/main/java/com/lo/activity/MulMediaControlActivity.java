/*
 * Lists televisions and background music players in a grid and opens the matching control page for
 * a tapped device. initData wraps each UI node of type 13 or 9 in the device class for its type.
 * initView binds that list to the adapter, and the room picker filters what the adapter shows. The
 * tapped device is passed to the next page as the intent extra named device.
 */
package com.lo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo.adapter.MulMediaAdapter;
import com.lo.app.AppConfig;
import com.lo.db.DatabaseUITree;
import com.lo.devices.AbstractDevice;
import com.lo.devices.DevBGMusicPlayer;
import com.lo.devices.DevIRTelevsion;
import com.lo.entity.UIPhase;
import com.lo.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * 多媒体控制
 */
public class MulMediaControlActivity extends LeadonActivity implements View.OnClickListener {
    private MulMediaAdapter mAdapter;
    private GridView mGridView;
    private List<AbstractDevice> mDevices;
    private RelativeLayout relativeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout comes before super.onCreate so the base class finds the header views.
        setContentView(R.layout.mutimedia_layout);
        super.onCreate(savedInstanceState);
        initData();
        initView();
    }

    private void initView() {
        mHeadText.setText("多媒体");
        mHeadLeft.setVisibility(View.VISIBLE);
        mHeadLeft.setOnClickListener(this);
        mHeadRightBtn.setVisibility(View.VISIBLE);
        mHeadRightBtn.setOnClickListener(this);
        relativeLayout = (RelativeLayout) findViewById(R.id.rl_mediacontrol);
        int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
        // A stored background of -1 leaves the layout's own background in place; any other value
        // indexes Constants.resIds.
        if (bg_position != -1) {
            relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
        }
        mGridView = (GridView) findViewById(R.id.MutiMediaGridView);
        mGridView.setEmptyView((TextView) findViewById(R.id.empty_listview));
        mGridView.setOnItemClickListener(itemClickListener);
        mAdapter = new MulMediaAdapter(this, mDevices);
        mGridView.setAdapter(mAdapter);
    }

    private void initData() {
        mDevices = new ArrayList<>();

        databaseUITree = DatabaseUITree.getInstance();
        // 13：电视，9：背景音乐播放器
        List<UIPhase> list = databaseUITree.findDevicesByTypes(13, 9);
        for (UIPhase mediaUiPhase : list) {
            AbstractDevice device = null;
            // Type 9 becomes a music player and type 13 a television, each taking the node as its
            // UI phase.
            switch (mediaUiPhase.getDevType()) {
                case 9:
                    device = new DevBGMusicPlayer();
                    break;
                case 13:
                    device = new DevIRTelevsion();
                    break;
                default:
                    break;
            }
            device.setUIphase(mediaUiPhase);
            mDevices.add(device);
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The device is read from the adapter so that positions match a room-filtered list,
            // and it is passed whole as an intent extra.
            AbstractDevice device = mAdapter.getItem(position);
            switch (device.getDeviceType()) {
                case 9:
                    Intent intent = new Intent(MulMediaControlActivity.this, BgMusicActivity.class);
                    intent.putExtra("device", device);
                    startActivity(intent);
                    break;
                case 13:
                    Intent intentTv = new Intent(MulMediaControlActivity.this, WatchActivity.class);
                    intentTv.putExtra("device", device);
                    startActivity(intentTv);
                    break;
            }
        }
    };

    @Override
    public void doSelectRoom(UIPhase room) {
        // The base doSelectRoom is empty, so not calling super changes nothing; the "all" room
        // puts the full mDevices list back.
        mAdapter.setData(getDeviceFromRoom(room, mDevices));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.other:
                displayRoomPop(v);
                break;
            case R.id.header_back:
                // Back only finishes this page, returning to the page beneath it.
                finish();
                break;
        }
    }

    @Override
    public void uiClientRelogined() {
        // Restores the title replaced with the connecting text on disconnect; no device state is
        // requested again.
        mHeadText.setText("多媒体");
    }
}
