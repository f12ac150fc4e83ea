/*
 * Lists switch lights with a power icon, an offline marker and the device name. A row is inflated
 * once and its views are kept in a ViewHolder tag. Each bind sets every view from the light at
 * that position, so a recycled row keeps nothing from the light it showed before.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.devices.DevSwitchLight;

import java.util.List;

public class ItemLightAdapter extends BaseAdapter {
	List<DevSwitchLight> lights;
	Context context;
	public ItemLightAdapter(Context c,List<DevSwitchLight> lights){
		this.context=c;
		this.lights=lights;
	}
	/**
	 * Swaps the reference only; call notifyDataSetChanged afterwards so the list redraws.
	 */
	public void setData(List<DevSwitchLight> _lights){
		this.lights=_lights;
	}
	@Override
	public int getCount() {
		return lights.size();
	}

	@Override
	public DevSwitchLight getItem(int position) {
		return lights.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DevSwitchLight light = getItem(position);
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.light_item_select_layout, null);
			vh = new ViewHolder();
			vh.imageView = (ImageView) convertView.findViewById(R.id.image_power);
			vh.offlineIcon = (ImageView) convertView.findViewById(R.id.light_offline);
			vh.name = (TextView) convertView.findViewById(R.id.tv_power_name);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// A power state of 0 shows the dark icon; any other value, not just 1, shows the lit icon.
		if (light.getPowerState() == 0) {
			vh.imageView.setImageResource(R.drawable.power_dark);
		} else {
			vh.imageView.setImageResource(R.drawable.power_light);
		}
		// online state 2 means offline
		if(light.getOnlineState()==DevSwitchLight.DevOnlineState.STATE_OFFLINE){
			vh.offlineIcon.setVisibility(View.VISIBLE);
		}else {
			vh.offlineIcon.setVisibility(View.GONE);
		}

		
		vh.name.setText(light.getDeviceName());
		return convertView;
	}

	
	
	class ViewHolder{
		ImageView imageView,offlineIcon;
		TextView name;
	}
}
