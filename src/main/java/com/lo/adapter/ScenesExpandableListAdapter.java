/*
 * Edits which devices a scene acts on, shown grouped by room in an expandable list. The
 * constructor groups the given devices under DatabaseUITree's rooms once, so later changes to
 * devices or rooms are not picked up. Each child row has a checkbox that adds or removes the
 * device's action in the shared SingleScenes object. It also has a slide switch that turns its
 * position into a parameter byte by device type and sends the change through the Client singleton.
 * Group and child views are inflated fresh on every call.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.client.Client;
import com.lo.db.DatabaseUITree;
import com.lo.entity.UIPhase;
import com.lo.scenes.SingleScenes;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.views.LeaSlipSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScenesExpandableListAdapter extends BaseExpandableListAdapter {

	private static final LOlogger mLogger = new LOlogger(ScenesExpandableListAdapter.class);
	
	/**
	 * Lookups use the same room instances that notEmptyRooms holds, so they succeed even when
	 * UIPhase relies on identity equality.
	 */
	private Map<UIPhase, List<UIPhase>> devicesInRoomsMap = new HashMap<UIPhase, List<UIPhase>>();
	/**
	 * Group order follows DatabaseUITree.getRooms(), and group positions index this list.
	 */
	private List<UIPhase> notEmptyRooms = new ArrayList<UIPhase>();
	private SingleScenes mScenes;
	private LayoutInflater mlayoutInflater;

	public ScenesExpandableListAdapter(List<UIPhase> valiDevices, SingleScenes scenes, Context ctx) {
		
		mScenes = scenes;
		// Group the given devices by room, keeping only rooms that contain devices
		for (UIPhase room : DatabaseUITree.getInstance().getRooms()) {
			List<UIPhase> devicesInRooms = new ArrayList<UIPhase>();
			for(UIPhase device : valiDevices) {				
				// A device whose parent id matches no room ends up in no group and is not shown.
				if (device.getParentDevID() == room.getDevID()) {
					devicesInRooms.add(device);
				}
			}
			
			if (devicesInRooms.size() > 0) {
				notEmptyRooms.add(room);
				devicesInRoomsMap.put(room, devicesInRooms);
			}
		}
		
		mlayoutInflater = LayoutInflater.from(ctx);
	}
	@Override
	public int getGroupCount() {
		return notEmptyRooms.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return devicesInRoomsMap.get(getGroup(groupPosition)).size();
	}

	@Override
	public UIPhase getGroup(int groupPosition) {
		return notEmptyRooms.get(groupPosition);
	}

	@Override
	public UIPhase getChild(int groupPosition, int childPosition) {
		UIPhase room = getGroup(groupPosition);
		return devicesInRoomsMap.get(room).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child id is 0 and hasStableIds returns false, so the list works from positions
		// rather than ids.
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// convertView is ignored and a new view is inflated each time, so no state from a recycled
		// row can carry over.
		View view = mlayoutInflater.inflate(R.layout.floor_list_item, null);
		 
		TextView textParent = ((TextView) view.findViewById(R.id.tv_floorname));
		TextView deviceCount = (TextView) view.findViewById(R.id.tv_devecenames);
		deviceCount.setVisibility(View.GONE);
		textParent.setText(getGroup(groupPosition).getName());
		
		return view;
	}

	@Override
	public View getChildView(int groupPosition,
			int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		
		View view = mlayoutInflater.inflate(R.layout.scenes_modify_single_item_layout, null);
		final CheckBox cbChoosed = (CheckBox) view.findViewById(R.id.item_cb);
		final TextView tvDevName = (TextView) view.findViewById(R.id.item_dev_name);
		final TextView tvRoomName = (TextView) view.findViewById(R.id.item_room_name);
		final LeaSlipSwitch scenesActionSwitch = (LeaSlipSwitch) view.findViewById(R.id.scenesActionSwitch);
		
		final UIPhase device = getChild(groupPosition, childPosition);
		final int devType = device.getDevType();
		
		// Types 31, 32 and 73 get their own labels: raise and lower, open and close, arm and
		// disarm. Other types keep the switch's default labels.
		switch (devType) {
		case 31:
			scenesActionSwitch.setOnOffStrings("升", "降");
			break;
		case 32:
			scenesActionSwitch.setOnOffStrings("开", "合");
			break;
		case 73:
			scenesActionSwitch.setOnOffStrings("布", "撤");
			break;
		default:
			break;
		}
			
			
		
		final int mDeviceId = device.getDevID();
		tvDevName.setText(device.getName());
		tvRoomName.setText(device.getParentUIPhase().getName());
					
		SingleScenes.ActionCMD cmd = mScenes.getActionByDevId(mDeviceId);
		
		if (cmd != null) {
			
			// A device already in the scene starts checked. If its action has no parameters, an
			// empty one is added so that index 0 exists for the lines below.
			cbChoosed.setChecked(true);
			
			if (cmd.getCmdParams().size() == 0) {
				cmd.addCmdParams(mScenes.new ActionCMDParam());
				mLogger.debug("paramList.size() == 0");
			} 
			
			SingleScenes.ActionCMDParam param = cmd.getCmdParams().get(0);
			
			// Type 73 counts any nonzero value as on, such as the 14 the listeners store. Other
			// types are on only at exactly 1, so both 2 and 0 read as off.
			switch (devType) {
			case 73:
				scenesActionSwitch.setSwitchState(param.paramValue == 0 ? false : true);
				break;
			default:		
				scenesActionSwitch.setSwitchState(param.paramValue == 1 ? true : false);
				break;
			}
		}
			
			
		// The listener is attached after setChecked above, so restoring the saved state does not
		// add the action a second time.
		cbChoosed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (isChecked) {
					// The new action takes the switch's current position: types 32 and 36 store 1
					// or 2, type 73 stores command id 2 with 14 or 0, and the rest store 1 or 0.
					SingleScenes.ActionCMD cmd = mScenes.new ActionCMD();
					cmd.setDevId((short) mDeviceId);
					
					SingleScenes.ActionCMDParam param = mScenes.new ActionCMDParam();
					
					switch (devType) {
					case 32:
					case 36:
						param.paramValue = (byte) (scenesActionSwitch.isSwtichOn() ? 1 : 2);
						break;
						
					case 73:
						cmd.setCmdId((short) 2);
						param.paramValue = (byte) (scenesActionSwitch.isSwtichOn() ? 14 : 0);
						break;
					default:
						param.paramValue = (byte) (scenesActionSwitch.isSwtichOn() ? 1 : 0);
						break;
					}
					

					cmd.addCmdParams(param);
					
					// The change is made only in the local scene object; unlike the switch
					// listener, nothing is sent through Client here.
					mScenes.addActionCmd(cmd);
					
					mLogger.debug("Add an action to Scenes {}, Device id = {}", mScenes.getScenesId(), mDeviceId );
				} else {
					mScenes.removeActionByDevId(mDeviceId);
					mLogger.debug("Delete an action from Scenes {}, Device id = {}", mScenes.getScenesId(), mDeviceId );
				}
			}
		});
		
		scenesActionSwitch.setOnSwitchListener(new LeaSlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
				// If the device is not in the scene, a temporary action with one parameter is
				// built. Its value is computed but never sent, because the check before sending
				// fails.
				SingleScenes.ActionCMD cmd_new = mScenes.getActionByDevId(mDeviceId);
				if (cmd_new == null) {
					
					cmd_new = mScenes.new ActionCMD();
					cmd_new.addCmdParams(mScenes.new ActionCMDParam());
				}
				
				// For an action already in the scene, this edits its first parameter in place, so
				// the scene object changes before anything is sent.
				SingleScenes.ActionCMDParam param = cmd_new.getCmdParams().get(0);
				
				switch (devType) {
				case 32:
				case 36:
					param.paramValue = (byte) (isSwitchOn ? 1 : 2);
					break;
				case 73:
					cmd_new.setCmdId((short) 2);
					param.paramValue = (byte) (isSwitchOn ? 14 : 0);
					break;		
				default:
					param.paramValue = (byte) (isSwitchOn ? 1 : 0);
					break;
				}
				mLogger.debug("paramValue = {}", cmd_new.getCmdParams().get(0).paramValue);
				
				// Only send the change when the device is part of the scene
				if (mScenes.getActionByDevId(mDeviceId) != null) {
					// Sends the modify-action bytes for this single action through the Client
					// singleton under the scenes command.
					Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SCENES, mScenes.getCMDActionBytes(SingleScenes.SCENES_OP_MODIFY_ACTION, cmd_new));
				} 
			}
		});
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
