/*
 * Runs a two-step user registration against the HCS. Step one collects the user name, the password
 * twice, the phone number and an optional host UUID, which can be filled by scanning a QR code,
 * and sends a verify command. Step two takes the SMS check code and sends an add command. Both
 * commands travel on a background thread through UserRegisterClient. Its reply, or a 15 s timeout,
 * comes back as a verify-state code through the handler, which closes the progress dialog and
 * updates the screen. Leaving, by the back key, the header button or success, always goes through
 * a confirmation dialog that closes the socket.
 */
package com.lo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lo.app.AppConfig;
import com.lo.client.UserRegisterClient;
import com.lo.entity.TranObject;
import com.lo.entity.UserInfo;
import com.lo.struct.StructRegisterResp;
import com.lo.util.Constants;
import com.lo.util.Utils;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Random;

public class RegisterNewUser extends Activity implements
		android.view.View.OnClickListener, UserRegisterClient.UserRegInterface {
	private UserInfo userInfo = new UserInfo();

	private EditText mUUIDEdit, mUserEdit, mPhoneEdit, mPasswdEdit, mPasswdEdit2,
			mCheckCodeEdit;
	private CheckBox mCheckBox;
	private TextView mPhoneText, mTitleText;
	private Button mBackBtn, mNextBtn, mRegetCheckCodeBtn, mFinishBtn, mScanBtn,mrightBtn;
	private ViewGroup mRegView1, mRegView2;
	private LinearLayout linearLayout;
	private String mRegPasswdStr1, mRegPasswdStr2;
	/**
	 * The code typed in step two; sent with the add command as the vcode of userInfo.
	 */
	private int checkCode;

	private ProgressDialog mProgressDialog;

	private UserRegisterClient userRegClient;

	private RegisterNewUserHandler mHandler = new RegisterNewUserHandler(this);

	/**
	 * These values are both the verify states sent back by the server and the handler's what
	 * codes; the 15 s timeout posts REG_VALIDATE_HOST_ERROR.
	 */
	public static final int REG_VALIDATE_HOST_ERROR = 2;
	public static final int REG_VALIDATE_USER_ERROR = 3;
	public static final int REG_VALIDATE_PHONE_ERROR = 4;
	public static final int REG_VALIDATE_EMAIL_ERROR = 5;
	public static final int REG_VALIDATE_VCODE_ERROR = 6;
	public static final int REG_VALIDATE_SUCCESS = 1;
	public static final int REG_ADD_SUCCESS = 7;
	public static final int REG_ADD_FAIL = 8;
	public static final int HOST_PORT = 8012;
	/**
	 * Chosen by getUserLevel: experience without a host UUID, VIP with one.
	 */
	public static final int UUID_USER_LEVEL_EXPERIENCE = 1;
	public static final int UUID_USER_LEVEL_VIP = 3;
	/**
	 * Request code for the QR scanner, matched in onActivityResult.
	 */
	public static final int REQUEST_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.reg_new_user_layout);		
		// The layout is set before super.onCreate, as in the other activities here.
		super.onCreate(savedInstanceState);
		// The client is given this activity as its UserRegInterface, so replies come to
		// getHCSResp.
		userRegClient = new UserRegisterClient(this);
		init();
	}

	private void init() {
		linearLayout = (LinearLayout) findViewById(R.id.rl_reg_new_user);
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		linearLayout.setBackgroundResource(Constants.resIds[bg_position]);
		mRegView1 = (ViewGroup) findViewById(R.id.reg_layout_num1);
		mRegView2 = (ViewGroup) findViewById(R.id.reg_layout_num2);
		mBackBtn = (Button) findViewById(R.id.header_back);
		mrightBtn = (Button) findViewById(R.id.other);
		mBackBtn.setVisibility(View.VISIBLE);
		mrightBtn.setVisibility(View.GONE);
		mBackBtn.setOnClickListener(this);
		mTitleText = (TextView) findViewById(R.id.header_title);
		mTitleText.setText(R.string.rg_title_string);
		mNextBtn = (Button) findViewById(R.id.rg_btn_next);
		mNextBtn.setOnClickListener(this);

		mScanBtn = (Button) findViewById(R.id.reg_btn_scan);
		mScanBtn.setOnClickListener(this);

		mUserEdit = (EditText) findViewById(R.id.reg_edit_username);
		mPasswdEdit = (EditText) findViewById(R.id.reg_edit_passwd);
		mPasswdEdit2 = (EditText) findViewById(R.id.reg_re_edit_passwd);
		mPhoneEdit = (EditText) findViewById(R.id.reg_edit_mobile);
		mUUIDEdit = (EditText) findViewById(R.id.reg_edit_uuid);
		mPhoneText = (TextView) findViewById(R.id.rg_tv_phone);
		mCheckCodeEdit = (EditText) findViewById(R.id.reg_edit_checkcode);
		mRegetCheckCodeBtn = (Button) findViewById(R.id.rg_btn_reget_checkcode);
		mRegetCheckCodeBtn.setOnClickListener(this);
		mFinishBtn = (Button) findViewById(R.id.rg_btn_finish);
		mFinishBtn.setOnClickListener(this);
		mCheckBox = (CheckBox) findViewById(R.id.rg_checkbox_deal);
		mCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		// Checked from the start so Next is enabled; unchecking the box disables Next.
		mCheckBox.setChecked(true);
		reInitUi();
	}

	private void reInitUi() {
		// Prefills the form: a user name of "lo_+" plus a random int, which may be negative, and
		// an 11-digit phone number "150" plus a value from 10000000 to 99999998.
		mUserEdit.setText("lo_+" + new Random().nextInt());
		mPhoneEdit.setText("150" + (10000000 + new Random().nextInt(89999999)));
		// Random hex host UUID of 1 to 16 upper-case digits; toHexString drops leading zeros.
		mUUIDEdit.setText(Long.toHexString(new Random().nextLong()).toUpperCase(Locale.US));
	}
	
	private final void initProgressDialog(String message) {
		// The dialog is created once and reused; each call only changes its message.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
		// time out after 15 seconds
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(REG_VALIDATE_HOST_ERROR);
			}
		}, 15 * 1000l);
	}

	private final void dimissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// The same confirmation as the back key; only its OK button leaves the screen.
		case R.id.header_back: {
			Utils.alert(RegisterNewUser.this,
					R.string.dialog_prompt,
					R.string.dialog_message_4, dialogClickListener, null);

			break;
		}

		case R.id.reg_btn_scan:{
			// 扫描二维码的逻辑操作
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		}
			

		case R.id.rg_btn_next:
			check();
			break;

		case R.id.rg_btn_reget_checkcode:
			// Resends the verify command with the userInfo filled by the last check, not with
			// whatever the fields hold now.
			sendUserCmd(Constants.RegisterSubCMD.REG_CMD_VERIFY);
			break;

		case R.id.rg_btn_finish:
			// An empty code only shows a prompt; otherwise the text is parsed as an int and sent
			// with the add command.
			if (TextUtils.isEmpty(mCheckCodeEdit.getText())) {
				Utils.showInfo(this, R.string.dialog_message_0);
				break;
			}
			checkCode = Integer.parseInt(mCheckCodeEdit.getText().toString());
			userInfo.setVcode(checkCode);
			sendUserCmd(Constants.RegisterSubCMD.REG_CMD_ADD);
			break;

		default:
			break;
		}

	}

	private void check() {

		mRegPasswdStr1 = mPasswdEdit.getText().toString();
		mRegPasswdStr2 = mPasswdEdit2.getText().toString();
		// Empty fields are checked before the password match; the host UUID is optional and only
		// sets the user level.
		if (TextUtils.isEmpty(mUserEdit.getText()) || TextUtils.isEmpty(mRegPasswdStr1)
				|| TextUtils.isEmpty(mRegPasswdStr2) || TextUtils.isEmpty(mPhoneEdit.getText())) {
			Utils.showInfo(this, R.string.dialog_message_0);
		} else if (!mRegPasswdStr1.equals(mRegPasswdStr2)) {
			Utils.showInfo(this, R.string.dialog_message_5);
		} else {
			userInfo.setParentUserName(mUserEdit.getText().toString());
			userInfo.setParentPasswd(mRegPasswdStr1);
			userInfo.setCellPhone(mPhoneEdit.getText().toString());
			userInfo.setHostuuid(mUUIDEdit.getText().toString());
			userInfo.setLevel(getUserLevel(userInfo.getHostuuid()));
			sendUserCmd(Constants.RegisterSubCMD.REG_CMD_VERIFY);
		}
	}

	/**
	 * Sends userInfo as the given command under the progress dialog; the reply comes to
	 * getHCSResp. Sending runs on its own thread, off the UI thread.
	 */
	private void sendUserCmd(int operate) {
		// The operate field selects verify or add on the one shared userInfo object.
		userInfo.setOperate(operate);
		initProgressDialog("正在提交，请稍候...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				userRegClient.sendUserCmd(userInfo);
			}
		}).start();
	}

	private int getUserLevel(String uuid) {
		if (TextUtils.isEmpty(uuid)) {
			return UUID_USER_LEVEL_EXPERIENCE;
		} else {
			return UUID_USER_LEVEL_VIP;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE:
				// 处理扫描结果（在界面上显示）
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				if(TextUtils.isEmpty(scanResult)){
					Utils.showInfo(this, "扫描出错~");
					break;
				}else{
					mUUIDEdit.setText(scanResult);
				}					
				break;
			}
		}
	}

	// Hide the soft keyboard when a touch ends
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each finger lift anywhere hides the soft keyboard, and the event is still passed on.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		// Back never leaves directly; the dialog's OK button closes the socket and finishes.
		Utils.alert(RegisterNewUser.this, R.string.dialog_prompt,
				R.string.dialog_message_4, dialogClickListener, null);
	}

	/**
	 * Closes the socket and leaves the registration screen
	 */
	private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Utils.closeSocket();
			userRegClient.stopClient();
			finish();
		}
	};
	
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The agreement checkbox gates the Next button.
			mNextBtn.setEnabled(isChecked);

		}
	};

	static class RegisterNewUserHandler extends Handler {
		WeakReference<RegisterNewUser> mRegisterNewUser;

		RegisterNewUserHandler(RegisterNewUser clazz) {
			mRegisterNewUser = new WeakReference<RegisterNewUser>(clazz);
		}

		@Override
		public void handleMessage(Message msg) {

			// The activity may already be gone, in which case the reply is dropped.
			RegisterNewUser theRegisterNewUser = mRegisterNewUser.get();
			if (theRegisterNewUser == null) {
				return;
			}

			theRegisterNewUser.dimissDialog();
			// Clears the pending timeouts, so once a reply is handled no later timeout shows a
			// connection error.
			removeCallbacksAndMessages(null);
			theRegisterNewUser.onRegisterResult(msg.what);
		}
	}

	/**
	 * Codes without a case, such as REG_VALIDATE_EMAIL_ERROR and REG_ADD_FAIL, only close the
	 * dialog.
	 */
	private final void onRegisterResult(int verifyState) {
		switch (verifyState) {

		case REG_VALIDATE_HOST_ERROR:// 连接异常
			Utils.showInfo(this,
					R.string.dialog_message_12);
			break;

		case REG_VALIDATE_USER_ERROR:// 用户名错误
			Utils.showInfo(this,
					R.string.dialog_message_10);
			break;

		case REG_VALIDATE_PHONE_ERROR:// 手机号错误
			Utils.showInfo(this,
					R.string.dialog_message_11);
			break;

		
		case REG_VALIDATE_VCODE_ERROR:// 短信发送失败请重新发送
			Utils.showInfo(this, R.string.dialog_message_7);
			break;
		case REG_VALIDATE_SUCCESS:// 校验成功
			mRegView1.setVisibility(View.GONE);
			mRegView2.setVisibility(View.VISIBLE);
			// 发送验证码后按钮倒计时的逻辑
			new LeadonCount(1 * 60 * 1000, 1000).start();
			break;
		case REG_ADD_SUCCESS:// 注册成功
			// On success the alert's button runs dialogClickListener, closing the socket and
			// leaving the screen.
			Utils.alert(RegisterNewUser.this, R.string.prompt,
					R.string.dialog_message_13, dialogClickListener);
			break;
		}
	}

	class LeadonCount extends CountDownTimer {

		public LeadonCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mRegetCheckCodeBtn.setEnabled(false);
			mRegetCheckCodeBtn
					.setBackgroundResource(R.drawable.btn_login);
			// The label shows whole seconds left, truncated: 45500 ms shows "45s", and the first
			// tick shows about 60.
			mRegetCheckCodeBtn.setText("重新获取验证码(" + millisUntilFinished
					/ 1000 + "s)");
		}

		@Override
		public void onFinish() {
			mRegetCheckCodeBtn.setEnabled(true);
			mRegetCheckCodeBtn
					.setBackgroundResource(R.drawable.common_btn_style);
			mRegetCheckCodeBtn
					.setText(R.string.rg_next_get_check_code);
		}
	}

	@Override
	public void getHCSResp(TranObject msg) {
		// The reply is parsed into a verify state, and the handler, created with the activity on
		// its main looper, acts on it on the UI thread.
		StructRegisterResp resp = new StructRegisterResp(msg.getBytes());
		mHandler.sendEmptyMessage(resp.getVerifyState());
	}

}
