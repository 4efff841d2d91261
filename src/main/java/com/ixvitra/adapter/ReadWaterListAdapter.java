/*
 * Turns a JSON response into water-meter reading rows and renders each one as a list item. The
 * constructor runs getData once and stores the result in the static list, so every instance reads
 * and overwrites the same rows. getCount, getItem and getView all index into that list. getView
 * trims each timestamp with dateToString and tags the first and last rows.
 */
package com.ixvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvitra.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadWaterListAdapter extends BaseAdapter {

	/**
	 * Static, so building a new adapter replaces the rows that any other instance shows. Null when
	 * the JSON object passed in was null.
	 */
	public static List<HashMap<String, Object>> list;
	private Context context;

	public ReadWaterListAdapter(Context context, JSONObject json_obj) {
		this.context = context;
		list = getData(json_obj);
	}

	private List<HashMap<String, Object>> getData(JSONObject obj) {

		List<HashMap<String, Object>> list = null;
		if (obj != null) {
			// Only retCode 0 yields rows. Any other code gives an empty list.
			if (obj.optInt("retCode") == 0) {
				list = new ArrayList<HashMap<String, Object>>();

				JSONArray data = obj.optJSONObject("data").optJSONArray(
						"record_list");

				for (int i = 0; i < data.length(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// optString yields an empty string for a missing key, so each map always holds
					// both keys.
					map.put("create_time", data.optJSONObject(i).optString(
							"create_time"));

					map.put("water_reading", data.optJSONObject(i).optString(
							"water_reading"));
					list.add(map);
				}
				return list;
			} else {
				list = new ArrayList<HashMap<String, Object>>();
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
		View view = LayoutInflater.from(context).inflate(
				R.layout.list_item_read_water, null);

		String mHistoryWaterListTime = (String) list.get(position).get(
				"create_time");
		String mHistoryWaterListNum = (String) list.get(position).get(
				"water_reading");

		TextView HistoryWaterListTime = (TextView) view
				.findViewById(R.id.history_water_list_time);
		TextView HistoryWaterListNum = (TextView) view
				.findViewById(R.id.history_water_list_num);
		TextView HistoryWaterListState = (TextView) view
				.findViewById(R.id.read_water_state);

		HistoryWaterListTime.setText(dateToString(mHistoryWaterListTime));
		HistoryWaterListNum.setText(mHistoryWaterListNum);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());// 获得当前系统时间
		String str = formatter.format(curDate); // 转换成yyyy-MM-dd的形式
		// Only the first row can get the 今天 label, and only when its date part equals the device's
		// current date in yyyy-MM-dd form.
		if (position == 0 && str.equals(dateToString(mHistoryWaterListTime))) {// 如果第一条记录是当天，标记为“今天”
			HistoryWaterListState.setText("( 今天 )");
		}

		// The last row is marked 底数. With a single row, this overwrites the 今天 label set above.
		if (position == list.size() - 1) {
			HistoryWaterListState.setText("( 底数 )");
		}
		return view;
	}

	/**
	 * 剪切日期字符串，将日期按所需显示格式输出
	 */
	private String dateToString(String date) {
		
		// Keeps the part before the first space and rebuilds it from its first three
		// dash-separated fields, so a "yyyy-MM-dd HH:mm:ss" value comes back as "yyyy-MM-dd".
		String[] s=date.split(" ");
		String[] m = s[0].split("-");
		
		return m[0]+"-"+m[1]+"-"+m[2];
	}

}
