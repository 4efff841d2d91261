/*
 * Backs a sticky-header list of rent collections, split into overdue and upcoming groups by each
 * row's distance_to_rent day count. The list must put negative (overdue) rows before non-negative
 * ones. getHeaderId maps negative to 1 and non-negative to 0, and the section arrays record at
 * most one split point. getView labels each row with days overdue, today, tomorrow or a
 * month-and-day due date. It marks rows as new or not using CollectRentFragment.oldItemInWait for
 * the current MainActivity.building_id.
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
import com.ixvitra.activity.MainActivity;
import com.ixvitra.fragment.CollectRentFragment;
import com.ixvitra.utils.FormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class WaitRentListAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {

	private ArrayList<JSONObject> list;
	private LayoutInflater inflater;
	private int[] sectionIndices;
	private String[] sectionHeaders;

	public WaitRentListAdapter(Context context, ArrayList<JSONObject> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
		if (list.size() > 0) {
			sectionIndices = getSectionIndices();
			sectionHeaders = getSectionHeaders();
		}
	}

	public void refresh(ArrayList<JSONObject> list) {
		this.list = list;
		if (list.size() > 0) {
			sectionIndices = getSectionIndices();
			sectionHeaders = getSectionHeaders();
		}

		notifyDataSetChanged();
	}

	/**
	 * If the first row is overdue, adds the index of the first non-negative row and stops, giving
	 * [0] or [0, k]. Otherwise the whole list is one section, [0]. Example: distances -3, -1, 2, 5
	 * give [0, 2].
	 */
	private int[] getSectionIndices() {
		List<Integer> sectionIndices = new ArrayList<Integer>();
		int distance = Integer.parseInt(list.get(0).optString(
				"distance_to_rent"));
		sectionIndices.add(0);
		if (distance < 0) {
			for (int i = 1; i < list.size(); i++) {
				if (Integer.parseInt(list.get(i).optString("distance_to_rent")) >= 0) {
					sectionIndices.add(i);
					break;
				}

			}
			int[] sections = new int[sectionIndices.size()];
			for (int i = 0; i < sectionIndices.size(); i++) {
				sections[i] = sectionIndices.get(i);
			}
			return sections;
		} else {
			return new int[] { sectionIndices.get(0) };
		}
	}

	/**
	 * Must run after getSectionIndices, since it sizes its array from sectionIndices. A single
	 * section takes its label from the sign of the first row. Two sections are always overdue
	 * first, then upcoming.
	 */
	private String[] getSectionHeaders() {
		int distance = Integer.parseInt(list.get(0).optString(
				"distance_to_rent"));

		String[] sectionHeaders = new String[sectionIndices.length];
		if (sectionIndices.length == 1 && distance >= 0) {
			sectionHeaders[0] = "将来";
		} else if (sectionIndices.length == 1 && distance < 0) {
			sectionHeaders[0] = "拖欠";

		} else {
			sectionHeaders[0] = "拖欠";
			sectionHeaders[1] = "将来";
		}
		return sectionHeaders;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.list_item_have_rented_list, null);
			viewHolder.houseNum = (TextView) convertView
					.findViewById(R.id.have_rented_list_num_tv);
			viewHolder.dayToCollectRent = (TextView) convertView
					.findViewById(R.id.have_rented_list_date_tv);
			viewHolder.isNew = (ImageView) convertView
					.findViewById(R.id.have_rented_list_new_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		JSONObject json = list.get(position);

		viewHolder.houseNum.setText(json.optString("name"));
		// distance_to_rent must be a decimal integer string, or Integer.parseInt throws.
		int distance_to_rent = Integer.parseInt(json
				.optString("distance_to_rent"));
		if (distance_to_rent < 0) {
			viewHolder.dayToCollectRent.setTextColor(0xffef5037);
			// Type 1 rows show the overdue label without a count. Other rows append the absolute
			// day count, so -3 shows 拖欠3天.
			if (json.optString("rent_detail_type").equals("1")) {

				viewHolder.dayToCollectRent.setText("拖欠");

			} else {
				viewHolder.dayToCollectRent.setText("拖欠"
						+ Math.abs(distance_to_rent) + "天");
			}

		} else if (distance_to_rent == 0) {
			viewHolder.dayToCollectRent.setTextColor(0xff222735);
			viewHolder.dayToCollectRent.setText("今天");
		} else if (distance_to_rent == 1) {
			viewHolder.dayToCollectRent.setTextColor(0xff222735);
			viewHolder.dayToCollectRent.setText("明天");
		} else {
			viewHolder.dayToCollectRent.setTextColor(0xff222735);

			int showMonth;
			// Due dates beyond tomorrow show the month after the one FormatUtils.dateToString
			// returns for last_rent_time with argument 3, wrapping 12 to 1. The rent_date value
			// and 日 follow it.
			if (Integer.parseInt(FormatUtils.dateToString(
					json.optString("last_rent_time"), 3)) == 12) {
				showMonth = 1;
			} else {
				showMonth = Integer.parseInt(FormatUtils.dateToString(
						json.optString("last_rent_time"), 3)) + 1;
			}

			viewHolder.dayToCollectRent.setText(showMonth + "月"
					+ json.optString("rent_date") + "日");
		}

		// Ids already recorded for this building hide the badge with INVISIBLE, which keeps its
		// space. Any other id gets the zuixin badge.
		if (CollectRentFragment.oldItemInWait.get(MainActivity.building_id)
				.contains(json.optString("id"))) {
			viewHolder.isNew.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.isNew.setImageResource(R.drawable.zuixin);
			viewHolder.isNew.setVisibility(View.VISIBLE);
		}
		// Runs after the new-badge check, so type 1 rows always show the tuifang image, overriding
		// either outcome above.
		if (json.optString("rent_detail_type").equals("1")) {
			viewHolder.isNew.setImageResource(R.drawable.tuifang);
			viewHolder.isNew.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public long getHeaderId(int position) {
		int distance = Integer.parseInt(list.get(position).optString(
				"distance_to_rent"));

		// Header id is 0 for upcoming and 1 for overdue, so adjacent rows of one sign share a
		// header.
		if (distance >= 0) {
			return 0;
		} else {
			return 1;
		}
	}

	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		HeaderViewHolder hVHolder;
		if (convertView == null) {
			hVHolder = new HeaderViewHolder();
			convertView = inflater.inflate(
					R.layout.list_item_wait_rent_header, null);
			hVHolder.tvHeader = (TextView) convertView
					.findViewById(R.id.list_item_wait_rent_header_tv);
			convertView.setTag(hVHolder);
		} else {
			hVHolder = (HeaderViewHolder) convertView.getTag();
		}

		int distance = Integer.parseInt(list.get(position).optString(
				"distance_to_rent"));
		if (distance >= 0) {
			hVHolder.tvHeader.setText("将来");
		} else {
			hVHolder.tvHeader.setText("拖欠");
		}
		return convertView;
	}

	class ViewHolder {

		TextView houseNum;
		TextView dayToCollectRent;
		ImageView isNew;
	}

	class HeaderViewHolder {

		TextView tvHeader;
	}

}
