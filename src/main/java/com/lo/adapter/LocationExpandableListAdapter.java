/*
 * Shows the floors of the DatabaseUITree singleton as groups and each floor's rooms as children,
 * each with a device count. Every method reads the floors list from the singleton again instead of
 * caching it, so names and counts follow the tree at the moment the list asks. Group and child
 * positions index straight into those lists.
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

public class LocationExpandableListAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mlayoutInflater;

	public LocationExpandableListAdapter(Context ctx) {
		this.mlayoutInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getGroupCount() {
		return DatabaseUITree.getInstance().getFloors().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
	
		
		// The child count is the floor's number of rooms.
		UIPhase floorPhase = DatabaseUITree.getInstance().getFloors().get(groupPosition);
		return floorPhase.getChildrenCount();
	}

	@Override
	public UIPhase getGroup(int groupPosition) {

		return DatabaseUITree.getInstance().getFloors().get(groupPosition);
	}

	@Override
	public UIPhase getChild(int groupPosition, int childPosition) {

		
		UIPhase floorPhase = DatabaseUITree.getInstance().getFloors().get(groupPosition);
		return floorPhase.getChildren().get(childPosition);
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
		// Group ids are positions and every child shares id 0, so ids are declared unstable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// Inflates a new row on every call; convertView is not reused.
		View view = mlayoutInflater.inflate(R.layout.floor_list_item, null);
		TextView textParent = (TextView) view.findViewById(R.id.tv_floorname);
		
		TextView textParentcount = (TextView) view
				.findViewById(R.id.tv_devecenames);
		// Adds up the children of each room on the floor, so rooms holding 2 and 3 devices give 5.
		int floorDevcount = 0;
		for( UIPhase room:getGroup(groupPosition).getChildren()){
			floorDevcount+=room.getChildrenCount();
		}

		textParent.setText(getGroup(groupPosition).getName());
		textParentcount.setText(String.valueOf(floorDevcount));
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View view = mlayoutInflater.inflate(R.layout.room_list_item, null);

		TextView textView = (TextView) view.findViewById(R.id.tv_roomname);
		TextView textView1 = (TextView) view
				.findViewById(R.id.tv_devecenumber);
	
		textView.setText(getChild(groupPosition, childPosition).getName());
		// Shows the room's own device count, which is its number of children.
		textView1.setText(String.valueOf(getChild(groupPosition, childPosition).getChildrenCount()));

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
