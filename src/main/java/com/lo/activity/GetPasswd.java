/*
 * Lets a user change a password. The three fields are checked for emptiness, a progress dialog
 * that can't be dismissed with the back key opens with a 10-second timeout, and a REG_CMD_CHPASSWD
 * request goes out through UserRegisterClient on a new thread. The reply comes back through
 * getHCSResp, whose first four bytes become an int and are sent to the handler as msg.what. The
 * handler closes the dialog and shows an alert for a wrong password or for success, or a toast
 * when the timeout fires. The timeout runnable shares that switch through HC_NOT_RESP_IN_10_S, and
 * dimissDialog cancels it.
 */
package com.lo.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo.app.AppConfig;
import com.lo.client.UserRegisterClient;
import com.lo.entity.TranObject;
import com.lo.entity.UserInfo;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;
import com.lo.util.Utils;
import com.lo.util.WeakReferenceHandler;
import com.lo.views.LeaProgressDialog;

public class GetPasswd extends Activity implements UserRegisterClient.UserRegInterface {

	private static final LOlogger mLogger = new LOlogger(GetPasswd.class);
	public static final int UPA_GET_VALIDATE_ERROR = 9;
	public static final int UPA_GET_VALIDATE_SUCCESS = 10;
	public static final int UPA_CHECK_VALIDATE_ERROR = 11;
	public static final int UPA_CHECK_VALIDATE_SUCCESS = 12;
	public static final int UPA_PASSWD_FAIL = 13;
	public static final int UPA_PASSWD_SUCCESS = 14;
	/**
	 * This code must differ from every response code the server sends, because both arrive as
	 * msg.what in the same switch.
	 */
	private static final int HC_NOT_RESP_IN_10_S = 1396316948;

	private ImageView GPL_showPasswd;
	private EditText GPL_oldUser, GPL_oldPasswd, GPL_newPasswd;

	private UserRegisterClient userRegClient;

	private GetPasswdHandler mHandler = new GetPasswdHandler(this);

	private LeaProgressDialog mProgressDialog;
	private RelativeLayout relativeLayout;

	private Runnable hcNotResp10SRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Runs 10 seconds after it is posted, unless dimissDialog removes it first.
			mHandler.sendEmptyMessage(HC_NOT_RESP_IN_10_S);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.getpasswd_layout);
		super.onCreate(savedInstanceState);
		// The client gets this activity as its UserRegInterface, so replies come back through
		// getHCSResp.
		userRegClient = new UserRegisterClient(this);
		initHeader();
		init();
	}

	private void initHeader() {
		Button mHeadLeft = (Button) findViewById(R.id.header_back);

		mHeadLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		Button mHeadRightBtn = (Button) findViewById(R.id.other);

		mHeadRightBtn.setVisibility(View.GONE);

		TextView mHeadText = (TextView) findViewById(R.id.header_title);
		mHeadText.setText("修改密码");
	}

	private void init() {
		relativeLayout = (RelativeLayout) findViewById(R.id.rl_getpasswd);
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		GPL_newPasswd = (EditText) findViewById(R.id.GPL_newPasswd);
		GPL_oldUser = (EditText) findViewById(R.id.GPL_oldUser);
		GPL_oldPasswd = (EditText) findViewById(R.id.GPL_oldPasswd);
		GPL_showPasswd = (ImageView) findViewById(R.id.GPL_showPasswd);
		GPL_newPasswd.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	public void togglePasswdSeeable(View v) {
		// Decides by comparing the icon's constant state with passwd_unsee. For example, while the
		// unsee icon is shown, a tap switches to the see icon and plain-text input, and the next
		// tap reverses it. Only the new-password field changes.
		if (GPL_showPasswd.getDrawable().getConstantState()
				.equals(getResources().getDrawable(R.drawable.passwd_unsee).getConstantState())) {
			GPL_showPasswd.setImageResource(R.drawable.passwd_see);
			GPL_newPasswd.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			GPL_showPasswd.setImageResource(R.drawable.passwd_unsee);
			GPL_newPasswd.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	public void changePasswdOnCommit(View v) {
		if (isAllInputIsOk()) {
			// The timeout is posted before the request thread starts, so a quick reply's
			// dimissDialog always finds the runnable to remove.
			start10sAutoCancelProgress();
			final UserInfo userInfo = new UserInfo();
			userInfo.setParentUserName(GPL_oldUser.getText().toString());
			userInfo.setParentPasswd(GPL_oldPasswd.getText().toString());
			userInfo.setParentNewPasswd(GPL_newPasswd.getText().toString());
			// 修改密码请求
			userInfo.setOperate(Constants.RegisterSubCMD.REG_CMD_CHPASSWD);
			// sendUserCmd runs on a new thread, so the UI thread does not wait on it.
			new Thread(new Runnable() {

				@Override
				public void run() {

					userRegClient.sendUserCmd(userInfo);

				}
			}).start();
		}
	}

	/**
	 * Stops at the first empty field, shows a toast for it and returns false. It only checks that
	 * each field is filled in.
	 */
	private boolean isAllInputIsOk() {
		boolean isInputOk = false;
		if (GPL_oldUser.getText().length() == 0) {
			Utils.showInfo(this, "请输入用户名");
		} else if (GPL_oldPasswd.getText().length() == 0) {
			Utils.showInfo(this, "请输入密码");
		} else if (GPL_newPasswd.getText().length() == 0) {
			Utils.showInfo(this, "请输入新的密码");
		} else {
			isInputOk = true;
		}
		return isInputOk;
	}

	private void start10sAutoCancelProgress() {
		if (mProgressDialog == null) {
			mProgressDialog = LeaProgressDialog.createDialog(this);
			mProgressDialog.setCancelable(false);// 表示用户不能通过按返回键取消
		}
		mProgressDialog.show();
		// Each commit posts the same Runnable instance again, and removeCallbacks in dimissDialog
		// drops every pending post of it.
		mHandler.postDelayed(hcNotResp10SRunnable, 10000);
	}

	/**
	 * Can be called when the dialog was never created or is already hidden; it still cancels the
	 * timeout.
	 */
	private final void dimissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mHandler.removeCallbacks(hcNotResp10SRunnable);
	}
	
	@Override
	public void onBackPressed() {
		// Stops the register client before closing, so no reply reaches the closed screen through
		// it.
		userRegClient.stopClient();
		finish();
	}

	@Override
	public void getHCSResp(TranObject msg) {
		// Reads four bytes from offset 0 as the response code. The byte order is whatever
		// NetDataTypeTransform uses.
		int respCode = NetDataTypeTransform.bytesToInt(msg.getBytes(), 0);
		mLogger.debug("msg resp = {}", respCode);
		// Posting through mHandler moves handling onto the thread that built the activity, away
		// from the thread that delivered the reply.
		mHandler.sendEmptyMessage(respCode);
	}

	static class GetPasswdHandler extends WeakReferenceHandler<GetPasswd> {

		public GetPasswdHandler(GetPasswd reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(final GetPasswd reference, Message msg) {
			mLogger.debug("msg.what = {}", msg.what);
			switch (msg.what) {
			// 修改密码失败
			case Constants.RegisterSubRespCode.REG_CODE_ERR_PASSWD_CHECK:
				reference.dimissDialog();
				// The button does nothing, so the user stays on the screen with the client still
				// running and can correct the password and try again.
				Utils.alert(reference, "密码错误", "请输入正确的密码后再尝试！",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				break;

			// 修改密码成功
			case Constants.RegisterSubRespCode.REG_CODE_OK:
				reference.dimissDialog();
				Utils.alert(reference, "修改密码成功", "请牢记您的新密码！",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The screen closes only after the user taps the alert, while the
								// client at 596 stops right away.
								reference.finish();
							}
						});
				reference.userRegClient.stopClient();
				break;
			case HC_NOT_RESP_IN_10_S:
				Utils.showInfo(reference, "操作超时，请重试。");
				// The client is not stopped here, so a late reply still comes through this switch;
				// a late REG_CODE_OK would still show the success alert.
				reference.dimissDialog();
				break;
			// Any other code is ignored, and the dialog stays open until the 10-second timeout
			// closes it.
			default:
				break;
			}
		}

	}
}
