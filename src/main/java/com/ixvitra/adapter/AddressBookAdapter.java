/*
 * Feeds a sticky-header list with house rows from a JSON array and groups them under floor
 * headers. The constructor and refresh both store the rows and, for a non-empty list, derive
 * section start indices and then header labels, in that order, since the labels are read at those
 * indices. getView binds each house's name and first renter. getHeaderId and getHeaderView both
 * read the row's floor value, so rows must arrive ordered by floor for each floor to get a single
 * header.
 */
package com.ixvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvitra.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AddressBookAdapter extends BaseAdapter implements StickyListHeadersAdapter{

	private LayoutInflater layoutInflater;
	private Context context;
	private ArrayList<JSONObject> mHouseList;
	/**
	 * Start position of each run of consecutive rows that share a floor; filled only when the list
	 * is non-empty.
	 */
	private int[] sectionIndices;
	/**
	 * Header label for each entry of sectionIndices, at the same index.
	 */
	private String[] sectionHeaders;
	class ViewHolder {
		TextView houseName;
		TextView renterName;
	}

	class HeaderViewHolder {
		TextView tvHeader;
	}

	public AddressBookAdapter(Context context, JSONArray mHouseListArray) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		mHouseList = new ArrayList<JSONObject>();
		// Each array element is copied into the list; a non-object element becomes a null entry
		// through optJSONObject.
		for (int i = 0; i < mHouseListArray.length(); i++) {
			mHouseList.add(mHouseListArray.optJSONObject(i));
		}
		System.out.println(mHouseList);
		// Sections are derived only for a non-empty list because getSectionIndices starts from
		// element 0; an empty list leaves the earlier arrays in place.
		if (mHouseList.size() > 0) {
			sectionIndices = getSectionIndices();
			sectionHeaders = getSectionHeaders();
		}
	}
	public void refresh(ArrayList<JSONObject> listdata) {
		 
        // The given list is kept by reference, not copied.
        mHouseList=listdata;
        if (mHouseList.size() > 0) {
			sectionIndices = getSectionIndices();
			sectionHeaders = getSectionHeaders();
		}
        this.notifyDataSetChanged();
    } 

	/**
	 * Scans once and records each index where the floor differs from the previous row. For floors
	 * 1,1,2,2,3 the result is [0,2,4]; a floor that comes back later, as in 1,2,1, opens a new
	 * section each time, giving [0,1,2].
	 */
	private int[] getSectionIndices() {
		List<Integer> sectionIndices = new ArrayList<Integer>();
		String sectionFloor = mHouseList.get(0).optString("floor");
		sectionIndices.add(0);

		for (int i = 1; i < mHouseList.size(); i++) {
			String nextFloor = mHouseList.get(i).optString("floor");
			if (!sectionFloor.equals(nextFloor)) {
				sectionFloor = nextFloor;
				sectionIndices.add(i);
			}

		}
		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}
		System.out.println(sectionIndices.toString() + "位置");
		return sections;
	}

	private String[] getSectionHeaders() {
		// Must run after getSectionIndices, since it sizes and indexes by that result; each label
		// is the floor of a section's first row plus the 楼 suffix, the same text getHeaderView
		// shows.
		String[] sectionHeaders = new String[sectionIndices.length];
		for (int i = 0; i < sectionIndices.length; i++) {
			sectionHeaders[i] = mHouseList.get(sectionIndices[i]).optString(
					"floor") + "楼";
			System.out.println(sectionHeaders[i] + "头");

		}
		return sectionHeaders;
	}

	@Override
	public int getCount() {
		return mHouseList.size();
	}

	@Override
	public Object getItem(int position) {
		return mHouseList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// A new row is inflated and its two text views cached in a ViewHolder tag; a recycled row
		// reuses that tag, so both fields are reset below on every bind.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.list_item_address_book, parent, false);
			viewHolder.houseName = (TextView) convertView
					.findViewById(R.id.item_house_num);
			viewHolder.renterName = (TextView) convertView
					.findViewById(R.id.address_book_item_renter_name);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		JSONObject mHouseInfo = mHouseList.get(position);

		viewHolder.houseName.setText(mHouseInfo.optString("name"));
		JSONArray mRenterListArray = mHouseInfo.optJSONArray("user_list");
		// The first entry of "user_list" is shown as the renter. With no "user_list" or no first
		// entry, a gray prompt is shown instead.
		if (mRenterListArray != null && mRenterListArray.optJSONObject(0) != null) {
			viewHolder.renterName.setText(mRenterListArray.optJSONObject(0).optString(
					"name"));
			viewHolder.renterName.setTextColor(context.getResources().getColor(
					R.color.renter_name));
		} else {
			viewHolder.renterName.setText("请录入");
			viewHolder.renterName.setTextColor(context.getResources().getColor(
					R.color.gray));
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The floor string is parsed as an int, so it must be a decimal integer; rows with equal
		// floors get the same id and share one sticky header.
		return Integer.valueOf(mHouseList.get(position).optString("floor"));
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder hvh;
		if (convertView == null) {
			hvh = new HeaderViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.list_item_address_book_header, null);
			hvh.tvHeader = (TextView) convertView
					.findViewById(R.id.item_renter_floor);
			convertView.setTag(hvh);
		} else {
			hvh = (HeaderViewHolder) convertView.getTag();
		}
		hvh.tvHeader.setText(mHouseList.get(position).optString("floor") + "楼");
		return convertView;
	}
}
