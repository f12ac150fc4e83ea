/*
 * Base for the device-control pages. Each instance registers with the app manager and as a message
 * listener in onCreate, and unregisters in onDestroy. While in front, in onResume, it takes over
 * the client-state and wifi listeners. onPause marks the app paused and asks the message service
 * for a background notification. Connection events come in through clientDisconnected and
 * clientRelogined, and a handler hands them to the uiClient hooks. Subclasses override getMessage
 * and doSelectRoom, implement uiClientRelogined, and use the room picker with getDeviceFromRoom to
 * filter their device lists.
 */
package com.lo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.lo.app.AppConfig;
import com.lo.app.AppManager;
import com.lo.db.DatabaseUITree;
import com.lo.devices.AbstractDevice;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.service.GetMsgService;
import com.lo.util.LOlogger;
import com.lo.util.WeakReferenceHandler;
import com.lo.views.SelectRoomPop;

import java.util.ArrayList;
import java.util.List;

/**
 * 与交互主页相关的Activity均继承自此类，同时实现类似设备状态更新等功能
 * @description 底层数据交互页面的基类
 */
abstract class LeadonActivity extends Activity implements
        GetMsgService.LeaMessage, GetMsgService.ClientStateListener, GetMsgService.WifiStateChangeListener {
    private static final LOlogger mLogger = new LOlogger(LeadonActivity.class);
    public Button mHeadLeft;
    public Button mHeadRightBtn;
    public TextView mHeadText;
    public DatabaseUITree databaseUITree;
    public SelectRoomPop roomPop;
    /**
     * Built on the first wifi loss and reused on later ones; wifiConnected only dismisses it,
     * never discards it.
     */
    private AlertDialog wifiAlertDialog = null;
    /**
     * Created with the page itself; the connection callbacks post codes to it instead of touching
     * views directly.
     */
    private LeadonActivityHandler mHandler = new LeadonActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        mLogger.info("Enter page {}", getClass());
        GetMsgService.addLeaMessagesListener(this);
        databaseUITree = DatabaseUITree.getInstance();
        // Subclasses call setContentView before super.onCreate, so the findViewById lookups in
        // initHead find the header views; with no content view set they would return null and
        // leave the header fields empty.
        initHead();
    }

    /** 初始化头部导航栏控件 */
    public void initHead() {
        mHeadLeft = (Button) findViewById(R.id.header_back);
        mHeadRightBtn = (Button) findViewById(R.id.other);
        mHeadText = (TextView) findViewById(R.id.header_title);
    }

    /** 页面获得消息时调用，可重载进行消息处理 */
    @Override
    public void getMessage(TranObject msg) {

    }

    /** 页面进入后台 */
    @Override
    protected void onPause() {
        // isRunInBackground reads this flag, so wifiDisconnected shows no dialog while it is set.
        AppManager.getAppManager().setPause(true);
        GetMsgService.setOnPauseNotify(this,
                getString(R.string.running_backStage_title),
                getString(R.string.running_backStage_text));
        super.onPause();
    }

    /** 页面从后台回到前台 */
    @Override
    protected void onResume() {
        // Cleared before the listeners are taken over, so a wifi loss reported to this page can
        // show its dialog again.
        AppManager.getAppManager().setPause(false);
        // The page in front receives the connection and wifi changes.
        GetMsgService.setmClientStateListener(this);
        GetMsgService.setWifiStateListener(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addLeaMessagesListener in onCreate, so a destroyed page no longer receives
        // getMessage calls.
        GetMsgService.removeLeaMessagesListener(this);
        AppManager.getAppManager().finishActivity(this);
        mLogger.info("leave page {}", getClass());
    }

    protected boolean isDeviceSortEnabled() {
        // Returns the device auto-sort preference stored in the app config.
        return AppConfig.getAppConfig(this).isDeviceAutoSort();
    }

    /**
     * 通过房间选择列表获取选择的房间中的设备列表
     */
    public <T extends AbstractDevice> List<T> getDeviceFromRoom(UIPhase room, List<T> devices) {
        // A room id of -1 is the "all" entry built in displayRoomPop, and the input list itself is
        // returned unfiltered. Any other id gives a new list of the devices whose parent id equals
        // it, in their original order. For example, room id 5 with devices whose parents are 5, 3,
        // 5 yields the first and third.
        if (room.getDevID() != -1) {
            List<T> roomDevice = new ArrayList<>();
            int size = devices.size();
            for (int i = 0; i < size; i++) {
                T device = devices.get(i);
                if (room.getDevID() == device.getParentId()) {
                    roomDevice.add(device);
                }
            }
            devices = roomDevice;
        }
        return devices;
    }

    /** 应用是否运行在后台 */
    public boolean isRunInBackground() {
        return AppManager.getAppManager().isPause();
    }

    /** 显示房间选择界面 */
    public void displayRoomPop(View v) {
        // A tap closes the popup and passes the chosen room to doSelectRoom; when getRoom returns
        // null, nothing is selected.
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (roomPop != null && roomPop.isShowing()) {
                    roomPop.dismiss();
                }
                UIPhase selectedRoom = roomPop.getRoom(position);
                if (selectedRoom != null) {
                    doSelectRoom(selectedRoom);
                }
            }
        };
        // A synthetic first entry with id -1 stands for all rooms at position 0; getDeviceFromRoom
        // treats that id as no filter.
        UIPhase room = new UIPhase();
        room.setDevID(-1);
        room.setName("全部");
        List<UIPhase> rooms = new ArrayList<>();
        rooms.add(room);
        rooms.addAll(databaseUITree.getRooms());
        // A new popup is built on every call, and the field the click listener reads now points to
        // it.
        roomPop = new SelectRoomPop(this, clickListener, rooms);
        roomPop.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 选择房间后页面需要进行的操作，重载可进行房间选择结果操作
     */
    public void doSelectRoom(UIPhase room) {

    }

    /***********************************************************************************************
     * 当检测到连接断开或重新登录时，由子线程转到主线程进行处理
     */
    /** 主线程对断开连接的处理，可重载进行UI处理 */
    protected void uiClientDisconnected() {

    }

    /** 重新登录后页面主线程需要实现的内容 */
    protected abstract void uiClientRelogined();

    @Override
    public void clientDisconnected() {
        // Code 1 selects the disconnect branch of the handler, so the UI work runs on the
        // handler's looper and not in this callback.
        mHandler.sendEmptyMessage(1);
    }

    @Override
    public void clientRelogined() {
        // Code 0 selects the relogin branch of the handler.
        mHandler.sendEmptyMessage(0);
    }

    /** 将连接状态的变化转到主线程处理：0 重新登录，1 连接断开 */
    static class LeadonActivityHandler extends WeakReferenceHandler<LeadonActivity> {

        public LeadonActivityHandler(LeadonActivity reference) {
            super(reference);
        }

        @Override
        protected void handleMessage(LeadonActivity reference, Message msg) {
            // On a disconnect the header title is overwritten with a connecting text before the
            // subclass hook runs; subclasses set their title again in uiClientRelogined.
            switch (msg.what) {
                case 0:
                    reference.uiClientRelogined();
                    break;
                case 1:
                    reference.mHeadText.setText("连接中 ...");
                    reference.uiClientDisconnected();
                    break;
            }
        }

    }

    @Override
    public final void wifiDisconnected() {
        // Nothing is shown while the app is marked paused; otherwise the same dialog instance is
        // shown each time.
        if (!isRunInBackground()) {
            if (wifiAlertDialog == null) {
                wifiAlertDialog = new AlertDialog.Builder(this)
                        .setTitle("设置网络")
                        .setMessage("网络已经断开，是否去设置网络？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // API levels above 10 open the general settings screen, and older
                                // ones open the wireless settings screen.
                                if (Build.VERSION.SDK_INT > 10) {
                                    startActivity(new Intent(
                                            Settings.ACTION_SETTINGS));
                                } else {
                                    startActivity(new Intent(
                                            Settings.ACTION_WIRELESS_SETTINGS));
                                }
                            }
                        }).setNegativeButton("否", null).create();
            }
            wifiAlertDialog.show();
        }
    }

    @Override
    public final void wifiConnected() {
        // Only a dialog that exists and is showing is dismissed, so a reconnect before any wifi
        // loss does nothing.
        if (wifiAlertDialog != null && wifiAlertDialog.isShowing()) {
            wifiAlertDialog.dismiss();
        }
    }
}
