/*
 * Builds one list row for each device in mDevices, for editing the actions of the SingleScenes
 * held in mScenes. Each row shows the device's name, room and a type-based icon, a checkbox for
 * whether the scene holds an action for that device, and a switch for the action's value. getView
 * first reads the scene's existing action to set the checkbox and switch, and only then wires two
 * listeners that change the scene. Ticking the box adds an action built from the switch; unticking
 * removes it by device id. Flipping the switch rewrites the stored action's first param, sends it
 * through Client when the scene already holds one, and then ticks the box.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.client.Client;
import com.lo.entity.UIPhase;
import com.lo.scenes.SingleScenes;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.views.LeaSlipSwitch;

import java.util.List;

public class ScenesModifyAdapter extends BaseAdapter {

	/**
	 * Shared by every row and its listeners, so a change made from one row is seen by all later
	 * getView calls.
	 */
	private SingleScenes mScenes;
	private List<UIPhase> mDevices;
	private Context mContext;
	private static final LOlogger mLogger = new LOlogger(
			ScenesModifyAdapter.class);

	public ScenesModifyAdapter(List<UIPhase> valiDevices, SingleScenes scenes,
			Context ctx) {
		this.mScenes = scenes;
		this.mDevices = valiDevices;
		this.mContext = ctx;
	}

	@Override
	public int getCount() {
		return mDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and convertView is not reused, so each row's
		// listeners belong only to this position's device.
		final View view = View.inflate(mContext,
				R.layout.scenes_modify_single_item_layout, null);
		final CheckBox cbChoosed = (CheckBox) view.findViewById(R.id.item_cb);
		TextView tvDevName = (TextView) view.findViewById(R.id.item_dev_name);
		TextView tvRoomName = (TextView) view.findViewById(R.id.item_room_name);
		ImageView device_icon = (ImageView) view
				.findViewById(R.id.image_icon_show);
		final LeaSlipSwitch scenesActionSwitch = (LeaSlipSwitch) view
				.findViewById(R.id.scenesActionSwitch);
		// The device type picks the icon and switch labels; for example, type 36 gets the
		// pull-curtain icon with 升/降. Type 93 sets only the icon and keeps the switch's own
		// labels.
		final int devType = mDevices.get(position).getDevType();
		switch (devType) {
		case 32:
			scenesActionSwitch.setOnOffStrings("开", "合");
			device_icon.setImageResource(R.drawable.curtain_shade_icon_new);
			break;
		case 36:
			scenesActionSwitch.setOnOffStrings("升", "降");
			device_icon.setImageResource(R.drawable.curtain_pull_icon_new);
			break;
		case 73:
			scenesActionSwitch.setOnOffStrings("布", "撤");
			device_icon.setImageResource(R.drawable.central_alarm_icon);
			break;
		case 74:
		case 75:
			device_icon.setImageResource(R.drawable.water_valve_icon);
			scenesActionSwitch.setOnOffStrings("开", "关");
			break;
		case 93:
			device_icon.setImageResource(R.drawable.plug_off_off);
			break;
		default:
			device_icon.setImageResource(R.drawable.light_switch_off);
			scenesActionSwitch.setOnOffStrings("开", "关");
			break;
		}
		final int mDeviceId = mDevices.get(position).getDevID();
		tvDevName.setText(mDevices.get(position).getName());
		tvRoomName.setText(mDevices.get(position).getParentUIPhase().getName());
		// A non-null action means the scene already acts on this device, so the row starts ticked
		// and the switch shows the stored value.
		SingleScenes.ActionCMD cmd = this.mScenes.getActionByDevId(mDeviceId);
		if (cmd != null) {
			cbChoosed.setChecked(true);
			// An action with no params gets one empty ActionCMDParam, added to the stored action
			// itself, so that get(0) below cannot fail.
			if ( cmd.getCmdParams().size() == 0) {
				cmd.addCmdParams(mScenes.new ActionCMDParam());
				mLogger.debug( "paramList.size() == 0");
			}
			SingleScenes.ActionCMDParam param = cmd.getCmdParams().get(0);
			// Type 73 treats any non-zero value as on, matching the 14/0 it writes below. Other
			// types are on only at 1, so a stored 2 shows as off.
			switch (devType) {
			case 73:
				scenesActionSwitch.setSwitchState(param.paramValue != 0);
				break;
			default:
				scenesActionSwitch.setSwitchState(param.paramValue == 1);
				break;
			}
		}

		// This listener is set after setChecked above, so ticking the box for an existing action
		// does not fire it and add that action a second time.
		cbChoosed
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							SingleScenes.ActionCMD cmd = mScenes.new ActionCMD();
							cmd.setDevId((short) mDeviceId);
							SingleScenes.ActionCMDParam param = mScenes.new ActionCMDParam();
							// The value comes from the switch's current state. For types 32, 36,
							// 74 and 75 it is 1 when on and 2 when off. Type 73 also gets cmd id 2
							// and the values 14/0. All other types use 1/0.
							switch (devType) {
							case 32:
							case 36:
							case 74:
							case 75:
								param.paramValue = scenesActionSwitch
										.isSwtichOn() ? (byte) 1 : (byte) 2;
								break;
							case 73:
								cmd.setCmdId((short) 2);
								param.paramValue = scenesActionSwitch
										.isSwtichOn() ? (byte) 14 : (byte) 0;
								break;
							default:
								param.paramValue = scenesActionSwitch
										.isSwtichOn() ? (byte) 1 : (byte) 0;
							}
							cmd.addCmdParams(param);
							mScenes.addActionCmd(cmd);
							mLogger.debug(
									"Add an action to Scenes {}, Device id = {}",
									mScenes.getScenesId(), mDeviceId);
						} else {
							mScenes.removeActionByDevId(mDeviceId);
							mLogger.debug("Delete an action from Scenes {}, Device id = {}", 
									mScenes.getScenesId(), mDeviceId);
						}
					}
				});

		scenesActionSwitch
				.setOnSwitchListener(new LeaSlipSwitch.OnSwitchListener() {
					@Override
					public void onSwitched(boolean isSwitchOn) {
						SingleScenes.ActionCMD cmd_new;
						SingleScenes.ActionCMDParam param;
						// An existing action is changed in place. With none, a detached ActionCMD
						// with one empty param is built only to hold the value; it is never added
						// to the scene and gets no device id.
						cmd_new = mScenes.getActionByDevId(mDeviceId);
						if (cmd_new == null) {
							cmd_new = mScenes.new ActionCMD();
							cmd_new.addCmdParams(mScenes.new ActionCMDParam());
						}
						param = cmd_new.getCmdParams().get(0);
						switch (devType) {
						case 32:
						case 36:
						case 74:
						case 75:
							param.paramValue = isSwitchOn ? (byte) 1
									: (byte) 2;
							break;
						case 73:
							cmd_new.setCmdId((short) 2);
							param.paramValue = isSwitchOn ? (byte) 14
									: (byte) 0;
							break;
						default:
							param.paramValue =  isSwitchOn ? (byte) 1
									: (byte) 0;
						}
						mLogger.debug( 
								"paramValue = {}",
								cmd_new.getCmdParams().get(0).paramValue);
						// A send happens only when the scene already holds an action for this
						// device; otherwise nothing goes out from here.
						if (mScenes.getActionByDevId(mDeviceId) != null) {
							Client.getInstance().sendCMD(
									Constants.BinTranInfo.LONET_CMD_SCENES,
									mScenes.getCMDActionBytes(SingleScenes.SCENES_OP_MODIFY_ACTION, cmd_new));
						}
						// Ticking an unticked box fires onCheckedChanged, which adds a fresh
						// action built from the switch state just set.
						if (!cbChoosed.isChecked())
							cbChoosed.setChecked(true);
					}
				});
		return view;
	}

}
