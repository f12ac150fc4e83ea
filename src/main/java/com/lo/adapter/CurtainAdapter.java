/*
 * Binds a list of curtain devices to list rows, each showing the device name, its location and an
 * icon chosen from its device type and power state. setData only swaps the list reference, so
 * refreshing the visible rows is left to the caller. Rows are recycled through a ViewHolder kept
 * in each row's tag.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.devices.DeviceCurtain;

import java.util.List;

public class CurtainAdapter extends BaseAdapter {
    private Context context;
    private List<DeviceCurtain> curtains;

    public CurtainAdapter(Context context, List<DeviceCurtain> curtains){
        this.context = context;
        this.curtains = curtains;
    }
    public void setData(List<DeviceCurtain> curtains){this.curtains = curtains;}
    public List<DeviceCurtain> getData(){return this.curtains;}
    @Override
    public int getCount() {
        return this.curtains.size();
    }

    @Override
    public DeviceCurtain getItem(int position) {
        return this.curtains.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered. Its child views are looked up
        // once and cached in a ViewHolder stored as the tag, so later calls skip findViewById.
        if(convertView==null){
            convertView = View.inflate(context, R.layout.curtain_item_layout, null);
            holder = new ViewHolder();
            holder.curtainIcon = (ImageView) convertView.findViewById(R.id.curtain_adapter_item_icon_iv);
            holder.name = (TextView) convertView.findViewById(R.id.curtain_adapter_item_name_tv);
            holder.location = (TextView) convertView.findViewById(R.id.curtain_adapter_item_loaction_tv);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        DeviceCurtain curtain = getItem(position);
        holder.name.setText(curtain.getDeviceName());
        holder.location.setText(curtain.getLocation());

        // 32: shade curtain, 36: pull curtain
        if(curtain.getDeviceType() == 32){
            // Power state 0 picks the closed icon, and any other value, not only 1, picks the open
            // one.
            if(curtain.getPowerState() == 0){
                holder.curtainIcon.setImageResource(R.drawable.curtain_shade_icon_new);
            }else{
                holder.curtainIcon.setImageResource(R.drawable.curtain_shade_icon_new_open);
            }
        }else if(curtain.getDeviceType() == 36){
            if(curtain.getPowerState() == 0){
                holder.curtainIcon.setImageResource(R.drawable.curtain_pull_icon_new);
            }else{
                holder.curtainIcon.setImageResource(R.drawable.curtain_pull_icon_new_open);
            }
        }

        return convertView;
    }

    /**
     * Caches the three child views of one row and stays in that row's tag for the row's whole
     * life.
     */
    static class ViewHolder{
        ImageView curtainIcon;
        TextView name;
        TextView location;
    }
}
