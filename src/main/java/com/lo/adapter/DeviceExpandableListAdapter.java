/*
 * Groups the devices held in DatabaseUITree into labelled categories for an expandable list. Each
 * group pairs one category label with the device list found for a fixed set of type codes.
 * reflashDeviceList rebuilds two parallel lists, so the label at group index i always matches the
 * device list at index i. Group and child rows are inflated anew on every call. Each child shows
 * the device name and the name of its parent phase.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.db.DatabaseUITree;
import com.lo.entity.UIPhase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeviceExpandableListAdapter extends BaseExpandableListAdapter{

    /**
     * Parallel to deviceList: the label at index i names the devices at index i. Both lists are
     * cleared and filled together.
     */
    List<String> deviceTypeStrings ;
    List<List<UIPhase>> deviceList;
    LayoutInflater mLayoutInflater;
    boolean isEditing;

    public DeviceExpandableListAdapter(Context ctx){
        deviceTypeStrings = new LinkedList<String>();
        deviceList = new ArrayList<List<UIPhase>>();
        isEditing = false;
        mLayoutInflater = LayoutInflater.from(ctx);

        reflashDeviceList();

    }

    /**
     * Clears and refills both lists. A category whose query finds no devices gets no group, so
     * later groups move up. For example, if lights and security devices exist but no curtains, the
     * security group sits at index 1 instead of 2.
     */
    public void reflashDeviceList(){
        deviceList.clear();
        deviceTypeStrings.clear();

        List<UIPhase> lightList = DatabaseUITree.getInstance().findDevicesByTypes(61);
        List<UIPhase> curtainList = DatabaseUITree.getInstance().findDevicesByTypes(32, 36);
        List<UIPhase> safeDeviceList = DatabaseUITree.getInstance().findDevicesByTypes
                (73, 72, 76, 74, 77, 78, 79, 101, 102, 103, 75);
        List<UIPhase> infraredDeviceList = DatabaseUITree.getInstance().findDevicesByTypes(83);
        // A category is added only when its list is non-empty, so an empty database yields zero
        // groups.
        if(lightList.size()!=0){
            deviceTypeStrings.add("照明");
            deviceList.add(lightList);
        }
        if(curtainList.size()!=0){
            deviceTypeStrings.add("窗帘");
            deviceList.add(curtainList);
        }
        if(safeDeviceList.size() != 0){
            deviceTypeStrings.add("安防");
            deviceList.add(safeDeviceList);
        }

        if(infraredDeviceList.size() != 0){
            deviceTypeStrings.add("红外");
            deviceList.add(infraredDeviceList);
        }
    }

    public void setEditState(boolean state){
        this.isEditing = state;
    }

    @Override
    public int getGroupCount() {
        return deviceList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return deviceList.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return deviceTypeStrings.get(groupPosition);
    }

    @Override
    public UIPhase getChild(int groupPosition, int childPosition) {
        return deviceList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.parentdevicelist_item, null);

        TextView textParent = (TextView) view.findViewById(R.id.tv_device_type_name);
        textParent.setText( getGroup(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.childdevicelist_item, null);
        TextView deviceName = (TextView) view.findViewById(R.id.tv_child_device_name);
        TextView loactionName = (TextView) view.findViewById(R.id.tv_child_device_location);

        deviceName.setText(getChild(groupPosition, childPosition).getName());

        // The location column is the parent phase's name, so every child here must have a non-null
        // parent or this call throws.
        loactionName.setText(getChild(groupPosition, childPosition).getParentUIPhase().getName());

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
