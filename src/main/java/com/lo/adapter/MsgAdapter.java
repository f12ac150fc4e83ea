/*
 * Feeds a list view from the shared MessageManager singleton, mixing date split lines and text
 * messages as two row types. The constructor has the manager read from the database and run
 * queryAll before any row is requested. getCount and getItem then read the manager's list directly
 * on every call. getView picks a layout and a holder by the message's type, reuses the holder
 * stored in a recycled view's tag, and formats the send timestamp with a pattern chosen by that
 * type.
 */
package com.lo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.messages.MessageManager;
import com.lo.messages.MessageStruct;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MsgAdapter extends BaseAdapter {
	
	private Context mContext;
	
	/**
	 * Must cover every value getItemViewType returns, because the list keeps one recycling pool
	 * per view type and expects types from 0 to this count minus 1.
	 */
	private static final int VIEW_TYPE_COUNT = 2;
	
	public MsgAdapter(Context ctx) {
		
		// The database read runs before queryAll, once per adapter; getCount and getItem depend on
		// the manager state these two calls leave behind.
		MessageManager.getInstance().readDataFromDb(ctx);
		MessageManager.getInstance().queryAll();
		mContext = ctx;
	}
	
	class ViewHolderTypeSplit {
		TextView tvMsgContent;
	}
	class ViewHolderTypeString {
		TextView tvMsgContent;
		TextView tvDate;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		ViewHolderTypeSplit viewHolderSplit = null;
		ViewHolderTypeString viewHolderString = null;

		MessageStruct message = getItem(position);
		
		// Message type 0 is a date separator, type 1 is a message entry
		if (convertView == null || convertView.getTag() == null) {
			
			// A new row inflates the layout for its type and keeps a new holder as its tag, so
			// later rows of the same type can skip findViewById.
			switch (message.getMsgType()) {
			case MessageStruct.MSG_TYPE_SPLITLINE:
				convertView = View.inflate(mContext, R.layout.msg_split_layout, null);
				convertView.setPadding(0, 5, 0, 5);
				viewHolderSplit = new ViewHolderTypeSplit();
				viewHolderSplit.tvMsgContent = (TextView) convertView.findViewById(R.id.split_content);
				convertView.setTag(viewHolderSplit);
				break;
			case MessageStruct.MSG_TYPE_STRING:
				message.getPriority();
				convertView = View.inflate(mContext, R.layout.single_msg_layout, null);
				convertView.setPadding(0, 10, 0, 10);
				viewHolderString = new ViewHolderTypeString();
				viewHolderString.tvMsgContent = (TextView) convertView.findViewById(R.id.MsgContent);
				viewHolderString.tvDate = (TextView) convertView.findViewById(R.id.MsgDate);
				convertView.setTag(viewHolderString);
				break;
			default:
				break;
			}
		} else {
			// The cast relies on the list handing back a view of the same type, which holds
			// because getItemViewType returns the message type.
			switch (message.getMsgType()) {
			case MessageStruct.MSG_TYPE_SPLITLINE:
				viewHolderSplit = (ViewHolderTypeSplit) convertView.getTag();
				break;
			case MessageStruct.MSG_TYPE_STRING:
				message.getPriority();
				viewHolderString = (ViewHolderTypeString) convertView.getTag();
				break;
			default:
				break;
			}
		}
		
		switch (message.getMsgType()) {
		case MessageStruct.MSG_TYPE_SPLITLINE:
			// Split lines show the full date plus the locale's short weekday name, while message
			// rows show month, day and time without the year.
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd E", Locale.getDefault());
			viewHolderSplit.tvMsgContent.setText(sdf1.format(new Date(message.getSendTimeStamp())));
			break;
		case MessageStruct.MSG_TYPE_STRING:
			message.getPriority();
			SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
			viewHolderString.tvMsgContent.setText(message.getMsgContentString());
			viewHolderString.tvDate.setText(sdf2.format(new Date(message.getSendTimeStamp())));
			break;
		default:
			break;
		}
		return convertView;
	}
	
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// The message type is used directly as the view type, so message types must stay within 0
		// to VIEW_TYPE_COUNT - 1.
		return getItem(position).getMsgType();
	}
	@Override
	public int getCount() {
		return MessageManager.getInstance().getMessageCount();
		
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public MessageStruct getItem(int position) {
		
		// Reads the manager's current list on each call, so positions follow whatever the manager
		// holds now rather than a snapshot taken at construction.
		return MessageManager.getInstance().getAllMessages().get(position);
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Split lines act as headers, so they cannot be clicked or selected; every other row is
		// enabled.
		if (getItem(position).getMsgType() == MessageStruct.MSG_TYPE_SPLITLINE) {
			return false;
		}
		return true;
	}
}
