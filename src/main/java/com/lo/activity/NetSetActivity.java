/*
 * Lets the user edit a server host and port that its caller passes in, and returns the edited
 * values as an activity result. onCreate reads both values from the launching intent's extras,
 * fills the two text fields and applies the saved background choice. Tapping save runs check().
 * check() either sets RESULT_OK with an intent that carries the same two keys and closes the
 * screen, or shows an alert and leaves the screen open. Any finger lift on the screen hides the
 * soft keyboard.
 */
package com.lo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo.app.AppConfig;
import com.lo.util.Constants;
import com.lo.util.Utils;

public class NetSetActivity extends Activity implements View.OnClickListener {
	private Button mBackBtn;
	private Button mOtherButton;
	private Button mSaveBtn;
	private TextView mTitleText;
	private EditText mIPEdit;
	private EditText mPortEdit;
	private InputMethodManager imm;
	/**
	 * The same keys are used for the incoming extras and for the outgoing result, so the caller
	 * reads back values under the keys it sent them with.
	 */
	public static final String USER_HOST_KEY_STRING = "NetSetActivity.USER_HOST";
	public static final String USER_PORT_KEY_STRING = "NetSetActivity.USER_PORT";
	
	
	private static final int PORT_MIN = 1;
	private static final int PORT_MAX = 65535;
	private RelativeLayout relativeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ip_set_layout);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);//输入法控制句柄
		// getExtras() must not be null and both keys must be present; the port extra is unboxed
		// from an Integer, so a missing port would throw here.
		String hostString = (String) getIntent().getExtras().get(USER_HOST_KEY_STRING);
		int port = (Integer)getIntent().getExtras().get(USER_PORT_KEY_STRING);
		
		relativeLayout = (RelativeLayout)findViewById(R.id.rl_ipsetting);
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		// -1 means no background has been chosen; any other value is used as an index into
		// Constants.resIds.
		if(bg_position!=-1){
			relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		}
		
		mTitleText = (TextView) findViewById(R.id.header_title);
		mTitleText.setText(R.string.set_title_string);
		
		mSaveBtn = (Button) findViewById(R.id.btn_set_save);
		mSaveBtn.setOnClickListener(this);
		mSaveBtn.requestFocus();//获取焦点
		//头部
		mBackBtn = (Button) findViewById(R.id.header_back);
		mOtherButton = (Button)findViewById(R.id.other);
		mBackBtn.setVisibility(View.VISIBLE);
		mOtherButton.setVisibility(View.GONE);
		mBackBtn.setOnClickListener(this);
		mIPEdit = (EditText) findViewById(R.id.edit_set_ip);
		mIPEdit.setText(hostString);
	    
		mPortEdit = (EditText) findViewById(R.id.edit_set_port);
		// A port of -1 leaves the field blank rather than showing "-1".
		if (port != -1) {
			mPortEdit.setText(String.valueOf(port));
		}		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			finish();
			break;

		case R.id.btn_set_save:
			check();
			break;
		default:
			break;
		}
	}
	/**
	 * Checks run in order: an empty host or port shows message 0; a port that does not parse, such
	 * as "80a", shows message 1; a parsed port outside 1..65535, such as 0 or 70000, also shows
	 * message 1. The host is only checked for being non-empty.
	 */
	void check() {
		String loginHost = mIPEdit.getText().toString();
		String loginPortString = mPortEdit.getText().toString();
		if (!TextUtils.isEmpty(loginHost) && !TextUtils.isEmpty(loginPortString)) {
			int port;
			try {
				port = Integer.parseInt(loginPortString);
			} catch (NumberFormatException e) {
				Utils.alert(NetSetActivity.this, R.string.dialog_prompt, R.string.dialog_message_1, null);
				return;
			}
			if (port >= PORT_MIN && port <= PORT_MAX) {
				Intent data = new Intent();
				data.putExtra(USER_HOST_KEY_STRING, loginHost);
				data.putExtra(USER_PORT_KEY_STRING, port);
				setResult(RESULT_OK, data);
				finish();
			} else {
				Utils.alert(NetSetActivity.this, R.string.dialog_prompt, R.string.dialog_message_1, null);
			}
			
		}else {
			Utils.alert(NetSetActivity.this, R.string.dialog_prompt, R.string.dialog_message_0, null);
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs on every ACTION_UP before the event is passed on, so taps still reach the views
		// underneath.
		if(MotionEvent.ACTION_UP==ev.getAction())
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);//强制隐藏键盘
		return super.dispatchTouchEvent(ev);
		
	}
}
