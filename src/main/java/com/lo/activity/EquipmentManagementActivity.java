/*
 * Runs the device-configuration page: four tabs for rooms and floors, devices, scenes and linkage
 * events, each backed by its own list adapter. A user action only sends a request through Client,
 * ScenesManager or EventManager. Replies come back through getMessage, which turns them into
 * messages for mHandler, and only there are DatabaseUITree, the managers and the adapters changed.
 * Room and device requests are matched to their reply through devOperationReply. Scene and event
 * requests show a progress dialog that closes on the reply or after 10 seconds. The popup's
 * actions use editedRoom or editedDevice, chosen by btn_devicelist when a list row is clicked, so
 * a row must be clicked before any popup button.
 */
package com.lo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lo.adapter.DeviceExpandableListAdapter;
import com.lo.adapter.LinkageListAdapter;
import com.lo.adapter.LocationExpandableListAdapter;
import com.lo.adapter.SceneListItemApapter;
import com.lo.app.AppConfig;
import com.lo.client.Client;
import com.lo.db.DatabaseUITree;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.linkage.EventManager;
import com.lo.linkage.SingleEvent;
import com.lo.scenes.ScenesManager;
import com.lo.scenes.SingleScenes;
import com.lo.struct.DevInfo;
import com.lo.struct.DevOperation;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;
import com.lo.util.Utils;
import com.lo.util.WeakReferenceHandler;
import com.lo.views.LeaProgressDialog;
import com.lo.views.SlideDeleteLayout;
import com.lo.views.SlideDeleteListView;

import java.util.List;

/**
 * Also listens for row slides in the linkage list so that only one row stays slid open and item
 * clicks can be ignored while a row is open.
 */
public class EquipmentManagementActivity extends LeadonActivity implements SlideDeleteLayout.OnSlideListener {
    private static final LOlogger mLogger = new LOlogger(EquipmentManagementActivity.class);


    private RelativeLayout relativeLayout;
    private ExpandableListView floorlistview;
    private ExpandableListView devicelistview;
    private GridView sceneGridView;
    private SceneListItemApapter sceneListItemApapter;

    private RelativeLayout rl_addroom;
    private RelativeLayout rl_addfloor;
    private Spinner SpinnerChooseFloor;
    private EditText et_roomname;
    private EditText et_floorname;
    private Button btnAddRoomConfirm;
    private Button btnAddFloorConfirm;
    private Button btnAddRoomCancel;
    private Button btnAddFloorCancel;
    private Button tabBarShowRoom;
    private Button tabBarShowDevice;
    private Button tabBarShowScenes;
    private Button tabBarShowLinkage;
    RelativeLayout roomRelativeLayout;
    RelativeLayout scenceRelativeLayout;
    RelativeLayout deviceRelativeLayout;
    RelativeLayout linkageRelativeLayout;
    private FrameLayout btn_addscence;
    private SlideDeleteListView linkageListView;
    private LinkageListAdapter linkageAdapter;

    private InputMethodManager imm;
    /**
     * Id of the tab last switched to, read by the header delete button; it stays 0 until a tab
     * switch happens, and then that button does nothing.
     */
    private int currentBtnId;
    /**
     * True when the popup and its dialogs act on editedDevice, false when they act on editedRoom;
     * set by the two child-click listeners just before showPopupWindow.
     */
    private boolean btn_devicelist = true;
    /**
     * Scene delete mode: while true, a scene click asks to delete that scene instead of editing
     * it, and allow-delete replies are only applied in this mode.
     */
    private boolean isDeletingScenes = false;

    /**
     * Floors read from the tree once in initShowRoomFloorAndAddRoomFloor and handed to the spinner
     * adapter, which keeps this list as its data.
     */
    private List<UIPhase> floors;

    private LocationExpandableListAdapter locationExpandableListAdapter;
    private SpinnerChooseFloorAdapter spinnerChooseFloorAdapter;
    private DeviceExpandableListAdapter deviceExpandableListAdapter;

    /**
     * Room the popup was last opened for; rename, move and delete replies for rooms are applied to
     * this field, so it must still hold the same room when the reply arrives.
     */
    private UIPhase editedRoom;
    /**
     * Device the popup was last opened for; the device-rename reply writes the new name into this
     * object.
     */
    private UIPhase editedDevice;

    /**
     * Non-cancelable wait dialog for scene and event requests; only dimissDialog or the 10-second
     * timeout closes it.
     */
    private LeaProgressDialog mProgressDialog;

    /**
     * Screen y of the clicked row's top edge, used by showPopupWindow to choose placement.
     */
    private int y_gestures_position;
    /**
     * The handler message the next 0x8117 DevInfo reply answers, set when a room or device
     * operation is sent; 0 while none is awaited.
     */
    private int devOperationReply;
    /**
     * Device edit mode, toggled by the header delete button while the device tab is current.
     */
    private boolean is_devicelist_editor = false;
    private String[][] deviceModelData = {
            {"HX920", "X9000A", "X8500A", "HX820", "HX720", "HX650/550",
                    "EX520/420", "EX410/310",
                    "EX500", "EX430", "CX520", "BX450/350",
                    "BX420/320",
                    "BX421/321",
                    "BX423/323",
                    "BX425/325", "HX800",
                    "HX950", "BX205", "HX929", "EX710",
                    "HX850", "EX640", "EX550", "EX650",
                    "R470A/R421A",
                    "R476A/R426A",
                    "R550A", "R500A", "W950A",
                    "W650A/W600A",
                    "W800", "S550A", "X4500",
            },

            {"D8000YJ", "D6000SJ", "D6600WJ",
                    "D6400UJ", "D7000LJ", "ES7000J",
                    "ES6900J", "ES6100J",
                    "ES6800J", "ES5500R",
                    "ES8000J", "ES6700", "EH6000R",
                    "EH5000R", "EH6030",
                    "EH5080R", "EH4080R",
                    "D4000N", "D5000PR",
                    "EH5300M", "F5000", "F5300AR",
                    "F5500", "F5080", "F6800",
                    "F6300", "F6400", "F6420",
                    "F7500", "B8000XF", "F8000",
                    "B7000WF", "B620R3F", "C350D1",
                    "C360E1", "C8000XF", "C7000WF", "C6200UF",
                    "C630K1F", "C650L1F", "C550J1F",
                    "B550K1F", "C750R2F",
                    "D4003B", "530", "4000",
                    "6900", "560", "5000",
                    "6000", "C5000",
                    "B6000", "F6100", "F9000"
            }
    };

    /**
     * Linkage row currently slid open, or null; onSlide collapses it when another row starts
     * sliding.
     */
    private SlideDeleteLayout mLastSlideViewWithStatusOn;

    /**
     * The layout, adapters, scene grid and linkage list are built first. The progress dialog is
     * made last, once, and every request path that calls start10sAutoCancelProgress depends on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.equipment_management_layout);
        super.onCreate(savedInstanceState);
        initView();
        initShowRoomFloorAndAddRoomFloor();
        loadScenes();
        loeadLinkage();
        if (mProgressDialog == null) {
            mProgressDialog = LeaProgressDialog.createDialog(this);
            mProgressDialog.setCancelable(false);
        }

    }

    /**
     * Sets up the header (title, back, delete), the optional background, the four tab buttons and
     * the add-room and add-floor form buttons.
     */
    private void initView() {
        mHeadText.setText("配置设备");
        mHeadLeft.setVisibility(View.VISIBLE);
        mHeadLeft.setOnClickListener(OnClick_header_back);

        mHeadRightBtn.setBackgroundResource(R.drawable.scenes_del_selector);
        mHeadRightBtn.setOnClickListener(deleteBtnClicked);

        relativeLayout = (RelativeLayout) findViewById(R.id.rl_equipment_management);
        int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
        // -1 keeps the layout's own background; any other value is used as an index into
        // Constants.resIds.
        if (bg_position != -1) {
            relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
        }
        floorlistview = (ExpandableListView) findViewById(R.id.floor_list);
        rl_addroom = (RelativeLayout) findViewById(R.id.rl_addroom);
        rl_addfloor = (RelativeLayout) findViewById(R.id.rl_addfloor);
        SpinnerChooseFloor = (Spinner) findViewById(R.id.SpinnerChooseFloor);
        et_roomname = (EditText) findViewById(R.id.et_roomname);
        et_floorname = (EditText) findViewById(R.id.et_floorname);
        //tabbar init
        tabBarShowRoom = (Button) findViewById(R.id.tabBarShowRoom);
        // The room tab starts with the pressed background, so clicking it again at start does
        // nothing in tabBarShowBtnOnClicked.
        tabBarShowRoom.setBackgroundResource(R.drawable.btn_type_choose_bg_press);
        tabBarShowRoom.setOnClickListener(tabBarShowBtnOnClicked);
        tabBarShowDevice = (Button) findViewById(R.id.tabBarShowDevice);
        tabBarShowDevice.setOnClickListener(tabBarShowBtnOnClicked);
        tabBarShowScenes = (Button) findViewById(R.id.tabBarShowScenes);
        tabBarShowScenes.setOnClickListener(tabBarShowBtnOnClicked);
        tabBarShowLinkage = (Button) findViewById(R.id.tabBarShowLinkage);
        tabBarShowLinkage.setOnClickListener(tabBarShowBtnOnClicked);
        roomRelativeLayout = (RelativeLayout)findViewById(R.id.room);
        scenceRelativeLayout = (RelativeLayout)findViewById(R.id.scence);
        deviceRelativeLayout = (RelativeLayout)findViewById(R.id.devices);
        linkageRelativeLayout = (RelativeLayout) findViewById(R.id.linkage);

        btnAddRoomConfirm = (Button) findViewById(R.id.btn_newadd);
        btnAddRoomConfirm.setOnClickListener(btnAddRoomConfirmListener);
        btnAddFloorConfirm = (Button) findViewById(R.id.btn_addfloorok);
        btnAddFloorConfirm.setOnClickListener(btnAddFloorConfirmListener);
        btnAddFloorCancel = (Button) findViewById(R.id.btn_addfloorcanel);
        btnAddFloorCancel.setOnClickListener(btnAddFloorCancelListener);
        btnAddRoomCancel = (Button) findViewById(R.id.btn_addroomcanel);
        btnAddRoomCancel.setOnClickListener(btnAddRoomCancelListener);

        btn_addscence = (FrameLayout) findViewById(R.id.btn_addscence);
        btn_addscence.setOnClickListener(addScenesBtnClicked);

        // Kept so the rename dialog can hide the soft keyboard on either button.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Binds the room/floor tree to its list, fills the floor spinner of the add-room form and
     * makes a room row click open the popup in room mode.
     */
    private void initShowRoomFloorAndAddRoomFloor() {
        locationExpandableListAdapter = new LocationExpandableListAdapter(this);
        floorlistview.setAdapter(locationExpandableListAdapter);
        // Opens the first group so its rooms show when the page opens.
        floorlistview.expandGroup(0);
        floors = DatabaseUITree.getInstance().getFloors();

        spinnerChooseFloorAdapter =
                new SpinnerChooseFloorAdapter(this, android.R.layout.simple_expandable_list_item_1, floors);
        SpinnerChooseFloor.setAdapter(spinnerChooseFloorAdapter);
        spinnerChooseFloorAdapter.setDropDownViewResource(android.R.layout.simple_expandable_list_item_1);

        floorlistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                        int childPosition, long id) {
                // Room mode: the popup's rename, move and delete dialogs will act on editedRoom.
                btn_devicelist = false;
                editedRoom = (UIPhase) locationExpandableListAdapter.getChild(groupPosition, childPosition);
                showPopupWindow(view);
                // Returning false leaves the click unconsumed, so the list's default child-click
                // handling still runs.
                return false;
            }
        });
    }

    //add room
    public void onClickAddRoom(View v) {
        // Shows only one of the two forms at a time.
        rl_addroom.setVisibility(View.VISIBLE);
        rl_addfloor.setVisibility(View.GONE);

    }

    //add floor
    public void onClickAddFloor(View v) {
        rl_addroom.setVisibility(View.GONE);
        rl_addfloor.setVisibility(View.VISIBLE);
    }

    //add device
    public void onClickAddDevice(View v) {
        startActivity(new Intent(EquipmentManagementActivity.this, DeviceManagerActivity.class));
    }


    //show & edit devices
    private void initDeviceData() {
        devicelistview = (ExpandableListView) findViewById(R.id.devices_list);
        deviceExpandableListAdapter = new DeviceExpandableListAdapter(this);
        devicelistview.setAdapter(deviceExpandableListAdapter);
        devicelistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                        int childPosition, long id) {
                // Device mode: the popup dialogs will act on editedDevice and list rooms as move
                // targets.
                btn_devicelist = true;
                editedDevice =
                        (UIPhase) deviceExpandableListAdapter.getChild(groupPosition, childPosition);
                showPopupWindow(view);
                return false;
            }
        });
    }

    /***************
     * 情景模块 start
     *****************/
    private void loadScenes() {
        sceneGridView = (GridView) findViewById(R.id.scene_gridView);
        sceneListItemApapter = new SceneListItemApapter(this);
        sceneGridView.setAdapter(sceneListItemApapter);
        // A transparent selector hides the default highlight on the pressed cell.
        sceneGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        sceneGridView.setOnItemClickListener(sceneItemOnClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLogger.debug("requestCode is {}", requestCode);
        switch (requestCode) {
            case Constants.RequestCode.REQUEST_CODE_ADD_SCENES:
            case Constants.RequestCode.REQUEST_CODE_MODIFY_SCENES:
                if (resultCode == Constants.ResultCode.RESULT_CODE_ADD_SCENES_OK) {
                    sceneListItemApapter.notifyDataSetChanged();
                }
                break;
            case Constants.RequestCode.REQUEST_CODE_ADD_EVENT:
            case Constants.RequestCode.REQUEST_CODE_MODIFY_EVENT:
                if (resultCode == Constants.ResultCode.RESULT_CODE_MODIFY_EVENT_OK) {
                    linkageAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }


    /***************
     * 情景模块 end
     *****************/

    /***************** 联动 start *****************************/
    private void loeadLinkage() {
        linkageListView = (SlideDeleteListView) findViewById(R.id.linkageShowListView);
        linkageAdapter = new LinkageListAdapter(this);
        linkageListView.setAdapter(linkageAdapter);
        linkageListView.setOnItemClickListener(linkageItemClicked);

        Button linkageShowAlarm = (Button) findViewById(R.id.linkageShowAlarm);
        linkageShowAlarm.setOnClickListener(linkageShowOnClicked);
        Button linkageShowNormal = (Button) findViewById(R.id.linkageShowNormal);
        linkageShowNormal.setOnClickListener(linkageShowOnClicked);

        FrameLayout linkageAddEvent = (FrameLayout) findViewById(R.id.linkageAddEvent);
        linkageAddEvent.setOnClickListener(linkageAddEventOnClicked);

        linkageAdapter.setEventDeleteListener(new LinkageListAdapter.EventDeleteListener() {
            @Override
            public void onSingleEventDelete(SingleEvent singleEvent) {
                EventManager.getInstance().sendDeleteEventsNetCMD(singleEvent.getDeviceId(),
                        singleEvent.getEventId()
                );
                // The dialog blocks the page until the reply or the timeout.
                start10sAutoCancelProgress();
            }
        });

    }

    /**
     * Highlights the pressed filter button and switches the adapter to that linkage type. The type
     * is also saved in eventDeviceType, which is passed to the event editor for both new and
     * existing events.
     */
    View.OnClickListener linkageShowOnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button linkageShowAlarm = (Button) findViewById(R.id.linkageShowAlarm);
            Button linkageShowNormal = (Button) findViewById(R.id.linkageShowNormal);
            linkageShowNormal.setBackgroundResource(R.drawable.btn_type_choose_bg);
            linkageShowAlarm.setBackgroundResource(R.drawable.btn_type_choose_bg);
            v.setBackgroundResource(R.drawable.btn_type_choose_bg_press);
            if (v.getId() == R.id.linkageShowAlarm) {
                // alarm linkage
                linkageAdapter.setLinkageType(EventManager.LINKAGE_TYPE_ALARM);
                eventDeviceType = EventManager.LINKAGE_TYPE_ALARM;
            } else {
                // normal event linkage
                linkageAdapter.setLinkageType(EventManager.LINKAGE_TYPE_NORMAL);
                eventDeviceType = EventManager.LINKAGE_TYPE_NORMAL;
            }
            linkageAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Starts as the alarm type, so an event added before any filter press is opened with the alarm
     * type.
     */
    private int eventDeviceType = EventManager.LINKAGE_TYPE_ALARM;

    View.OnClickListener linkageAddEventOnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the event editor with event and device ids of 0 and the current linkage type,
            // under request code 4.
            Intent intent = new Intent(EquipmentManagementActivity.this, EventModifyActivity.class);
            intent.putExtra("EventId", (short) 0);
            intent.putExtra("DeviceId", (short) 0);
            intent.putExtra("EventDeviceType", eventDeviceType);
            mLogger.debug("eventDeviceType is {}", eventDeviceType);
            startActivityForResult(intent, 4);
        }
    };

    /**
     * Asks the controller for leave to edit the clicked event; the editor itself opens only when
     * the allow-modify reply reaches the handler.
     */
    AdapterView.OnItemClickListener linkageItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // only react when no item is slid open
            if (slideStatus == 0) {
                // A false return means the request was not sent, so the header switches to the
                // reconnecting text and no wait dialog is shown.
                if (EventManager.getInstance().sendModifyEventsNetCMD(
                        linkageAdapter.getItem(position).getDeviceId(),
                        linkageAdapter.getItem(position).getEventId()
                )) {
                    mLogger.info("请求修改 Device is {}， event id is {}",
                            linkageAdapter.getItem(position).getDeviceId(),
                            linkageAdapter.getItem(position).getEventId()
                    );
                    start10sAutoCancelProgress();
                } else {
                    uiClientDisconnected();
                }
            }

        }
    };

    /***************** 联动 end  *****************************/

    private int slideStatus = 0;

    @Override
    public void onSlide(View view, int status) {
        if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }
        slideStatus = status;
        // status 2: slid open
        if (status == 2) {
            mLastSlideViewWithStatusOn = (SlideDeleteLayout) view;
        }
    }


    /**
     * Shows the wait dialog and posts hcNotResp10SRunnable to run 10 × 1000 = 10000 ms later. The
     * timeout fires unless dimissDialog removes it first.
     */
    private void start10sAutoCancelProgress() {
        mProgressDialog.show();
        mHandler.postDelayed(hcNotResp10SRunnable, 10 * 1000);
    }

    /**
     * Closes the dialog if it is showing and always removes every pending timeout post, so a reply
     * that arrives in time cancels the timeout message.
     */
    private final void dimissDialog() {
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mHandler.removeCallbacks(hcNotResp10SRunnable);
    }

    // 房间操作
    private static final int ROOM_ACTION_CHANGE_NAME = 1;
    private static final int ROOM_ACTION_MOVE = 2;
    private static final int ROOM_ACTION_DEL = 3;

    /**
     * Private message codes for mHandler. The room and device success codes are stored in
     * devOperationReply when a request is sent and are posted from getMessage when the reply is
     * accepted.
     */
    private static final int RESP_TIME_OUT = 0x533A1B00;
    private static final int HC_RESP_ADD_ROOM_OK = 0x533A1B01;
    private static final int HC_RESP_ADD_FLOOR_OK = 0x533A1B02;
    private static final int HC_RESP_ADD_LOACTION_FAILED = 0x533A1B03;
    private static final int HC_RESP_CHANGE_ROOM_NAME_OK = 0x533A1B04;
    private static final int HC_RESP_CHANGE_ROOM_LOCATION_OK = 0x533A1B05;
    private static final int HC_RESP_DELETE_ROOM_OK = 0x533A1B06;
    private static final int HC_RESP_CHANGE_DEVICE_NAME_OK = 0x533A1B07;
    private static final int HC_RESP_CHANGE_DEVICE_ROOM_OK = 0x533A1B08;
    private static final int HC_RESP_DELETE_DEVICE_OK = 0x533A1B09;

    private static final int HC_RESP_ALLOW_DELETE_SCENES = 0x533A1B10;

    private static final int HC_RESP_ALLOW_MODIFY_SCENES = 0x533A1B11;
    private static final int HC_RESP_ALLOW_ADD_SCENES = 0x533A1B12;
    private static final int HC_RESP_SCENES_BUSY = 0x533A1B13;

    private static final int HC_NOT_RESP_IN_10_S = 0x533A1B14;

    /**
     * Applies each accepted reply on the handler's thread, with the activity passed in as
     * reference. It updates DatabaseUITree, ScenesManager or EventManager, refreshes the affected
     * adapters and closes the wait dialog where one was shown.
     */
    static class EquipmentManagementActivityHandler extends WeakReferenceHandler<EquipmentManagementActivity> {

        public EquipmentManagementActivityHandler(EquipmentManagementActivity reference) {
            super(reference);
        }

        @Override
        protected void handleMessage(EquipmentManagementActivity reference, Message msg) {
            switch (msg.what) {
                // arg1 is the parent floor id and arg2 the new room's id, both from the DevInfo
                // reply, and obj is its name. Example: arg1 3, arg2 17 and obj "Kitchen" add node
                // 17 named Kitchen under floor 3, provided the tree accepts id 17.
                case HC_RESP_ADD_ROOM_OK: {
                    UIPhase floor = DatabaseUITree.getInstance().getUiPhaseById(msg.arg1);
                    UIPhase room = new UIPhase();
                    // The id comes first: addDevice refuses an id the tree has, and 0 is the root's.
                    room.setDevID(msg.arg2);
                    String uiphaseName = (String) msg.obj;
                    if (DatabaseUITree.getInstance().addDevice(room)) {
                        room.setDeviceUIPhase(Constants.UIPHASE_LEVEL.UIPHASE_ROOM);
                        room.setName(uiphaseName);
                        room.setDevID(msg.arg2);
                        room.setParentUIPhase(floor);
                        reference.locationExpandableListAdapter.notifyDataSetChanged();
                    }
                    // The form is cleared and closed even when the tree refuses the id.
                    reference.et_roomname.setText("");
                    reference.rl_addroom.setVisibility(View.GONE);
                    break;
                }
                // Same steps as adding a room, with the building as parent. The new floor is also
                // appended to the spinner so the add-room form can pick it at once.
                case HC_RESP_ADD_FLOOR_OK: {
                    UIPhase building = DatabaseUITree.getInstance().getUiPhaseById(msg.arg1);
                    UIPhase floor = new UIPhase();
                    floor.setDevID(msg.arg2);
                    String uiphaseName = (String) msg.obj;
                    if (DatabaseUITree.getInstance().addDevice(floor)) {
                        floor.setDeviceUIPhase(Constants.UIPHASE_LEVEL.UIPHASE_FLOOR);
                        floor.setName(uiphaseName);
                        floor.setDevID(msg.arg2);
                        floor.setParentUIPhase(building);
                        reference.spinnerChooseFloorAdapter.addFloor(floor);
                    }
                    reference.et_floorname.setText("");
                    reference.locationExpandableListAdapter.notifyDataSetChanged();
                    reference.spinnerChooseFloorAdapter.notifyDataSetChanged();
                    reference.rl_addfloor.setVisibility(View.GONE);
                    break;
                }
                // A refused room or device operation changes nothing, and the add form keeps its
                // text and stays open.
                case HC_RESP_ADD_LOACTION_FAILED: {
                    break;
                }
                case HC_RESP_CHANGE_ROOM_NAME_OK: {
                    String uiphaseName = (String) msg.obj;
                    // The name from the reply is written to editedRoom, not to a node looked up by
                    // id.
                    reference.editedRoom.setName(uiphaseName);
                    reference.locationExpandableListAdapter.notifyDataSetChanged();
                    break;
                }
                case HC_RESP_CHANGE_ROOM_LOCATION_OK: {
                    // arg1 is the target floor from the reply's roomid; the moved room is still
                    // taken from editedRoom.
                    int floorId = msg.arg1;
                    UIPhase floorPhase = DatabaseUITree.getInstance().getUiPhaseById(floorId);
                    DatabaseUITree.getInstance().changeParent(reference.editedRoom, floorPhase);
                    reference.locationExpandableListAdapter.notifyDataSetChanged();
                    break;
                }
                case HC_RESP_DELETE_ROOM_OK: {

                    // Removes the node from the tree and clears editedRoom, so a room row must be
                    // clicked again before further room actions.
                    DatabaseUITree.getInstance().deleteDevice(reference.editedRoom);
                    reference.editedRoom = null;
                    reference.locationExpandableListAdapter.notifyDataSetChanged();
                    break;
                }
                case HC_RESP_CHANGE_DEVICE_NAME_OK: {

                    String uiphaseName = (String) msg.obj;
                    reference.editedDevice.setName(uiphaseName);
                    reference.deviceExpandableListAdapter.notifyDataSetChanged();

                    break;
                }
                // Both ends are looked up by the ids in the reply (arg1 room, arg2 device), and
                // both lists are refreshed because a device moved between rooms.
                case HC_RESP_CHANGE_DEVICE_ROOM_OK: {
                    UIPhase room = DatabaseUITree.getInstance().getUiPhaseById(msg.arg1);
                    UIPhase device = DatabaseUITree.getInstance().getUiPhaseById(msg.arg2);
                    DatabaseUITree.getInstance().changeParent(device, room);
                    reference.deviceExpandableListAdapter.notifyDataSetChanged();
                    reference.locationExpandableListAdapter.notifyDataSetChanged();
                    break;
                }
                case HC_RESP_DELETE_DEVICE_OK: {
                    // Removal is by the id in arg2; reflashDeviceList rebuilds the adapter's data
                    // before the views are notified.
                    DatabaseUITree.getInstance().deleteDevice(msg.arg2);
                    reference.deviceExpandableListAdapter.reflashDeviceList();
                    reference.deviceExpandableListAdapter.notifyDataSetChanged();
                    reference.locationExpandableListAdapter.notifyDataSetChanged();
                    break;
                }
                case HC_NOT_RESP_IN_10_S: {
                    // Reached only through hcNotResp10SRunnable; closing the dialog here also
                    // removes any other pending timeout post.
                    Utils.showInfo(reference, "操作超时，请重试。");
                    reference.dimissDialog();
                    break;
                }

                // scenes modify / add allowed
                case ScenesManager.RESP_CODE_ALLOW_ADD_SCENES:
                case ScenesManager.RESP_CODE_ALLOW_MODIFY_SCENES: {
                    // Add and modify both open the scene editor with the id the controller sent,
                    // under the modify request code; onActivityResult treats both request codes
                    // alike.
                    Intent intent = new Intent(reference, ScenesModifiyActivity.class);
                    intent.putExtra("ScenesId", msg.arg1);
                    reference.startActivityForResult(intent, Constants.RequestCode.REQUEST_CODE_MODIFY_SCENES);
                    reference.dimissDialog();
                    mLogger.info("HC allow MODIFY or ADD scenes，  id is {}", msg.arg1);
                    break;
                }
                // scenes delete allowed
                case ScenesManager.RESP_CODE_ALLOW_DELETE_SCENES: {
                    // 删除情景
                    if (reference.isDeletingScenes) {
                        // With one scene left before this removal, the list becomes empty, so
                        // delete mode is turned off and the first cell's animation is cleared.
                        // Example: size 1 means 0 scenes after removeScenes, and the mode is off.
                        if (ScenesManager.getInstance().getScenesList().size() == 1) {
                            mLogger.debug("ScenesManager.getInstance().getScenesList().size() is 0 ");
                            reference.isDeletingScenes = false;
                            reference.sceneListItemApapter.setIsDeleting(reference.isDeletingScenes);
                            reference.sceneGridView.getChildAt(0).clearAnimation();
                        }
                        ScenesManager.getInstance().removeScenes(msg.arg1);
                        reference.sceneListItemApapter.notifyDataSetChanged();
                        mLogger.info("HC allow Delete  id is {}", msg.arg1);
                        reference.dimissDialog();
                    }
                    break;
                }
                case HC_RESP_SCENES_BUSY: {
                    break;
                }
                // 联动: event delete allowed
                case 106: {
                    // arg2 is the device id and arg1 the event id from getMessage. If the event is
                    // not found, nothing is removed, but the dialog is still closed.
                    SingleEvent singleEvent = EventManager.getInstance().getEventByDeviceIdAndId(
                            msg.arg2, msg.arg1
                    );
                    if (singleEvent != null) {
                        mLogger.info("删除 device is {} ，event is {}", singleEvent.getDeviceId(), singleEvent.getEventId());
                        EventManager.getInstance().removeEvent(singleEvent);

                        reference.linkageAdapter.notifyDataSetChanged();
                    }
                    reference.dimissDialog();
                    break;
                }
                // 联动: event modify allowed
                case 107: {

                    // The ids were widened into int message fields and are cast back to short, the
                    // type the editor reads from the extras.
                    Intent intent = new Intent(reference, EventModifyActivity.class);
                    intent.putExtra("EventId", (short)msg.arg1);
                    intent.putExtra("DeviceId", (short)msg.arg2);
                    intent.putExtra("EventDeviceType", reference.eventDeviceType);
                    reference.startActivityForResult(intent, Constants.RequestCode.REQUEST_CODE_MODIFY_EVENT);

                    mLogger.info("将要修改 device is {} ，event is {}", msg.arg2, msg.arg1);
                    reference.dimissDialog();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Posts the timeout as a handler message so it is handled on the same path as the replies, and
     * dimissDialog can cancel it with removeCallbacks.
     */
    private Runnable hcNotResp10SRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(HC_NOT_RESP_IN_10_S);
        }
    };

    /**
     * Created with the instance, before onCreate, because the runnable and every request path post
     * to it.
     */
    private EquipmentManagementActivityHandler mHandler = new EquipmentManagementActivityHandler(this);

    @Override
    public void getMessage(TranObject msg) {
        super.getMessage(msg);

        switch (msg.getType()) {
            // scenes response
            case Constants.BinTranInfo.LONET_RESP_SCENES: {
                // Layout: bytes 0–1 hold the scene id and bytes 2–3 the response code, each read
                // as an unsigned 16-bit value and narrowed to short. A value above 32767 becomes
                // negative before it is widened into arg1.
                short scenesId = (short) NetDataTypeTransform.bytesToUShort(msg.getBytes(), 0);
                short resp = (short) NetDataTypeTransform.bytesToUShort(msg.getBytes(), 2);
                mLogger.debug("resp = {}, scenes id = {}", resp, scenesId);
                // Only the three allow codes are forwarded, and the code itself is used as the
                // message's what, so the handler matches them with the ScenesManager constants.
                switch (resp) {
                    case ScenesManager.RESP_CODE_ALLOW_ADD_SCENES:
                    case ScenesManager.RESP_CODE_ALLOW_DELETE_SCENES:
                    case ScenesManager.RESP_CODE_ALLOW_MODIFY_SCENES: {
                        Message scenesMsg = mHandler.obtainMessage();
                        scenesMsg.what = resp;
                        scenesMsg.arg1 = scenesId;
                        mHandler.sendMessage(scenesMsg);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // linkage event response
            case Constants.BinTranInfo.LONET_RESP_EVEMTS: {
                // Layout: bytes 0–1 hold the event id, 2–3 the device id and 4–5 the response
                // code.
                short eventId = (short) NetDataTypeTransform.bytesToUShort(msg.getBytes(), 0);
                short deviceId = (short) NetDataTypeTransform.bytesToUShort(msg.getBytes(), 2);
                short resp = (short) NetDataTypeTransform.bytesToUShort(msg.getBytes(), 4);
                switch (resp) {
                    case EventManager.RESP_CODE_ALLOW_ADD_EVENTS:
                    case EventManager.RESP_CODE_ALLOW_DELETE_EVENTS:
                    case EventManager.RESP_CODE_ALLOW_MODIFY_EVENTS: {
                        Message scenesMsg = mHandler.obtainMessage();
                        // The code is shifted by EventManager.EVENT_RESP_OFFSET before use as
                        // what; the handler's numeric event cases match these shifted values.
                        scenesMsg.what = resp + EventManager.EVENT_RESP_OFFSET;
                        scenesMsg.arg1 = eventId;
                        scenesMsg.arg2 = deviceId;
                        mHandler.sendMessage(scenesMsg);
                        mLogger.info("event is {}, device is {}", scenesMsg.arg1, scenesMsg.arg2);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // room and device operation response (DevInfo)
            case Constants.BinTranInfo.LONET_RESP_LIVEDEV: {
                // Every reply of this type is parsed, even when no room or device operation is
                // pending.
                DevInfo devInfo = new DevInfo(msg.getBytes());
                // Only a reply to an operation this page sent is handled. A refused one (state
                // other than 1) changes nothing.
                if (devOperationReply != 0) {
                    // Example: after a device rename, devOperationReply is
                    // HC_RESP_CHANGE_DEVICE_NAME_OK. A reply with state 1 posts that code with
                    // arg1 = roomid, arg2 = devid and obj = the name; any other state posts
                    // HC_RESP_ADD_LOACTION_FAILED.
                    mHandler.sendMessage(mHandler.obtainMessage(devInfo.state == 1 ? devOperationReply
                            : HC_RESP_ADD_LOACTION_FAILED, devInfo.roomid, devInfo.devid, devInfo.getDevName()));
                    // Cleared so that a later unrelated reply is ignored. A second operation sent
                    // before the first reply arrives overwrites the pending code.
                    devOperationReply = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Popup from the latest row click; showPopupWindow makes a new one each time.
     */
    PopupWindow mPopupWindow;
    /**
     * These three titles and the confirmation text are set by showPopupWindow for the current
     * target kind and read later by the rename, move and delete dialogs.
     */
    private String editDeviceNameTitle;
    private String editDeviceLactionTitle;
    private String delteDeviceLactionTitle;
    private Spanned deviceNameStr;

    /**
     * Builds the rename, move and delete popup for the clicked row. It sets the dialog titles and
     * the delete confirmation text for either a device or a room, places the popup above or below
     * the row, and plays a short slide on its track view.
     */
    public void showPopupWindow(View view) {
        // Where the touched row is on screen decides whether the popup opens above or below it.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        y_gestures_position = location[1];
        //PopupWindow布局文件
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = mLayoutInflater.inflate(R.layout.action_device_operation, null);
        //创建一个PopuWidow对象
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable but touchable outside; together with the background drawable set below, a
        // touch outside closes the popup.
        mPopupWindow.setFocusable(false);
        mPopupWindow.setOutsideTouchable(true);

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels;   // 屏幕高度（像素）
        //窗口布局文件
        LinearLayout linearLayout = (LinearLayout) popupView.findViewById(R.id.ll_general_deviice);
        RelativeLayout relativeLayout = (RelativeLayout) popupView.findViewById(R.id.rl_devicelation);
        RelativeLayout rl_tracks = (RelativeLayout) popupView.findViewById(R.id.rl_tracks);

        Button btn_editdeviceName = (Button) popupView.findViewById(R.id.btn_edit_device_name);
        Button btn_editdeviceLaction = (Button) popupView.findViewById(R.id.btn_change_device_location);
        Button btn_deletedeviceLaction = (Button) popupView.findViewById(R.id.btn_edit_delete_device);
        TextView tv_loction_detail = (TextView) popupView.findViewById(R.id.tv_loction_detail);


        btn_editdeviceName.setOnClickListener(editdeviceNameOnClickListener);
        btn_editdeviceLaction.setOnClickListener(editdeviceLactionOnClickListener);
        btn_deletedeviceLaction.setOnClickListener(deleteDeviceOnClickListener);


        // Only device mode shows the location row, filled with the name of the device's parent
        // room, so editedDevice must have a parent here.
        if (btn_devicelist) {
            relativeLayout.setVisibility(View.VISIBLE);
            editDeviceNameTitle = "新的设备名";
            editDeviceLactionTitle = "选择目标房间";
            delteDeviceLactionTitle = "删除设备";

            deviceNameStr = Html.fromHtml("您确定要删除" + "<font color=\"#ff0000\">" + editedDevice.getName()
                    + "</font>" + "吗？" + "\n如果点击删除，将删除" + editedDevice.getName() + "以及其关联的所有设置。");
            tv_loction_detail.setText(editedDevice.getParentUIPhase().getName());
        } else {
            relativeLayout.setVisibility(View.INVISIBLE);

            editDeviceNameTitle = "新的房间名";
            editDeviceLactionTitle = "选择目标楼层";
            delteDeviceLactionTitle = "删除房间";
            // The room's name is shown in red in the confirmation built for the delete dialog.
            deviceNameStr = Html.fromHtml("您确定要删除" + "<font color=\"#ff0000\">" + editedRoom.getName()
                    + "</font>" + "吗？" + "\n如果点击删除，将删除" + editedRoom.getName() + "以及其中的所有设备");
        }



        //设置popupWindow为透明色
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        // A background drawable is set, even a transparent one, so that outside touches are
        // delivered to the popup.
        mPopupWindow.setBackgroundDrawable(dw);
        mPopupWindow.update();


        // Rows whose top lies below 60% of the screen height open the popup above them. Example:
        // on a 1920 px screen the limit is 1152, so a row at y 1300 opens upward (250 px above the
        // anchor's bottom) and a row at y 400 opens 5 px below it.
        if (y_gestures_position > height * 0.6) {
            linearLayout.setBackgroundResource(R.drawable.general_deviice_bg_down);
            int xoff = mPopupWindow.getWidth() / 2 - mPopupWindow.getWidth() / 2;
            mPopupWindow.update();
            //showAsDropDown中anchor是anchor view。popup window显示在anchor view的左下方。
            mPopupWindow.showAsDropDown(view, -xoff, -250);
        } else {
            linearLayout.setBackgroundResource(R.drawable.general_deviice_bg_up);
            //showAsDropDown中anchor是anchor view。popup window显示在anchor view的左下方。
            mPopupWindow.showAsDropDown(view, 0, 5);
        }
        // Moves the track view 150 px right in 150 ms, then back once in reverse, as a hint that
        // it can be slid.
        final TranslateAnimation animation = new TranslateAnimation(0, 150, 0, 0);
        animation.setDuration(150);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        rl_tracks.setAnimation(animation);
        animation.start();
    }

    /**
     * Names that are blank after trimming are ignored; otherwise the untrimmed name is sent under
     * the floor selected in the spinner. The room appears only when the accepted DevInfo reply
     * reaches the handler.
     */
    View.OnClickListener btnAddRoomConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!et_roomname.getText().toString().trim().isEmpty()) {
                UIPhase floor = (UIPhase) SpinnerChooseFloor.getSelectedItem();
                String roomName = et_roomname.getText().toString();
                mLogger.debug("floor is {}", floor.getName());
                mLogger.debug("roomName is {}", roomName);
                // Set before sending so the reply, whenever it comes, is matched to this
                // operation.
                devOperationReply = HC_RESP_ADD_ROOM_OK;
                Client.getInstance().sendComAddRoom(floor.getDevID(), roomName);
            }
        }
    };


    // 消除添加房间
    View.OnClickListener btnAddRoomCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the name so the form is empty next time it opens.
            et_roomname.setText("");
            rl_addroom.setVisibility(View.GONE);
        }
    };

    //add a floor
    View.OnClickListener btnAddFloorConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same blank-name check as for rooms; the floor appears in the tree and in the spinner
            // only after the accepted reply.
            if (!et_floorname.getText().toString().trim().isEmpty()) {
                UIPhase building = DatabaseUITree.getInstance().getBuilding();
                // A floor is added as a room under the building.
                devOperationReply = HC_RESP_ADD_FLOOR_OK;
                Client.getInstance().sendComAddRoom(building.getDevID(), et_floorname.getText().toString());
            }
        }
    };

    View.OnClickListener btnAddFloorCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the floor name and closes the form without sending anything.
            et_floorname.setText("");
            rl_addfloor.setVisibility(View.GONE);
        }
    };

    //tabbar onclickevemt
    View.OnClickListener tabBarShowBtnOnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v.getBackground().getConstantState().equals(
                    getResources().getDrawable(R.drawable.btn_type_choose_bg_press)
                            .getConstantState()
            ))) {
                // Remembered so the header delete button knows which tab it acts on.
                currentBtnId = v.getId();
                tabBarShowRoom.setBackgroundResource(R.drawable.btn_type_choose_bg);
                tabBarShowDevice.setBackgroundResource(R.drawable.btn_type_choose_bg);
                tabBarShowScenes.setBackgroundResource(R.drawable.btn_type_choose_bg);
                tabBarShowLinkage.setBackgroundResource(R.drawable.btn_type_choose_bg);

                v.setBackgroundResource(R.drawable.btn_type_choose_bg_press);

                roomRelativeLayout.setVisibility(View.GONE);
                scenceRelativeLayout.setVisibility(View.GONE);
                deviceRelativeLayout.setVisibility(View.GONE);
                linkageRelativeLayout.setVisibility(View.GONE);

                switch (v.getId()) {
                    case R.id.tabBarShowRoom:
                        roomRelativeLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.tabBarShowDevice:
                        deviceRelativeLayout.setVisibility(View.VISIBLE);
                        // The device adapter is rebuilt on every switch to this tab.
                        initDeviceData();
                        break;
                    case R.id.tabBarShowScenes:
                        scenceRelativeLayout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.tabBarShowLinkage:
                        linkageRelativeLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * In delete mode a click asks to delete the scene; otherwise it asks to edit it. Both show the
     * wait dialog, and the list or editor changes only when the allow reply reaches the handler.
     */
    AdapterView.OnItemClickListener sceneItemOnClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            SingleScenes scenes = sceneListItemApapter.getItem(position);

            mLogger.debug("choosen scenes is {}", scenes.getScenesName());
            if (isDeletingScenes) {

                mLogger.info("Will Delete Scenes {}, id is {}", scenes.getScenesName(),
                        scenes.getScenesId());
                start10sAutoCancelProgress();
                ScenesManager.getInstance().sendDeleteScenesNetCMD(scenes.getScenesId());

            } else {
                start10sAutoCancelProgress();
                ScenesManager.getInstance().sendModifyScenesNetCMD(scenes.getScenesId());
                mLogger.info("Will Edit Scenes {}, id is {}", scenes.getScenesName(),
                        scenes.getScenesId());
            }
        }

    };

    /**
     * Leaves delete mode and asks the controller for leave to add a scene; the editor opens on the
     * allow-add reply.
     */
    View.OnClickListener addScenesBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isDeletingScenes = false;
            sceneListItemApapter.setIsDeleting(isDeletingScenes);
            ScenesManager.getInstance().sendAddScenesNetCMD();
            start10sAutoCancelProgress();
        }
    };

    /**
     * Opens a text dialog prefilled with the current name of the target. OK sends an update
     * carrying the parent id, the target's own id and the typed text, and the local name changes
     * only when the reply is accepted.
     */
    View.OnClickListener editdeviceNameOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            final EditText editText = new EditText(EquipmentManagementActivity.this);

            editText.setText(btn_devicelist ? editedDevice.getName() : editedRoom.getName());
            new AlertDialog.Builder(EquipmentManagementActivity.this).setTitle(editDeviceNameTitle).setView(editText)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            UIPhase phase = btn_devicelist ? editedDevice : editedRoom;
                            devOperationReply = btn_devicelist ? HC_RESP_CHANGE_DEVICE_NAME_OK : HC_RESP_CHANGE_ROOM_NAME_OK;
                            Client.getInstance().sendComUpdateDevice(phase.getParentUIPhase().getDevID(), phase.getDevID(),
                                    editText.getText().toString(), null, null, null, null, null);
                            // Both buttons hide the keyboard opened for the inline EditText.
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }).show();
        }
    };
    /**
     * Lists rooms (device mode) or floors (room mode) and preselects the entry whose name equals
     * the current parent's name, or index 0 if none matches. With duplicate names the last match
     * wins, because j is overwritten. Example: parent "Bedroom" at index 2 gives j = 2.
     */
    View.OnClickListener editdeviceLactionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final List<UIPhase> floors = DatabaseUITree.getInstance().getFloors();
            final List<UIPhase> rooms = DatabaseUITree.getInstance().getRooms();

            int j = 0;
            String[] items;
            if (btn_devicelist) {
                items = new String[rooms.size()];
                for (int i = 0; i < items.length; i++) {

                    items[i] = rooms.get(i).getName();
                    if (TextUtils.equals(editedDevice.getParentUIPhase().getName(), items[i])) {
                        j = i;
                    }
                }
            } else {
                items = new String[floors.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = floors.get(i).getName();

                    if (TextUtils.equals(editedRoom.getParentUIPhase().getName(), items[i])) {
                        j = i;
                    }
                }
            }
            new AlertDialog.Builder(EquipmentManagementActivity.this)
                    .setTitle(editDeviceLactionTitle)
                    .setSingleChoiceItems(items, j, new DialogInterface.OnClickListener() {
                        // Choosing an entry sends the move at once, with no separate confirm. The
                        // target's id is sent as the new parent, and its name is sent unchanged.
                        public void onClick(DialogInterface dialog, int which) {
                            UIPhase objRoom;
                            if (btn_devicelist) {
                                objRoom = rooms.get(which);
                            } else {
                                objRoom = floors.get(which);
                            }
                            UIPhase phase = btn_devicelist ? editedDevice : editedRoom;
                            devOperationReply = btn_devicelist ? HC_RESP_CHANGE_DEVICE_ROOM_OK : HC_RESP_CHANGE_ROOM_LOCATION_OK;
                            Client.getInstance().sendComUpdateDevice(objRoom.getDevID(), phase.getDevID(), phase.getName(),
                                    null, null, null, null, null);

                            dialog.dismiss();
                        }
                    })
                    .show();

        }
    };
    /**
     * Shows the confirmation built in showPopupWindow. Delete sends a DEVMAN_OP_REMOVE command
     * with the parent id, own id and name, and the tree is changed only when the accepted reply
     * arrives.
     */
    View.OnClickListener deleteDeviceOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            new AlertDialog.Builder(EquipmentManagementActivity.this)
                    .setIcon(android.R.drawable.btn_dialog)
                    .setTitle(delteDeviceLactionTitle)
                    .setMessage(deviceNameStr)
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UIPhase phase = btn_devicelist ? editedDevice : editedRoom;
                            devOperationReply = btn_devicelist ? HC_RESP_DELETE_DEVICE_OK : HC_RESP_DELETE_ROOM_OK;
                            Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_DEVMAN,
                                    new DevOperation(Constants.BinTranInfo.DEVMAN_OP_REMOVE, phase.getParentUIPhase().getDevID(),
                                            phase.getDevID(), phase.getName(), null, null, null, null, null).getBytes());
                            dialog.cancel();
                        }
                    })
                    .setNeutralButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();

        }
    };


    /**
     * Acts on the tab in currentBtnId: it toggles device edit mode on the device tab and scene
     * delete mode on the scene tab, and does nothing on other tabs.
     */
    View.OnClickListener deleteBtnClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (currentBtnId) {
                case R.id.tabBarShowDevice:
                    // Each press toggles device edit mode.
                    is_devicelist_editor = !is_devicelist_editor;
                    deviceExpandableListAdapter.setEditState(is_devicelist_editor);
                    deviceExpandableListAdapter.reflashDeviceList();
                    deviceExpandableListAdapter.notifyDataSetChanged();
                    break;
                case R.id.tabBarShowScenes:
                    // toggle scenes delete mode
                    btn_addscence.setVisibility(View.VISIBLE);
                    // Each press flips delete mode, and the grid redraws to show or hide the
                    // delete state.
                    isDeletingScenes = !isDeletingScenes;
                    sceneListItemApapter.setIsDeleting(isDeletingScenes);
                    sceneListItemApapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }

        }
    };


    /**
     * Closes the page without waiting for any pending reply.
     */
    View.OnClickListener OnClick_header_back = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EquipmentManagementActivity.this.finish();
        }
    };

    @Override
    public void uiClientRelogined() {
        mHeadText.setText("配置设备");
    }

    @Override
    protected void uiClientDisconnected() {
        mHeadText.setText("连接中 ...");
    }

    /**
     * Shows floor names in the add-room spinner. It inflates a fresh TextView on every call and
     * ignores convertView; addFloor appends through ArrayAdapter.add, which writes into the list
     * given to the constructor.
     */
    public class SpinnerChooseFloorAdapter extends ArrayAdapter<UIPhase> {
        LayoutInflater mInflater;
        private int resourceId;

        public SpinnerChooseFloorAdapter(Context context, int textViewResourceId, List<UIPhase> floors) {
            super(context, textViewResourceId, floors);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resourceId = textViewResourceId;
        }

        public void addFloor(UIPhase floor) {
            super.add(floor);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both the closed view and the drop-down rows use the same layout and show only the
            // floor's name.
            TextView tView = (TextView) mInflater.inflate(resourceId, parent, false);
            tView.setText(getItem(position).getName());
            return tView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView tView = (TextView) mInflater.inflate(resourceId, parent, false);
            tView.setText(getItem(position).getName());
            return tView;
        }

    }

}
