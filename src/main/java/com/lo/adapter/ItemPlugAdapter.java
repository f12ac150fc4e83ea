/*
 * Lists plugs with an on/off icon, an offline marker and the device name, reusing the light
 * selection row layout and its view ids. Rows are inflated once, their views are kept in a
 * ViewHolder tag, and every view is rebound on each call.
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

public class ItemPlugAdapter extends BaseAdapter {
	List<DevPlug> plugs;
	Context context;
	public ItemPlugAdapter(Context c,List<DevPlug> plugs){
		this.context=c;
		this.plugs=plugs;
	}
	/**
	 * Swaps the reference only; call notifyDataSetChanged afterwards so the list redraws.
	 */
	public void setData(List<DevPlug> _plugs){
		this.plugs=_plugs;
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
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DevPlug plug = getItem(position);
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
		// A plug state of 0 shows the off icon; any other value shows the on icon.
		if (plug.getPlugState() == 0) {
			vh.imageView.setImageResource(R.drawable.plug_imabtn_off);
		} else {
			vh.imageView.setImageResource(R.drawable.plug_imabtn_on);
		}
		// online state 2 means offline
		if(plug.getOnlineState()==DevPlug.DevOnlineState.STATE_OFFLINE){
			vh.offlineIcon.setVisibility(View.VISIBLE);
		}else {
			// Hiding the marker in the online case clears it from a recycled row that last showed
			// an offline plug.
			vh.offlineIcon.setVisibility(View.GONE);
		}
		vh.name.setText(plug.getDeviceName());
		return convertView;
	}

	class ViewHolder{
		ImageView imageView,offlineIcon;
		TextView name;
	}
}
