/*
 * Lets the user pick a weather city. mAllCities is the full list from CityDB, and mShownCities is
 * the filtered list that CityAdapter shows. Every edit of the search box rebuilds mShownCities
 * from mAllCities and refreshes the list. A tap returns the City at that row of the filtered list,
 * so positions always refer to what is on screen.
 */
package com.lo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lo.app.LeadonApplication;
import com.lo.entity.City;
import com.lo.util.LOlogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择：列出 CityDB 中的全部城市，搜索框按名称过滤。点选的城市以 RESULT_OK 返回，
 * 放在 Serializable 的 "city" 中；返回键不带结果退出。
 */
public class SelectCityActivity extends Activity implements View.OnClickListener {
	private static LOlogger mLogger = new LOlogger(SelectCityActivity.class);
	private Button mBackBtn;
	private Button mOtherButton;
	private TextView mTitleText;
	private EditText mSearchEdit;
	private ListView mCityListView;
	/**
	 * This is the list CityDB itself holds, because getAllCity returns its own list, so it is only
	 * read here and never changed.
	 */
	private List<City> mAllCities;
	/**
	 * Filled by filter and read by CityAdapter; it is kept apart from mAllCities so that clearing
	 * it leaves the city store untouched.
	 */
	private List<City> mShownCities = new ArrayList<City>();
	private CityAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_select_city_layout);
		//头部
		mTitleText = (TextView) findViewById(R.id.header_title);
		mTitleText.setText("选择城市");
		mBackBtn = (Button) findViewById(R.id.header_back);
		mOtherButton = (Button) findViewById(R.id.other);
		mBackBtn.setVisibility(View.VISIBLE);
		mOtherButton.setVisibility(View.GONE);
		mBackBtn.setOnClickListener(this);

		// getCityDB is synchronized with the load started in LeadonApplication.onCreate, so this
		// call may wait until the cities have been read.
		mAllCities = ((LeadonApplication) getApplication()).getCityDB().getAllCity();
		mShownCities.addAll(mAllCities);
		mAdapter = new CityAdapter();
		mCityListView = (ListView) findViewById(R.id.citys_list);
		mCityListView.setAdapter(mAdapter);
		mCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the adapter, so after filtering, a tap on row 0 returns the
				// first match, not the first city.
				City city = mAdapter.getItem(position);
				mLogger.info("select city {}", city.getCity());
				Intent data = new Intent();
				data.putExtra("city", city);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		mSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed, so " 深 " filters like "深", and a box of only spaces shows
				// every city.
				filter(s.toString().trim());
			}
		});
	}

	/** 只保留名称中含有 key 的城市，key 为空时显示全部 */
	private void filter(String key) {
		mShownCities.clear();
		for (City city : mAllCities) {
			// A plain substring test; String.contains("") is true, which is how an empty key keeps
			// every city. For example, the key "州" keeps both "广州" and "杭州".
			if (city.getCity().contains(key)) {
				mShownCities.add(city);
			}
		}
		mAdapter.notifyDataSetChanged();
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

	class CityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mShownCities.size();
		}

		@Override
		public City getItem(int position) {
			return mShownCities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView cityName;
			if (convertView == null) {
				// On a row's first use, its name TextView is stored in the tag so that later binds
				// of the recycled row skip findViewById.
				convertView = View.inflate(SelectCityActivity.this, R.layout.select_city_item, null);
				cityName = (TextView) convertView.findViewById(R.id.column_title);
				convertView.setTag(cityName);
			} else {
				cityName = (TextView) convertView.getTag();
			}
			cityName.setText(getItem(position).getCity());
			return convertView;
		}
	}
}
