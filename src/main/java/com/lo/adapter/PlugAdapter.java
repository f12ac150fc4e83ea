/*
 * Lists smart plugs with an on or off image, a name, a location, the power and two consumption
 * readings. Rows come from plug_item_layout, with a ViewHolder kept in the view tag. setData swaps
 * the backing list without notifying, so callers have to trigger the redraw themselves.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.devices.DevPlug;

import java.util.List;

public class PlugAdapter extends BaseAdapter {

	List<DevPlug> plugs;
	Context context;

	public PlugAdapter(Context context, List<DevPlug> plugs) {
		this.context = context;
		this.plugs = plugs;
	}

	public void setData(List<DevPlug> plugs) {
		this.plugs = plugs;
	}

	@Override
	public int getCount() {
		return plugs.size();
	}

	@Override
	public DevPlug getItem(int position) {
		return plugs.get(position);
	}

	@Override
	public long getItemId(int id) {
		// The position doubles as the id, so ids change whenever the list order changes.
		return id;
	}

	class ViewHolder {
		ImageView imageView;
		TextView name;
		TextView location;
		// 功率
		TextView power;
		// 总用电量
		TextView totleUsage;
		// 实时用电量
		TextView usage;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		DevPlug device = getItem(position);
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.plug_item_layout, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_plug);
			holder.name = (TextView) convertView.findViewById(R.id.tv_plug_name);
			holder.location = (TextView) convertView
					.findViewById(R.id.tv_plug_location);
			holder.power = (TextView) convertView.findViewById(R.id.tv_plug_power);
			holder.totleUsage = (TextView) convertView
					.findViewById(R.id.tv_plug_total_powerconsumption);
			holder.usage = (TextView) convertView
					.findViewById(R.id.tv_plug_powerconsumption);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		
		// Plug state 0 shows the off image; any other value, not only 1, shows the on image.
		if (device.getPlugState() == 0) {
			holder.imageView.setImageResource(R.drawable.plug_imabtn_off);

		} else {
			holder.imageView.setImageResource(R.drawable.plug_imabtn_on);
		}
		holder.name.setText(device.getDeviceName());
		holder.location.setText(device.getLocation());
		// Each value is printed with String.valueOf and then a unit suffix; a power of 60 shows as
		// 60瓦.
		holder.power
				.setText(new StringBuilder(String.valueOf(device.getPower())).append("瓦").toString());
		// Both consumption figures carry the kilowatt-hour suffix 度, the total from
		// getTotleElecQuantity and the current reading from getElecQuantity.
		holder.totleUsage.setText(new StringBuilder(String.valueOf(device.getTotleElecQuantity()))
				.append("度").toString());
		holder.usage.setText(new StringBuilder(String.valueOf(device.getElecQuantity())).append(
				"度").toString());

		return convertView;
	}


}
