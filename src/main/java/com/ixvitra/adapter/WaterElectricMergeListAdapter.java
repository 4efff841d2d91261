/*
 * Feeds a sticky-header list with one row per room, each a JSONObject, grouped under floor
 * headers. Rows show the room name, a pending or read icon for the water and electricity meters,
 * and the other-fee total. Headers show the floor followed by 楼, and only the first header shows
 * the column labels. The list should arrive ordered by floor, because section starts and header
 * ids both come from the floor value of each row.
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 水电合并共用适配器
 * 
 */
public class WaterElectricMergeListAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {
	/** The layout inflater */
	private LayoutInflater layoutInflater;

	/** The task list */
	private ArrayList<JSONObject> tasks;

	/**
	 * These hold the start position of each run of equal floor values and the matching header
	 * text. Both keep their previous contents when a null or empty list is given.
	 */
	private int[] sectionIndices;
	private String[] sectionHeaders;

	@SuppressWarnings("unused")
	private static final String TAG = WaterElectricMergeListAdapter.class
			.getSimpleName();

	public WaterElectricMergeListAdapter() {
	}

	/**
	 * tasks may be null, in which case getCount reports zero. Sections are computed only for a
	 * non-empty list, because getSectionIndices reads element 0.
	 */
	public WaterElectricMergeListAdapter(Context context,
			ArrayList<JSONObject> tasks) {
		layoutInflater = LayoutInflater.from(context);
		this.tasks = tasks;
		if (tasks != null && tasks.size() > 0) {
			sectionIndices = getSectionIndices();
			sectionHeaders = getSectionHeaders();
		}
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list show up
	 * after the next notifyDataSetChanged.
	 */
	public void refresh(ArrayList<JSONObject> tasks) {
		this.tasks = tasks;
		if (tasks != null && tasks.size() > 0) {
			sectionIndices = getSectionIndices();
			sectionHeaders = getSectionHeaders();
		}
		notifyDataSetChanged();
	}

	/**
	 * Walks the list once and records an index whenever floor differs from the previous row.
	 * Floors 1,1,2,2,3 give [0,2,4]. Floors 1,2,1 give [0,1,2], because an earlier floor seen
	 * again starts a new section.
	 */
	private int[] getSectionIndices() {
		List<Integer> sectionIndices = new ArrayList<Integer>();
		String floor = tasks.get(0).optString("floor");
		sectionIndices.add(0);
		for (int i = 1; i < tasks.size(); i++) {
			String next_floor = tasks.get(i).optString("floor");
			if (!floor.equals(next_floor)) {
				floor = next_floor;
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
	 * Reads sectionIndices, so it must run after getSectionIndices. With sections [0,2] and floors
	 * 3 and 5 at those rows it yields 3楼 and 5楼.
	 */
	private String[] getSectionHeaders() {
		String[] sectionHeaders = new String[sectionIndices.length];
		for (int i = 0; i < sectionIndices.length; i++) {
			sectionHeaders[i] = tasks.get(sectionIndices[i]).optString("floor")
					+ "楼";
		}
		return sectionHeaders;
	}

	@Override
	public int getCount() {
		return tasks == null ? 0 : tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// The row is inflated without a parent. Its holder is stored as the tag so a recycled
			// row skips the findViewById lookups.
			convertView = layoutInflater.inflate(
					R.layout.list_item_water_electric_merge,
					null);
			viewHolder.roomNum = (TextView) convertView
					.findViewById(R.id.water_electric_merge_item_house_num);
			viewHolder.waterState = (ImageView) convertView
					.findViewById(R.id.water_electric_merge_item_water_state);
			viewHolder.electricState = (ImageView) convertView
					.findViewById(R.id.water_electric_merge_item_elec_state);
			viewHolder.totalOtherFee = (TextView) convertView
					.findViewById(R.id.water_electric_merge_item_total_other_fee);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		JSONObject json = tasks.get(position);
		viewHolder.roomNum.setText(json.optString("name"));
		// A meter counts as read only when its state is not "0" and its init-reading flag is true.
		// optBoolean yields false for a missing flag, so a row without the flag shows the pending
		// icon.
		if (json.optString("water_state").equals("0")
				|| !json.optBoolean("water_if_init_reading")) {
			viewHolder.waterState.setImageResource(R.drawable.wait_read_x);
		} else
			viewHolder.waterState.setImageResource(R.drawable.yichaobiao);

		if (json.optString("elec_state").equals("0")
				|| !json.optBoolean("elec_if_init_reading")) {
			viewHolder.electricState.setImageResource(R.drawable.wait_read_x);
		} else
			viewHolder.electricState.setImageResource(R.drawable.yichaobiao);

		// -3 is compared exactly and shown as a dash. Any other value is formatted with one
		// decimal, so 7 becomes 7.0 and 12.34 becomes 12.3.
		if (json.optDouble("total_other_fee") == -3)
			viewHolder.totalOtherFee.setText("——");
		else {
			DecimalFormat decimalFormat = new DecimalFormat("0.0");
			viewHolder.totalOtherFee
					.setText(decimalFormat.format(json
							.optDouble("total_other_fee")));
		}

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Parses floor as a decimal integer, so Integer.valueOf throws NumberFormatException for
		// text such as B1. Consecutive rows with the same id are drawn under one header.
		return Integer.valueOf(tasks.get(position).optString("floor"));
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder hvh;
		if (convertView == null) {
			hvh = new HeaderViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.list_item_water_electric_head, null);
			hvh.floorNum = (TextView) convertView
					.findViewById(R.id.item_water_electric_floor);
			hvh.electricMeter = (TextView) convertView
					.findViewById(R.id.item_water_electric_head_electric);
			hvh.waterMeter = (TextView) convertView
					.findViewById(R.id.item_water_electric_head_water);
			hvh.otherFee = (TextView) convertView
					.findViewById(R.id.item_water_electric_head_other_fee);
			convertView.setTag(hvh);
		} else {
			hvh = (HeaderViewHolder) convertView.getTag();
		}
		// All three labels are hidden first because header views are recycled. Otherwise a view
		// last bound to position 0 would keep them visible for another floor.
		hvh.waterMeter.setVisibility(View.GONE);
		hvh.electricMeter.setVisibility(View.GONE);
		hvh.otherFee.setVisibility(View.GONE);
		hvh.floorNum
				.setText(tasks.get(position).optString("floor") + "楼");
		// Only the header bound to position 0 shows the water, electricity and other-fee column
		// labels.
		if (position == 0) {
			hvh.waterMeter.setVisibility(View.VISIBLE);
			hvh.electricMeter.setVisibility(View.VISIBLE);
			hvh.otherFee.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class HeaderViewHolder {
		TextView floorNum;
		TextView electricMeter;
		TextView waterMeter;
		TextView otherFee;
	}

	/**
	 * 缓存房间里的控件
	 */
	class ViewHolder {
		/** 房间号 **/
		TextView roomNum;
		/** 水表标识状态 **/
		ImageView waterState;
		/** 电表标识状态 **/
		ImageView electricState;
		/** 其他费用 **/
		TextView totalOtherFee;
	}
}
