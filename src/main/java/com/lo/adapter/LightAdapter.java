/*
 * Lists switch lights with an on/off switch icon, the name and the location text. The first call
 * for a row inflates the layout and stores its views in a ViewHolder tag. Later calls take the
 * views back from the tag and overwrite all three from the light at that position.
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

public class LightAdapter extends BaseAdapter {
	List<DevSwitchLight> lights;
	Context context;
	public LightAdapter(Context c, List<DevSwitchLight> lights){
		this.context=c;
		this.lights=lights;
	}

	/**
	 * Replaces the list reference without notifying; the caller must call notifyDataSetChanged for
	 * the list to redraw.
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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		DevSwitchLight sl = getItem(position);
		if(convertView == null){
			vh = new ViewHolder();
			convertView = View.inflate(context, R.layout.light_item_layout, null);
			vh.imageView = (ImageView) convertView.findViewById(R.id.light_switch_icon);
			vh.name = (TextView) convertView.findViewById(R.id.light_switch_name);
			vh.location = (TextView) convertView.findViewById(R.id.light_switch_loaction);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}

		// A power state of 0 picks the off icon and any other value the on icon.
		if (sl.getPowerState() == 0) {
			vh.imageView.setImageResource(R.drawable.light_switch_off);
		} else {
			vh.imageView.setImageResource(R.drawable.light_switch_on);
		}

		vh.name.setText((sl.getDeviceName()));
		vh.location.setText(sl.getLocation());

		return convertView;
	}

	class ViewHolder{
		TextView name,location;
		ImageView imageView;
	}
}
