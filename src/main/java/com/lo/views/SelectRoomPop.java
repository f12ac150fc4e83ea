/*
 * Shows a list of room names in a single-choice popup. The constructor copies each UIPhase's name
 * into a string list behind an ArrayAdapter. The caller's click listener gets a row position, and
 * getRoom maps that position back to the matching UIPhase because both lists keep the same order.
 */
package com.lo.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lo.activity.R;
import com.lo.entity.UIPhase;

import java.util.ArrayList;
import java.util.List;

public class SelectRoomPop extends PopupWindow {
	
	private View mMenuView;
	private ListView listView;
	/**
	 * Kept in the same order as roomNames, so one list position indexes both.
	 */
	private List<UIPhase> mRooms;
	private List<String> roomNames = new ArrayList<String>();
	
	public SelectRoomPop(Context context) {
		super(context);
	}

	public SelectRoomPop(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectRoomPop(Activity context, AdapterView.OnItemClickListener itemsOnClick, List<UIPhase> rooms) {
	    super(context);
	    // A null rooms list is rejected at once; an empty list just gives an empty picker.
	    if (rooms == null)
	    	throw new RuntimeException("rooms may be null.");
	    mRooms = rooms;
	    int size = rooms.size();
	    for (int i = 0; i < size; i++) {
	    	roomNames.add(rooms.get(i).getName());
	    }
	    LayoutInflater inflater = (LayoutInflater) context
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mMenuView = inflater.inflate(R.layout.room_picker, null);
	    listView = (ListView) mMenuView.findViewById(R.id.location_list);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, roomNames);
	    listView.setAdapter(adapter);
	    // The position this listener receives is the index that getRoom expects.
	    listView.setOnItemClickListener(itemsOnClick);
	    // 设置列表项监听
	    this.setContentView(mMenuView);
	    // 设置弹出窗体的View
	    this.setWidth(LayoutParams.MATCH_PARENT);
	    // 设置弹出窗体的宽
	    this.setHeight(LayoutParams.WRAP_CONTENT);
	    // 设置弹出窗体的高
	    this.setFocusable(true);
	    // 设置弹出窗体可点击
	    this.setAnimationStyle(R.style.AnimBottom);
	    // 设置弹出窗体动画效果
	    ColorDrawable dw = new ColorDrawable();
	    // 实例化一个透明的ColorDrawable
	    this.setBackgroundDrawable(dw);
	    // 设置弹出窗体的背景
	    this.setOutsideTouchable(true);
	}
	
	/**
	 * Throws IndexOutOfBoundsException outside 0 to size-1; with three rooms, position 2 is the
	 * third.
	 */
	public UIPhase getRoom(int position) {
		return mRooms.get(position);
	}
}
