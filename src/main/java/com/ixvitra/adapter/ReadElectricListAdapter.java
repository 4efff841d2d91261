/*
 * Turns a reading-history response into rows of date and meter reading. The newest row is marked
 * when it is dated today, and the last row is marked as the base reading. The row data lives in a
 * public static list that each new adapter replaces, so all instances share the response loaded
 * last.
 */
package com.ixvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvitra.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadElectricListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Shared across instances; each constructor call overwrites it.
	 */
	public static List<HashMap<String, Object>> list;
	private java.util.Date date;
	
 

	public ReadElectricListAdapter(Context cxt, JSONObject json_obj) {
		context = cxt;
		list = this.getData(json_obj);
	}

	private List<HashMap<String, Object>> getData(JSONObject obj) {
		List<HashMap<String, Object>> list = null;
		if (obj != null) {
			// optInt gives 0 for an absent retCode, so a response without it is read as success;
			// any other code yields an empty list, and a null response yields null.
			int ret_code = obj.optInt("retCode");
			if (ret_code == 0) {
				list = new ArrayList<HashMap<String, Object>>();
				// Expects data.record_list to be present whenever retCode is 0.
				JSONArray data = obj.optJSONObject("data").optJSONArray(
						"record_list");
				HashMap<String, Object> map;
				for (int i = 0; i < data.length(); i++) {
					map = new HashMap<String, Object>();
					map.put("create_time", data.optJSONObject(i).optString("create_time"));
					map.put("electric_reading", data.optJSONObject(i).optString("electric_reading"));
					list.add(map);
				}
			} else {
				list =new ArrayList<HashMap<String, Object>>();
			}
		}
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and convertView is not reused.
		View view = LayoutInflater.from(context).inflate(
				R.layout.list_item_read_water, null);
		String mHistoryElectricListTime = (String) list.get(position).get(
				"create_time");
		String mHistoryElectricListNum = (String) list.get(position).get(
				"electric_reading");
		TextView HistoryElectricListTime = (TextView) view
				.findViewById(R.id.history_water_list_time);
		TextView HistoryElectricListNum = (TextView) view
				.findViewById(R.id.history_water_list_num);
		TextView HistoryElectricListState = (TextView) view
				.findViewById(R.id.read_water_state);
		HistoryElectricListTime.setText(dateToString(mHistoryElectricListTime));
		HistoryElectricListNum.setText(mHistoryElectricListNum);
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());  
		String str = formatter.format(curDate);
		// Both sides are yyyy-MM-dd strings, so the match is on the calendar day only.
		if(position == 0&& str.equals(dateToString(mHistoryElectricListTime))){
			HistoryElectricListState.setText("( 今天 )");
		}
		
		// Runs after the today check, so in a single-row list the base marker replaces the today
		// marker.
		if(position == (list.size()-1)){
			HistoryElectricListState.setText("( 底数 )");
		}
		return view;
	}
	
	private String dateToString(String date) {

		// Keeps the part before the first space and rebuilds it from its first three
		// dash-separated pieces, so yyyy-MM-dd HH:mm:ss becomes yyyy-MM-dd; the input must have at
		// least three such pieces.
		String[] s = date.split(" ");
		String[] m = s[0].split("-");
		return m[0] + "-" + m[1] + "-" + m[2];
	}
}
