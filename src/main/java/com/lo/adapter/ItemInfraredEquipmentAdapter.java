/*
 * Lists UIPhase entries, each row showing the entry's name and a text label chosen from its device
 * type. getView inflates a row only when none is recycled and caches its views in a ViewHolder
 * tag, then rebinds the name and label for the current position.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.entity.UIPhase;

import java.util.List;

public class ItemInfraredEquipmentAdapter extends BaseAdapter {

	List<UIPhase> infraredEquipments;

	Context context;

	public ItemInfraredEquipmentAdapter(Context context, List<UIPhase> infraredEquipments) {
		this.context = context;
		this.infraredEquipments = infraredEquipments;
	}

	/**
	 * Only swaps the list reference; the list view redraws from the new data once the caller calls
	 * notifyDataSetChanged.
	 */
	public void setData(List<UIPhase> _data) {
		this.infraredEquipments = _data;
	}

	@Override
	public int getCount() {
		return infraredEquipments.size();
	}

	@Override
	public UIPhase getItem(int position) {
		return infraredEquipments.get(position);
	}

	@Override
	public long getItemId(int id) {
		// The row position doubles as the id, so an id follows the position rather than the entry
		// when the list changes.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		UIPhase uiPhase = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.add_infrared_equipmentlist_item, null);
			viewHolder = new ViewHolder();
			viewHolder.iv_del_infraredevice = (ImageView) convertView
					.findViewById(R.id.image_power);
			viewHolder.tv_addinfraredvice_name = (TextView) convertView
					.findViewById(R.id.tv_addinfraredvice_name);
			viewHolder.tv_infrared_type_name = (TextView) convertView
					.findViewById(R.id.tv_infrared_type_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tv_addinfraredvice_name.setText(uiPhase.getName());
		int type = uiPhase.getDevType();

		// Only types 53 and 13 get a label; any other type shows none, as the layout starts.
		if (type == 53) {
			viewHolder.tv_infrared_type_name.setText("空调");
		} else if (type == 13) {
			viewHolder.tv_infrared_type_name.setText("电视机");
		} else {
			// The empty label matters for recycled rows, which would otherwise keep the label of
			// the entry they last showed.
			viewHolder.tv_infrared_type_name.setText("");
		}
		return convertView;
	}

	class ViewHolder {

		ImageView iv_del_infraredevice;
		TextView tv_addinfraredvice_name;
		TextView tv_infrared_type_name;
	}

}
