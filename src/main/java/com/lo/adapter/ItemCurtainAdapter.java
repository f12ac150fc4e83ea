/*
 * Shows one row per curtain device with up, stop and down buttons, and sends a device command when
 * one is tapped. getView binds each row's name and labels and gives every button a new
 * lvButtonListener holding the row position. On click, the listener reads the curtain at that
 * position, picks an operation code from the button id and passes it to sendCMD. sendCMD packs the
 * code into a device command, hands it to the Client singleton and reports the boolean result
 * through an ISocketSend callback.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.client.Client;
import com.lo.client.ISocketSend;
import com.lo.devices.DeviceCurtain;
import com.lo.entity.TranObject;
import com.lo.struct.DevCmd;
import com.lo.struct.DevParm;
import com.lo.util.Constants;
import com.lo.util.Utils;

import java.util.List;

public class ItemCurtainAdapter extends BaseAdapter {
	/**
	 * Held by reference, and setData only swaps it, so the caller must call notifyDataSetChanged
	 * before the list redraws.
	 */
	public List<DeviceCurtain> curtains;

	public Context context;

	int index;

	public ItemCurtainAdapter(Context c, List<DeviceCurtain> mcurtains) {
		this.context = c;
		this.curtains = mcurtains;
	}

	public void setData(List<DeviceCurtain> mcurtains) {
		this.curtains = mcurtains;
	}

	public List<DeviceCurtain> getData() {
		return this.curtains;
	}

	@Override
	public int getCount() {
		return curtains.size();
	}

	@Override
	public DeviceCurtain getItem(int position) {
		return curtains.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int postion, View view, ViewGroup parent) {
		index = postion;
		ViewHolder vh = new ViewHolder();
		DeviceCurtain c = curtains.get(postion);
		int devType = c.getDeviceType();
		// Only a new row is inflated and has its views looked up; a recycled row gets its holder
		// back from the tag.
		if (view == null) {

			view = View.inflate(context, R.layout.item_pull_curtain, null);

			vh.pull_btnUp = (Button) view.findViewById(R.id.btn_up_curtain_item);

			vh.pull_btnStop = (Button) view.findViewById(R.id.pull_btn_stop_curtain_item);

			vh.pull_btnDown = (Button) view.findViewById(R.id.btn_down_curtain_item);

			vh.name = (TextView) view.findViewById(R.id.tv_devname);

			view.setTag(vh);
		} else {

			vh = (ViewHolder) view.getTag();
		}
		// A recycled row's buttons command, and are labelled for, the curtain it now shows.
		vh.pull_btnUp.setOnClickListener(new lvButtonListener(postion));
		vh.pull_btnStop.setOnClickListener(new lvButtonListener(postion));
		vh.pull_btnDown.setOnClickListener(new lvButtonListener(postion));
		// device type 32 uses open/stop/close labels
		if (devType == 32) {
			vh.pull_btnUp.setText("开");
			vh.pull_btnStop.setText("停");
			vh.pull_btnDown.setText("关");
		} else {
			vh.pull_btnUp.setText("升");
			vh.pull_btnStop.setText("停");
			vh.pull_btnDown.setText("降");
		}
		vh.name.setText(c.getDeviceName());

		return view;
	}

	/**
	 * Keeps a position rather than a device, so the curtain is read from the list when the button
	 * is tapped, and the list must still hold that position then.
	 */
	class lvButtonListener implements View.OnClickListener {
		private int position;

		lvButtonListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			DeviceCurtain c = curtains.get(position);
			int devId = c.getDeviceID();
			// Operation codes are up 1, stop 0 and down 2; a failed send shows a message through
			// Utils.showInfo and a successful one does nothing.
			switch (v.getId()) {
			case R.id.btn_up_curtain_item:
				sendCMD(devId, 1, new ISocketSend() {

					public void sendFailure() {

						Utils.showInfo(context, "操作失败");
					}

					public void sendSuccess() {

					}

				});
				break;
			case R.id.pull_btn_stop_curtain_item:
				sendCMD(devId, 0, new ISocketSend() {

					public void sendFailure() {

						Utils.showInfo(context, "操作失败");
					}

					public void sendSuccess() {

					}

				});
				break;
			case R.id.btn_down_curtain_item:
				sendCMD(devId, 2, new ISocketSend() {

					public void sendFailure() {

						Utils.showInfo(context, "操作失败");
					}

					public void sendSuccess() {

					}

				});
				break;

			}
		}
	}

	private void sendCMD(int devId, int opType, ISocketSend iSend) {
		// The parameter buffer is fixed at three bytes: System.arraycopy throws if DevParm yields
		// more, and a shorter result leaves the trailing bytes zero.
		byte[] devpamr = new byte[3];
		DevParm devParm = new DevParm(1, opType, 1);
		System.arraycopy(devParm.getDevParmBytes(), 0, devpamr, 0, devParm.getDevParmBytes().length);

		DevCmd cmd = new DevCmd(devId, 1, 3, devpamr);

		// The callback runs at once on the clicking thread, chosen by build_send_msg's boolean
		// return.
		if (Client.getInstance().build_send_msg(new TranObject(Constants.BinTranInfo.LONET_CMD_DEVCMD, cmd.getDevCmd_bytes())))
			iSend.sendSuccess();
		else
			iSend.sendFailure();
	}

	static class ViewHolder {
		Button pull_btnUp, pull_btnDown, pull_btnStop;
		TextView name;

	}
}
