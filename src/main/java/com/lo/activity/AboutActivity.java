/*
 * Shows a fixed "about" page. The header gets a back button and no right button, and the
 * background comes from a saved index. The text views are filled with the app version and string
 * resources. The back button finishes the activity, and after a client relogin only the header
 * title is set again.
 */
package com.lo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lo.app.AppConfig;
import com.lo.util.Constants;
import com.lo.util.Utils;

public class AboutActivity extends LeadonActivity implements View.OnClickListener {

	private TextView tv_about1,tv_about2,tv_about3,tv_about4,tv_about6;
	private TextView versionName;
	private LinearLayout aboutLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, and initView then initData run after it, so
		// every view is found before initData writes to it.
		setContentView(R.layout.about_layout);
		super.onCreate(savedInstanceState);
		initView();
		initData();
		
	}

	private void initView(){
		mHeadText.setText("关于我们");
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadLeft.setOnClickListener(this);
		mHeadRightBtn.setVisibility(View.GONE);
		
		versionName = (TextView) findViewById(R.id.versionName);
		tv_about1 = (TextView) findViewById(R.id.tv_about1);
		tv_about2 = (TextView) findViewById(R.id.tv_about2);
		tv_about3 = (TextView) findViewById(R.id.tv_about3);
		tv_about4 = (TextView) findViewById(R.id.tv_about4);
		tv_about6 = (TextView) findViewById(R.id.tv_about6);
		aboutLayout = (LinearLayout) findViewById(R.id.ll_aboutlayout);
		
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		// The saved background index selects an entry of Constants.resIds; an index outside that
		// array throws ArrayIndexOutOfBoundsException.
		aboutLayout.setBackgroundResource(Constants.resIds[bg_position]);
	}
	
	private void initData(){
		versionName.setText("v"+Utils.getVerName(this)+"版");
		// Each of the four paragraphs gets two leading tabs as an indent, while tv_about6 instead
		// joins two strings with a single tab between them.
		tv_about1.setText("\t\t"+getResources().getString(R.string.tv_about1));
		tv_about2.setText("\t\t"+getResources().getString(R.string.tv_about2));
		tv_about3.setText("\t\t"+getResources().getString(R.string.tv_about3));
		tv_about4.setText("\t\t"+getResources().getString(R.string.tv_about4));
		tv_about6.setText(getResources().getString(R.string.tv_about6)+"\t"+getResources().getString(R.string.tv_about7));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void uiClientRelogined() {
		mHeadText.setText("关于我们");
	}
}
