/*
 * Runs the login screen. It loads the last saved user into the form and lets the user pick or
 * delete saved accounts, choose a head image, set a host or scan a code. It then drives a
 * multi-step login through Client and the GetMsgService callbacks. doLogin first sends the HCS
 * login command. getMessage handles that reply by either reconnecting to a controller known to the
 * service or logging in on the same connection; doLoginMsg then requests the database file, and
 * doFileFinish parses it, saves the user and opens Main. The service callbacks never touch views;
 * results that need the UI are posted to mHandler, which shows text and dismisses the progress
 * dialog.
 */
package com.lo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo.app.AppConfig;
import com.lo.app.AppManager;
import com.lo.app.LeadonApplication;
import com.lo.client.Client;
import com.lo.client.LeadonSSDPClient;
import com.lo.db.DatabaseUITree;
import com.lo.entity.TranObject;
import com.lo.service.GetMsgService;
import com.lo.struct.LoginHCSResp;
import com.lo.struct.Struct_Login;
import com.lo.struct.User;
import com.lo.struct.UserManager;
import com.lo.util.Constants;
import com.lo.util.FileUtil;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;
import com.lo.util.NetworkTool;
import com.lo.util.SoftUpdateManager;
import com.lo.util.Utils;
import com.lo.util.WeakReferenceHandler;
import com.lo.views.LeaProgressDialog;
import com.lo.views.ResizeRelativeLayout;
import com.lo.views.RoundImageView;

/**
 * Implements four callbacks: view clicks, layout size changes, and the service's login-state and
 * message callbacks, which onCreate registers and onDestroy removes.
 */
public class LoginActivity extends Activity implements View.OnClickListener,
		ResizeRelativeLayout.OnSizeChangedListenner,GetMsgService.loginStateChangeListener,GetMsgService.LeaMessage {

	/**
	 * These request codes only let onActivityResult tell apart the results of the three activities
	 * it starts, so they just need to differ from each other.
	 */
	private static final int REQUEST_CODE_SCAN_QRCODE = 1396430663;
	private static final int REQUEST_CODE_GET_IMAGE = 1396430664;
	private static final int REQUEST_CODE_SET_HOST = 1396430665;

	private static final LOlogger mLogger = new LOlogger(LoginActivity.class);

	public static final int LOGIN_SUCCESS = 0;
	public static final int LOGIN_ERROR = 1;
	public static final int LOGIN_USER_ERROR = 2;
	public static final int LOGIN_PASS_ERROR = 4;
	public static final int LOGIN_ALREADY_ERROR = 5;
	/**
	 * LOGIN_FIND_UUID and LOGIN_NOT_FIND_UUID are local codes posted to mHandler by
	 * getName$PassFromUUID. They share the handler's what values with the Constants codes, and a
	 * clash would be a duplicate case label that does not compile.
	 */
	public static final int LOGIN_FIND_UUID = 11;
	public static final int LOGIN_NOT_FIND_UUID = 12;
	public static final int LOGIN_DATABASE_ERROR = 10;

	private RoundImageView imgViewHeadPortrait;
	private EditText mNameEdit;
	private EditText mPasswdEdit;
	private ImageButton mDropDown;
	private CheckBox checkBoxSavePasswd; // 是否保存密码
	private CheckBox checkBoxAutoLogin; // 是否自动登录
	private Button btnDoLogin; // 登录按钮
	private Button btnForgetPasswd; // 忘记密码按钮
	private Button btnRegNewUser; // 注册新用户

	private ResizeRelativeLayout loginLayout;
	private RelativeLayout inputLayout;
	private RelativeLayout registerLayout;
	private View bottomLayout;

	private Bitmap cameraBitmap = null;
	private DropAdapter dropDownAdapter;
	private PopupWindow popView; // 下拉菜单
	private UserManager userManager; // 管理所有User

	/**
	 * Shared current user, read and written by the listeners, the text watcher, the dropdown, the
	 * scan and settings results and the login steps. It is replaced rather than edited when the
	 * name matches another saved user.
	 */
	private User loginUser = null;
	private String strUserName;
	private String strUserpasswd;
	/**
	 * Setting this false makes the name watcher skip exactly one change, because afterTextChanged
	 * always sets it back to true.
	 */
	private boolean isUserEditing = true; // 是否继续改变loginUser信息
	private LeaProgressDialog mProgressDialog = null;

	/**
	 * Every UI reaction to login progress goes through this handler; service callbacks post a code
	 * here instead of touching views.
	 */
	private LoginActivityHandler mHandler = new LoginActivityHandler(this);
	
	/**
	 * handleMessage receives the activity as reference and maps each code to a message.
	 * Connection-level client errors also close the socket, while login response codes only show
	 * text and dismiss the dialog.
	 */
	static class LoginActivityHandler extends
	WeakReferenceHandler<LoginActivity> {
		public LoginActivityHandler(LoginActivity reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(LoginActivity reference, Message msg) {
			switch (msg.what) {
			case Constants.BinTranInfo.LONET_RESP_FILE_FINISHED: // 获取对应的文件成功
				reference.doFileFinish();
				break;
			case Constants.ClientLoginErrorCode.LOGIN_DOMAINNAME_ERROR:
				Utils.showInfo(reference,R.string.error_domain_string);
				Utils.closeSocket();
				reference.dismissProgressDialog();
				break;
			case Constants.ClientLoginErrorCode.LOGIN_CONNECT_FAIL_ERROR:
				Utils.showInfo(reference,R.string.error_connect_cant_link_hcs);
				Utils.closeSocket();
				reference.dismissProgressDialog();
				break;
			case Constants.ClientLoginErrorCode.LOGIN_NO_BACK_DATA_ERROR:
				Utils.showInfo(reference,R.string.error_login_no_resp);
				Utils.closeSocket();
				reference.dismissProgressDialog();
				break;
			// File-get progress needs no UI change, so it is listed here to keep it out of the
			// default error text.
			case Constants.BinTranInfo.LONET_RESP_FILE_GET:
				break;
			case Constants.ClientLoginErrorCode.LOGIN_HC_NOT_CONNECT_ERROR:
				Utils.showInfo(reference,R.string.error_login_hc_not_online);
				Utils.closeSocket();
				reference.dismissProgressDialog();
				break;
			case Constants.ClientLoginErrorCode.LOGIN_TIME_OUT_ERROR:
				Utils.showInfo(reference,R.string.error_login_time_out);
				Utils.closeSocket();
				reference.dismissProgressDialog();
				break;
			// Takes characters 8 to 15 of the 16-character UUID as the password and appends them
			// to "leadon" for the name. For example, "0123456789abcdef" gives password "89abcdef"
			// and name "leadon89abcdef". isUserEditing is false here, so the name change keeps the
			// prepared loginUser. Login goes straight to the controller with LONET_CMD_LOGIN,
			// skipping the HCS step.
			case LOGIN_FIND_UUID:
				StringBuilder name = new StringBuilder("leadon");
				String sub = ((String)msg.obj).substring(8, 16);
				name.append(sub);

				reference.mNameEdit.setText(name.toString());
				reference.mPasswdEdit.setText(sub);
				reference.btnDoLogin.setEnabled(true); // 登陆按钮可用

				reference.loginUser.setUserName(name.toString());
				reference.loginUser.setPassWord(sub);
				Client.getInstance().connectAndLoginToServer(reference.loginUser,
						Constants.BinTranInfo.LONET_CMD_LOGIN);
				break;
			case LOGIN_NOT_FIND_UUID: // 没扫描到uuid的二维码
				Utils.showInfo(reference,R.string.error_no_uuid_string);
				reference.btnDoLogin.setEnabled(true); // 登陆按钮可用
				reference.dismissProgressDialog();
				break;
			case Constants.LoginTypeRespCode.RESP_CODE_LOGIN_PASS_ERROR:
				Utils.showInfo(reference,R.string.error_pass_string);
				reference.dismissProgressDialog();
				break;
			case Constants.LoginTypeRespCode.RESP_CODE_LOGIN_USER_ERROR:
				Utils.showInfo(reference,R.string.error_user_string);
				reference.dismissProgressDialog();
				break;
			case Constants.LoginTypeRespCode.RESP_CODE_LOGIN_ALREADY_ERROR:
				Utils.showInfo(reference,R.string.error_already_string);
				reference.dismissProgressDialog();
				break;
			case Constants.LoginTypeRespCode.RESP_CODE_LOGIN_ERROR:
				Utils.showInfo(reference,R.string.error_sys_string);
				reference.dismissProgressDialog();
				break;
			case Constants.LoginTypeRespCode.RESP_CODE_LOGIN_UID_ERROR:
				Utils.showInfo(reference,R.string.error_user_pass_string);
				reference.dismissProgressDialog();
				break;
			case Constants.LoginTypeRespCode.RESP_CODE_SERVER_TIMEOUT_ERROR:
				Utils.showInfo(reference,R.string.error_server_time_out_string);
				reference.dismissProgressDialog();
				break;
			case Constants.LoginTypeRespCode.RESP_CODE_SERVER_NOTTIME_ERROR:
				Utils.showInfo(reference,R.string.error_server_no_time_string);
				reference.dismissProgressDialog();
				break;
			// Any other code, such as an unlisted HCS response passed on by getMessage, is shown
			// with its number.
			default:
				Utils.showInfo(reference,"服务器内部错误，code " + msg.what);
				reference.dismissProgressDialog();
				break;
			}
		}
	}
	
	/**
	 * Unchecking save-password also unchecks auto-login, because auto-login reuses the stored
	 * password. The choice is kept on loginUser and is stored with it by doFileFinish after a
	 * successful login.
	 */
	CompoundButton.OnCheckedChangeListener savePasswdOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isChecked)
				checkBoxAutoLogin.setChecked(false);
			loginUser.setSavePasswd(isChecked);
		}
	};

	/**
	 * Checking auto-login forces save-password on. Unlike save-password, this setting is written
	 * to AppConfig at once rather than kept on loginUser.
	 */
	CompoundButton.OnCheckedChangeListener autoLoginOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				checkBoxSavePasswd.setChecked(true);
			}
			AppConfig.getAppConfig(LoginActivity.this).setAutoLogin(isChecked);
		}
	};

	/**
	 * The service is started and this activity registered as its listener before init, because
	 * init can start an auto-login whose replies arrive through those callbacks. The device
	 * database is deleted on every launch, before init runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		mLogger.info("===============================================");
		mLogger.info("启动软件");
		mLogger.info("===============================================");

		this.getSystemService(INPUT_METHOD_SERVICE);

		startService(new Intent(this,GetMsgService.class));
		GetMsgService.setLoginStateChangeListener(this);
		GetMsgService.addLeaMessagesListener(this);

		// 创建相应文件夹
		FileUtil.createFolder(Constants.DATABASE_DIR_PATH);
		FileUtil.createFolder(Constants.UPDATE_APK_DIR_PATH);
		FileUtil.createFolder(Constants.VIDEO_CAPTRUE_DIR_PATH);

		// 删除devices.db文件
		LeadonApplication.getLeadonContext().deleteDatabase(Constants.DataBaseInfo.DATABASE_NAME);

		// 界面初始化
		init();

		AppManager.getAppManager().addActivity(this);
		SoftUpdateManager.getInstance().checkAppUpdate(this, false); // 软件是否升级

		 // 通过FLAG_NEEDS_MENU_KEY显示旧式MENU按钮
		 try {
		 // The flag is read by reflection and not as a normal constant. A missing field is
		 // silently ignored; only an access failure is logged.
		 getWindow().addFlags(
		 WindowManager.LayoutParams.class.getField(
		 "FLAG_NEEDS_MENU_KEY").getInt(null));
		 } catch (NoSuchFieldException e) {
		 } catch (IllegalAccessException e) {
		 mLogger.warn("Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()");
		 }
	}

	/**
	 * Copies loginUser into the form, or just creates an empty User when there is none. It needs
	 * mProgressDialog to exist already. With auto-login on, it shows the dialog and logs in at
	 * once, so it also starts a login when called from the dropdown or after a delete. Setting the
	 * checkboxes fires their listeners, which write the same values back into loginUser and
	 * AppConfig.
	 */
	public void fillUIComponents() {
		boolean isAutoLogin = AppConfig.getAppConfig(LoginActivity.this).isAutoLogin();
		if (loginUser != null) {
			mNameEdit.setText(loginUser.getUserName());
			mNameEdit.setSelection(loginUser.getUserName().length());
			// A user with no stored image gets the default drawable, so there is always a bitmap
			// to show below.
			if (loginUser.getHeadPortraitBytes() == null) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.login_default_head_portrait);
				loginUser.setHeadPortraitBitmap(bm);
			}
			imgViewHeadPortrait.setImageBitmap(loginUser.getHeadPortraitBitmap());

			// 根据保存密码变量更新密码是否显示
			mLogger.debug("loginUser.isSavePasswd() = {}", loginUser.isSavePasswd());
			checkBoxSavePasswd.setChecked(loginUser.isSavePasswd());
			if (loginUser.isSavePasswd()) {
				mPasswdEdit.setText(loginUser.getPassWord());
			} else {
				mPasswdEdit.setText("");
			}

			if (isAutoLogin) {
				checkBoxAutoLogin.setChecked(true);
				checkBoxSavePasswd.setChecked(true);
				mProgressDialog.setMessage(getResources().getString(R.string.logining_string));
				mProgressDialog.show();
				doLogin();
			}
		} else {
			loginUser = new User();
		}
	}

	/**
	 * Binds views and listeners, then loads the last user. The checkbox listeners are already
	 * attached when fillUIComponents runs, so saved states pass through them. The text watcher is
	 * attached afterwards, so filling in the saved name does not clear the password or trigger a
	 * user lookup.
	 */
	public void init() {
		userManager = new UserManager(LoginActivity.this);

		mNameEdit = (EditText) findViewById(R.id.login_user_name);
		mPasswdEdit = (EditText) findViewById(R.id.login_user_password);

		checkBoxSavePasswd = (CheckBox) findViewById(R.id.cb_mima);
		checkBoxSavePasswd.setOnCheckedChangeListener(savePasswdOnCheckedChangeListener);

		checkBoxAutoLogin = (CheckBox) findViewById(R.id.cb_auto);
		checkBoxAutoLogin.setOnCheckedChangeListener(autoLoginOnCheckedChangeListener);

		btnDoLogin = (Button) findViewById(R.id.login);
		btnDoLogin.setOnClickListener(this);
		btnDoLogin.requestFocus();

		btnForgetPasswd = (Button) findViewById(R.id.login_no_passed);
		btnForgetPasswd.setOnClickListener(this);

		btnRegNewUser = (Button) findViewById(R.id.login_new_user);
		btnRegNewUser.setOnClickListener(this);

		mDropDown = (ImageButton) findViewById(R.id.dropdown_button);
		mDropDown.setOnClickListener(this);

		imgViewHeadPortrait = (RoundImageView) findViewById(R.id.iv_login);
		imgViewHeadPortrait.setRadius(18.0f);
		imgViewHeadPortrait.setOnClickListener(this);

		loginLayout = (ResizeRelativeLayout) findViewById(R.id.login_layout);
		// The stored background choice is used as an index into Constants.resIds, so it must stay
		// inside that array.
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		loginLayout.setBackgroundResource(Constants.resIds[bg_position]);
		loginLayout.setOnSizeChangedListenner(this);
		inputLayout = (RelativeLayout) findViewById(R.id.login_input);
		registerLayout = (RelativeLayout) findViewById(R.id.login_register_layout);
		bottomLayout = findViewById(R.id.login_bottom_view);
		initProgressDialog();

		loginUser = userManager.getLastLoginedUser();
		fillUIComponents();

		// 用户名一旦改变就更新用户列表
		mNameEdit.addTextChangedListener(new TextWatcher() {
			// A typed name that matches a saved user switches loginUser to that user. An unknown
			// name starts a fresh User that keeps the current host and port, so a host chosen in
			// settings survives typing.
			public void afterTextChanged(Editable s) {
				if (isUserEditing) {
					User user = userManager.getUserByName(s.toString());
					if (user != null) {
						loginUser = user;
						if (loginUser.getHeadPortraitBytes() == null) {
							Bitmap bm = BitmapFactory.decodeResource(
									getResources(),
									R.drawable.login_default_head_portrait);
							loginUser.setHeadPortraitBitmap(bm);
						}
						imgViewHeadPortrait
								.setImageBitmap(loginUser.getHeadPortraitBitmap());
					} else { // 如果用户名没对应的User，恢复默认属性
						// 主机和端口保留用户所设的
						String host = loginUser.getLoginHost();
						int port = loginUser.getPort();
						loginUser = new User();
						loginUser.setLoginHost(host);
						loginUser.setPort(port);
						// The fresh user's save-password value goes through the checkbox listener,
						// which also clears auto-login when this unchecks the box.
						checkBoxSavePasswd.setChecked(loginUser.isSavePasswd());
					}
				}
				isUserEditing = true;
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// A typed name makes the shown password and image stale, so both are reset before
			// afterTextChanged picks the user. Changes made with isUserEditing false keep them.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (isUserEditing) {
					mPasswdEdit.setText("");
					imgViewHeadPortrait.setImageResource(R.drawable.login_default_head_portrait);
				}
			}
		});
	}

	/**
	 * Back on the login screen clears the back-state flag and exits the whole app through
	 * AppManager.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppConfig.getAppConfig(this).setIsBackState(false);
		AppManager.getAppManager().AppExit(this);
	}


	/**
	 * The head image asks the content picker for a 1:1 crop of 106 by 106 returned inside the
	 * result Intent. onActivityResult then rescales it to 120 by 120.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_login:
			Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
			getAlbum.addCategory(Intent.CATEGORY_OPENABLE);
			getAlbum.setType("image/*");
			getAlbum.putExtra("crop", "true");
			getAlbum.putExtra("aspectX", 1);
			getAlbum.putExtra("aspectY", 1);
			getAlbum.putExtra("outputX", 106);
			getAlbum.putExtra("outputY", 106);
			getAlbum.putExtra("return-data", true);
			startActivityForResult(getAlbum, REQUEST_CODE_GET_IMAGE);
			break;
		case R.id.dropdown_button:
			dropDown();
			break;
		case R.id.login:
			mLogger.debug("Click Login Button");
			doLogin();
			break;
		case R.id.login_no_passed:
			Utils.fowordIntent(LoginActivity.this, GetPasswd.class, null);
			break;
		case R.id.login_new_user:
			Utils.fowordIntent(LoginActivity.this, RegisterNewUser.class, null);
			break;
		default:
			break;
		}
	}

	/**
	 * The ids Menu.FIRST and Menu.FIRST + 1 must match the cases in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, 1, R.string.menu_scan_login_string).
		setIcon(R.drawable.scan_icon_press);
		menu.add(Menu.NONE, Menu.FIRST + 1, 2, R.string.menu_set_string).
		setIcon(R.drawable.set_icon);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case Menu.FIRST: // 扫描二维码界面，有直接登录功能
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, REQUEST_CODE_SCAN_QRCODE);
			break;
		// Passes the current host and port so the settings screen starts from them.
		// onActivityResult reads the result back under the same extra keys.
		case Menu.FIRST + 1:
			Intent i = new Intent(LoginActivity.this,NetSetActivity.class);
			i.putExtra("NetSetActivity.USER_HOST", loginUser.getLoginHost());
			i.putExtra("NetSetActivity.USER_PORT", loginUser.getPort());
			startActivityForResult(i, REQUEST_CODE_SET_HOST);
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 键盘起来时，动画变化
	@Override
	public void onSizeChange(boolean flag, int w, int h) {
		// When flag is true, the layout is shifted up by how far the input area's bottom lies
		// below h, and the register and bottom areas are hidden. For example, an input bottom of
		// 900 with h of 700 gives a top padding of -200. When false, the padding and both areas
		// are restored.
		if (flag) {
			int padTop;
			padTop = inputLayout.getTop() + inputLayout.getHeight();
			loginLayout.setPadding(0, -(padTop - h), 0, 0);
			registerLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		} else {
			loginLayout.setPadding(0, 0, 0, 0);
			registerLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Scales width and height separately to exactly 120 pixels, so the aspect ratio is not kept.
	 * For example, 240 by 480 uses factors 0.5 and 0.25 and becomes 120 by 120.
	 */
	private Bitmap compressImage(Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();
		float scaleWidth = 120.0f / width;
		float scaleHeight = 120.0f / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizeBitmap = Bitmap.createBitmap(image, 0, 0, width, height,
				matrix, true);
		return resizeBitmap;
	}

	/**
	 * Last login step, reached through mHandler when the file transfer finishes. Only if
	 * initDevices succeeds is the session marked logged in, the heartbeat started, the user and
	 * settings saved and Main opened, with the other activities finished. On failure the user
	 * stays here with an error. The dialog is dismissed in both cases.
	 */
	private final void doFileFinish() {
		mLogger.info("接收文件成功");
		if (DatabaseUITree.getInstance().initDevices()) { // 解析数据库成功
			LeadonApplication.isLoginNormal = true;
			// 开启心跳
			GetMsgService.service.startHeartBeat();
			Client.getInstance().setLogined(true);
			byte[] bytes = NetDataTypeTransform.intToBytes(97);
			Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_HOST_MODE,bytes);
			AppConfig.getAppConfig(this).setIsUpdate(true);
			userManager.updateDatabase(loginUser);
			AppConfig.getAppConfig(this).saveUserAllInfo(loginUser);
			Utils.fowordIntent(this, Main.class, null);
			AppManager.getAppManager().finishAllActivity();
			finish();
			mLogger.info("Parser database successfully");
		} else {
			Utils.showInfo(this, R.string.error_db_string);
			mLogger.info(getResources().getText(R.string.error_db_string).toString());
		}
		dismissProgressDialog();
	}

	/**
	 * Starts only the first stage: valid input sends the HCS login command, and getMessage
	 * continues from the reply. Invalid input shows an alert and no dialog.
	 */
	private final void doLogin() {
		if (isAllInputOK()) {
			Client.getInstance().connectAndLoginToServer(loginUser,
					Constants.BinTranInfo.LONET_CMD_LOGIN_HCS);
			mProgressDialog.setMessage(getResources().getString(
					R.string.logining_string));
			mProgressDialog.show();
		}
	}

	/**
	 * Handles the controller's login reply; success requests the database file, which later leads
	 * to doFileFinish. Each listed failure code is posted to mHandler for its text and then, with
	 * no break, also reaches the default branch, which logs it in hex and closes the socket. An
	 * unlisted code is only logged and closes the socket.
	 */
	private final void doLoginMsg(TranObject msg) {
		Struct_Login llogin = new Struct_Login(msg.getBytes());
		switch (llogin.getResp()) {
		case Constants.LoginTypeRespCode.RESP_CODE_LOGIN_CORRECT: {
			Client.getInstance().sendComGetdbFile();
			mLogger.info("登录成功， 用户名 {}， 登录主机Ip {}, 开始获取数据库", loginUser.getUserName(), loginUser.getLoginHost());
			break;
		}
		case Constants.LoginTypeRespCode.RESP_CODE_LOGIN_ERROR:
		case Constants.LoginTypeRespCode.RESP_CODE_LOGIN_UID_ERROR:
		case Constants.LoginTypeRespCode.RESP_CODE_LOGIN_PASS_ERROR:
		case Constants.LoginTypeRespCode.RESP_CODE_LOGIN_USER_ERROR:
		case Constants.LoginTypeRespCode.RESP_CODE_LOGIN_ALREADY_ERROR:
		case Constants.LoginTypeRespCode.RESP_CODE_SERVER_TIMEOUT_ERROR:
		case Constants.LoginTypeRespCode.RESP_CODE_SERVER_NOTTIME_ERROR: {
			mHandler.sendEmptyMessage(llogin.getResp());
		}
		default:
			mLogger.error("Login error, resp is {}", Integer.toHexString(llogin.getResp()));
			Utils.closeSocket();
			break;
		}
	}

	// 显示下拉菜单
	private void dropDown() {
		// The popup is built on first use, and only when more than one user is saved. Once built,
		// each call toggles it between shown and hidden.
		if (popView != null) {
			if (!popView.isShowing())
				popView.showAsDropDown(mNameEdit);
			else
				popView.dismiss();
		} else {
			if (userManager.getAllLoginedUsers().size() > 1) {
				initPopView();
				if (!popView.isShowing())
					popView.showAsDropDown(mNameEdit);
				else
					popView.dismiss();
			}
		}
	}

	/*
	 * 扫描二维码之后 设置用户名、密码、登录的主机 自动登录
	 */
	private final void getName$PassFromUUID(String uuid) {
		// Only a 16-character scan result is used. If no controller with that UUID is known,
		// no login starts.
		if (uuid == null || uuid.length() != 16) {
			Utils.showInfo(this, R.string.scan_error_string);
		} else {
			// The UUID must match a controller known to GetMsgService. Its address and port become
			// the new user's login target.
			LeadonSSDPClient.ValidHomeCtrl hc = GetMsgService.getValidHomeCtrlByUUID(uuid);
			if (hc != null) {
				loginUser = new User();
				loginUser.setPort(Integer.valueOf(hc.getPort()));
				loginUser.setSavePasswd(true); // 默认保存密码
				loginUser.setLoginHost(hc.getIpAddrString()); // 设置主机内网
				checkBoxSavePasswd.setChecked(true);
				isUserEditing = false; // 不要更新用户信息

				// The login itself runs through mHandler, where LOGIN_FIND_UUID fills the form and
				// connects. isUserEditing must already be false, or the name change would replace
				// this prepared user.
				Message msg = mHandler.obtainMessage();
				msg.what = LOGIN_FIND_UUID;
				msg.obj = uuid;
				mHandler.sendMessage(msg);
				mProgressDialog.show();
				mLogger.info("扫描到UUID {}", uuid);
			} else {
				mHandler.sendEmptyMessage(LOGIN_NOT_FIND_UUID);
			}
		}
	}

	// 初始化下拉菜单布局
	private void initPopView() {
		// DropAdapter reads the users live from userManager. A picked user is shown with the
		// watcher suppressed, so the name change does not look the user up again. With auto-login
		// on, that refill also starts a login. The popup takes the name field's width at creation,
		// so the field must already be laid out.
		dropDownAdapter = new DropAdapter(this);
		ListView listView = new ListView(this);
		listView.setCacheColorHint(0);
		listView.setScrollbarFadingEnabled(false);
		listView.setAdapter(dropDownAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				loginUser = dropDownAdapter.getItem(position);
				isUserEditing = false;
				fillUIComponents();
				popView.dismiss();
			}
		});

		popView = new PopupWindow(listView);
		popView.setWidth(mNameEdit.getWidth());
		popView.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popView.setFocusable(true);
		popView.setOutsideTouchable(true);
		popView.setBackgroundDrawable(getResources().getDrawable(R.drawable.dropdownbackgroup));
	}

	/**
	 * Created once and not cancelable, so only dismissProgressDialog closes it. fillUIComponents
	 * and doLogin rely on it existing.
	 */
	private final void initProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = LeaProgressDialog.createDialog(this);
			mProgressDialog.setCancelable(false);
		}
	}

	/**
	 * Does nothing when the dialog is absent or hidden, so every result path can call it.
	 */
	private final void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	/*
	 * 判断是否所有输入的信息有效
	 */
	private final boolean isAllInputOK() {
		// Checks in order: an empty name or password, then a network state of 0, then a missing
		// host or port. It stops at the first failure with its own alert. The name and password
		// are written into loginUser once the first two checks pass, so they stay set even when
		// the host check fails.
		boolean inputOk = false;

		strUserName = mNameEdit.getText().toString();
		strUserpasswd = mPasswdEdit.getText().toString();
		if (TextUtils.isEmpty(strUserName) || TextUtils.isEmpty(strUserpasswd)) {
			Utils.alert(this, R.string.dialog_prompt, R.string.dialog_message_0, null);
		} else if (NetworkTool.getNetworkState(this) == 0) {
			Utils.alert(this, R.string.dialog_prompt, R.string.dialog_message_2, null);
		} else {
			loginUser.setUserName(strUserName);
			loginUser.setPassWord(strUserpasswd);
			mLogger.debug("loginUser.getPort() is {} and loginUser.getLoginHost() is {}", loginUser.getPort(), loginUser.getLoginHost());
			// Port -1 or an empty host means no server is set.
			if (loginUser.getPort() == -1 || loginUser.getLoginHost().isEmpty()) {
				Utils.alert(this, R.string.dialog_prompt, R.string.dialog_message_3, null);
			} else {
				inputOk = true;
			}
		}
		return inputOk;
	}

	/**
	 * Dispatches on the request code; any result other than RESULT_OK is ignored for every
	 * request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_SCAN_QRCODE:
			if (resultCode == RESULT_OK) {
				String scanResult = data.getExtras().getString("result");
				if (TextUtils.isEmpty(scanResult)) {
					Utils.showInfo(this, "扫描出错");
				} else {
					getName$PassFromUUID(scanResult);
				}
			}
			break;
		case REQUEST_CODE_GET_IMAGE:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Bitmap picked = Utils.getPickedBitmap(this, data);
					if (picked != null) {
						// The picked image is only attached to loginUser here; doFileFinish stores
						// it with the user after a successful login.
						cameraBitmap = compressImage(picked);
						imgViewHeadPortrait.setImageBitmap(cameraBitmap);// 更新UI
						loginUser.setHeadPortraitBitmap(cameraBitmap);
					}
				}
			}
			break;
		case REQUEST_CODE_SET_HOST:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String hostString = (String)data.getExtras().get("NetSetActivity.USER_HOST");
					// The port is unboxed from an Integer extra, so the settings screen must
					// return an int under this key.
					int port = (Integer)data.getExtras().get("NetSetActivity.USER_PORT");
					loginUser.setLoginHost(hostString);
					loginUser.setPort(port);
					// The next name change keeps loginUser; later changes to a name with no
					// saved user keep this host and port in the fresh User.
					isUserEditing = false;
					mLogger.debug("Host is {}, port is {}", hostString, port);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Removes the service listeners so the service stops calling into this finished activity. It
	 * also closes userManager's database, so DropAdapter must not be used afterwards.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dropDownAdapter = null;
		userManager.closeDB();
		GetMsgService.removeLeaMessagesListener(this);
		GetMsgService.setLoginStateChangeListener(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// 下拉列表适配器
	class DropAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public DropAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * Count and items come from userManager on every call, so a removal shows after
		 * notifyDataSetChanged without a separate list to update.
		 */
		public int getCount() {
			return userManager.getAllLoginedUsers().size();
		}

		public User getItem(int position) {
			return userManager.getAllLoginedUsers().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are reused through ViewHolder, so the delete listener is set again on each call to
		 * capture the current position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.dropdown_item, null);
				holder.btnDelete = (ImageButton) convertView.findViewById(R.id.login_delete);
				holder.tv = (TextView) convertView.findViewById(R.id.textview);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.left);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv.setText(getItem(position).getUserName());
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deleting the user currently in loginUser falls back to the last logged-in
					// user. If none is left, fillUIComponents creates a fresh User. The list is
					// then refreshed and the popup closed.
					User user = getItem(position);
					userManager.removeUser(user);
					if (loginUser == user)
						loginUser = userManager.getLastLoginedUser();
					fillUIComponents();
					notifyDataSetChanged();
					popView.dismiss();
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds a row's child views so getView looks them up once per inflated row.
	 */
	class ViewHolder {
		private TextView tv;
		private ImageButton btnDelete;
		private LinearLayout layout;
	}

	/**
	 * Client errors from the service are passed straight to mHandler. Its ClientLoginErrorCode
	 * cases show the text and close the socket, and unknown codes fall to the numeric message.
	 */
	@Override
	public void loginStateChanged(int errorCode) {
		mHandler.sendEmptyMessage(errorCode);
		mLogger.error("login error is {} ", errorCode);
	}

	/**
	 * Routes service replies by type: the controller login reply goes to doLoginMsg, file events
	 * are posted to mHandler, and the HCS reply decides how the second login stage connects.
	 */
	@Override
	public void getMessage(TranObject mTranObject) {
		switch (mTranObject.getType()) {
		case Constants.BinTranInfo.LONET_RESP_LOGIN: // HomeCtrl的登陆回复
			mLogger.info("HomeCtrl RESP LOGIN");
			doLoginMsg(mTranObject);
			break;
		case Constants.BinTranInfo.LONET_RESP_FILE_GET:
			mHandler.sendEmptyMessage(mTranObject.getType());
			break;
		case Constants.BinTranInfo.LONET_RESP_FILE_FINISHED:
			mHandler.sendEmptyMessage(mTranObject.getType());
			break;
		case Constants.BinTranInfo.LONET_RESP_LOGIN_HCS: {
			mLogger.info("HCS RESP LOGIN");
			LoginHCSResp loginHc = new LoginHCSResp(mTranObject.getBytes());
			switch (loginHc.getResp()) {
			case Constants.LoginTypeRespCode.RESP_CODE_HCS_LOGIN_CORRECT: {
				// When the service also knows this controller by UUID and the network state is 1,
				// loginUser is pointed at the controller's own address and the login reconnects
				// there. Otherwise the login goes over the existing connection.
				if (loginHc.getHsHcLink() == 1) { // 有HomeCtrl存在
					mLogger.info("HCS回复HomeCtrl uuid 是 {}", loginHc.getUUID());
					LeadonSSDPClient.ValidHomeCtrl hc = GetMsgService
							.getValidHomeCtrlByUUID(loginHc.getUUID());
					if (hc != null && NetworkTool.getNetworkState(this) == 1) {
						mLogger.info("找到内网主机 {}， 内网登录，重新连接socket", loginHc.getLastIp());
						loginUser.setLoginHost(hc.getIpAddrString());
						loginUser.setPort(Integer.valueOf(hc.getPort()));
						Client.getInstance().connectAndLoginToServer(loginUser,
								Constants.BinTranInfo.LONET_CMD_LOGIN);
					} else {
						mLogger.info("外网登录，直接登录");
						Client.getInstance().loginToServer(Constants.BinTranInfo.LONET_CMD_LOGIN);
					}
				} else { // 主机不在线
					mHandler.sendEmptyMessage(Constants.ClientLoginErrorCode.LOGIN_HC_NOT_CONNECT_ERROR);
				}
				break;
			}
			// Any other HCS response is posted unchanged, so mHandler shows its text or the
			// numeric default message.
			default:
				mHandler.sendEmptyMessage(loginHc.getResp());
				break;
			}
		}
			break;
		default:
			break;
		}
	}
}
