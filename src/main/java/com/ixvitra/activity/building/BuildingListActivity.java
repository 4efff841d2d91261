/*
 * Lists buildings whose names and ids arrive as two parallel arrays in the starting intent. The
 * "operate" extra, 0 by default, chooses both the title and the screen a tapped row opens: 0 opens
 * the water and electricity settings, any other value opens the building settings. Both screens
 * get the tapped building's id.
 */
package com.ixvitra.activity.building;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.activity.waterelectric.WaterElectricSettingActivity;
import com.umeng.analytics.MobclickAgent;

public class BuildingListActivity extends BaseActivity {
	
	private TextView mTextViewLeft;
	private TextView mTextViewTitle;
	private ListView mListView;
	private String[] buildingName;
	private int[] buildingId;

	@Override
	protected void initWidget() {
		setContentView(R.layout.building_list);
		initTitleBar();
		mListView = (ListView) findViewById(R.id.building_list_listview);
		// Names and ids must have the same length and order, because a row's position indexes
		// buildingId directly.
		buildingName = getIntent().getStringArrayExtra("building_name");
		buildingId = getIntent().getIntArrayExtra("building_id");
		mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_building_list,
				R.id.list_item_building_list_tv, buildingName));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(getIntent().getIntExtra("operate", 0) == 0){
					startActivity(new Intent(BuildingListActivity.this, WaterElectricSettingActivity.class).putExtra("building_id", buildingId[position]));
				}else{
					// FLAG_ACTIVITY_FORWARD_RESULT passes the result target of this activity on to
					// the settings screen, so a result it sets goes back to the activity that
					// started this list.
					startActivity(new Intent(BuildingListActivity.this, BuildingSettingActivity.class).putExtra("building_id", buildingId[position])
							.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
				}
			}
		});
	}
	
	private void initTitleBar(){
		mTextViewLeft = (TextView)findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView)findViewById(R.id.tv_top_title);
		
		// The label is only spaces, so the back arrow drawable set below makes up most of the
		// button.
		mTextViewLeft.setText("    ");
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if(getIntent().getIntExtra("operate", 0) == 0){
			mTextViewTitle.setText("水电设置");
		}else{
			mTextViewTitle.setText("所有楼房");
		}
		mTextViewTitle.setVisibility(View.VISIBLE);
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density;
		
		Drawable arrows_left = getResources().getDrawable(R.drawable.arrows_left);
		// Sizes the arrow at 15 by 30 density-independent pixels; on a density-2 screen that gives
		// 30 by 60 pixels.
		arrows_left.setBounds(0, 0, (int)(15*density), (int)(30*density));
		mTextViewLeft.setCompoundDrawables(arrows_left, null, null, null);
		
	}

	@Override
	protected void widgetClick(View v) {

	}

	@Override
	protected void loadData() {

	}
	@Override
	public void onResume() {
		 super.onResume();
		 // Page start and end use the same page name, so the analytics agent can pair them.
		 MobclickAgent.onPageStart("大楼列表界面");
		 MobclickAgent.onResume(this);
	 }
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("大楼列表界面");
		MobclickAgent.onPause(this);
	}

}
