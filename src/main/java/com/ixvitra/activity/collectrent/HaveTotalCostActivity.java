/*
 * Shows one already-collected rent bill for a house and lets the landlord text that house's
 * renters. initWidget binds the views and reads the Intent extras. loadData then depends on the
 * manager and rent_detail_id set there: it shows any cached response from HomeCityDBManager, keyed
 * by the request URL, and refreshes from the server when online. parseRentJson fills the labels
 * and re-caches each successful response. The message button fetches renter phones, and
 * parseMessageJson either opens an SMS composer or offers to add a renter; both requests share
 * TAG, so onDestroy cancels them together and onErrorResponse reports failures of either.
 */
package com.ixvitra.activity.collectrent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.activity.addressbook.EditRenterActivity;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.FormatUtils;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class HaveTotalCostActivity extends BaseActivity implements Response.ErrorListener{
	/**
	 * Doubles as the Volley request tag, which is what lets onDestroy cancel both pending requests
	 * with one value.
	 */
	private static final String TAG = HaveTotalCostActivity.class.getSimpleName();
	/**
	 * Used both as the Intent extra key read in initWidget and as the query parameter name in
	 * getRentedUrl.
	 */
	private static final String PARAMS_RENT_DETAIL_ID = "rent_detail_id";
	private static final String PARAMS_HOUSE_ID = "house_id";
	private TextView mTextViewLeft, mTextViewTitle, mTextViewRight,
	mTotalRentDateYear, mTotalRentDateMonth, mTotalRentDateNow, mTotalRentDateLast, 
	mTotalRentMoney, mTotalWaterMoney, mTotalElectricMoney, mTotalAllMoney;
	private EditText mTotalTvMoney, mTotalManageMoney, mTotalNetMoney, mTotalOtherMoney;
	private LinearLayout mTotalWaitButtonsLayout, mTotalHaveButtonsLayout,
	mTotalHaveFinishedMessageButton, mTotalTvLayout, mTotalManageLayout, mTotalNetLayout;
	/**
	 * mHouseId and rent_detail_id come from the Intent; mRentId is only known after parseRentJson
	 * succeeds and stays null until then.
	 */
	private String mHouseId, mRentId, rent_detail_id;
	/**
	 * Created only when loadData finds nothing cached, so every use of it is null-checked.
	 */
	private ProgressDialog loading;
	private HomeCityDBManager manager;
	/**
	 * Kept as fields so onDestroy can cancel whatever each one still has queued.
	 */
	private HttpRequest rentRequest, messageRequest;
	private String renterPhone;
	private String house_num;

	/**
	 * Response strings go to SelectRentedListener; network errors go to this activity's
	 * onErrorResponse.
	 */
	private void initRentedNetWorkRequest() {
		rentRequest = new HttpRequest(getApplicationContext());
		rentRequest.setRequest(Method.GET, getRentedUrl(), null,
				new SelectRentedListener(), this, TAG);
		rentRequest.addToRequestQueue();
	}
	/**
	 * 获取URL
	 * @return
	 */
	private String getRentedUrl() {
		// The URL is also the cache key used by loadData and parseRentJson; for id 42 it is
		// BASE_URL + "/RentDetail/selectRentDetailHistoryDetail?rent_detail_id=42".
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append(
				"/RentDetail").append(
				"/selectRentDetailHistoryDetail" + "?")
				.append(PARAMS_RENT_DETAIL_ID + "=" + rent_detail_id);
		return url.toString();
	}
	
	private class SelectRentedListener implements Response.Listener<String> {
		@Override
		public void onResponse(String response) {
			parseRentJson(response);
		}
	}

	/**
	 * 解析JSON
	 * @param jsonString
	 */
	private void parseRentJson(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			// Only a retCode of 0 caches the raw response, under the same URL that loadData looks
			// up, so the next visit can show it before the network answers.
			if (json.optInt("retCode") == 0) {
				manager.insertData(jsonString, getRentedUrl());
				JSONObject mjsonObject = json.optJSONObject("data");
				mRentId = mjsonObject.optString("rent_id");
				mTotalRentMoney.setText(mjsonObject.optString("rent_cost"));
				mTotalWaterMoney.setText(mjsonObject.optString("water_cost"));
				mTotalElectricMoney.setText(mjsonObject.optString("electric_cost"));
				mTotalOtherMoney.setText(mjsonObject.optString("other_cost"));
				mTotalAllMoney.setText(mjsonObject.optString("total_cost"));
				
				// plus_one_month feeds the year, month and "last" labels, and plus_two_month the
				// "now" label. Each is the same date shown with a different FormatUtils format code.
				String thisTime = mjsonObject.optString("plus_two_month");
				mTotalRentDateYear.setText(FormatUtils.dateToString(mjsonObject.optString("plus_one_month"), 2));
				mTotalRentDateMonth.setText(FormatUtils.dateToString(
						mjsonObject.optString("plus_one_month"), 3));
				mTotalRentDateLast.setText(FormatUtils.dateToString(
						mjsonObject.optString("plus_one_month"), 1));
				
				mTotalRentDateNow.setText(FormatUtils.dateToString(thisTime, 1));
				mTotalTvMoney.setText(mjsonObject.optString("tv_cost"));
				mTotalManageMoney.setText(mjsonObject.optString("manage_cost"));
				mTotalNetMoney.setText(mjsonObject.optString("network_cost"));
			} else {
				Toast.makeText(this, "对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed whether or not retCode was 0, so a server-side error does
			// not leave the spinner up.
			if (loading != null) {
				loading.dismiss();
			}
		} catch (JSONException e) {
			// A parse failure only logs; labels keep whatever a cached copy already put there.
			AppLog.e(TAG, e.toString());
			if (loading != null) {
				loading.dismiss();
			}
		}
	}
	
	/**
	 * 初始化短信网络请求
	 */
	private void messageNetWorkRequest() {
		messageRequest = new HttpRequest(getApplicationContext());
		messageRequest.setRequest(Method.GET, getMessageUrl(), null,
				new MessageListener(), this, TAG);
		messageRequest.addToRequestQueue();
	}
	
	/**
	 * 获取URL
	 * @return
	 */
	private String getMessageUrl() {
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append(
				"/Renter").append(
				"/selectRenterPhoneDetail" + "?")
				.append(PARAMS_HOUSE_ID + "=" + mHouseId);
		return url.toString();
	}

	private class MessageListener implements Response.Listener<String> {
		@Override
		public void onResponse(String response) {
			parseMessageJson(response);
		}
	}

	/**
	 * 解析JSON
	 * @param jsonString
	 */
	private void parseMessageJson(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			if (json.optInt("retCode") == 0) {
				JSONArray jsonArray = json.optJSONObject("data").optJSONArray("renter_list");
				// Phones are joined with ';' and no trailing separator: the loop stops one element
				// early and the last phone is appended alone, so phones a, b, c become "a;b;c".
				if(jsonArray.length() > 0) {
					renterPhone = "";
					int jsonArrayLength = jsonArray.length();
					for(int i = 0; i < jsonArrayLength - 1; i++){
						renterPhone = renterPhone + jsonArray.optJSONObject(i).optString("phone") + ";";
					}
					renterPhone += jsonArray.optJSONObject(jsonArrayLength - 1).optString("phone");
					
					// The smsto URI addresses all joined numbers at once, and the sms_body extra
					// pre-fills the message text.
					Uri smsToUri = Uri.parse("smsto:"+ renterPhone);
					Intent messageIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					messageIntent.putExtra("sms_body", "本月的房租我已收到，多谢！");
					Toast.makeText(this,"请添加短信内容", Toast.LENGTH_SHORT).show();
					startActivity(messageIntent);
				} else {
					// An empty renter list offers to open EditRenterActivity with an empty JSON
					// array "[]" as renter_list and tag 2; mRentId may still be null if the bill
					// failed to load.
					AlertDialog mAlertDialog = new AlertDialog.Builder(this)
					.setMessage("请先去租客通添加租客信息").setTitle("注意")
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.go_add, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(HaveTotalCostActivity.this, EditRenterActivity.class);
							intent.putExtra("rent_id", mRentId);
							intent.putExtra("renter_list", new JSONArray().toString());
							intent.putExtra("house_id", mHouseId);
							// This screen reads the house name from the extra "house_num" but
							// passes it on under the key "house_name".
							intent.putExtra("house_name", house_num);
							intent.putExtra("tag", 2);
							startActivity(intent);
						}
					}).create();
					mAlertDialog.show();
				}
			} else if(json.optInt("retCode") == 2) {
				AlertDialog mAlertDialog = new AlertDialog.Builder(this)
				.setMessage("请先去租客通添加租客信息").setTitle("注意")
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.go_add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(HaveTotalCostActivity.this, EditRenterActivity.class);
						intent.putExtra("rent_id", mRentId);
						intent.putExtra("renter_list", new JSONArray().toString());
						intent.putExtra("house_id", mHouseId);
						intent.putExtra("house_name", house_num);
						intent.putExtra("tag", 2);
						startActivity(intent);
					}
				}).create();
				mAlertDialog.show();
			} else {
				Toast.makeText(this, "对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// A parse failure here is only logged, and the user gets no message.
			AppLog.e(TAG, e.toString());
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.e(TAG, error.toString());
		if (loading != null) {
			loading.dismiss();
		}
		Toast.makeText(this, "对不起，网络可能出错了，请稍后再试",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * 初始化顶部
	 */
	private void initTitleBar() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Used to size the back arrow at 15 by 30 density units; at density 1.5 that gives 22 by
		// 45 pixels, because 22.5 is truncated by the int cast.
		float density = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）
		// 左边按钮
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		// 顶部标题
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		// 右边按钮
		mTextViewRight = (TextView) findViewById(R.id.tv_title_right);

		Drawable drawable = getResources()
				.getDrawable(R.drawable.arrows_left);
		drawable.setBounds(0, 0, (int) (15 * density),
				(int) (30 * density));
		mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
		mTextViewLeft.setVisibility(View.VISIBLE);
		// Both title views pass this activity as their click listener, and their ids are matched
		// in widgetClick.
		mTextViewLeft.setOnClickListener(this);
		mTextViewLeft.setText("    ");

		mTextViewTitle.setVisibility(View.VISIBLE);

		mTextViewRight.setText(R.string.history_bills);
		mTextViewRight.setVisibility(View.VISIBLE);
		mTextViewRight.setOnClickListener(this);
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.total_cost);
		
		initTitleBar();
		
		mTotalRentDateYear = (TextView) findViewById(R.id.total_cost_main_year);
		mTotalRentDateMonth = (TextView) findViewById(R.id.total_cost_main_month);
		mTotalRentDateNow = (TextView) findViewById(R.id.total_cost_now);
		mTotalRentDateLast = (TextView) findViewById(R.id.total_cost_last);
		mTotalRentMoney = (TextView) findViewById(R.id.total_rent_money);
		mTotalWaterMoney = (TextView) findViewById(R.id.total_water_money);
		mTotalElectricMoney = (TextView) findViewById(R.id.total_electric_money);
		mTotalTvMoney = (EditText) findViewById(R.id.total_tv_money);
		mTotalManageMoney = (EditText) findViewById(R.id.total_manage_money);
		mTotalNetMoney = (EditText) findViewById(R.id.total_net_money);
		mTotalOtherMoney = (EditText) findViewById(R.id.total_other_money);
		mTotalAllMoney = (TextView) findViewById(R.id.total_all_money);

		mTotalWaitButtonsLayout = (LinearLayout) findViewById(R.id.total_wait_rent_button_ll);
		mTotalHaveButtonsLayout = (LinearLayout) findViewById(R.id.total_have_rent_button_ll);
		mTotalHaveFinishedMessageButton = (LinearLayout) findViewById(R.id.total_have_finished_message_bt);
		mTotalTvLayout = (LinearLayout) findViewById(R.id.total_tv_money_ll);
		mTotalManageLayout = (LinearLayout) findViewById(R.id.total_manage_money_ll);
		mTotalNetLayout = (LinearLayout) findViewById(R.id.total_net_money_ll);

		// The cost EditTexts are made non-focusable in both modes, so this already-collected bill
		// can be viewed but not edited.
		mTotalOtherMoney.setFocusable(false);
		mTotalOtherMoney.setFocusableInTouchMode(false);
		mTotalTvMoney.setFocusable(false);
		mTotalTvMoney.setFocusableInTouchMode(false);
		mTotalManageMoney.setFocusable(false);
		mTotalManageMoney.setFocusableInTouchMode(false);
		mTotalNetMoney.setFocusable(false);
		mTotalNetMoney.setFocusableInTouchMode(false);

		mTotalHaveFinishedMessageButton.setOnClickListener(this);

		// 已收租
		mTotalWaitButtonsLayout.setVisibility(View.GONE);
		mTotalHaveButtonsLayout.setVisibility(View.VISIBLE);

		mTotalTvLayout.setVisibility(View.VISIBLE);
		mTotalManageLayout.setVisibility(View.VISIBLE);
		mTotalNetLayout.setVisibility(View.VISIBLE);
		
		// These extras feed the URLs built later, so they must be read before loadData runs.
		rent_detail_id = getIntent().getStringExtra(PARAMS_RENT_DETAIL_ID);
		mHouseId = getIntent().getStringExtra("house_id");
		house_num = getIntent().getStringExtra("house_num");
		mTextViewTitle.setText(house_num);
	
		// Must be set before loadData, which queries it immediately.
		manager = HomeCityDBManager.getInstance(this);
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left:
			finish();
			break;
		case R.id.tv_title_right:
			// The history screen receives the same house id and name this screen was started with.
			Intent intent = new Intent(this, HistoryBillsActivity.class);
			intent.putExtra("house_id", mHouseId);
			intent.putExtra("house_num", house_num);
			startActivity(intent);
			break;
		case R.id.total_have_finished_message_bt:
			// The phone lookup is sent only when a network is present; otherwise a toast asks the
			// user to connect.
			if(NetWorkUtils.isNetworkConnected(this)) {
				messageNetWorkRequest();
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadData() {
		// Cache-then-network: a cached copy is rendered at once and a fresh request still follows,
		// overwriting labels and cache on success; the progress dialog appears only when nothing
		// is cached.
		String content = manager.selectData(getRentedUrl());
		if(content == null) {
			if(NetWorkUtils.isNetworkConnected(this)) {
				initRentedNetWorkRequest();
				loading = ProgressDialog.show(this, null,
						"正在加载...");
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		} else {
			parseRentJson(content);
			// With cached data and no network, the user still sees the cached bill along with the
			// toast.
			if(NetWorkUtils.isNetworkConnected(this)) {
				initRentedNetWorkRequest();
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling by TAG stops responses from reaching listeners that would update views of a
		// destroyed activity.
		if (rentRequest != null) {
			rentRequest.cancelPendingRequests(TAG);
		}
		
		if (messageRequest != null) {
			messageRequest.cancelPendingRequests(TAG);
		}

		// Dismissing here keeps a still-showing dialog from outliving its window.
		if (loading != null) {
			loading.dismiss();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause for the analytics page
		// to be paired.
		MobclickAgent.onPageStart("已收租总花费页面"); //统计页面
		MobclickAgent.onResume(this);          //统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("已收租总花费页面");
		MobclickAgent.onPause(this);
	}
}
