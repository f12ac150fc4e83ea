/*
 * Background Android service that keeps the client's server connection alive and fans its events
 * out to the rest of the app. In onCreate it registers itself as the Client's bridge listener, so
 * every inbound TranObject reaches Message. Message handles login replies and alarms, then
 * rebroadcasts the object under the action com.lo.message and passes it to each registered
 * LeaMessage listener. Once startHeartBeat runs, a heartbeat is sent every 5 s and a 10 s watchdog
 * is armed, and each heartbeat reply pushes that watchdog back. A failed send, a missed reply or a
 * dropped socket calls checkConnect, which schedules mConnectServerChecker to log in again through
 * the server. All timed work runs on one handler that reaches the service only through a weak
 * reference, and static setters let activities watch connection, Wi-Fi, login and message events.
 */
package com.lo.service;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lo.activity.Main;
import com.lo.activity.R;
import com.lo.app.AppConfig;
import com.lo.app.AppManager;
import com.lo.app.LeadonApplication;
import com.lo.client.Client;
import com.lo.client.LeadonSSDPClient;
import com.lo.db.DatabaseUITree;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.messages.MessageStruct;
import com.lo.struct.AlarmCmd;
import com.lo.struct.LoginHCSResp;
import com.lo.struct.Struct_Login;
import com.lo.struct.User;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetworkTool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GetMsgService extends Service implements ClientBridge {

    /**
     * Gets clientDisconnected at each reconnect attempt and each login error, and gets
     * clientRelogined when a reconnect's login succeeds.
     */
    public interface ClientStateListener {
        void clientRelogined();

        void clientDisconnected();
    }

    /**
     * Forwarded by wifiConnected and wifiDisconnected before they reset the SSDP home-controller
     * list.
     */
    public interface WifiStateChangeListener {
        void wifiConnected();

        void wifiDisconnected();
    }

    /**
     * Receives the raw error code of every loginErrorOccured call, whether or not a reconnect is
     * running.
     */
    public interface loginStateChangeListener {
        void loginStateChanged(int state);
    }

    /**
     * Set to the instance in onCreate so static callers can reach the running service.
     */
    public static GetMsgService service;
    private LeadonApplication application;
    private static final LOlogger mLogger = new LOlogger(GetMsgService.class);

    /**
     * onStart sets this true; while it is false, each reconnect attempt ends at once and clears
     * isReConnecting.
     */
    public static boolean isOnLine = true;

    private Context context;

    private static NotificationManager mNotificationManager;
    private static Notification mNotification;

    /**
     * Each static listener slot holds a single listener; its setter replaces the previous one, and
     * passing null silences it.
     */
    private static WifiStateChangeListener mWifiStateChangeListener;
    // HC断开重连状态
    private boolean isReConnecting = false;
    private static ClientStateListener mClientStateListener;
    /**
     * The default Handler constructor binds to the constructing thread's looper, which is the main
     * thread for a Service, so every runnable here and the alarm dialog run there.
     */
    private GetMsgServiceHandler mHandler = new GetMsgServiceHandler(this);
    private static loginStateChangeListener mLoginStateChangeListener;
    /**
     * Counts runs of mConnectServerChecker; checkConnect sets it back to 0 on each call.
     */
    private int connectCount;

    // 心跳断开重连
    Runnable mConnectServerChecker = new Runnable() {
        // One reconnect attempt: it first tells the client-state listener of the disconnect, then
        // logs in again with the stored user using the HCS login command. The outcome comes back
        // through Message or loginErrorOccured, and those methods decide whether another run is
        // scheduled.
        public void run() {
            if (mClientStateListener != null) {
                mClientStateListener.clientDisconnected();
            }
            // Set before the online check, so listeners already see the attempt as started. It is
            // cleared again on every early return, so a later SocketDisconnected can schedule a
            // new attempt.
            isReConnecting = true;
            if (!isOnLine) {
                mLogger.warn("Network is not Available, set isReConnecting to false, return");
                isReConnecting = false;
                return;
            }
            if (connectCount > 200000) {
                mLogger.warn("Beyond the maximum connection times {}, will stop!", connectCount);
                isReConnecting = false;
                mHandler.removeCallbacks(mConnectServerChecker);
                return;
            }
            connectCount++;
            User user = AppConfig.getAppConfig(context).getLoginedUser();
            Client.getInstance().connectAndLoginToServer(user, Constants.BinTranInfo.LONET_CMD_LOGIN_HCS);
            mLogger.debug("Connect And Login To Server in reconnecting");
        }
    };

    /**
     * Static and holding only a weak reference, so queued messages do not keep the service
     * reachable; messages that arrive after the service is gone are dropped unhandled.
     */
    static class GetMsgServiceHandler extends Handler {

        WeakReference<GetMsgService> mGetMsgService;

        GetMsgServiceHandler(GetMsgService clazz) {
            mGetMsgService = new WeakReference<GetMsgService>(clazz);
        }

        /**
         * Runs the normal dispatch first, then acts on what: 2 carries the device name in its data
         * bundle and shows the alarm dialog, and 1 carries an AlarmCmd for notifyMonitor.
         */
        @Override
        public void dispatchMessage(Message msg) {
            GetMsgService theGetMsgService = mGetMsgService.get();
            if (theGetMsgService != null) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                case 1:
                    theGetMsgService.notifyMonitor((AlarmCmd) msg.obj);
                    break;
                case 2: {
                    String devName = msg.getData().getString("devName");
                    theGetMsgService.showAlarmDialog(devName);
                    break;
                }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        service = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.backstage");
        // Paired with unregisterReceiver in onDestroy; a registered receiver left behind when the
        // service dies is reported as leaked.
        registerReceiver(backStageReceiver, filter);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The ring choice is loaded once here; setInformRing changes it afterwards.
        inform_ring = AppConfig.getAppConfig(context).getIsInformRing();

        application = (LeadonApplication) getApplication();
        application.setmNotificationManager(mNotificationManager);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotification = new Notification();
        mNotification.icon = R.drawable.notify;
        // ONGOING_EVENT and NO_CLEAR keep the user from swiping the entry away, while AUTO_CANCEL
        // still removes it when tapped; otherwise only cancel calls remove it.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_AUTO_CANCEL;
        application.setmNotificationManager(mNotificationManager);
        // From here on, Client delivers its events to this service's ClientBridge methods.
        Client.getInstance().setClientBridgeListener(this);

        // This SSDP client fills the home-controller list that getValidHomeCtrlByUUID and the HCS
        // login reply look up by UUID.
        ssdpSerchClient = new LeadonSSDPClient(null);
        if (NetworkTool.getNetworkState(this) == 1) {
            ssdpSerchClient.start(false);
        }
        mLogger.info("GetMsgService onCreate");
    }

    @Override
    public void onDestroy() {

        mLogger.info("Service on Destroy");
        super.onDestroy();
        Client.getInstance().closeClient();
        mHandler.removeCallbacks(mConnectServerChecker);
        mHandler.removeCallbacks(heartBeat);
        mHandler.removeCallbacks(checkHeartBeatTime);
        unregisterReceiver(backStageReceiver);
        mNotificationManager.cancelAll();
    }

    /**
     * Listeners for every TranObject, guarded by the GetMsgService class lock that the static
     * synchronized add and remove methods and the loop in Message share.
     */
    private static List<LeaMessage> messages = new ArrayList<LeaMessage>();
    private static boolean inform_ring = true;
    private AppConfig appConfig;

    /**
     * Null until onCreate runs, so getValidHomeCtrlByUUID and the Wi-Fi methods need the service
     * to have been created first.
     */
    private static LeadonSSDPClient ssdpSerchClient;

    public static LeadonSSDPClient.ValidHomeCtrl getValidHomeCtrlByUUID(String uuid) {
        return ssdpSerchClient.getHCbyUUID(uuid);
    }

    public static void setmClientStateListener(ClientStateListener mListener) {
        mClientStateListener = mListener;
    }

    /**
     * The ring setting, as the personalized settings change it.
     */
    public static void setInformRing(boolean ring) {
        inform_ring = ring;
    }

    /**
     * Only one HC message listener is kept; a new one replaces the old.
     */
    public static void setHCMessageListener(HCMessageListener lst) {
        mHCMessageListener = lst;
    }

    /**
     * Called with each TranObject after Message has done its own handling and sent the broadcast.
     */
    public interface LeaMessage {
        public void getMessage(TranObject message);
    }

    /**
     * Registering the same listener twice is ignored, so each listener is called once per message.
     */
    public static synchronized void addLeaMessagesListener(LeaMessage leaMsg) {
        if (!messages.contains(leaMsg))
            messages.add(leaMsg);
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public static synchronized void removeLeaMessagesListener(LeaMessage leaMsg) {
        messages.remove(leaMsg);
    }

    private static HCMessageListener mHCMessageListener;

    /**
     * clientHCMessageComes calls hcReplayNoMessage when the reply code is MSG_CODE_ERR_NOMSG, and
     * hcMessageComes otherwise.
     */
    public interface HCMessageListener {
        public void hcMessageComes(MessageStruct msg);

        public void hcReplayNoMessage();
    }

    /**
     * A service has no activity window, so the dialog uses the TYPE_SYSTEM_ALERT window type; on
     * Android that needs the system-alert-window permission.
     */
    private void showAlarmDialog(String name) {

        final Dialog dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(1);
        View view = View.inflate(context, R.layout.alarm_dialog_layout, null);
        TextView versionName = (TextView) view.findViewById(R.id.alarm_content);
        versionName.setText("尊敬的用户，您好:\n\t\t" + name + "区域触发报警，请您紧急查看 。");
        Button ok = (Button) view.findViewById(R.id.alarm_ok);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                boolean isbackstate = appConfig.getIsBackState();
                if (isbackstate) {

                }
            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(view, params);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    private void notifyMonitor(AlarmCmd alarmCmd) {

    }

    /**
     * Resets the attempt count and schedules one reconnect run after the delay, where 0 runs it on
     * the next loop pass. An already queued run is not removed, so two calls queue two attempts.
     * For example, a connect failure in loginErrorOccured calls checkConnect(10), so the next
     * attempt starts 10 000 ms later.
     */
    public void checkConnect(int seconds) {
        connectCount = 0;
        mHandler.postDelayed(mConnectServerChecker, seconds * 1000);
    }

    /**
     * Time of the last successful heartbeat send; heartBeatComming subtracts it from the reply
     * time to log the delay.
     */
    private long lastHeartBeatTS;

    public static void setWifiStateListener(WifiStateChangeListener mListener) {
        mWifiStateChangeListener = mListener;
    }

    public static void setLoginStateChangeListener(loginStateChangeListener mListener) {
        mLoginStateChangeListener = mListener;
    }

    /**
     * With the list cleared, a later HCS login reply finds no controller for its UUID, so Message
     * takes the server-login branch.
     */
    public void wifiDisconnected() {
        if (mWifiStateChangeListener != null) {
            mWifiStateChangeListener.wifiDisconnected();
        }
        ssdpSerchClient.clearValidHCList();
        mLogger.info("wifi disconnected, will clean ssdp hc list!");
    }

    /**
     * Restarts discovery from an empty list, so the list holds only controllers found after this
     * connection.
     */
    public void wifiConnected() {
        if (mWifiStateChangeListener != null) {
            mWifiStateChangeListener.wifiConnected();
        }
        ssdpSerchClient.clearValidHCList();
        ssdpSerchClient.start(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        isOnLine = true;
        appConfig = AppConfig.getAppConfig(context);
        mLogger.info("GetMsgService onStart");
    }

    public static void serviceClearNotification() {
        // Removes only the entry under NOTIFY_ID, and does nothing before onCreate has set the
        // manager.
        if (mNotificationManager != null) {
            mLogger.debug("mNotificationManager cancel Constants.NOTIFY_ID");
            mNotificationManager.cancel(Constants.NOTIFY_ID);
        }
    }

    /**
     * Reuses the single shared Notification under id 291, so it replaces the previous entry
     * instead of stacking. Sound and vibration are always cleared here.
     */
    public static void setOnPauseNotify(Context ctx, CharSequence title, CharSequence content) {
        // Does nothing until onCreate has built mNotification. Tapping the entry opens Main;
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for request code 0 and updates its
        // extras.
        if (mNotification != null) {
            mNotification.defaults &= ~Notification.DEFAULT_SOUND;
            mNotification.defaults &= ~Notification.DEFAULT_VIBRATE;
            Intent intent = new Intent(ctx, Main.class);
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.setLatestEventInfo(ctx, title, content, contentIntent);
            mNotificationManager.notify(Constants.NOTIFY_ID, mNotification);
        }
    }

    @Override
    public void Message(TranObject msg) {
        int type = msg.getType();
        switch (type) {
        // A login reply only changes state during a reconnect. In that case the heartbeat chain
        // restarts and the pending reconnect checker is cancelled; a refusal schedules a new
        // attempt in 10 s, as a failed connect does.
        case Constants.BinTranInfo.LONET_RESP_LOGIN: {
            Struct_Login login = new Struct_Login(msg.getBytes());
            if (login.getResp() == Constants.LoginTypeRespCode.RESP_CODE_LOGIN_CORRECT) {
                if (isReConnecting) {
                    if (mClientStateListener != null) {
                        mClientStateListener.clientRelogined();
                    }
                    mHandler.removeCallbacks(mConnectServerChecker);
                    isReConnecting = false;
                    mLogger.debug("reLogin!!!!!!!");
                    mLogger.debug("reLogin!!!!!!!");
                    mLogger.debug("reLogin!!!!!!!");
                    // Restarting the heartbeat also rearms the 10 s watchdog, which starts a new
                    // reconnect cycle if replies stop.
                    startHeartBeat();
                    Client.getInstance().setLogined(true);
                }
            } else if (isReConnecting) {
                checkConnect(10);
            }
            break;
        }
        // When getHsHcLink returns 1, the UUID was found by SSDP and the network state is 1, the
        // client reconnects straight to that controller's IP and port. In the other linked cases
        // it logs in over the current connection, and any other link value schedules a retry in 10
        // s.
        case Constants.BinTranInfo.LONET_RESP_LOGIN_HCS: {
            if (isReConnecting) {
                mLogger.info("HomeCtrl RESP LOGIN HCS ");
                LoginHCSResp loginHc = new LoginHCSResp(msg.getBytes());
                switch (loginHc.getResp()) {
                case Constants.LoginTypeRespCode.RESP_CODE_HCS_LOGIN_CORRECT: {
                    LeadonSSDPClient.ValidHomeCtrl hc = ssdpSerchClient.getHCbyUUID(loginHc.getUUID());
                    mLogger.error("NetworkTool.getNetworkState(this) is {}", NetworkTool.getNetworkState(this));
                    if (loginHc.getHsHcLink() == 1) {
                        mLogger.info("HCS回复HomeCtrl uuid 是 {}", loginHc.getUUID());
                        if (hc != null && NetworkTool.getNetworkState(this) == 1) {
                            User loginUser = AppConfig.getAppConfig(context).getLoginedUser();
                            // The pending checker is removed because this connect is itself the
                            // next attempt.
                            mHandler.removeCallbacks(mConnectServerChecker);
                            loginUser.setLoginHost(hc.getIpAddrString());
                            loginUser.setPort(Integer.valueOf(hc.getPort()));
                            Client.getInstance().connectAndLoginToServer(loginUser, Constants.BinTranInfo.LONET_CMD_LOGIN);
                            mLogger.info("内网登录，重新连接socket");
                        } else {
                            Client.getInstance().loginToServer(Constants.BinTranInfo.LONET_CMD_LOGIN);
                            mLogger.info("外网登录，直接登录");
                        }
                    } else {
                        checkConnect(10);
                    }
                    break;
                }
                default:
                    // A refused login schedules a new attempt in 10 s, as a failed connect does.
                    checkConnect(10);
                    break;
                }
            }
            break;
        }
        // 0x8116 AlarmCmd: the alarm dialog names the device that went off.
        case Constants.BinTranInfo.LONET_RESP_ALARM: {
            AlarmCmd alarmCmd = new AlarmCmd(msg.getBytes());
            // The dialog is requested through a what-2 handler message carrying the name in its
            // data bundle, so it is built on the handler's looper thread whatever thread delivers
            // Message.
            Message alarm = mHandler.obtainMessage(2);
            alarm.getData().putString("devName",
                    DatabaseUITree.getInstance().getUiPhaseById(alarmCmd.getAlarmId()).getName());
            mHandler.sendMessage(alarm);
            break;
        }

        }
        Intent broadCast = new Intent();// 创建Intent对象
        broadCast.setAction("com.lo.message");// 定义Intent的action
        broadCast.putExtra("message", msg);
        sendBroadcast(broadCast);
        // the lock that addLeaMessagesListener and removeLeaMessagesListener take
        synchronized (GetMsgService.class) {
            int size = messages.size();
            for (int i = 0; i < size; i++) {
                messages.get(i).getMessage(msg);
            }
        }
    }

    /**
     * Does nothing unless the user setting for receiving messages is on. The notification is sent
     * with vibration, and with sound only while ring is enabled.
     */
    private void setMsgNotification(MessageStruct msg) {
        // Warning-priority messages look up the device to choose the tap target, and an unknown
        // device id falls back to devType 0; other priorities open Main.
        boolean receives_mmessage = AppConfig.getAppConfig(context).getIsReceivesMmessage();
        if (receives_mmessage) {
            mNotification.tickerText = msg.getMsgContentString();
            mNotification.when = System.currentTimeMillis();
            if (inform_ring) {
                mNotification.defaults |= Notification.DEFAULT_SOUND;
            } else {
                mNotification.defaults &= ~Notification.DEFAULT_SOUND;
            }
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;

            Intent intent;
            if (msg.getPriority() == MessageStruct.MSG_PRIORITY_WARNING) {
                int deviceId = msg.getDeviceId();
                UIPhase device = DatabaseUITree.getInstance().getUiPhaseById(deviceId);
                int devType = 0;
                if (device != null) {
                    devType = device.getDevType();
                }
                intent = this.getIntentByDeviceType(devType);
            } else {
                intent = new Intent(this, Main.class);
            }
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            CharSequence title = this.getString(R.string.running_backStage_title);
            mNotification.setLatestEventInfo(this, title, msg.getMsgContentString(), contentIntent);
            mNotificationManager.notify(Constants.NOTIFY_ID, mNotification);
        }
    }

    /**
     * Returns an intent for Main whatever devType is.
     */
    private Intent getIntentByDeviceType(int devType) {
        Intent intent = new Intent(this, Main.class);
        return intent;
    }

    Runnable heartBeat = new Runnable() {
        // Reschedules itself every 5 s while sends succeed. A single failed send marks the client
        // disconnected, ends the chain and starts a reconnect at once; the watchdog is reset only
        // by replies.
        @Override
        public void run() {
            if (Client.getInstance().sendHeartBeat()) {
                // Recorded only after a successful send, so the delay logged in heartBeatComming
                // is measured from the latest send.
                lastHeartBeatTS = System.currentTimeMillis();
                mHandler.postDelayed(heartBeat, HEASRT_BEAT_INTERVAL * 1000);
            } else {
                mLogger.warn("send heartBeat error, will check connect");
                Client.getInstance().setConnect(false);
                checkConnect(0);
            }
        }
    };

    public void startHeartBeat() {
        // Removing before posting keeps one copy of each runnable queued, so a repeated call does
        // not double the rate. For example, the first heartbeat goes out 5 s after the call, and
        // the watchdog fires at 10 s unless a reply arrives first.
        mHandler.removeCallbacks(heartBeat);
        mHandler.postDelayed(heartBeat, HEASRT_BEAT_INTERVAL * 1000);
        mHandler.removeCallbacks(checkHeartBeatTime);
        mHandler.postDelayed(checkHeartBeatTime, HEASRT_BEAT_CHECH_INTERVAL * 1000);
        mLogger.info("开始每5秒钟发送一次心跳");
    }

    /**
     * Both values are in seconds and are multiplied by 1000 for the handler; the watchdog period
     * equals two send intervals.
     */
    private static final int HEASRT_BEAT_CHECH_INTERVAL = 10;
    private static final int HEASRT_BEAT_INTERVAL = 5;

    Runnable checkHeartBeatTime = new Runnable() {

        @Override
        public void run() {
            mLogger.warn("Time Over, will check connect");
            mHandler.removeCallbacks(heartBeat);
            mHandler.removeCallbacks(checkHeartBeatTime);
            checkConnect(0);
        }
    };

    @Override
    public void heartBeatComming() {
        long currentTS = System.currentTimeMillis();
        mHandler.removeCallbacks(checkHeartBeatTime);
        mHandler.postDelayed(checkHeartBeatTime, HEASRT_BEAT_CHECH_INTERVAL * 1000);
        mLogger.debug("Net Delay is {} ms", (currentTS - lastHeartBeatTS));

    }

    @Override
    public void loginErrorOccured(int loginErrorCode) {
        // Only a failed reconnect schedules the next attempt; a failed login from the launcher
        // is only told to the listeners.
        if (isReConnecting) {
            // Domain-name, connect-failure and controller-not-connected errors retry after 10 s,
            // missing reply data after 5 s, and a timeout at once; other codes schedule no new
            // attempt.
            switch (loginErrorCode) {
            case Constants.ClientLoginErrorCode.LOGIN_DOMAINNAME_ERROR:
            case Constants.ClientLoginErrorCode.LOGIN_CONNECT_FAIL_ERROR:
                checkConnect(10);
                break;
            case Constants.ClientLoginErrorCode.LOGIN_NO_BACK_DATA_ERROR:
                checkConnect(5);
                break;
            case Constants.ClientLoginErrorCode.LOGIN_TIME_OUT_ERROR:
                checkConnect(0);
                break;
            case Constants.ClientLoginErrorCode.LOGIN_HC_NOT_CONNECT_ERROR:
                checkConnect(10);
                break;
            default:
                break;
            }
        }
        if (mLoginStateChangeListener != null) {
            mLoginStateChangeListener.loginStateChanged(loginErrorCode);
        }
        if (mClientStateListener != null) {
            mClientStateListener.clientDisconnected();
        }
        mLogger.error("login error is {} ", loginErrorCode);
    }

    /**
     * Registered for android.intent.backstage in onCreate and unregistered in onDestroy; being
     * static, the single receiver object is shared by every service instance.
     */
    private static BroadcastReceiver backStageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void clientHCMessageComes(MessageStruct msg) {
        if (mHCMessageListener != null) {
            mLogger.info("Here comes a message!!!");
            if (msg.getRespCode() == MessageStruct.MSG_CODE_ERR_NOMSG) {
                mHCMessageListener.hcReplayNoMessage();
            } else {
                mHCMessageListener.hcMessageComes(msg);
                if (AppManager.getAppManager().isPause()) {
                    setMsgNotification(msg);
                }
            }
        }
    }

    @Override
    public void LinkSuccessfully(String ip) {
        mLogger.info("Linked to host {}", ip);
    }

    @Override
    public void SocketDisconnected() {
        if (!isReConnecting) {
            mLogger.warn("socket disconnected, will check and reconnect!!!");
            Client.getInstance().setConnect(false);
            this.checkConnect(0);
        }
    }

    ArrayList<Integer> averageDelays = new ArrayList<Integer>();

}
