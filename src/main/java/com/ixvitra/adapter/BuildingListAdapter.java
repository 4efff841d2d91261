/*
 * Shows a JSON array of buildings as numbered rows and exposes each row's building id and name by
 * position. The array is held as given, so getCount and the lookups see its current contents.
 */
package com.ixvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixvitra.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuildingListAdapter extends BaseAdapter {
	private Context cxt;
	private JSONArray buildingList;

	public BuildingListAdapter(Context context, JSONArray jsonArray) {
		cxt = context;
		buildingList = jsonArray;
	}

	static class ViewHolder {
		Button buildingNumber;
		TextView buildingNameTextView;
	}

	/**
	 * Reads the row's id field; optInt yields 0 when the field is absent or not numeric.
	 */
	public int getBuildingId(int pos) {
		return buildingList.optJSONObject(pos).optInt("id");
	}

	public String getBuildingName(int pos) {
		return (buildingList.optJSONObject(pos).optString("name") == null) ? "全民乐租" : buildingList.optJSONObject(pos).optString("name");
	}

	@Override
	public int getCount() {
		return buildingList.length();
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		LayoutInflater mInflater = LayoutInflater.from(cxt);

		if (convertView == null) {
			// Only a fresh row is inflated; a recycled row keeps its cached views in the
			// ViewHolder tag.
			convertView = mInflater.inflate(R.layout.list_item_building, parent, false);
			holder = new ViewHolder();
			holder.buildingNameTextView = (TextView) convertView.findViewById(R.id.building_list_building_name);
			holder.buildingNumber = (Button) convertView.findViewById(R.id.building_list_building_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject building = buildingList.optJSONObject(pos);
		holder.buildingNameTextView.setText(building.optString("name"));
		// The button shows a 1-based ordinal, so position 0 reads 1; it is not taken from any
		// building field.
		holder.buildingNumber.setText((pos + 1) + "");
		return convertView;
	}
}
