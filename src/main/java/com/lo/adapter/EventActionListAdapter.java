/*
 * Lists candidate devices for one linkage event. Each row has a checkbox that puts the device in
 * the event and a slip switch that picks the action value. All state lives in the shared
 * SingleEvent. Ticking a box adds an EventActionCMD for that device, and unticking removes it by
 * device id. Flipping the switch on a device already in the event rewrites its first parameter and
 * sends a modify command through Client. The same type-to-value mapping is used both when building
 * a new action and when editing an existing one.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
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
import com.lo.linkage.SingleEvent;
import com.lo.util.CommonViewHolder;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.views.LeaSlipSwitch;

import java.util.List;

public class EventActionListAdapter extends BaseAdapter {

    private static final LOlogger mLogger = new LOlogger(EventActionListAdapter.class);

    private List<UIPhase> mDevices;
    private Context mContext;
    /**
     * Shared with the caller: every row reads and edits its actions, so the caller sees the
     * changes made here.
     */
    private SingleEvent mEvent;

	public EventActionListAdapter(List<UIPhase> valiDevices, SingleEvent event, Context ctx){
        mDevices = valiDevices;
        mContext = ctx;
        this.mEvent = event;
        mLogger.debug("event is {}", event);
    }

	@Override
	public int getCount() {
		return mDevices.size();
	}

	@Override
	public Object getItem(int i) {
        return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		// A new row is inflated on every call, without using the passed view, so the listeners set
		// below belong to this row alone.
		view = LayoutInflater.from(mContext).inflate(R.layout.scenes_modify_single_item_layout, viewGroup, false);
		final CheckBox cbChoosed = (CheckBox) view.findViewById(R.id.item_cb);
		TextView tvDevName = (TextView) view.findViewById(R.id.item_dev_name);
		TextView tvRoomName = (TextView) view.findViewById(R.id.item_room_name);
		ImageView device_icon = (ImageView) view.findViewById(R.id.image_icon_show);
		final LeaSlipSwitch scenesActionSwitch = (LeaSlipSwitch) CommonViewHolder.get(view, R.id.scenesActionSwitch);

        final int devType = mDevices.get(position).getDevType();

        // 32: shade curtain, 36: pull curtain, 73: central alarm, 74/75: water valve
        switch (devType) {
            case 32: {
                scenesActionSwitch.setOnOffStrings("开","合");
                device_icon.setImageResource(R.drawable.curtain_shade_icon_new);
            }
                break;

            case 36: {
                scenesActionSwitch.setOnOffStrings("升","降");
                device_icon.setImageResource(R.drawable.curtain_pull_icon_new);
            }
                break;

            case 73: {
                scenesActionSwitch.setOnOffStrings("布","撤");
                device_icon.setImageResource(R.drawable.central_alarm_icon);
            }

            break;
            case 74:
            case 75:
            {
                device_icon.setImageResource(R.drawable.water_valve_icon);
                scenesActionSwitch.setOnOffStrings("开","关");
                break;
            }
            default: {
                device_icon.setImageResource(R.drawable.light_switch_off);
                scenesActionSwitch.setOnOffStrings("开","关");
                break;
            }
        }
		
		final int mDeviceId = mDevices.get(position).getDevID();
        tvDevName.setText(mDevices.get(position).getName());
        tvRoomName.setText(mDevices.get(position).getParentUIPhase().getName());

		//初始化checkbox和滑动uiswitch的状态
        SingleEvent.EventActionCMD cmd = mEvent.getActionByDevId(mDeviceId);

		// A device already in the event starts ticked, and its switch is restored from the first
		// parameter. This runs before the listeners are attached, so restoring the tick does not
		// add a second action.
		if(cmd != null){
			cbChoosed.setChecked(true);
            if(cmd.getCmdParams().size() == 0){
                // An action with no parameters gets an empty one, so get(0) below and in the
                // switch listener always finds an entry.
                cmd.addCmdParams(mEvent.new EventActionCMDParam());
                mLogger.debug("paramList.size() == 0");
            }
            SingleEvent.EventActionCMDParam param = cmd.getCmdParams().get(0);
            // Type 73 treats any nonzero value as on, to match its 14/0 encoding. Every other type
            // is on only at 1, so a curtain stored with 2 shows as off.
            switch (devType) {
                case 73: {
                    scenesActionSwitch.setSwitchState(param.paramValue != 0);
                }
                break;

                default: {
                    scenesActionSwitch.setSwitchState(param.paramValue == 1);
                }
                break;
            }
		}
		
		cbChoosed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Builds a fresh action from the current switch position. Types 32, 36, 74 and 75
                // store on as 1 and off as 2. Type 73 also sets command id 2 and stores 14 or 0.
                // All other types store 1 or 0. The device id is narrowed to a short.
                if(isChecked){
                    SingleEvent.EventActionCMD cmd = mEvent.new EventActionCMD();
                    cmd.setDevId((short)mDeviceId);

                    SingleEvent.EventActionCMDParam param = mEvent.new EventActionCMDParam();
                    switch (devType) {
                        case 32:
                        case 36:
                        case 74:
                        case 75: {
                            param.paramValue = (byte)(scenesActionSwitch.isSwtichOn() ? 1 : 2);
                        }
                        break;

                        case 73: {
                            cmd.setCmdId((short)2);
                            param.paramValue = (byte)(scenesActionSwitch.isSwtichOn() ? 14 : 0);
                        }
                        break;
                        default: {
                            param.paramValue = (byte)(scenesActionSwitch.isSwtichOn() ? 1 : 0);
                        }
                        break;
                    }
                    cmd.addCmdParams(param);
                    mEvent.addEventActionCMD(cmd);

                    mLogger.debug("Add an action to Event {}, Device id = {}", mEvent.getEventId(), mDeviceId);
                }else{
                    mEvent.removeActionByDeviceId(mDeviceId);
                    mLogger.debug("Delete an action from Event {}, Device id = {}", mEvent.getEventId(), mDeviceId);
                }
            }
        });
		
		scenesActionSwitch.setOnSwitchListener(new LeaSlipSwitch.OnSwitchListener(){

            @Override
            public void onSwitched(boolean isSwitchOn) {
                // Edits the stored action in place when one exists. Otherwise it fills a separate
                // command that is not added to the event.
                SingleEvent.EventActionCMD cmd_new = null;
                cmd_new = mEvent.getActionByDevId(mDeviceId);
                if(cmd_new == null){
                    cmd_new = mEvent.new EventActionCMD();
                    cmd_new.addCmdParams(mEvent.new EventActionCMDParam());
                }
                SingleEvent.EventActionCMDParam param = cmd_new.getCmdParams().get(0);
                switch (devType) {
                    case 32:
                    case 36:
                    case 74:
                    case 75:
                    {
                        param.paramValue = (byte)(isSwitchOn ? 1 : 2);
                    }
                    break;

                    case 73:
                    {
                        cmd_new.setCmdId((short)2);
                        param.paramValue = (byte)(isSwitchOn ? 14 : 0);
                    }
                    break;
                    default: {
                        param.paramValue = (byte)(isSwitchOn ? 1 : 0);
                    }
                    break;
                }
                // A device not yet in the event sends nothing to the server from here.
                if(mEvent.getActionByDevId(mDeviceId) != null){
                    // 用户已经修改，说明是已经有过的事件，需要直接图发去服务器
                    Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_EVENTS, mEvent.getCMDActionBytes(SingleEvent.EVENTS_OP_MODIFY_ACTION, cmd_new));
                    mLogger.debug("paramValue = {}", cmd_new.getCmdParams().get(0).paramValue);
                }
                // Ticking the box fires the check listener, which builds and adds the action using
                // the position read from isSwtichOn.
                if(!cbChoosed.isChecked()){
                    cbChoosed.setChecked(true);
                }
            }
        });
        return view;
	}
}
