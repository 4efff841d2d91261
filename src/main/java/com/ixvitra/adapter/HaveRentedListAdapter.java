/*
 * Lists rented houses with a label for how long ago each was updated and a marker for houses
 * flagged new in CollectRentFragment. getView parses each row's update_time and compares it with a
 * current time taken once in the constructor. refresh swaps the rows but keeps measuring from that
 * construction time.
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
import com.ixvitra.fragment.CollectRentFragment;
import com.ixvitra.utils.FormatUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class HaveRentedListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<JSONObject> list;
	private Date rent;
	private SimpleDateFormat formatter;
	private Date now;

	public HaveRentedListAdapter(Context context, ArrayList<JSONObject> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
		// "update_time" is parsed with this pattern, on the 24-hour clock.
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Taken once; every row is compared with this instant, not with the moment it is drawn.
		now = new Date(System.currentTimeMillis());
	}

	public void refresh(ArrayList<JSONObject> list) {
        // The given list is kept by reference.
        this.list=list;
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
			convertView = inflater.inflate(R.layout.list_item_have_rented_list,
					null);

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

		String numText = json.optString("name");
		viewHolder.houseNum.setText(numText);


		String last_rent_time = json.optString("update_time");
		try {
			// A missing update_time comes back from optString as an empty string, which fails to
			// parse and lands in the catch.
			rent = formatter.parse(last_rent_time);
			long elapsed = now.getTime() - rent.getTime();
			// Counts whole elapsed 24-hour periods, truncated, not calendar days: 30 hours gives 1
			// and 47 hours also 1, while a time less than a day in the future gives 0.
			int days = (int) (elapsed / 1000 / 60 / 60 / 24);
			if (days == 0)
				viewHolder.dayToCollectRent.setText("今天");
			else if (days == 1)
				viewHolder.dayToCollectRent.setText("昨天");
			else
				viewHolder.dayToCollectRent.setText(FormatUtils.dateToString(
						last_rent_time, 1));
		} catch (ParseException e) {
			e.printStackTrace();
			// A time that can't be read gets no day label rather than the last row's.
			viewHolder.dayToCollectRent.setText("");
		}
		String houseId = json.optString("id");
		// The flag set is a static field of CollectRentFragment, matched against the id as a
		// string.
		if (CollectRentFragment.newItemInHave.contains(houseId)) {
			viewHolder.isNew.setImageResource(R.drawable.zuixin2);
			viewHolder.isNew.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space in the row layout.
			viewHolder.isNew.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView houseNum;
		TextView dayToCollectRent;
		ImageView isNew;
	}
}
