/*
 * Feeds a list view one row per bill object, showing the date read from plus_one_month through
 * FormatUtils and the total_cost text. Rows are recycled. The first inflation stores a ViewHolder
 * in the view's tag, and later calls fetch it back instead of searching the layout again. refresh
 * swaps in a whole new list and asks the list view to redraw.
 */
package com.ixvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvitra.R;
import com.ixvitra.utils.FormatUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A room's collected bills, a row each: the month the bill starts in and its total.
 */
public class HistoryBillsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<JSONObject> list;

	public HistoryBillsAdapter(Context context, ArrayList<JSONObject> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	/**
	 * Keeps the caller's list object itself; notifyDataSetChanged makes the list view read the
	 * count and rows again.
	 */
	public void refresh(ArrayList<JSONObject> list) {
		this.list = list;
		this.notifyDataSetChanged();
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
			convertView = inflater.inflate(R.layout.list_item_history_bills, null);
			viewHolder.date = (TextView) convertView.findViewById(R.id.history_bills_date_tv);
			viewHolder.money = (TextView) convertView.findViewById(R.id.history_bills_money_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		JSONObject json = list.get(position);
		// optString falls back instead of throwing, so a bill missing either key still gets a row.
		viewHolder.date.setText(FormatUtils.dateToString(json.optString("plus_one_month"), 4));
		viewHolder.money.setText(json.optString("total_cost"));
		return convertView;
	}

	class ViewHolder {
		TextView date;
		TextView money;
	}
}
