/*
 * Lists security devices in safe_item rows and picks each row's icon by device type. For some
 * types the icon also depends on the power state. setData swaps the list, and getData returns that
 * same reference, so edits made through either one appear once the caller notifies the adapter.
 * Rows reuse a ViewHolder kept in the view tag.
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

public class SafeAdapter extends BaseAdapter {

	private List<AbstractDevice> devices;
	private Context context;

	public SafeAdapter(Context context, List<AbstractDevice> devices) {
		this.context = context;
		this.devices = devices;
	}

	public void setData(List<AbstractDevice> list) {
		devices = list;
	}

	/**
	 * Returns the live list rather than a copy, so changing it changes what the adapter shows.
	 */
	public List<AbstractDevice> getData() {
		return devices;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public AbstractDevice getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		ViewHolder holder = null;
		
		
		if (convertView == null ) {	
			convertView = View.inflate(context, R.layout.safe_item, null);
			holder = new ViewHolder();
			holder.deviceIcon = (ImageView) convertView.findViewById(R.id.iv_safetydevice_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_safetydevice_name);
			holder.location = (TextView) convertView
					.findViewById(R.id.tv_safetydevice_lcation);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		AbstractDevice d = getItem(position);
		
		String name = d.getDeviceName();
		holder.name.setText(name);
		String location = d.getLocation();
		holder.location.setText(location);
		
		// Sensors show a response icon when their power state is not 0
		switch (d.getDeviceType()) {
		// Types without a case show no icon, as a fresh row does. Types 74 and 75 share the valve
		// icon, and types 77 and 103 share the gas detector icons.
		case 72:
			// Types 72 to 76 use a fixed icon whatever their power state; only the sensor cases
			// further down check getPowerState.
			holder.deviceIcon.setImageResource(R.drawable.doorlock_icon);
			break;
		case 73:
			holder.deviceIcon.setImageResource(R.drawable.central_alarm_icon);
			break;
		case 74:
			holder.deviceIcon.setImageResource(R.drawable.water_valve_icon);
			break;
		case 75:
			holder.deviceIcon.setImageResource(R.drawable.water_valve_icon);
			break;
		case 76:
			holder.deviceIcon.setImageResource(R.drawable.im_montor);
			break;
		case 78:
			if (d.getPowerState() == 0 ) {
				holder.deviceIcon.setImageResource(R.drawable.smokedetector_icon);
			} else {
				holder.deviceIcon.setImageResource(R.drawable.smokedetector_response_icon);
			}
			break;
		case 77:
			if (d.getPowerState() == 0 ) {
				holder.deviceIcon.setImageResource(R.drawable.gasdetector_icon);
			} else {
				holder.deviceIcon.setImageResource(R.drawable.gasdetector_response_icon);
			}
			break;
		case 79:
			if (d.getPowerState() == 0 ) {
				holder.deviceIcon.setImageResource(R.drawable.infrared_sensor_icon);
			} else {
				holder.deviceIcon.setImageResource(R.drawable.infrared_sensor_response_icon);
			}
			break;
		case 103:
			if (d.getPowerState() == 0 ) {
				holder.deviceIcon.setImageResource(R.drawable.gasdetector_icon);
			} else {
				holder.deviceIcon.setImageResource(R.drawable.gasdetector_response_icon);
			}
			break;
		// Cases match by value, so listing 78 before 77 or 103 before 102 does not change which
		// branch runs.
		case 102:
			if (d.getPowerState() == 0 ) {
				holder.deviceIcon.setImageResource(R.drawable.fire_sensor_icon);
			} else {
				holder.deviceIcon.setImageResource(R.drawable.fire_sensor_response_icon);
			}
			break;
		case 101:
			if (d.getPowerState() == 0 ) {
				holder.deviceIcon.setImageResource(R.drawable.water_sensor_icon);
			} else {
				holder.deviceIcon.setImageResource(R.drawable.water_sensor_response_icon);
			}
			break;
		
		default:
			// Rows are recycled, so clearing the image here stops an unknown type from showing the
			// icon of the device the row held before.
			holder.deviceIcon.setImageDrawable(null);
			break;
		}
		
		return convertView;
	}

	/**
	 * Cached in the row's tag so that reused rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView deviceIcon;
		TextView name;
		ImageView image_add_device;
		TextView location;
	}

}
