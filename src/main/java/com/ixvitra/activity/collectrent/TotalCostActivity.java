/*
 * Shows one house's rent bill and lets the user collect it or send it to the renters by SMS. A
 * rent_detail_type of "1" marks a check-out bill, which is read-only and shows a deposit; any
 * other type is an open bill whose TV, management, network and other fees can be typed in, with
 * the total recomputed on each keystroke. loadData first renders any raw JSON cached under the
 * request URL by HomeCityDBManager, then refreshes from the server; Volley listener classes hand
 * each response to a parse method that fills the views and shared fields such as allMoney, months
 * and mRentId. The finish button posts the bill and returns result 20 or 21, and leaving returns
 * result 5 with the house id and an @-joined fee string.
 */
package com.ixvitra.activity.collectrent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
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
import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.addressbook.EditRenterActivity;
import com.ixvitra.fragment.CollectRentFragment;
import com.ixvitra.model.User;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.FormatUtils;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request in this screen passes this object as its error listener, so any network failure
 * ends in onErrorResponse.
 */
public class TotalCostActivity extends BaseActivity implements
        Response.ErrorListener {
	private static final String TAG = TotalCostActivity.class.getSimpleName();
	/**
	 * Root of every endpoint URL built below; the URLs also serve as cache keys.
	 */
	private static final String URL_PATH = AppConfig.BASE_URL;
	private TextView mTextViewLeft;
	private TextView mTextViewTitle;
	private TextView mTextViewRight;

	private TextView mTotalRentDateYear;
	private TextView mTotalRentDateMonth;
	private TextView mTotalRentDateNow;
	private TextView mTotalRentDateLast;
	private TextView mTotalRentMoney;
	private TextView mTotalWaterMoney;
	private TextView mTotalElectricMoney;
	private TextView mTotalDepositMoney;
	private TextView mTotalAllMoney;
	private EditText mTotalOtherMoney;
	private LinearLayout mTotalMessageButton;
	private LinearLayout mTotalFinishButton;
	private LinearLayout mTotalWaitButtonsLayout;
	private LinearLayout mTotalHaveButtonsLayout;
	private LinearLayout mTotalDepositLayout;
	private LinearLayout mTotalTvLayout;
	private LinearLayout mTotalManageLayout;
	private LinearLayout mTotalNetLayout;

	private String rentMoney;
	private String waterMoney;
	/**
	 * Comes from the launching intent; check-out mode uses it to load the bill, find the renters
	 * and mark the check-out done.
	 */
	private String rent_detail_id;
	private String electricMoney;
	// The bill's total before the fees typed in; 0 until the bill has loaded.
	private String allMoney = "0";
	/**
	 * Raw period start and end from plus_one_month and plus_two_month, formatted for the date
	 * labels.
	 */
	private String lastDate;
	private String nowDate;
	/**
	 * Holds times_left as text; parseFinishJson parses it to decide whether more unpaid months
	 * remain after a collection.
	 */
	private String months;
	private String alert;
	private String renterPhone;
	/**
	 * "1" selects check-out mode in initWidget, loadData, widgetClick and initMessage; other
	 * values take the open-bill path.
	 */
	private String rent_detail_type;
	private String mHouseId;
	private String house_num;
	/**
	 * A value of 3 makes the finish button show a not-yet-due alert instead of submitting.
	 */
	private int rentState;
	/**
	 * Set only by parseJson; passed to EditRenterActivity when renters must be added.
	 */
	private String mRentId;

	/**
	 * Formatted period ends shown in the collect confirmation dialog; set by parseJson.
	 */
	private String last;
	private String now;
	private EditText mTotalTvMoney;
	private EditText mTotalManageMoney;
	private EditText mTotalNetMoney;

	private ProgressDialog loading;
	
	/**
	 * 1 when the first template item is enabled, which makes initMessage list each fee line; 0
	 * sends only the total.
	 */
	private int messageMoneyState = 0;
	/**
	 * Extra template lines appended to every SMS; parseMessageTemplate adds to it.
	 */
	private String messageText = "";
	/**
	 * Cache of raw response strings keyed by request URL, used so the bill can show before the
	 * network answers.
	 */
	private HomeCityDBManager manager;

	/**
	 * Used for both the bill request and the template request; each call replaces the reference.
	 */
	private HttpRequest httpRequest;
	private static final String PARAMS_HOUSE_ID = "house_id";
	private static final String PARAMS_RENT_COST = "rent_cost";
	private static final String PARAMS_WATER_COST = "water_cost";
	private static final String PARAMS_ELECTRIC_COST = "electric_cost";
	private static final String PARAMS_OTHER_COST = "other_cost";
	private static final String PARAMS_TV_COST = "tv_cost";
	private static final String PARAMS_MANAGE_COST = "manage_cost";
	private static final String PARAMS_NETWORK_COST = "network_cost";
	private static final String PARAMS_RENT_DETAIL_ID = "rent_detail_id";

	private HttpRequest rentRequest;

	private HttpRequest finishRequest;
	private HttpRequest messageRequest;

	private HttpRequest checkOutFinishRequest;

	private HttpRequest messageCheckOutRequest;
	
	@Override
	protected void initWidget() {
		// The layout must be inflated before initTitleBar and the lookups below can find their
		// views.
		setContentView(R.layout.total_cost);
		initTitleBar();
		mTotalRentDateYear = (TextView) findViewById(R.id.total_cost_main_year);
		mTotalRentDateMonth = (TextView) findViewById(R.id.total_cost_main_month);
		mTotalRentDateNow = (TextView) findViewById(R.id.total_cost_now);
		mTotalRentDateLast = (TextView) findViewById(R.id.total_cost_last);
		mTotalRentMoney = (TextView) findViewById(R.id.total_rent_money);
		mTotalWaterMoney = (TextView) findViewById(R.id.total_water_money);
		mTotalElectricMoney = (TextView) findViewById(R.id.total_electric_money);
		mTotalDepositMoney = (TextView) findViewById(R.id.total_deposit_money);
		mTotalTvMoney = (EditText) findViewById(R.id.total_tv_money);
		mTotalManageMoney = (EditText) findViewById(R.id.total_manage_money);
		mTotalNetMoney = (EditText) findViewById(R.id.total_net_money);
		mTotalOtherMoney = (EditText) findViewById(R.id.total_other_money);
		mTotalAllMoney = (TextView) findViewById(R.id.total_all_money);
		mTotalMessageButton = (LinearLayout) findViewById(R.id.total_message_bt);
		mTotalFinishButton = (LinearLayout) findViewById(R.id.total_finish_bt);
		mTotalWaitButtonsLayout = (LinearLayout) findViewById(R.id.total_wait_rent_button_ll);
		mTotalHaveButtonsLayout = (LinearLayout) findViewById(R.id.total_have_rent_button_ll);
		mTotalDepositLayout = (LinearLayout) findViewById(R.id.total_deposit_money_ll);
		mTotalTvLayout = (LinearLayout) findViewById(R.id.total_tv_money_ll);
		mTotalManageLayout = (LinearLayout) findViewById(R.id.total_manage_money_ll);
		mTotalNetLayout = (LinearLayout) findViewById(R.id.total_net_money_ll);
		mTotalMessageButton.setOnClickListener(this);
		mTotalFinishButton.setOnClickListener(this);
		
		// The TV, management and network rows are shown in both modes.
		mTotalTvLayout.setVisibility(View.VISIBLE);
		mTotalManageLayout.setVisibility(View.VISIBLE);
		mTotalNetLayout.setVisibility(View.VISIBLE);
		
		// The launcher must supply rent_detail_type; the equals calls here and in other methods
		// use it without a null check. getInt below yields 0 when rent_state is absent.
		rent_detail_id = getIntent().getStringExtra("rent_detail_id");
		mHouseId = getIntent().getStringExtra("house_id");
		house_num = getIntent().getStringExtra("house_num");
		mTextViewTitle.setText(house_num);
		rentState = getIntent().getExtras().getInt("rent_state");
		rent_detail_type = getIntent().getStringExtra("rent_detail_type");
		// Check-out mode: show the deposit row and the wait buttons, and make every fee field
		// non-focusable so server values cannot be edited.
		if (rent_detail_type.equals("1")) {
			mTotalDepositLayout.setVisibility(View.VISIBLE);
			mTotalHaveButtonsLayout.setVisibility(View.GONE);
			mTotalWaitButtonsLayout.setVisibility(View.VISIBLE);
			mTotalOtherMoney.setFocusable(false);
			mTotalOtherMoney.setFocusableInTouchMode(false);
			mTotalTvMoney.setFocusable(false);
			mTotalTvMoney.setFocusableInTouchMode(false);
			mTotalManageMoney.setFocusable(false);
			mTotalManageMoney.setFocusableInTouchMode(false);
			mTotalNetMoney.setFocusable(false);
			mTotalNetMoney.setFocusableInTouchMode(false);
		}
		// loadData reads the cache through manager, so it must be set here first.
		manager = HomeCityDBManager.getInstance(this);
	}

	/**
	 * Sizes the back arrow in density-independent units: 15 by 30 dp, so at density 2.0 the
	 * drawable is 30 by 60 pixels.
	 */
	private void initTitleBar() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density; // 屏幕密度
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		mTextViewRight = (TextView) findViewById(R.id.tv_title_right);
		Drawable drawable = getResources().getDrawable(R.drawable.arrows_left);
		drawable.setBounds(0, 0, (int) (15 * density),
				(int) (30 * density));
		mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);
		mTextViewLeft.setText("    ");

		mTextViewTitle.setVisibility(View.VISIBLE);

		// The right title opens the history of bills for this house.
		mTextViewRight.setText(R.string.history_bills);
		mTextViewRight.setVisibility(View.VISIBLE);
		mTextViewRight.setOnClickListener(this);
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_right:
			Intent intent = new Intent(TotalCostActivity.this,
					HistoryBillsActivity.class);
			intent.putExtra("house_id", mHouseId);
			intent.putExtra("house_num", house_num);
			startActivity(intent);
			break;
		// The back arrow returns the same result 5 payload as the system back key, so the caller
		// can restore the typed other fee.
		case R.id.tv_title_left:
			Intent myintent = new Intent();
			myintent.putExtra("my_house_id", mHouseId);
			myintent.putExtra("my_other_money", initOtherMapString());
			setResult(5, myintent);
			finish();
			break;
		// Check-out bills look up renters by rent_detail_id; open bills look them up by house id.
		case R.id.total_message_bt:
			if (NetWorkUtils.isNetworkConnected(TotalCostActivity.this)) {
				if (rent_detail_type.equals("1")) {
					messageCheckOutNetWorkRequest();
				} else {
					messageNetWorkRequest();
				}
			} else {
				Toast.makeText(TotalCostActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.total_finish_bt:
			// A rent state of 3 only shows an alert; nothing is sent.
			if(rentState==3){
				AlertDialog mAlertDialog = new AlertDialog.Builder(this)
				.setMessage("未到收租时间！")
				.setTitle("注意").setNegativeButton(R.string.sure, null).create();
				mAlertDialog.show();
			}else{
				// Check-out confirmation posts only the rent_detail_id; the open-bill confirmation
				// names the period from last to now and posts every shown amount.
				if (rent_detail_type.equals("1")) {
					AlertDialog mAlertDialog = new AlertDialog.Builder(this)
							.setMessage("确认收取 " + house_num + " 退房费用？").setTitle("注意")
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (NetWorkUtils.isNetworkConnected(TotalCostActivity.this)) {
										checkOutFinishNetWorkRequest();
									} else {
										Toast.makeText(TotalCostActivity.this,
												"请您连接到网络后再试", Toast.LENGTH_SHORT).show();
									}
								}
							}).create();
					mAlertDialog.show();
				} else {
					AlertDialog mAlertDialog = new AlertDialog.Builder(this)
							.setMessage("确认收取 " + last + " 至 " + now + " 房租？")
							.setTitle("注意")
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.sure,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											if (NetWorkUtils
													.isNetworkConnected(TotalCostActivity.this)) {
												finishNetWorkRequest();
											} else {
												Toast.makeText(TotalCostActivity.this,
														"请您连接到网络后再试", Toast.LENGTH_SHORT)
														.show();
											}
										}
									}).create();
					mAlertDialog.show();
				}
			}
		
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadData() {
		if (rent_detail_type.equals("1")) {
			String content = manager.selectData(getRentedUrl());
			if (content == null) {
				if (NetWorkUtils
						.isNetworkConnected(TotalCostActivity.this)) {
					// The dialog is kept in loading so the parse methods and onErrorResponse can
					// dismiss it when the reply arrives.
					initRentedNetWorkRequest();
					loading = ProgressDialog.show(TotalCostActivity.this, null,
							"正在加载...");
				} else {
					Toast.makeText(TotalCostActivity.this, "请您连接到网络后再试",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Cached check-out JSON is shown first; parseRentJson stores it in the cache again
				// on success.
				parseRentJson(content);
				if (NetWorkUtils
						.isNetworkConnected(TotalCostActivity.this)) {
					initRentedNetWorkRequest();
				} else {
					Toast.makeText(TotalCostActivity.this, "请您连接到网络后再试",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// Registered before any bill is parsed, so the setText calls in parseJson also fire
			// these watchers. Each watcher sums allMoney, the other three fee fields and its own
			// new text s. Empty text and a lone "." are skipped because parseDouble rejects them.
			// Example: allMoney 1200, TV 30, management empty, network 50.5, and other typed as 2
			// gives 1282.5.
			mTotalOtherMoney.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					double d = Double.parseDouble(allMoney);
					if (!mTotalTvMoney.getText().toString().equals("")
							&& !mTotalTvMoney.getText().toString().equals(".")) {
						d = d + Double.parseDouble(mTotalTvMoney.getText().toString());
					}
					if(!mTotalManageMoney.getText().toString().equals("")
							&&!mTotalManageMoney.getText().toString().equals(".")){
						d = d+ Double.parseDouble(mTotalManageMoney.getText().toString());
					}
					if(! mTotalNetMoney.getText().toString().equals("")
							&&!mTotalNetMoney.getText().toString().equals(".")){
						d = d + Double.parseDouble(mTotalNetMoney.getText().toString());
					}
					if (!s.toString().equals("") && !s.toString().equals(".")) {
						d = d + Double.parseDouble(s.toString());
					}
					mTotalAllMoney.setText(String.format("%.1f", d));
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void afterTextChanged(Editable s) {

				}
			});
			// Same sum as the other-fee watcher, with the TV field's new text taken from s.
			mTotalTvMoney.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					double d = Double.parseDouble(allMoney);
					if (!mTotalOtherMoney.getText().toString().equals("")
							&& !mTotalOtherMoney.getText().toString().equals(".")) {
						d = d + Double.parseDouble(mTotalOtherMoney.getText().toString());
					}
					if(!mTotalManageMoney.getText().toString().equals("")
							&&!mTotalManageMoney.getText().toString().equals(".")){
						d = d+ Double.parseDouble(mTotalManageMoney.getText().toString());
					}
					if(! mTotalNetMoney.getText().toString().equals("")
							&&!mTotalNetMoney.getText().toString().equals(".")){
						d = d + Double.parseDouble(mTotalNetMoney.getText().toString());
					}
					if (!s.toString().equals("") && !s.toString().equals(".")) {
						d = d + Double.parseDouble(s.toString());
					}
					mTotalAllMoney.setText(String.format("%.1f", d));
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void afterTextChanged(Editable s) {

				}
			});
			// Same sum, with the management field's new text taken from s.
			mTotalManageMoney.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					double d = Double.parseDouble(allMoney);
					if (!mTotalTvMoney.getText().toString().equals("")
							&& !mTotalTvMoney.getText().toString().equals(".")) {
						d = d + Double.parseDouble(mTotalTvMoney.getText().toString());
					}
					if(!mTotalOtherMoney.getText().toString().equals("")
							&&!mTotalOtherMoney.getText().toString().equals(".")){
						d = d+ Double.parseDouble(mTotalOtherMoney.getText().toString());
					}
					if(! mTotalNetMoney.getText().toString().equals("")
							&&!mTotalNetMoney.getText().toString().equals(".")){
						d = d + Double.parseDouble(mTotalNetMoney.getText().toString());
					}
					if (!s.toString().equals("") && !s.toString().equals(".")) {
						d = d + Double.parseDouble(s.toString());
					}
					mTotalAllMoney.setText(String.format("%.1f", d));
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void afterTextChanged(Editable s) {

				}
			});
			// Same sum, with the network field's new text taken from s.
			mTotalNetMoney.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					double d = Double.parseDouble(allMoney);
					if (!mTotalTvMoney.getText().toString().equals("")
							&& !mTotalTvMoney.getText().toString().equals(".")) {
						d = d + Double.parseDouble(mTotalTvMoney.getText().toString());
					}
					if(!mTotalManageMoney.getText().toString().equals("")
							&&!mTotalManageMoney.getText().toString().equals(".")){
						d = d+ Double.parseDouble(mTotalManageMoney.getText().toString());
					}
					if(! mTotalOtherMoney.getText().toString().equals("")
							&&!mTotalOtherMoney.getText().toString().equals(".")){
						d = d + Double.parseDouble(mTotalOtherMoney.getText().toString());
					}
					if (!s.toString().equals("") && !s.toString().equals(".")) {
						d = d + Double.parseDouble(s.toString());
					}
					mTotalAllMoney.setText(String.format("%.1f", d));
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void afterTextChanged(Editable s) {

				}
			});
			// Open-bill path: the cache key is the selectRentDetail URL, the same one
			// SelectListener stores under.
			String content = manager.selectData(getUrl());
			if (content == null) {
				if (NetWorkUtils
						.isNetworkConnected(TotalCostActivity.this)) {
					initNetWorkRequest();
					loading = ProgressDialog.show(TotalCostActivity.this, null,
							"正在加载...");
				} else {
					Toast.makeText(TotalCostActivity.this, "请您连接到网络后再试",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				parseJson(content);
				if (NetWorkUtils
						.isNetworkConnected(TotalCostActivity.this)) {
					initNetWorkRequest();
				} else {
					Toast.makeText(TotalCostActivity.this, "请您连接到网络后再试",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		
		// The template is needed only when an SMS is built, but it is requested on every load in
		// both modes.
		if(NetWorkUtils.isNetworkConnected(TotalCostActivity.this)){
			getMessageTemplateRequest();
		}else{
			Toast.makeText(TotalCostActivity.this, "请您连接到网络后再试",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Also called from the continue-collecting dialog to load the next month's bill.
	 */
	private void initNetWorkRequest() {
		httpRequest = new HttpRequest(this.getApplicationContext());
		httpRequest.setRequest(Method.GET, getUrl(), null,
				new SelectListener(), this, TAG);
		httpRequest.addToRequestQueue();
	}

	/**
	 * Builds the URL that both fetches and keys the cache, for example URL_PATH +
	 * "/RentDetail/selectRentDetail?house_id=12".
	 */
	private String getUrl() {
		StringBuilder url = new StringBuilder();
		url.append(URL_PATH).append("/RentDetail")
				.append("/selectRentDetail?")
				.append(PARAMS_HOUSE_ID + "=" + mHouseId);
		return url.toString();

	}

	/**
	 * Stores every response in the cache before parsing, whatever its retCode.
	 */
	private class SelectListener implements Response.Listener<String> {

		@Override
		public void onResponse(String response) {
			manager.insertData(response,getUrl());
			parseJson(response);
		}
	}

	/**
	 * Fills the open-bill views and fields. retCode 0 means success; any other code shows a
	 * server-error toast. In both cases the progress dialog is dismissed.
	 */
	private void parseJson(String content) {
		try {
			JSONObject json = new JSONObject(content);
			if (json.optInt("retCode") == 0) {
				JSONObject mjsonObject = json.optJSONObject("data");
				mRentId = mjsonObject.optString("rent_id");
				rentMoney = mjsonObject.optString("rent_cost");
				// Water and electric fees are reformatted to one decimal, so "35" is shown as
				// "35.0".
				waterMoney = String.format("%.1f",Double.parseDouble(mjsonObject.optString("water_cost")));
				electricMoney = String.format("%.1f",Double.parseDouble(mjsonObject.optString("electric_cost")));
				// allMoney is assigned before the fee fields are set, so the watchers fired by
				// those setText calls already sum the new total.
				allMoney = mjsonObject.optString("total_cost");
				double noChangeAllMoney = Double.valueOf(allMoney);
				// "-1.0" marks an absent fee: the field is left as it is and nothing is added.
				// Example: total_cost 1000, manage_cost "20.0", network_cost "-1.0" and tv_cost
				// "15.0" give 1035.0.
				if(!mjsonObject.optString("manage_cost").equals("-1.0")){
					mTotalManageMoney.setText(mjsonObject.optString("manage_cost"));
					noChangeAllMoney = noChangeAllMoney + Double.valueOf(mjsonObject.optString("manage_cost"));
				}
				if(!mjsonObject.optString("network_cost").equals("-1.0")){
					mTotalNetMoney.setText(mjsonObject.optString("network_cost"));
					noChangeAllMoney = noChangeAllMoney + Double.valueOf(mjsonObject.optString("network_cost"));
				}
				if(!mjsonObject.optString("tv_cost").equals("-1.0")){
					mTotalTvMoney.setText(mjsonObject.optString("tv_cost"));
					noChangeAllMoney = noChangeAllMoney + Double.valueOf(mjsonObject.optString("tv_cost"));
				}
				// Mode 2 of dateToString fills the year label, mode 3 the month label and mode 1
				// the two period ends.
				lastDate = mjsonObject.optString("plus_one_month");
				nowDate = mjsonObject.optString("plus_two_month");
				mTotalRentMoney.setText(rentMoney);
				mTotalWaterMoney.setText(waterMoney);
				mTotalElectricMoney.setText(electricMoney);
				mTotalRentDateYear.setText(FormatUtils
						.dateToString(lastDate, 2));
				mTotalRentDateMonth.setText(FormatUtils.dateToString(lastDate,
						3));
				mTotalRentDateLast.setText(FormatUtils.dateToString(lastDate, 1));
				mTotalRentDateNow.setText(FormatUtils.dateToString(nowDate, 1));
				
				months = mjsonObject.optString("times_left");
				last = FormatUtils.dateToString(lastDate, 1);
				now = FormatUtils.dateToString(nowDate, 1);
				// other_money_from_extra is the @-joined string made by initOtherMapString and
				// passed back in by the caller. Only index 3 is read, for example "no@no@no@25@"
				// splits to four parts and adds 25. The explicit total below overrides the values
				// the watchers wrote.
				if (getIntent().getExtras().getString("other_money_from_extra") != null) {
					double myAllMoney = noChangeAllMoney;
					String[] myMoneyArray = getIntent().getExtras()
							.getString("other_money_from_extra").split("@");
					if (!myMoneyArray[3].equals("no")) {
						mTotalOtherMoney.setText(myMoneyArray[3]);
						myAllMoney = myAllMoney + Double.parseDouble(myMoneyArray[3]);
					} else {
						mTotalOtherMoney.setText("");
					}
					mTotalAllMoney.setText(String
							.format("%.1f", myAllMoney));
				} else {
					// Uses Double's own text form rather than %.1f, so 1035 is shown as "1035.0".
					mTotalAllMoney.setText(noChangeAllMoney+"");
				}
			} else {
				Toast.makeText(TotalCostActivity.this, "对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();
			}
			if (loading != null) {
				loading.dismiss();
			}
		} catch (JSONException e) {
			AppLog.e(TAG, e.toString());
			if (loading != null) {
				loading.dismiss();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (httpRequest != null) {
			httpRequest.cancelPendingRequests(TAG);
		}
		if (rentRequest != null) {
			rentRequest.cancelPendingRequests(TAG);
		}
		if (messageRequest != null) {
			messageRequest.cancelPendingRequests(TAG);
		}
		if (finishRequest != null) {
			finishRequest.cancelPendingRequests(TAG);
		}
		if(checkOutFinishRequest !=null){
			checkOutFinishRequest.cancelPendingRequests(TAG);
		}
		if(messageCheckOutRequest !=null){
			messageCheckOutRequest.cancelPendingRequests(TAG);
		}

		if (loading != null) {
			loading.dismiss();

		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.e(TAG, error.toString());
		if (loading != null) {
			loading.dismiss();
		}
		Toast.makeText(TotalCostActivity.this, "对不起，网络可能出错了，请稍后再试",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Check-out counterpart of initNetWorkRequest; fetches one bill by rent_detail_id.
	 */
	private void initRentedNetWorkRequest() {
		rentRequest = new HttpRequest(this.getApplicationContext());
		rentRequest.setRequest(Method.GET, getRentedUrl(), null,
				new SelectRentedListener(), this, TAG);
		rentRequest.addToRequestQueue();
	}

	/**
	 * Also the cache key for check-out bills, for example URL_PATH +
	 * "/RentDetail/selectRentDetailHistoryDetail?rent_detail_id=7".
	 */
	private String getRentedUrl() {
		StringBuilder url = new StringBuilder();
		url.append(URL_PATH).append("/RentDetail")
				.append("/selectRentDetailHistoryDetail?")
				.append(PARAMS_RENT_DETAIL_ID + "=" + rent_detail_id);
		return url.toString();
	}

	/**
	 * Does not cache here; parseRentJson caches only when retCode is 0.
	 */
	private class SelectRentedListener implements Response.Listener<String> {

		@Override
		public void onResponse(String response) {
			parseRentJson(response);
		}
	}

	/**
	 * Copies every amount of a check-out bill into the views exactly as the server sent it, total
	 * included. No watchers exist in this mode, so nothing is recomputed.
	 */
	private void parseRentJson(String content) {
		try {
			JSONObject json = new JSONObject(content);
			if (json.optInt("retCode") == 0) {
				manager.insertData(content,getRentedUrl());
				JSONObject mjsonObject = json.optJSONObject("data");
				mTotalRentMoney.setText(mjsonObject.optString("rent_cost"));
				mTotalWaterMoney.setText(mjsonObject.optString("water_cost"));
				mTotalElectricMoney.setText(mjsonObject
						.optString("electric_cost"));
				mTotalOtherMoney.setText(mjsonObject.optString("other_cost"));
				mTotalAllMoney.setText(mjsonObject.optString("total_cost"));
				String thisTime = mjsonObject.optString("plus_two_month");
				mTotalRentDateYear
						.setText(FormatUtils.dateToString(mjsonObject.optString("plus_one_month"), 2));
				mTotalRentDateMonth.setText(FormatUtils.dateToString(
						mjsonObject.optString("plus_one_month"), 3));
				mTotalRentDateLast.setText(FormatUtils.dateToString(
						mjsonObject.optString("plus_one_month"), 1));
				mTotalRentDateNow.setText(FormatUtils.dateToString(thisTime, 1));
				mTotalDepositMoney.setText(mjsonObject.optString("deposit_cost"));
				mTotalTvMoney.setText(mjsonObject.optString("tv_cost"));
				mTotalManageMoney.setText(mjsonObject.optString("manage_cost"));
				mTotalNetMoney.setText(mjsonObject.optString("network_cost"));
			} else {
				Toast.makeText(TotalCostActivity.this, "对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();
			}
			if (loading != null) {
				loading.dismiss();
			}
		} catch (JSONException e) {
			AppLog.e(TAG, e.toString());
			if (loading != null) {
				loading.dismiss();
			}
		}
	}

	/**
	 * Posts the shown amounts as a collected bill; FinishListener decides what happens next from
	 * the reply.
	 */
	private void finishNetWorkRequest() {
		finishRequest = new HttpRequest(this.getApplicationContext());
		finishRequest.setRequest(Method.POST, getFinishUrl(),
				getFinishRequestParam(), new FinishListener(), this, TAG);
		finishRequest.addToRequestQueue();

	}

	private String getFinishUrl() {
		StringBuilder url = new StringBuilder();
		url.append(URL_PATH).append("/RentDetail")
				.append("/addRentDetail?");
		return url.toString();
	}

	/**
	 * Values come from the views, so the request sends exactly what is on screen; an empty fee
	 * field is sent as an empty string.
	 */
	private Map<String, String> getFinishRequestParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PARAMS_HOUSE_ID, mHouseId);
		map.put(PARAMS_RENT_COST, mTotalRentMoney.getText().toString());
		map.put(PARAMS_WATER_COST, mTotalWaterMoney.getText().toString());
		map.put(PARAMS_ELECTRIC_COST, mTotalElectricMoney.getText().toString());
		map.put(PARAMS_OTHER_COST, mTotalOtherMoney.getText().toString());
		map.put(PARAMS_TV_COST, mTotalTvMoney.getText().toString());
		map.put(PARAMS_MANAGE_COST, mTotalManageMoney.getText().toString());
		map.put(PARAMS_NETWORK_COST, mTotalNetMoney.getText().toString());
		return map;
	}

	private class FinishListener implements Response.Listener<String> {

		@Override
		public void onResponse(String response) {
			parseFinishJson(response);
		}
	}

	/**
	 * On retCode 0, a positive months value means more unpaid months remain. In that case result
	 * 20 is set and a dialog either closes the screen or loads the next month's bill. With no
	 * months left, the house moves to the collected state and result 21 closes the screen.
	 */
	private void parseFinishJson(String content) {
		try {
			JSONObject json = new JSONObject(content);
			if (json.optInt("retCode") == 0) {
				int month = Integer.parseInt(months);
				Toast.makeText(TotalCostActivity.this, "完成收租成功",
						Toast.LENGTH_SHORT).show();
				if (month > 0) {
					Intent intent = new Intent();
					setResult(20, intent);
					alert = house_num + "还有" + month + "个月的房租没收!";
					AlertDialog mAlertDialog = new AlertDialog.Builder(this)
							.setMessage(alert)
							.setTitle("注意")
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											finish();
										}
									})
							.setPositiveButton(
									R.string.continue_collect_rent,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											if (NetWorkUtils
													.isNetworkConnected(TotalCostActivity.this)) {
												// The extra is removed so parseJson does not
												// re-apply the old other fee to the next month's
												// bill.
												getIntent().removeExtra("other_money_from_extra");
												mTotalOtherMoney.setText("");
												initNetWorkRequest();
												loading = ProgressDialog
														.show(TotalCostActivity.this,
																null, "正在加载...");
											} else {
												Toast.makeText(TotalCostActivity.this,
														"请您连接到网络后再试",
														Toast.LENGTH_SHORT).show();
												finish();
											}

										}
									}).create();
					// The dialog cannot be dismissed by back or the search key, so the user must
					// pick one of its two buttons.
					mAlertDialog.setCancelable(false);
					mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if(keyCode == KeyEvent.KEYCODE_SEARCH){
                                return true;
                            }else{
                                return false; //默认返回 false
                            }
                        }
                    });  
					mAlertDialog.show();
				} else {
					// Updates the static lists in CollectRentFragment: adds the house to the
					// collected list and removes it from this building's waiting list when
					// present.
					CollectRentFragment.newItemInHave.add(mHouseId);
					if(CollectRentFragment.oldItemInWait.get(MainActivity.building_id).contains(mHouseId)){
						CollectRentFragment.oldItemInWait.get(MainActivity.building_id).remove(mHouseId);
					}
					setResult(
							21,
							new Intent().putExtra("rent_detail_type",
									rent_detail_type));
					finish();
				}
			} else {
				Toast.makeText(TotalCostActivity.this, "对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();

			}
		} catch (JSONException e) {
			AppLog.e(TAG, e.toString());
		}
	}

	/**
	 * Fetches the renters' phone numbers for this house; MessageListener opens the SMS composer.
	 */
	private void messageNetWorkRequest() {
		messageRequest = new HttpRequest(this.getApplicationContext());
		messageRequest.setRequest(Method.GET, getMessageUrl(), null,
				new MessageListener(), this, TAG);
		messageRequest.addToRequestQueue();

	}

	private String getMessageUrl() {
		StringBuilder url = new StringBuilder();
		url.append(URL_PATH).append("/Renter")
				.append("/selectRenterPhoneDetail?")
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
	 * Joins every renter phone with ";" and no trailing separator. For example, a, b and c become
	 * "a;b;c", which is sent to the composer as smsto:a;b;c with the body from initMessage. An
	 * empty list and retCode 2 both offer to open EditRenterActivity with an empty renter list and
	 * tag 2.
	 */
	private void parseMessageJson(String content) {
		try {
			JSONObject json = new JSONObject(content);
			if (json.optInt("retCode") == 0) {
				JSONArray jsonArray = json.optJSONObject("data").optJSONArray(
						"renter_list");
				if (jsonArray.length() > 0) {
					renterPhone = "";
					int jsonArrayLength = jsonArray.length();
					for (int i = 0; i < jsonArrayLength-1; i++) {
						renterPhone = renterPhone
								+ jsonArray.optJSONObject(i).optString("phone")
								+ ";";
					}
					renterPhone = renterPhone
							+ jsonArray.optJSONObject(jsonArrayLength-1).optString("phone");
					Uri smsToUri = Uri.parse("smsto:" + renterPhone);
					Intent messageIntent = new Intent(
							Intent.ACTION_SENDTO, smsToUri);
					messageIntent.putExtra("sms_body", initMessage());
					Toast.makeText(TotalCostActivity.this, "请添加短信内容",
							Toast.LENGTH_SHORT).show();
					startActivity(messageIntent);
				} else {
					AlertDialog mAlertDialog = new AlertDialog.Builder(this)
							.setMessage("请先去租客通添加租客信息")
							.setTitle("注意")
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.go_add,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													TotalCostActivity.this,
													EditRenterActivity.class);
											intent.putExtra("rent_id", mRentId);
											intent.putExtra("renter_list",
													new JSONArray().toString());
											intent.putExtra("house_id", mHouseId);
											intent.putExtra("house_name",
													house_num);
											intent.putExtra("tag", 2);
											startActivity(intent);
										}
									}).create();
					mAlertDialog.show();
				}
			} else if(json.optInt("retCode") == 2) {
					AlertDialog mAlertDialog = new AlertDialog.Builder(this)
							.setMessage("请先去租客通添加租客信息")
							.setTitle("注意")
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.go_add,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													TotalCostActivity.this,
													EditRenterActivity.class);
											intent.putExtra("rent_id", mRentId);
											intent.putExtra("renter_list",
													new JSONArray().toString());
											intent.putExtra("house_id", mHouseId);
											intent.putExtra("house_name",
													house_num);
											intent.putExtra("tag", 2);
											startActivity(intent);
										}
									}).create();
					mAlertDialog.show();
			} else {
				Toast.makeText(TotalCostActivity.this, "对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();

			} 
		} catch (JSONException e) {
			AppLog.e(TAG, e.toString());
		}
	}

	/**
	 * Check-out counterpart of messageNetWorkRequest; renters are looked up by rent_detail_id.
	 */
	private void messageCheckOutNetWorkRequest() {
		messageCheckOutRequest = new HttpRequest(this.getApplicationContext());
		messageCheckOutRequest.setRequest(Method.GET, getMessageCheckOutUrl(), null,
				new MessageCheckOutListener(), this, TAG);
		messageCheckOutRequest.addToRequestQueue();

	}

	private String getMessageCheckOutUrl() {
		StringBuilder url = new StringBuilder();
		url.append(URL_PATH).append("/Renter")
				.append("/selectCheckOutRenter?")
				.append(PARAMS_RENT_DETAIL_ID + "=" + rent_detail_id);
		return url.toString();
	}

	private class MessageCheckOutListener implements Response.Listener<String> {

		@Override
		public void onResponse(String response) {
			parseMessageCheckOutJson(response);
		}
	}

	/**
	 * Builds the same ";"-joined recipient list as parseMessageJson. When no renter exists, it
	 * only shows an alert and does not offer to add one.
	 */
	private void parseMessageCheckOutJson(String content) {
		try {
			JSONObject json = new JSONObject(content);
			if (json.optInt("retCode") == 0) {
				JSONArray jsonArray = json.optJSONObject("data").optJSONArray(
						"renter_list");
				if (jsonArray.length() > 0) {
					renterPhone = "";
					int jsonArrayLength = jsonArray.length();
					for (int i = 0; i < jsonArrayLength-1; i++) {
						renterPhone = renterPhone
								+ jsonArray.optJSONObject(i).optString("phone")
								+ ";";
					}
					renterPhone = renterPhone
							+ jsonArray.optJSONObject(jsonArrayLength-1).optString("phone");
					Uri smsToUri = Uri.parse("smsto:" + renterPhone);
					Intent messageIntent = new Intent(
							Intent.ACTION_SENDTO, smsToUri);
					messageIntent.putExtra("sms_body", initMessage());
					Toast.makeText(TotalCostActivity.this, "请添加短信内容",
							Toast.LENGTH_SHORT).show();
					startActivity(messageIntent);
				} else {
					AlertDialog mAlertDialog = new AlertDialog.Builder(this)
					.setMessage("很抱歉，您没有添加过此房间的租客信息")
					.setTitle("注意").setNegativeButton(R.string.sure, null).create();
					mAlertDialog.show();
				}
			} else if(json.optInt("retCode") == 2) {
					AlertDialog mAlertDialog = new AlertDialog.Builder(this)
					.setMessage("很抱歉，您没有添加过此房间的租客信息")
					.setTitle("注意").setNegativeButton(R.string.sure, null).create();
					mAlertDialog.show();
			} else {
				Toast.makeText(TotalCostActivity.this, "对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			AppLog.e(TAG, e.toString());
		}
	}


	/**
	 * Marks the check-out bill done; only rent_detail_id is posted.
	 */
	private void checkOutFinishNetWorkRequest() {
		checkOutFinishRequest = new HttpRequest(this.getApplicationContext());
		checkOutFinishRequest.setRequest(Method.POST, getCheckOutFinishUrl(),
				getCheckOutFinishRequestParam(), new CheckOutFinishListener(), this, TAG);
		checkOutFinishRequest.addToRequestQueue();
	}

	private String getCheckOutFinishUrl() {
		StringBuilder url = new StringBuilder();
		url.append(URL_PATH).append("/RentDetail")
				.append("/setCheckOutRentDetailState?");
		return url.toString();
	}

	private Map<String, String> getCheckOutFinishRequestParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PARAMS_RENT_DETAIL_ID, rent_detail_id);
		return map;
	}

	/**
	 * On success, removes the house from this building's waiting list, but unlike parseFinishJson
	 * does not add it to the collected list, and then returns result 21.
	 */
	private class CheckOutFinishListener implements Response.Listener<String> {

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				if (json.optInt("retCode") == 0) {
					Toast.makeText(TotalCostActivity.this, "退房成功",
							Toast.LENGTH_SHORT).show();
					if(CollectRentFragment.oldItemInWait.get(MainActivity.building_id).contains(mHouseId)){
						CollectRentFragment.oldItemInWait.get(MainActivity.building_id).remove(mHouseId);
					}
					setResult(
							21,
							new Intent().putExtra("rent_detail_type",
									rent_detail_type));
					finish();
				} else {
					Toast.makeText(TotalCostActivity.this, "对不起，服务器可能出错了",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (loading != null) {
				loading.dismiss();
			}
		}
	}

	@Override
	public void onBackPressed() {
		Intent myintent = new Intent();
		myintent.putExtra("my_house_id", mHouseId);
		myintent.putExtra("my_other_money", initOtherMapString());
		setResult(5, myintent);
		super.onBackPressed();
	}

	/**
	 * Builds four @-terminated slots in the order TV, management, network, other. Each of the
	 * first three slots is written as "no" in both branches, so only the fourth carries a value,
	 * and parseJson reads back only that index. Example: other fee 25 gives "no@no@no@25@"; an
	 * empty other fee gives "no@no@no@no@".
	 */
	private String initOtherMapString() {
		String moneyString = "";
		if (mTotalTvMoney.getText().toString().equals("")) {
			moneyString = moneyString + "no@";
		} else {
			moneyString = moneyString + "no@";
		}
		if (mTotalManageMoney.getText().toString().equals("")) {
			moneyString = moneyString + "no@";
		} else {
			moneyString = moneyString + "no@";
		}
		if (mTotalNetMoney.getText().toString().equals("")) {
			moneyString = moneyString + "no@";
		} else {
			moneyString = moneyString + "no@";
		}
		if (mTotalOtherMoney.getText().toString().equals("")) {
			moneyString = moneyString + "no@";
		} else {
			moneyString = moneyString
					+ mTotalOtherMoney.getText().toString() + "@";
		}
		return moneyString;
	}

	/**
	 * Starts with the shown total, adds a nonzero deposit for check-out bills, and lists each
	 * nonzero fee only when messageMoneyState is 1. Template lines always come last. Example:
	 * total 1282.5, water 35.0 and every other fee zero gives the total line, then a water line of
	 * 35.0, then messageText.
	 */
	private String initMessage() {
		String message = "尊敬的租户，你本月应缴房租总计"
				+ mTotalAllMoney.getText().toString() + "元。";
		if(rent_detail_type.equals("1")){
			// Deposit, water and electric values are copied as shown, while the typed fees are
			// reformatted to one decimal: a TV fee typed as "30" appears as 30.0.
			if(!mTotalDepositMoney.getText().toString().equals("")
					&&Double.valueOf(mTotalDepositMoney.getText().toString())!=0){
				message = message +"\n"+"押金："
						+ mTotalDepositMoney.getText().toString()+ "元；";
			}
		}
		if(messageMoneyState==1){
			if (!mTotalWaterMoney.getText().toString().equals("")
					&&Double.valueOf(mTotalWaterMoney.getText().toString())!=0) {
				message = message + "\n" + "水费：" + mTotalWaterMoney.getText().toString()
						+ "元；";
			}
			if (!mTotalElectricMoney.getText().toString().equals("")
					&&Double.valueOf(mTotalElectricMoney.getText().toString())!=0) {
				message = message + "\n" + "电费："
						+ mTotalElectricMoney.getText().toString() + "元；";
			}
			if (!mTotalTvMoney.getText().toString().equals("")
					&&Double.valueOf(mTotalTvMoney.getText().toString())!=0) {
				message = message + "\n" + "有线电视费：";
				message = message
						+ String.format("%.1f", Double.parseDouble(mTotalTvMoney
								.getText().toString()));
				message = message + "元；";
			}
			if (!mTotalManageMoney.getText().toString().equals("")
					&&Double.valueOf(mTotalManageMoney.getText().toString())!=0) {
				message = message + "\n" + "管理费：";
				message = message
						+ String.format("%.1f", Double.parseDouble(mTotalManageMoney
								.getText().toString()));
				message = message + "元；";
			}
			if (!mTotalNetMoney.getText().toString().equals("")
					&&Double.valueOf(mTotalNetMoney.getText().toString())!=0) {
				message = message + "\n" + "宽带费：";
				message = message
						+ String.format("%.1f", Double.parseDouble(mTotalNetMoney
								.getText().toString()));
				message = message + "元；";
			}
			if (!mTotalOtherMoney.getText().toString().equals("")
					&&Double.valueOf(mTotalOtherMoney.getText().toString())!=0) {
				message = message + "\n" + "其他费用：";
				message = message
						+ String.format("%.1f", Double.parseDouble(mTotalOtherMoney
								.getText().toString()));
				message = message + "元。";
			}
		}
		message = message + messageText;
		return message;
	}
	
	/**
	 * Reuses the httpRequest field, replacing the bill request's reference.
	 */
	private void getMessageTemplateRequest() {
		httpRequest = new HttpRequest(this.getApplicationContext());
		httpRequest.setRequest(Method.GET, getMessageTemplateUrl(), null,
				new SelectMessageTemplateListener(), this, TAG);
		httpRequest.addToRequestQueue();
	}
	/**
	 * The template belongs to the current user, for example URL_PATH +
	 * "/MessageTemplate/selectMessageTemplate?user_id=5".
	 */
	private String getMessageTemplateUrl() {
		StringBuilder url = new StringBuilder();
		url.append(URL_PATH).append("/MessageTemplate")
				.append("/selectMessageTemplate?")
				.append(PARAMS_USER_ID + "="
						+ new User(TotalCostActivity.this).getId());
		return url.toString();
	}
	private static final String PARAMS_USER_ID = "user_id";

	private class SelectMessageTemplateListener implements Response.Listener<String> {

		@Override
		public void onResponse(String response) {
			parseMessageTemplate(response);
		}
	}

	/**
	 * Item 0 only switches itemized fees on or off. Items from index 1 with show_content "1" each
	 * append a newline and their content to messageText. Example: [{show_content:"1"},
	 * {show_content:"1", content:"A"}, {show_content:"0"}] sets state 1 and adds "\nA".
	 */
	private void parseMessageTemplate(String content) {
		JSONObject allJson;
		try {
			allJson = new JSONObject(content);
			if (allJson.optInt("retCode") == 0) {
				JSONArray jsonArray = allJson.optJSONArray("data");
				if (((JSONObject) jsonArray.opt(0)).optString("show_content")
						.equals("1")) {
					messageMoneyState = 1;
				} else {
					messageMoneyState = 0;
				}
				for (int i = 1; i < jsonArray.length(); i++) {
					JSONObject thisobj = (JSONObject) jsonArray.opt(i);
					if (thisobj.optString("show_content").equals("1")) {
						messageText = messageText + "\n"
								+ thisobj.optString("content");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	 /**
	  * Starts analytics tracking of this page; onPause ends it, so the two calls stay paired.
	  */
	 @Override
	    public void onResume() {
	        super.onResume();
	        MobclickAgent.onPageStart("总花费页面");
	        MobclickAgent.onResume(this);
	    }

	    /**
	     * Ends the page tracking begun in onResume.
	     */
	    @Override
	    public void onPause() {
	        super.onPause();
	        MobclickAgent.onPageEnd("总花费页面");
	        MobclickAgent.onPause(this);
	    }

}
