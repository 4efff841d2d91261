/*
 * Feeds a sticky-header list of rooms grouped by floor, with one row per room JSON object and one
 * header per floor. Rows come from the tasks list given to the constructor or to refresh.
 * getHeaderId turns each row's floor into a numeric header id, and getHeaderView labels it with
 * the floor plus 楼. getView fills a recycled row through a ViewHolder. It picks a room-type label
 * from the type code and a status label and colour from is_rent. It also reads and writes static
 * state on HouseFragment: firstNum, upTips and the set of new-room ids.
 */
package com.ixvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvitra.R;
import com.ixvitra.fragment.HouseFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RentListAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {

	private ArrayList<JSONObject> tasks;
	private LayoutInflater layoutInflater;
	/**
	 * Colour ints are resolved once in the constructor, so getView does not look them up for each
	 * row.
	 */
	private int textYellow,textBlack,textRed;
	private String[] sectionHeaders;
	private int[] sectionIndices;


	public RentListAdapter(Context context, ArrayList<JSONObject> tasks) {
		layoutInflater = LayoutInflater.from(context);
		this.tasks = tasks;
		// Section arrays are only rebuilt for a non-empty list, because getSectionIndices reads
		// the first element.
		if(tasks.size() > 0  ){
			sectionIndices = getSectionIndices();
			sectionHeaders = getSectionHeaders();
		}
		textYellow = context.getResources().getColor(R.color.text_yellow);
		textBlack = context.getResources().getColor(R.color.text);
		textRed = context.getResources().getColor(R.color.text_red);

	}

	/**
	 * Replaces the rows, recomputes the section arrays as the constructor does, then redraws.
	 */
	public void refresh(ArrayList<JSONObject> tasks) {
		this.tasks = tasks;
		if(tasks.size() > 0  ){
			sectionIndices = getSectionIndices();
			sectionHeaders = getSectionHeaders();
		}
		notifyDataSetChanged();
	}

	/**
	 * Records the index where each run of equal floor strings starts. Example: floors 1,1,2,2,3
	 * give [0, 2, 4]. Rows must already be ordered by floor, since a floor that reappears later
	 * starts a new section.
	 */
	private int[] getSectionIndices() {
		List<Integer> sectionIndices = new ArrayList<Integer>();
		String sectionFloor = tasks.get(0).optString("floor");
		sectionIndices.add(0);

		for (int i = 1; i < tasks.size(); i++) {
			String nextFloor = tasks.get(i).optString("floor");
			if (!sectionFloor.equals(nextFloor)) {
				sectionFloor = nextFloor;
				sectionIndices.add(i);
			}
		}
		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}
		return sections;
	}

	/**
	 * Builds one label per section start from its floor plus 楼. With the example above, this gives
	 * 1楼, 2楼 and 3楼.
	 */
	private String[] getSectionHeaders() {
		String[] sectionHeaders = new String[sectionIndices.length];
		for (int i = 0; i < sectionIndices.length; i++) {
			sectionHeaders[i] = tasks.get(sectionIndices[i]).optString("floor")
					+ "楼";
		}
		return sectionHeaders;
	}

	public int getCount() {
		return tasks.size();
	}

	public Object getItem(int position) {
		return tasks.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.list_item_rent_content, null);
			viewHolder.btn = (TextView) convertView
					.findViewById(R.id.rent_right_button);
			viewHolder.roomNum = (TextView) convertView
					.findViewById(R.id.rent_room_num);
			viewHolder.roomType = (TextView) convertView
					.findViewById(R.id.list_room_type);
			viewHolder.newRentTip = (ImageView) convertView.findViewById(R.id.new_rent);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		JSONObject json = tasks.get(position);
		String num_text =json.optString("name");
		// The name field must be a decimal integer, or Integer.valueOf throws
		// NumberFormatException.
		int houseNum=Integer.valueOf(num_text);
		// The row matching HouseFragment.firstNum hides upTips once. Resetting firstNum to 0 stops
		// later rows from repeating it.
		if(houseNum==HouseFragment.firstNum){
			HouseFragment.upTips.setVisibility(View.GONE);
			HouseFragment.firstNum=0;
		}
		
		viewHolder.roomNum.setText(num_text);
		// Cleared first because the view may be recycled. A type code outside 0–9 leaves it empty.
		viewHolder.roomType.setText("");
		int type = json.optInt("type");
		switch (type) {
		case TYPE_STORE:
			viewHolder.roomType.setText(R.string.type_store);
			break;
		case TYPE_ONLY_ROOM:
			viewHolder.roomType.setText(R.string.type_only_room);
			break;
		case TYPE_ROOM1_HALL1:
			viewHolder.roomType.setText(R.string.type_room1_hall1);
			break;
		case TYPE_ROOM2_HALL1:
			viewHolder.roomType.setText(R.string.type_room2_hall1);
			break;
		case TYPE_ROOM2_HALL2:
			viewHolder.roomType.setText(R.string.type_room2_hall2);
			break;
		case TYPE_ROOM3_HALL1:
			viewHolder.roomType.setText(R.string.type_room3_hall1);
			break;
		case TYPE_ROOM3_HALL2:
			viewHolder.roomType.setText(R.string.type_room3_hall2);
			break;
		case TYPE_ROOM4_HALL1:
			viewHolder.roomType.setText(R.string.type_room4_hall1);
			break;
		case TYPE_ROOM4_HALL2:
			viewHolder.roomType.setText(R.string.type_room4_hall2);
			break;
		case TYPE_OTHER:
			viewHolder.roomType.setText(R.string.type_other);
			break;
		}
		// Status 0 also replaces the type label with the click-to-rent prompt. Statuses 2 and 3
		// share the red colour.
		if(json.optString("is_rent").equals("0"))
		{
			
			viewHolder.btn.setText("待出租");
			viewHolder.btn.setTextColor(textYellow);
			viewHolder.roomType.setText(R.string.click_rent);
		}else if (json.optString("is_rent").equals("1")) {
			viewHolder.btn.setText("已出租");
			viewHolder.btn.setTextColor(textBlack );
		}else if (json.optString("is_rent").equals("2")) {
			viewHolder.btn.setText("快到期");
			viewHolder.btn.setTextColor(textRed);
		}else if (json.optString("is_rent").equals("3")) {
			viewHolder.btn.setText("已到期");
			viewHolder.btn.setTextColor(textRed);
		}
		
		String houseId = json.optString("id");
		if(houseId !=null){
			// Ids in HouseFragment.set swap the type label for the new-rent badge. Both branches
			// set both visibilities, so a recycled row never keeps the previous row's state.
			if(HouseFragment.set.contains(houseId)){
				viewHolder.newRentTip.setVisibility(View.VISIBLE);
				viewHolder.roomType.setVisibility(View.GONE);
			}else{
				viewHolder.newRentTip.setVisibility(View.GONE);
				viewHolder.roomType.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}
	
	/**
	 * Rows with the same floor number share one header. The floor string must parse as an int.
	 */
	public long getHeaderId(int position) {
		return Integer.valueOf(tasks.get(position).optString("floor"));
	}

	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		HeaderViewHolder hvh;
		if (convertView == null) {
			hvh = new HeaderViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.list_item_rent_header, null);
			hvh.tvHeader = (TextView) convertView
					.findViewById(R.id.rent_item_floor);
			convertView.setTag(hvh);
		} else {
			hvh = (HeaderViewHolder) convertView.getTag();
		}
		
		// Header text comes from the floor of the row at position; floor 3 shows 3楼.
		hvh.tvHeader.setText(tasks.get(position).optString("floor") + "楼");

		return convertView;
	}

	/**
	 * Caches the row's child views in the tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {

		TextView roomNum, roomType;
		TextView btn;
		ImageView newRentTip;
	}


	class HeaderViewHolder {

		TextView tvHeader;

	}
	
	/**
	 * Codes of the "type" field, as getView's switch reads them.
	 */
	private static final  int TYPE_STORE=0;
	private static final  int TYPE_ONLY_ROOM=1;
	private static final  int TYPE_ROOM1_HALL1=2;
	private static final  int TYPE_ROOM2_HALL1=3;
	private static final  int TYPE_ROOM2_HALL2=4;
	private static final  int TYPE_ROOM3_HALL1=5;
	private static final  int TYPE_ROOM3_HALL2=6;
	private static final  int TYPE_ROOM4_HALL1=7;
	private static final  int TYPE_ROOM4_HALL2=8;
	private static final  int TYPE_OTHER=9;
	
}
