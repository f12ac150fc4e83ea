/*
 * Lists the schedules that ScheduleManager finds for one device id. Each row shows the trigger
 * time, the repeat days, an enable icon and the device state. Clicking the enable icon flips that
 * schedule's flag, hands the schedule to the optional ScheduleSwitchListener and redraws the list.
 * reLoadSchedules refetches the list for the same device.
 */
package com.lo.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.schedule.ScheduleManager;
import com.lo.schedule.SingleSchedule;
import com.lo.util.LOlogger;

import java.util.ArrayList;

public class ScheduleListAdaper extends BaseAdapter {
	private LayoutInflater mInflater;
	private static final LOlogger mLogger = new LOlogger(
			ScheduleListAdaper.class);

	/**
	 * Replaces the list with a fresh lookup for mDeviceId. It does not notify the view itself, so
	 * rows change only after a later notifyDataSetChanged.
	 */
	public void reLoadSchedules() {
		scheduleList = ScheduleManager.getInstance().findSchedulesByDeviceId(
				mDeviceId);
	}

	/**
	 * The empty initial list is always replaced by the constructor's lookup.
	 */
	private ArrayList<SingleSchedule> scheduleList = new ArrayList<SingleSchedule>();

	/** Told when a schedule's enable switch has flipped it, to send it to the HCS. */
	public static interface ScheduleSwitchListener {
		public void onScheduleSwitched(SingleSchedule schedule);
	}

	/**
	 * Optional; it stays null until set, and the click handler checks for null before calling it.
	 */
	private ScheduleSwitchListener mScheduleSwitchListener;

	public void setScheduleSwitchListener(ScheduleSwitchListener listener) {
		this.mScheduleSwitchListener = listener;
	}

	public ScheduleListAdaper(Context ctx, int deviceId) {
		scheduleList = ScheduleManager.getInstance().findSchedulesByDeviceId(
				deviceId);
		this.mDeviceId = deviceId;
		mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return scheduleList.size();
	}

	@Override
	public SingleSchedule getItem(int position) {
		return scheduleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is simply its position in the list.
		return position;
	}

	/**
	 * Index i names the day whose bit is getWeekDayMasks()[i]; index 0 is 日.
	 */
	private String[] weekdates = { "日", "一", "二", "三", "四", "五", "六" };
	private int mDeviceId = 0;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.schedule_listview_item, null);
		final SingleSchedule schedule = getItem(position);
		TextView shcedule_list_btn_effect_time = (TextView) view
				.findViewById(R.id.shcedule_list_btn_effect_time);
		// Minutes are split into hours and zero-padded minutes, so 485 shows as "8:05".
		shcedule_list_btn_effect_time.setText(new StringBuilder(String
				.valueOf(schedule.getOffsetMinutes() / 60))
				.append(":")
				.append(String.format("%02d", schedule.getOffsetMinutes() % 60))
				.toString());
		TextView repeaTextView = (TextView) view
				.findViewById(R.id.shcedule_list_btn_repeat_date);
		short repeatDayMask = schedule.getWeekdayMask();
		StringBuilder builder = new StringBuilder();
		// A mask of exactly 0x7c shows 工作日. Any other mask lists each day whose bit is set, each
		// followed by a space. A mask with no matching bits, such as 0, shows 不重复.
		if (repeatDayMask != 0x7c) {
			for (int i = 0; i < 7; i++) {
				short mask = ScheduleManager.getInstance().getWeekDayMasks()[i];
				if ((repeatDayMask & mask) != 0) {
					builder.append(weekdates[i]);
					builder.append(" ");
				}
			}
			if (builder.length() == 0)
				builder.append("不重复");
		} else
			builder.append("工作日");
		repeaTextView.setText(builder.toString());
		ImageView enableSchdeule = (ImageView) view
				.findViewById(R.id.enableScheduleIV);
		enableSchdeule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the flag, tells the listener (which sends it) and redraws. getView rebuilds
				// the icon from isEnabled.
				schedule.setEnabled(!schedule.isEnabled());
				if (mScheduleSwitchListener != null) {
					mScheduleSwitchListener.onScheduleSwitched(schedule);
				}
				notifyDataSetChanged();
			}
		});
		// Only disabled schedules change the icon; enabled ones keep the image set in the layout.
		if (!schedule.isEnabled()) {
			enableSchdeule.setImageResource(R.drawable.schedule_off);
		}
		TextView scheduleTVDeviceState = (TextView) view
				.findViewById(R.id.scheduleTVDeviceState);
		// A cmd id of 0 for this device shows a red 关, and any other id shows a green 开.
		int cmdId = schedule.findScheduleActionCMDByDevId((short) mDeviceId)
				.getCmdId();
		if (cmdId == 0) {
			scheduleTVDeviceState.setText(Html
					.fromHtml("<font color=\"#ff0000\">关</font>"));
		} else {
			scheduleTVDeviceState.setText(Html
					.fromHtml("<font color=\"#00ff00\">开</font>"));

		}
		mLogger.debug("schedule is {}", schedule.getScheduleId());
		return view;
	}
}
