/*
 * Lists a run of month numbers counting backwards from a starting month, one TextView row per
 * month. The constructor builds the list once in initMonthList. getCount, getItem and getView only
 * read it.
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

public class TotalIncomeListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * initMonthList consumes left, so it is 0 afterwards.
	 */
	private int month,left;
	private List<Integer> monthList=new ArrayList<Integer>();
	
	public TotalIncomeListAdapter(Context context, int month,int left) {

		inflater = LayoutInflater.from(context);
		this.month=month;
		this.left=left;
		initMonthList();
	}

	public int getCount() {
		// initMonthList() counts left down to 0, so the built list gives the size
		return monthList.size();
	}

	public Object getItem(int position) {
		return monthList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.list_item_popupwindow, null);
			viewHolder.myMonth = (TextView) convertView.findViewById(R.id.list_item_popup_month);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.myMonth.setText(monthList.get(position)+"");
		
		return convertView;
	}

	class ViewHolder {
		TextView myMonth;
	}
	
	/**
	 * Adds left months, stepping back one each time and adding 12 when the value reaches 0 or
	 * below. Example: month 2 and left 4 give 2, 1, 12, 11.
	 */
	private void initMonthList(){
		int i=month;
		while(left>0){
			if(i<=0){
				i=12+i;
			}
			monthList.add(i);
			System.out.println(monthList.toString());
			i--;
			left--;
		}
	}
}
