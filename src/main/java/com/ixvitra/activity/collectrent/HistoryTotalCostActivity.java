/*
 * Shows the cost breakdown of one past rent bill, identified by the rent_detail_id extra, on a
 * read-only form. loadData first fills the form from the response cached under the request URL,
 * then requests it again. Replies go to parseRentJson through the inner SelectRentedListener, and
 * failures go to onErrorResponse. initWidget must run before loadData, since it finds the views,
 * reads rent_detail_id and obtains manager. The header shows house_num, which the history list
 * passes in.
 */
package com.ixvitra.activity.collectrent;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.FormatUtils;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the error callback is implemented here; successful replies go to SelectRentedListener
 * instead.
 */
public class HistoryTotalCostActivity extends BaseActivity implements Response.ErrorListener{

	private TextView mTextViewLeft;
	private TextView mTextViewTitle;
	private TextView mTotalRentMoney;
	private TextView mTotalWaterMoney;
	private TextView mTotalElectricMoney;
	private EditText mTotalTvMoney;
	private EditText mTotalManageMoney;
	private EditText mTotalNetMoney;
	private EditText mTotalOtherMoney;
	private TextView mTotalAllMoney;
	private TextView mTotalRentDateYear;
	private TextView mTotalRentDateMonth;
	private TextView mTotalRentDateNow;
	private TextView mTotalRentDateLast;
	private LinearLayout mTotalWaitButtonsLayout;
	private LinearLayout mTotalHaveButtonsLayout;
	private LinearLayout mTotalHaveFinishedMessageButton;
	private LinearLayout mTotalTvLayout;
	private LinearLayout mTotalManageLayout;
	private LinearLayout mTotalNetLayout;
	private HomeCityDBManager manager;
	
	
	private static final String PARAMS_RENT_DETAIL_ID = "rent_detail_id";
	private static final String TAG = HistoryTotalCostActivity.class.getSimpleName();
	
	/**
	 * Read from the intent in initWidget and inserted into the URL, which also serves as the cache
	 * key.
	 */
	private String rent_detail_id;
	private HttpRequest rentRequest;

	/**
	 * Assigned only when nothing is cached, so it may stay null; each dismissal checks for that.
	 */
	private ProgressDialog loading;
	



	/**
	 * Pairs a separate success listener with this activity as the error listener, and tags the
	 * request with TAG so onDestroy can cancel it.
	 */
	private void initRentedNetWorkRequest() {
		rentRequest = new HttpRequest(getApplicationContext());
		rentRequest.setRequest(Request.Method.GET, getRentedUrl(), null, new SelectRentedListener(), this, TAG);
		rentRequest.addToRequestQueue();
	}

	/**
	 * For rent_detail_id "7" this gives BASE_URL +
	 * "/RentDetail/selectRentDetailHistoryDetail?rent_detail_id=7". A null id becomes the text
	 * "null".
	 */
	private String getRentedUrl(){
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/RentDetail").append("/selectRentDetailHistoryDetail?")
		;
		url.append(PARAMS_RENT_DETAIL_ID + "=" + rent_detail_id);
		
		return url.toString();
	}
	
	/**
	 * Only forwards the body to parseRentJson, the same parser loadData uses for cached text.
	 */
	private class SelectRentedListener implements Response.Listener<String>{

		@Override
		public void onResponse(String response) {
			parseRentJson(response);
		}
		
	}
	
	
	
	/**
	 * Fills every amount and date field from the "data" object. Both the cached and the live reply
	 * pass through here, so the live reply overwrites the cached values.
	 */
	private void parseRentJson(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			// optInt yields 0 when retCode is missing, which is handled as success.
			int retCode = json.optInt("retCode");
			if (retCode == 0) {
				// Caches the raw reply under the request URL, which is the key loadData reads with
				// selectData.
				manager.insertData(jsonString, getRentedUrl());
				JSONObject mjsonObject = json.optJSONObject("data");
				mTotalRentMoney.setText(mjsonObject.optString("rent_cost"));
				mTotalWaterMoney.setText(mjsonObject.optString("water_cost"));
				mTotalElectricMoney.setText(mjsonObject.optString("electric_cost"));
				mTotalOtherMoney.setText(mjsonObject.optString("other_cost"));
				mTotalAllMoney.setText(mjsonObject.optString("total_cost"));
				// The year, month and last-date fields are all formatted from plus_one_month;
				// plus_two_month feeds only the now field.
				String thisTime = mjsonObject.optString("plus_two_month");
				mTotalRentDateYear.setText(FormatUtils.dateToString(mjsonObject.optString("plus_one_month"), 2));
				mTotalRentDateMonth.setText(FormatUtils.dateToString(mjsonObject.optString("plus_one_month"), 3));
				mTotalRentDateLast.setText(FormatUtils.dateToString(mjsonObject.optString("plus_one_month"), 1));
				mTotalRentDateNow.setText(FormatUtils.dateToString(thisTime, 1));
				mTotalTvMoney.setText(mjsonObject.optString("tv_cost"));
				mTotalManageMoney.setText(mjsonObject.optString("manage_cost"));
				mTotalNetMoney.setText(mjsonObject.optString("network_cost"));
			} else {
				// Any nonzero code only shows a toast, so fields filled from the cache stay
				// visible.
				Toast.makeText(
						HistoryTotalCostActivity.this,
						"对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();
				
			}
			if(loading != null){
				loading.dismiss();
			}
		} catch (JSONException e) {
			AppLog.e(TAG, e.toString());
			if(loading != null){
				loading.dismiss();
			}
			
		}

	}
	@Override
	public void onErrorResponse(VolleyError error) {
		// Logs the error, closes any dialog and shows a toast; cached values remain on screen.
		AppLog.e(TAG, error.toString());
		if(loading != null){
			loading.dismiss();
		}
		Toast.makeText(HistoryTotalCostActivity.this, "对不起，网络可能出错了，请稍后再试",
				Toast.LENGTH_SHORT).show();
	}
	/**
	 * Sets up only the back arrow; the title text is set later in initWidget from the house_num
	 * extra.
	 */
	private void initTitleBar() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density; 
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		Drawable drawable= getResources().getDrawable(R.drawable.arrows_left);
		// The drawable needs bounds before setCompoundDrawables can draw it: 15×30 dp scaled by
		// the screen density.
		drawable.setBounds(0,0,(int)(15*density), (int)(30*density));
		mTextViewLeft.setCompoundDrawables(drawable,null,null,null);
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);
		mTextViewLeft.setText("    ");
		mTextViewTitle.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.total_cost);
		initTitleBar();
		mTotalRentDateYear = (TextView)findViewById(R.id.total_cost_main_year);
		mTotalRentDateMonth = (TextView)findViewById(R.id.total_cost_main_month);
		mTotalRentDateNow = (TextView)findViewById(R.id.total_cost_now);
		mTotalRentDateLast = (TextView)findViewById(R.id.total_cost_last);
		mTotalRentMoney = (TextView)findViewById(R.id.total_rent_money);
		mTotalWaterMoney = (TextView)findViewById(R.id.total_water_money);
		mTotalElectricMoney = (TextView)findViewById(R.id.total_electric_money);
		mTotalTvMoney = (EditText)findViewById(R.id.total_tv_money);
		mTotalManageMoney = (EditText)findViewById(R.id.total_manage_money);
		mTotalNetMoney = (EditText)findViewById(R.id.total_net_money);
		mTotalOtherMoney = (EditText)findViewById(R.id.total_other_money);
		mTotalAllMoney = (TextView)findViewById(R.id.total_all_money);
		mTotalWaitButtonsLayout = (LinearLayout)findViewById(R.id.total_wait_rent_button_ll);
		mTotalHaveButtonsLayout = (LinearLayout)findViewById(R.id.total_have_rent_button_ll);
		mTotalHaveFinishedMessageButton = (LinearLayout)findViewById(R.id.total_have_finished_message_bt);
		mTotalTvLayout = (LinearLayout)findViewById(R.id.total_tv_money_ll);
		mTotalManageLayout = (LinearLayout)findViewById(R.id.total_manage_money_ll);
		mTotalNetLayout = (LinearLayout)findViewById(R.id.total_net_money_ll);
		
		// Turning off both kinds of focus keeps these EditText amounts from being edited, so they
		// act as display-only fields.
		mTotalOtherMoney.setFocusable(false);
		mTotalOtherMoney.setFocusableInTouchMode(false);
		mTotalTvMoney.setFocusable(false);
		mTotalTvMoney.setFocusableInTouchMode(false);
		mTotalManageMoney.setFocusable(false);
		mTotalManageMoney.setFocusableInTouchMode(false);
		mTotalNetMoney.setFocusable(false);
		mTotalNetMoney.setFocusableInTouchMode(false);
		// Hides the wait-button layout and shows the have-button layout, plus the TV, management
		// and network rows, which the history view always displays.
		mTotalHaveFinishedMessageButton.setBackgroundResource(R.color.total_cost_bt_white);
		mTotalWaitButtonsLayout.setVisibility(View.GONE);
		mTotalHaveButtonsLayout.setVisibility(View.VISIBLE);
		mTextViewTitle.setText(getIntent().getStringExtra("house_num"));
		mTotalTvLayout.setVisibility(View.VISIBLE);
		mTotalManageLayout.setVisibility(View.VISIBLE);
		mTotalNetLayout.setVisibility(View.VISIBLE);
		rent_detail_id = getIntent().getStringExtra(PARAMS_RENT_DETAIL_ID);
		manager = HomeCityDBManager.getInstance(this);
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left:
			finish();
			break;
			default:	
				break;
		}
	}

	/**
	 * With no cache and a connection, it shows the loading dialog until a callback closes it. With
	 * a cache, it draws immediately and refreshes without a dialog. Offline it only shows a toast.
	 */
	@Override
	protected void loadData() {
		String content = manager.selectData(getRentedUrl());
		if (content == null) {
			if (NetWorkUtils.isNetworkConnected(HistoryTotalCostActivity.this)) {
				initRentedNetWorkRequest();
				loading = ProgressDialog.show(HistoryTotalCostActivity.this, null, "正在加载...");
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		} else {
			parseRentJson(content);
			if (NetWorkUtils.isNetworkConnected(HistoryTotalCostActivity.this)) {
				initRentedNetWorkRequest();
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels requests tagged TAG, so parseRentJson is not reached after the activity is
		// destroyed.
		if (rentRequest != null) {
			rentRequest.cancelPendingRequests(TAG);
		}
		if(loading != null) {
			loading.dismiss();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// The page start in onResume is paired with the page end in onPause under the same name.
		MobclickAgent.onPageStart("历史总花费页面");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("历史总花费页面");
		MobclickAgent.onPause(this);		
	}

}
