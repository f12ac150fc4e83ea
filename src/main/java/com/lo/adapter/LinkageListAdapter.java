/*
 * Lists linkage events of one type as swipe-to-delete rows and asks for confirmation before
 * handing a deletion to a listener. The events come from the EventManager singleton, alarm type by
 * default. Each row looks up its event's device in the DatabaseUITree singleton to build the
 * trigger text, icon and room-to-device path. A confirmed delete only calls the
 * EventDeleteListener, which must remove the event and refresh the list itself. getView also
 * records which row view shows each event in slideViewFromEventMap.
 */
package com.lo.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.db.DatabaseUITree;
import com.lo.entity.UIPhase;
import com.lo.linkage.EventManager;
import com.lo.linkage.SingleEvent;
import com.lo.util.CommonViewHolder;
import com.lo.util.LOlogger;
import com.lo.views.SlideDeleteLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkageListAdapter extends BaseAdapter {
	private static final LOlogger mLogger = new LOlogger(
			LinkageListAdapter.class);

	/**
	 * Receives the event whose deletion the user confirmed; it is set through
	 * setEventDeleteListener, and with none set, confirming does nothing.
	 */
	public static interface EventDeleteListener {
		public void onSingleEventDelete(SingleEvent event);
	}

	private EventDeleteListener mEventDeleteListener;

	private int linkageType;

	private LayoutInflater mLayoutInflater;
	private List<SingleEvent> mEventList;
	private Context mContext;
	/**
	 * Filled by getView: each bind maps the event to the row now showing it, replacing any earlier
	 * entry under an equal key.
	 */
	public Map<SingleEvent, View> slideViewFromEventMap;

	public LinkageListAdapter(Context ctx) {
		this.mLayoutInflater = LayoutInflater.from(ctx);
		this.mContext = ctx;
		this.setLinkageType(EventManager.LINKAGE_TYPE_ALARM);
		slideViewFromEventMap = new HashMap<SingleEvent, View>();
	}

	/**
	 * Replaces the list with EventManager's list for the given type; the list view redraws only
	 * once notifyDataSetChanged is called.
	 */
	public void setLinkageType(int linkageTyler) {
		mEventList = EventManager.getInstance().getEventListByType(linkageTyler);
	}

	@Override
	public int getCount() {
		return mEventList.size();
	}

	@Override
	public SingleEvent getItem(int position) {
		return mEventList.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SlideDeleteLayout slideView = (SlideDeleteLayout) convertView;
		if (slideView == null) {
			View itemView = mLayoutInflater.inflate(R.layout.linkage_list_item,
					null);
			slideView = new SlideDeleteLayout(mContext);

			slideView.setContentView(itemView);
			// The context is cast to SlideDeleteLayout.OnSlideListener, so the adapter must be
			// built with a context that implements it, or this throws ClassCastException.
			slideView.setOnSlideListener((SlideDeleteLayout.OnSlideListener) mContext);
		}

		 // Runs on recycled rows too, so every bound row is shrunk before it shows another event.
		 slideView.shrink();

		TextView roomAndDevice = (TextView) CommonViewHolder.get(slideView,
				R.id.linkageItemRoomDevice);
		TextView devTigger = (TextView) CommonViewHolder.get(slideView,
				R.id.linkageItemAction);
		TextView actionSize = (TextView) CommonViewHolder.get(slideView,
				R.id.linkageItemActionCount);
		ViewGroup deleteHolder = (ViewGroup) CommonViewHolder.get(slideView,
				R.id.slideDeleteButton);

		ImageView LLI_deviceIcon = (ImageView) CommonViewHolder.get(slideView,
				R.id.LLI_deviceIcon);

		final SingleEvent event = getItem(position);

		UIPhase device = DatabaseUITree.getInstance().getUiPhaseById(
				event.getDeviceId());

		// The event's device must exist in the UI tree, since its type and name are read without a
		// null check.
		int deiceType = device.getDevType();
		String evnetString = event.getDescrption();

		// door contacts (type 73) take their name from a per-event property
		if (deiceType == 73) {
			mLogger.debug("door_contact_ is {}","door_contact_"+(int) event.getEventId());
			mLogger.debug("device.getProperty {}",device.getProperty("door_contact_"+(int) event.getEventId()));
			// The NAME placeholder becomes the per-contact name stored on the device; for event id
			// 3 the key is "door_contact_3", and String.replace throws NullPointerException if
			// that lookup returns null.
			evnetString = evnetString.replace("NAME", device.getProperty("door_contact_"+(int) event.getEventId()));
			devTigger.setText(evnetString);	
		} else {
			evnetString = evnetString.replace("NAME", device.getName());
			devTigger.setText(evnetString);	
		}

// Unlisted device types show no icon, as a fresh row from the layout does.
switch (deiceType) {
case 61:
    LLI_deviceIcon.setImageResource(R.drawable.light_switch_off);
    
	break;
case 93:
	LLI_deviceIcon.setImageResource(R.drawable.plug_off_off);
	  
	break;
case 32:
	LLI_deviceIcon.setImageResource(R.drawable.curtain_shade_icon_new);
	break;
case 36:
	LLI_deviceIcon.setImageResource(R.drawable.curtain_pull_icon_new);

	break;
case 73:
	LLI_deviceIcon.setImageResource(R.drawable.central_alarm_icon);
	break;

default:
	LLI_deviceIcon.setImageDrawable(null);
	break;
}
		

		// Builds the parent phase name, an arrow and the device name, so the device must have a
		// parent phase.
		roomAndDevice.setText(device.getParentUIPhase().getName() + "→"
				+ device.getName());
		actionSize.setText("执行" + event.getEventActionCount() + "个动作");

		deleteHolder.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				dialog.setTitle("保存联动");
				dialog.setMessage("是否删除这个联动?");
				dialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								if (mEventDeleteListener != null) {
									mEventDeleteListener
											.onSingleEventDelete(event);
								}
							}

						});
				dialog.setNegativeButton("放弃",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mLogger.info("放弃删除EVENT");

							}

						});
				dialog.show();
			}

		});

		slideViewFromEventMap.put(event, slideView);
		return slideView;

	}

	public void setEventDeleteListener(EventDeleteListener listener) {
		this.mEventDeleteListener = listener;
	}

}
