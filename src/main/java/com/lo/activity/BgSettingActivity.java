/*
 * Lets the user pick the page background from a grid of thumbnails, one for each entry of
 * Constants.resIds. The grid position, the int kept by AppConfig and the broadcast's "position"
 * extra are all the same index. The order of resIds therefore ties all three together, and saved
 * values point at whatever sits at that index. On open, the saved index, if there is one, is
 * applied to this page too, so the page previews the current choice.
 */
package com.lo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lo.app.AppConfig;
import com.lo.util.Constants;
import com.lo.util.LOlogger;

/**
 * 背景设置：列出 Constants.resIds 中的背景，点选即保存到 AppConfig，并广播
 * "cn.abel.action.broadcast"（int "position"），让已打开的主页换上新背景。
 */
public class BgSettingActivity extends LeadonActivity implements View.OnClickListener {
	private static LOlogger mLogger = new LOlogger(BgSettingActivity.class);
	/**
	 * The page's root, repainted on each pick so that the choice shows here at once.
	 */
	private RelativeLayout relativeLayout;
	private GridView mGridView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, and the header fields mHeadLeft, mHeadText and
		// mHeadRightBtn are used only after that call.
		setContentView(R.layout.bg_seting_layout);
		super.onCreate(savedInstanceState);
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadLeft.setOnClickListener(this);
		mHeadText.setText("背景设置");
		mHeadRightBtn.setVisibility(View.GONE);

		relativeLayout = (RelativeLayout) findViewById(R.id.rl_bgSetting);
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		// -1 means no custom background. Any other value is an index into Constants.resIds.
		if (bg_position != -1) {
			relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		}

		mGridView = (GridView) findViewById(R.id.gridView);
		mGridView.setAdapter(new BgAdapter());
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mLogger.info("select background {}", position);
				// The index is saved before the broadcast goes out, so AppConfig already holds the
				// new value when the intent is sent.
				AppConfig.getAppConfig(BgSettingActivity.this).setLayoutBg(position);
				relativeLayout.setBackgroundResource(Constants.resIds[position]);
				// cn.abel.action.broadcast 要跟广播接收者中设置的要一致
				Intent intent = new Intent("cn.abel.action.broadcast");
				intent.putExtra("position", position);
				sendBroadcast(intent);
			}
		});
	}

	@Override
	public void uiClientRelogined() {
		mHeadText.setText("背景设置");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			finish();
			break;

		default:
			break;
		}
	}

	/** 每个背景一张缩略图 */
	class BgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Constants.resIds.length;
		}

		@Override
		public Integer getItem(int position) {
			return Constants.resIds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled ImageView keeps its scale type and size, so only a new one is set up;
			// every row gets its image below.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(BgSettingActivity.this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// 160 dp in pixels: at a density of 2.0 each row is 320 px high, and at 1.5 it is
				// 240 px.
				int height = (int) (160 * getResources().getDisplayMetrics().density);
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, height));
			}
			imageView.setImageResource(getItem(position));
			return imageView;
		}
	}
}
