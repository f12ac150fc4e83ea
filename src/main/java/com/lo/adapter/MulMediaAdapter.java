/*
 * Shows multimedia devices in the shared safe_item row layout, with a name, a location and an icon
 * per row. setData only swaps the list reference, so the caller has to call notifyDataSetChanged
 * for the list to redraw. Rows reuse a ViewHolder kept in the recycled view's tag.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.devices.AbstractDevice;

import java.util.List;

public class MulMediaAdapter extends BaseAdapter {
	private List<AbstractDevice> mDeviceMulMedias;
	private Context context;

	public MulMediaAdapter(Context context,
			List<AbstractDevice> mDeviceMulMedias) {
		this.context = context;
		this.mDeviceMulMedias = mDeviceMulMedias;
	}

	// 设置要显示的数据
	public void setData(List<AbstractDevice> list) {
		// Replaces the reference without copying the list or notifying observers.
		mDeviceMulMedias = list;
	}

	@Override
	public int getCount() {
		return mDeviceMulMedias.size();
	}

	@Override
	public AbstractDevice getItem(int position) {
		return mDeviceMulMedias.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		AbstractDevice device = getItem(position);

		if (convertView == null) {
			convertView = View.inflate(context, R.layout.safe_item, null);
			holder = new ViewHolder();
			holder.deviceIcon = (ImageView) convertView
					.findViewById(R.id.iv_safetydevice_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.tv_safetydevice_name);
			holder.location = (TextView) convertView
					.findViewById(R.id.tv_safetydevice_lcation);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String name = device.getDeviceName();
		holder.name.setText(name);
		String location = device.getLocation();
		holder.location.setText(location);

		// Only type 13 sets an icon; for any other type the icon view is not touched and keeps the
		// image it already had, which may come from a recycled row.
		switch (device.getDeviceType()) {
		case 13:
			holder.deviceIcon.setImageResource(R.drawable.watch_tv);
			break;
		default:
			break;
		}
		return convertView;

	}

	/**
	 * Cached in the row's tag so that getView does not repeat findViewById on reused rows.
	 */
	static class ViewHolder {
		ImageView deviceIcon;
		TextView name;
		ImageView image_add_device;
		TextView location;
	}
}
