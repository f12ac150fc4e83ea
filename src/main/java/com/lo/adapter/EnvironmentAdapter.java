/*
 * Binds sensor-style devices to list rows showing a shortened name, a shortened location and an
 * icon that depends on the device type. For light sensors the power state is read as a brightness
 * level from 0 to 7, and that level sets both the icon and a label appended to the location. Rows
 * are recycled through a ViewHolder kept in each view's tag, and setData only swaps the list
 * reference.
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

/**
 * 适用安防和环境
 */
public class EnvironmentAdapter extends BaseAdapter {
    private Context context;
    private List<AbstractDevice> devices;

    public EnvironmentAdapter(Context context, List<AbstractDevice> devices){
        this.context = context;
        this.devices = devices;
    }

    public void setData(List<AbstractDevice> devices){this.devices = devices;}
    public List<AbstractDevice> getData(){return this.devices;}
    @Override
    public int getCount() {
        return this.devices.size();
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
        ViewHolder holder;
        // The holder is built only for a freshly inflated row. Recycled rows reuse the views
        // cached in their tag.
        if(convertView==null){
            convertView = View.inflate(context, R.layout.safe_item, null);
            holder = new ViewHolder();
            holder.deviceIcon = (ImageView) convertView.findViewById(R.id.iv_safetydevice_icon);
            holder.name = (TextView) convertView.findViewById(R.id.tv_safetydevice_name);
            holder.location = (TextView) convertView.findViewById(R.id.tv_safetydevice_lcation);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        AbstractDevice device = getItem(position);
        String deviceName = device.getDeviceName();
        String deviceLocation = device.getLocation();

        // A location longer than four characters keeps its first four characters plus an ellipsis,
        // so "Living Room" becomes "Livi...". A location of exactly four characters is shown
        // whole. This shortened form is the one combined with the level label below.
        String devicelocation2 = deviceLocation;
        if(deviceLocation.length()>4){
            devicelocation2 = deviceLocation.substring(0,4)+"...";
        }


        // Names are cut the same way, with the same four-character limit.
        if(deviceName.length()>4){
            holder.name.setText(deviceName.substring(0, 4)+"...");
        }else{
            holder.name.setText(deviceName);
        }


        // 57: light sensor, the power state holds the light level
        if(device.getDeviceType() == 57){
            // Levels run from 0 (没有光) to 7 (非常强). For example, state 3 with location "Bedroom"
            // shows "Bedr...(中等弱)". A value outside 0 to 7 matches no branch, so neither the icon
            // nor the location text is set in that case.
            if(device.getPowerState() == 0){
                holder.deviceIcon.setImageResource(R.drawable.light_sensorsr_no_light);
                holder.location.setText(devicelocation2+"(没有光)");
            }else if(device.getPowerState() == 1){
                holder.deviceIcon.setImageResource(R.drawable.light_sensorsr_very_weak);
                holder.location.setText(devicelocation2+"(非常弱)");
            }else if(device.getPowerState() == 2){
                holder.deviceIcon.setImageResource(R.drawable.light_sensorsr_weak);
                holder.location.setText(devicelocation2+"(弱)");
            }else if(device.getPowerState() == 3){
                holder.deviceIcon.setImageResource(R.drawable.light_sensorsr_mid_weak);
                holder.location.setText(devicelocation2+"(中等弱)");
            }else if(device.getPowerState() == 4){
                holder.deviceIcon.setImageResource(R.drawable.light_sensorsr_mid);
                holder.location.setText(devicelocation2+"(中等)");
            }else if(device.getPowerState() == 5){
                holder.deviceIcon.setImageResource(R.drawable.light_sensorsr_mid_strong);
                holder.location.setText(devicelocation2+"(中等强)");
            }else if(device.getPowerState() == 6){
                holder.deviceIcon.setImageResource(R.drawable.light_sensorsr_strong);
                holder.location.setText(devicelocation2+"(强)");
            }else if(device.getPowerState() == 7){
                holder.deviceIcon.setImageResource(R.drawable.light_sensorsr_very_strong);
                holder.location.setText(devicelocation2+"(非常强)");
            }

        }else if(device.getDeviceType() == 53){
            holder.deviceIcon.setImageResource(R.drawable.condition_bg);
            holder.location.setText(devicelocation2);
        }

        return convertView;
    }

    static class ViewHolder{
        ImageView deviceIcon;
        TextView name;
        TextView location;
    }
}
