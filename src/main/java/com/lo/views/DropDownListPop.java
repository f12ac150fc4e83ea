/*
 * A popup that lists strings under a parent view, matches that view's width and reports which row
 * was tapped. The constructor that takes the data array builds the list, sizes and configures the
 * window, and shows it right away. A tap passes its position to the registered listener and then
 * dismisses the popup. The listener is normally set after the popup is already showing, which
 * works because it is read at tap time.
 */
package com.lo.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class DropDownListPop extends PopupWindow {
	/**
	 * Stays null until setOnItemChangeListenner is called. It is read on each tap, so setting it
	 * after the constructor has shown the popup still takes effect.
	 */
	public onItemChangeListenner listenner;
	/**
	 * Creates an empty popup with no content and does not show it.
	 */
	public DropDownListPop(Context context){
		super(context);
	}
	public DropDownListPop(Context context, View parentView, String[] data) {
		super(context);

		ListView listView = new ListView(context);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listView.setAdapter(new DropListAdapter(context, data));
		listView.setOnItemClickListener(itemClickListener);
		setContentView(listView);

		// Takes the parent's width as it stands at construction time; later size changes of the
		// parent are not followed.
		setWidth(parentView.getWidth());
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		setFocusable(true);
		ColorDrawable dw = new ColorDrawable();
		setBackgroundDrawable(dw); // 一定要设置透明背景
		setOutsideTouchable(true); // 设置点击屏幕其它地方弹出框消失

		// Displayed directly below the parent view before the constructor returns.
		showAsDropDown(parentView); 
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// With no listener set, a tap only dismisses the popup.
			if(listenner!= null)listenner.onItem(position);
			DropDownListPop.this.dismiss();
		}
	};

	/**
	 * Creates a new white, centred 20sp TextView for every row and ignores convertView. Each row's
	 * id is its position.
	 */
	class DropListAdapter extends BaseAdapter {
		Context context;
		String[] data;
		public DropListAdapter(Context context, String[] data) {
			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public String getItem(int position) {
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView listItem = new TextView(context);
			listItem.setBackgroundColor(Color.WHITE);
			listItem.setTextSize(20);
			listItem.setPadding(0, 5, 0, 5);
			listItem.setGravity(Gravity.CENTER);

			listItem.setText(data[position]);

			return listItem;
		}

	}
	
	public void setOnItemChangeListenner(onItemChangeListenner listenner){  
        this.listenner = listenner;  
    }  
	public interface onItemChangeListenner{
		public void onItem(int position);
	}
}
