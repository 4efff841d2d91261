/*
 * A reusable list picker that shows the string list passed in the launching intent's "data" extra
 * and reacts to a tap according to the integer "operate" extra. Modes 0, 1 and 3 return the tapped
 * entry to the caller with result codes 1, 2 and 3. Mode 2 builds a second list from the
 * "streetjson" extra for the tapped row and launches this same activity again in mode 3. When that
 * child returns result 3, onActivityResult forwards it and finishes, so a two-level choice reaches
 * the original caller as one result. loadData needs the list view that initWidget assigns.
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
import com.ixvitra.utils.AppLog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ChoosePlaceActivity extends BaseActivity {
		private static final String TAG = AddBuildingActivity.class
	           .getSimpleName();
	private TextView mTextViewLeft,mTextViewTitle;
	private ListView chooselist;
	/**
	 * Entries shown in the list, taken from the intent; list positions index straight into it, so
	 * data.get(position) is the tapped text.
	 */
	private ArrayList<String> data;
	protected void initWidget() {
		setContentView(R.layout.choose_list);
		initTitleBar();
		chooselist=(ListView)findViewById(R.id.choose_listView);
		chooselist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Extras are read again on every tap, so the caller must always supply them; an
				// "operate" value outside 0 to 3 makes a tap do nothing.
				if(getIntent().getExtras().getInt("operate")==0)
				{
					Intent intent=new Intent();
					intent.putExtra("data", data.get(position));					
				    ChoosePlaceActivity.this.setResult(1, intent);
				    ChoosePlaceActivity.this.finish();
				}
				else
					if(getIntent().getExtras().getInt("operate")==1)
					{
						Intent intent=new Intent();
						intent.putExtra("data", data.get(position));
						// Mode 1 also returns the row index, so the caller can tell apart entries
						// with the same text.
						intent.putExtra("pos",position);
					    ChoosePlaceActivity.this.setResult(2, intent);
					    ChoosePlaceActivity.this.finish();
					}
					else
						if(getIntent().getExtras().getInt("operate")==2)
						{
							try{
							Intent intent=new Intent(ChoosePlaceActivity.this,ChoosePlaceActivity.class);
							// The street array must be in the same order as data, since the tapped
							// position selects its element; a parse error is only logged and the
							// tap then does nothing.
							JSONArray streets=new JSONArray(getIntent().getExtras().getString("streetjson"));
							JSONArray committeejson=streets.getJSONObject(position).getJSONArray("committee");
							intent.putExtra("committee", committeejson.toString());
			                ArrayList<String> committee = new ArrayList<String>();
			                for (int i=0;i<committeejson.length();i++)
			                  committee.add(committeejson.getJSONObject(i).getString("workspace")+"社区");
							intent.putExtra("data", committee);
							// The street name is carried into the child so that, in mode 3, it can
							// be returned together with the chosen community.
							intent.putExtra("street_name", data.get(position));
							intent.putExtra("back", "添加房产");
			              	intent.putExtra("title", "选择社区");
							intent.putExtra("operate",3);
							// Request code 0; the child's result arrives in onActivityResult
							// below.
							ChoosePlaceActivity.this.startActivityForResult(intent, 0);
							}catch (JSONException e) {
								  AppLog.e(TAG, e.toString());
				  		       }
						}
						else 
							if(getIntent().getExtras().getInt("operate")==3)
							{
								Intent intent=new Intent();
								// Passes back the street name this instance received from its mode
								// 2 parent.
								intent.putExtra("street_name", getIntent().getExtras().getString("street_name"));
								intent.putExtra("committee", data.get(position));
							    ChoosePlaceActivity.this.setResult(3, intent);
							    ChoosePlaceActivity.this.finish();
						 	}
			}
			
		});
	}
	private void initTitleBar() {
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		String back=getIntent().getExtras().getString("back");
		String title=getIntent().getExtras().getString("title");
		mTextViewLeft.setText("    ");
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);
		mTextViewTitle.setText(title);
		mTextViewTitle.setVisibility(View.VISIBLE);
			
		DisplayMetrics metric = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(metric);   
		float density = metric.density;  
		Drawable drawableLeft = getResources().getDrawable(R.drawable.arrows_left);
		// The arrow is sized 15 by 30 density-independent units converted to pixels; at density
		// 2.0 that is 30 by 60 pixels.
		drawableLeft.setBounds(0, 0, (int)( 15*density), (int)(30*density));
		mTextViewLeft.setCompoundDrawables(drawableLeft, null, null, null);

	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left:
			this.finish();
			break;
		}	
	}	
	protected void loadData() {
		 data = getIntent().getExtras().getStringArrayList("data");  
		 ArrayAdapter<String> listadapter=new ArrayAdapter<String>(this,R.layout.list_item_choose, R.id.choose_item, data);
		 chooselist.setAdapter(listadapter);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 // Only result 3, which comes from a mode 3 child, is forwarded; any other result,
    	 // including leaving the child with back, keeps this picker open.
    	 if(resultCode==3)
    	{
      	   setResult(3,data);
      	   this.finish();
    	}
	}
	/**
	 * Analytics page tracking is opened here and closed in onPause, so the two must stay paired.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("选择地区页面");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("选择地区页面");
		MobclickAgent.onPause(this);	
	}	
}
