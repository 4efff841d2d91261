/*
 * Shows the rent-payment history for one house as a list: it reads a cached server response first,
 * then asks the server again and redraws from whatever arrives. loadData looks up the cache by the
 * request URL, parseJson fills either the list or an empty-state image, and the response is stored
 * back under that same URL. initWidget must run before loadData, because it sets house_id (part of
 * the URL) and manager. Tapping a row opens HistoryTotalCostActivity with that row's
 * rent_detail_id.
 */
package com.ixvitra.activity.collectrent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.adapter.HistoryBillsAdapter;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both Volley listener interfaces, so the activity itself receives the success and
 * error callbacks of the list request.
 */
public class HistoryBillsActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener {
	
	private TextView mTextViewLeft;
	private TextView mTextViewTitle;
	private HomeCityDBManager manager;
	private static final String PARAMS_HOUSE_ID = "house_id";
	private static final String TAG = HistoryBillsActivity.class.getSimpleName();
	/**
	 * haveIndex and haveTop hold the list's scroll position, saved on each row click and reapplied
	 * whenever the list is rebuilt; both start at 0.
	 */
	int haveIndex;
	int haveTop;
	private String house_id;
	private String house_num;
	private ListView haveRentedListView;               //已交租的listView
	private HistoryBillsAdapter haveRentedAdapter;     //已交租的Adapter
	ArrayList<JSONObject> havelist;
	View havemView;
	private ImageView mNoHistoryBillsImage;
	private LinearLayout mHistoryBillsTitle;
	private HttpRequest httpRequest;  
	/**
	 * Assigned only when there is no cached data, so it may be null; every dismissal checks for
	 * that.
	 */
	private ProgressDialog loading;
	
	
	/**
	 * Passes this activity as both listeners and tags the request with TAG, the same tag onDestroy
	 * cancels by.
	 */
	private void initNetWorkRequest() {
		httpRequest = new HttpRequest(getApplicationContext());
		httpRequest.setRequest(Request.Method.GET, getUrl(), null, this, this, TAG);
		httpRequest.addToRequestQueue();
	}

	/**
	 * For house_id "42" this gives BASE_URL +
	 * "/RentDetail/selectRentDetailHistoryList?house_id=42". A missing extra is concatenated as
	 * the text "null". The same string is also the cache key.
	 */
	private String getUrl(){
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/RentDetail").append("/selectRentDetailHistoryList?")
		;
		url.append(PARAMS_HOUSE_ID + "=" + house_id);
		
		return url.toString();
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// Dismisses the dialog and shows a toast; the list keeps whatever cached content it
		// already shows.
		AppLog.e(TAG, error.toString());
		if(loading != null){
			loading.dismiss();
		}
		Toast.makeText(
				HistoryBillsActivity.this,
				"对不起，网络可能出错了，请稍后再试",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResponse(String response) {
		parseJson(response);
	}
	

	/**
	 * Handles both the cached text from loadData and live server responses, so a live response
	 * redraws over the cached one.
	 */
	private void parseJson(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			// optInt returns 0 when the key is absent, so a reply without retCode takes the
			// success branch.
			int retCode = json.optInt("retCode");
			if (retCode == 0) {
				// Stores the raw text under the request URL, where loadData's selectData reads it
				// back. Parsing cached content writes the same entry again.
				manager.insertData(jsonString, getUrl());
				JSONArray rentJsonArray = json.optJSONArray("data");
				
				if (rentJsonArray.length() > 0) {//如果有数据，那么就显示，没有就显示没有的图片
					mHistoryBillsTitle.setVisibility(View.VISIBLE);
					haveRentedListView.setVisibility(View.VISIBLE);
					mNoHistoryBillsImage.setVisibility(View.GONE);
					initHaveRentedListView(rentJsonArray);
				} else {
					mHistoryBillsTitle.setVisibility(View.GONE);
					haveRentedListView.setVisibility(View.GONE);
					mNoHistoryBillsImage.setVisibility(View.VISIBLE);
				}
			} else if (json.optInt("retCode") == 2){
				mHistoryBillsTitle.setVisibility(View.GONE);
				haveRentedListView.setVisibility(View.GONE);
				mNoHistoryBillsImage.setVisibility(View.VISIBLE);
			}  else {
				// Any other code only shows a toast; the views keep their previous state.
				Toast.makeText(
						HistoryBillsActivity.this,
						"对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// A malformed reply leaves the views unchanged; the dismissal below still runs because
			// it sits outside the try.
			e.printStackTrace();
		}
		if(loading != null){
			loading.dismiss();
		}
	}
	
	/**
	 * Reuses the existing adapter after the first load, so a later refresh swaps in the data
	 * instead of creating a new adapter.
	 */
	private void initHaveRentedListView(final JSONArray jsonArray){  	
		havelist = getArrayList(jsonArray);
		if (haveRentedAdapter != null) {
			haveRentedAdapter.refresh(havelist);
			haveRentedListView.setAdapter(haveRentedAdapter);
			haveRentedAdapter.notifyDataSetChanged();
		} else {
			haveRentedAdapter = new HistoryBillsAdapter(HistoryBillsActivity.this,havelist);
			haveRentedListView.setAdapter(haveRentedAdapter);
			haveRentedAdapter.notifyDataSetChanged();
		}
		//已交租的列表被点击
		haveRentedListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Records the first visible row and its pixel offset before leaving, so the
				// rebuild below can return to the same place.
				haveIndex = haveRentedListView.getFirstVisiblePosition();
				havemView = haveRentedListView.getChildAt(0);
				haveTop = (havemView == null) ? 0 : havemView.getTop();
				// Rows come from the adapter, which holds havelist. The detail screen receives
				// this row's rent_detail_id plus house_num for its title.
				JSONObject jsonobj = (JSONObject) haveRentedAdapter.getItem(position);
				Intent intent = new Intent(HistoryBillsActivity.this, HistoryTotalCostActivity.class);
				intent.putExtra("house_num", house_num);
				intent.putExtra("rent_detail_id", jsonobj.optString("rent_detail_id"));
				startActivity(intent);
			}
		});
		
		// Example: if row 3 was first visible with its top at -20 px, the list reopens at row 3,
		// shifted up 20 px.
		haveRentedListView.setSelectionFromTop(haveIndex,haveTop);
	}

	/**
	 * optJSONObject yields null for elements that are not objects, so the list can contain nulls
	 * while keeping the array's length and indexes.
	 */
	private ArrayList<JSONObject> getArrayList(JSONArray jsonArray) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			list.add(json);
		}
		return list;
	}

	private void initTitleBar() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density; 
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		Drawable drawable= getResources().getDrawable(R.drawable.arrows_left);
		// setCompoundDrawables draws using the bounds set here: 15×30 dp, which is 30×60 px at
		// density 2.0.
		drawable.setBounds(0,0,(int)(15*density), (int)(30*density));
		mTextViewLeft.setCompoundDrawables(drawable,null,null,null);
		mTextViewLeft.setText("    ");
		mTextViewTitle.setText(getResources().getText(R.string.history_bills));
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewTitle.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);
	}

	@Override
	protected void initWidget() {
		// Also reads the intent extras and the DB manager that getUrl and loadData depend on.
		setContentView(R.layout.history_bills);
		initTitleBar();
		mHistoryBillsTitle = (LinearLayout)findViewById(R.id.history_bills_title);
		mNoHistoryBillsImage = (ImageView)findViewById(R.id.history_bills_no_rent_history);
		haveRentedListView = (ListView)findViewById(R.id.history_bills_list);
		house_id = getIntent().getStringExtra(PARAMS_HOUSE_ID);
		house_num = getIntent().getStringExtra("house_num");
		manager = HomeCityDBManager.getInstance(this);
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left:
			finish();
			break;
		default:break;
		}
	}

	/**
	 * With no cache and a network connection, it shows a loading dialog and waits for the server.
	 * With a cache, it draws at once and refreshes quietly with no dialog. Offline it only shows a
	 * toast.
	 */
	@Override
	protected void loadData() {
		String content = manager.selectData(getUrl());
		if (content == null) {
			if (NetWorkUtils.isNetworkConnected(HistoryBillsActivity.this)) {
				initNetWorkRequest();
				loading = ProgressDialog.show(HistoryBillsActivity.this, null, "正在加载...");
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		} else {
			parseJson(content);
			if (NetWorkUtils.isNetworkConnected(HistoryBillsActivity.this)) {
				initNetWorkRequest();
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Cancels requests tagged TAG, so a late reply does not reach parseJson after the views
		// are gone.
		super.onDestroy();
		if(httpRequest != null) {
			httpRequest.cancelPendingRequests(TAG);
		}
		if(loading != null){
			loading.dismiss();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are paired in onResume and onPause under the same page name, so each
		// visible period counts once.
		MobclickAgent.onPageStart("历史账单页面");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("历史账单页面");
		MobclickAgent.onPause(this);		
	}
}
