/*
 * Backs a two-level menu list in which group rows show a header string from _listDataHeader with
 * the icon at the same index in imageId, and child rows show the strings stored in _listDataChild
 * under that header string. Views are inflated only when the list passes in no recycled view and
 * are filled again on every call. Ids are plain positions, which matches hasStableIds returning
 * false. imageId needs at least as many entries as there are headers, and each header must be a
 * key in the child map.
 */
package com.garsalor.player;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	 
	private Context _context;
	private List<String> _listDataHeader; // header titles
	// child data in format of header title, child title
	private HashMap<String, List<String>> _listDataChild;
	private final Integer[] imageId;
	public ExpandableListAdapter(Context context, List<String> listDataHeader,
	                             HashMap<String, List<String>> listChildData, Integer[] imageId) {
	    this._context = context;
	    this._listDataHeader = listDataHeader;
	    this._listDataChild = listChildData;
	    this.imageId = imageId;
	}
	 
	/**
	 * Finds the child list by header text, so two equal header strings share one child list.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosititon) {
	    return this._listDataChild.get(this._listDataHeader.get(groupPosition))
	            .get(childPosititon);
	}
	 
	@Override
	public long getChildId(int groupPosition, int childPosition) {
	    return childPosition;
	}
	 
	@Override
	public View getChildView(int groupPosition, final int childPosition,
	        boolean isLastChild, View convertView, ViewGroup parent) {
	 
	    final String childText = (String) getChild(groupPosition, childPosition);
	 
	    if (convertView == null) {
	        LayoutInflater infalInflater = (LayoutInflater) this._context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = infalInflater.inflate(R.layout.layout_menu_item, null);
	    }
	    TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
	    txtListChild.setText(childText);
	    // Marks the label as selected, which a TextView set to marquee ellipsizing needs before it
	    // scrolls text that is too long.
	    txtListChild.setSelected(true);
	    return convertView;
	}
	 
	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns -1 instead of throwing when the group index falls outside the header list or the
		// header has no entry in the child map.
		try
		{
	    return this._listDataChild.get(this._listDataHeader.get(groupPosition))
	            .size();
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	 
	@Override
	public Object getGroup(int groupPosition) {
	    return this._listDataHeader.get(groupPosition);
	}
	 
	@Override
	public int getGroupCount() {
	    return this._listDataHeader.size();
	}
	 
	@Override
	public long getGroupId(int groupPosition) {
	    return groupPosition;
	}
	 
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
	        View convertView, ViewGroup parent) {
	    String headerTitle = (String) getGroup(groupPosition);
	    if (convertView == null) {
	        LayoutInflater infalInflater = (LayoutInflater) this._context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = infalInflater.inflate(R.layout.layout_menu_group, null);
	    }
	 
	    TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
	    lblListHeader.setTypeface(null, Typeface.BOLD);
	    lblListHeader.setText(headerTitle);
	    
	    ImageView imgListHeader = (ImageView) convertView.findViewById(R.id.lblListImage);
	    // Throws ArrayIndexOutOfBoundsException when there are more headers than icons.
	    imgListHeader.setImageResource(imageId[groupPosition]);
	 
	    return convertView;
	}
	
	@Override
	public boolean hasStableIds() {
	    return false;
	}
	 
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
	    return true;
	}
}
