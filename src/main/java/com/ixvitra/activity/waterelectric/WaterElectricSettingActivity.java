/*
 * Loads one building's water and electricity unit prices and meter-reading day, lets the user
 * change them, and posts the result to the server. loadData first shows any cached detail JSON
 * stored under the request URL, then refreshes it over the network, and parseBuildingInfoJSON
 * splits each price into a yuan string and a jiao string. The price and date pickers rewrite those
 * strings and the on-screen labels. The labels decide whether the ensure button looks active and
 * whether a submit is allowed, while the strings are what getEditBuildingRequestParam sends.
 */
package com.ixvitra.activity.waterelectric;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.model.User;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.ixvitra.view.DateSelectDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改房间水电单价界面
 */
public class WaterElectricSettingActivity extends BaseActivity implements
		Response.ErrorListener {

	private static final String TAG = WaterElectricSettingActivity.class.getSimpleName();

	private TextView mTextViewTitle; //标题（建筑物名称）

	private TextView mBuildingReadingDate;  //设置抄表日期	
	private TextView mBuildingShopWaterPrice; //店铺水费单价
	private TextView mBuildingHouseWaterPrice; //房间水费单价
	private TextView mBuildingWater; //水费单价
	private TextView mBuildingShopElectricPrice; // 店铺电费单价
	private TextView mBuildingHouseElectricPrice;  //房间电费单价
	private TextView mBuildingElectric; //电费单价
	private CheckBox mWaterOneMore; //每月首度电
	
	private TextView mWaterNumShortOne; //用水少于1吨费用

	private View mChooseRemindDate;   //抄表日期布局
	private View mChooseShopWaterPrice; // 店铺水费单价布局
	private View mChooseHouseWaterPrice; //房间水费单价布局
	private View mChooseShopElectricPrice; // 店铺电费单价布局
	private View mChooseHouseElectricPrice;  //房间电费单价布局
	private View mChooseWaterOneMore; //每月首度电布局
	
	private Button mEnsureBtn; //确认修改按钮

	private NumberPicker mDatePicker; //抄表日期选择器
	private NumberPicker mYuanPicker; //单价选择器（元）
	private NumberPicker mJiaoPicker; //单价选择器 （角）

	/**
	 * Progress dialog shared by the load and the edit request; every listener dismisses it. It
	 * stays null when the screen opens from cached data, which is why most dismiss calls check for
	 * null first.
	 */
	private Dialog loading;  

	/**
	 * Holds 0 or 1 as read from one_more_degree, drives the checkbox after a load, and is
	 * overwritten from the checkbox state just before submitting.
	 */
	private int oneMoreDegree;

	/**
	 * Day of month as a string, taken from the JSON or a picker and posted unchanged as
	 * reading_date; it can be empty when the JSON lacks the key.
	 */
	private String readingdate;   //抄表日期

	/**
	 * Each price lives as two strings: the digits before the decimal point (yuan) and after it
	 * (jiao). The "0" defaults make a never-loaded price compare equal to "0.0", which the code
	 * treats as not set.
	 */
	private String housewateryuan = "0";
	private String housewaterjiao = "0";
	private String shopwateryuan = "0";
	private String shopwaterjiao = "0";

	private String houseelectricyuan = "0";
	private String houseelectricjiao = "0";
	private String shopelectricyuan = "0";
	private String shopelectricjiao = "0";

	/**
	 * Fee for using less than one ton, in the same yuan/jiao form; only the type 4 branch of
	 * showSelectPrice reads or writes it.
	 */
	private String shortOneyuan = "0";
	private String shortOnejiao = "0";


	// GET
	private static final String PARAMS_BUILDING_ID = "id";

	// POST
	// 请求网络参数
	private static final String PARAMS_USER_ID = "user_id";
	private static final String PARAMS_READING_DATE = "reading_date";
	private static final String PARAMS_ONE_MORE_DEGREE = "one_more_degree"; // 请求服务器的参数
	private static final String PARAMS_SHOP_WATER_PRICE = "shop_water_price";
	private static final String PARAMS_HOUSE_WATER_PRICE = "house_water_price";
	private static final String PARAMS_SHOP_ELECTRIC_PRICE = "shop_electric_price";
	private static final String PARAMS_HOUSE_ELECTRIC_PRICE = "house_electric_price";

	private HomeCityDBManager manager;
	private int building_id;
	private String waterPrice;
	private String electricPrice;
	private String readDate;
	/**
	 * Result slot of checkAll(). Callers run checkAll() and read this field right after, so it is
	 * null until the first call.
	 */
	private Boolean checkAll;

	@Override
	protected void initWidget() {

		setContentView(R.layout.water_electric_setting);

		initTitleBar();

		mBuildingReadingDate = (TextView) findViewById(R.id.tv_choose_remind_date_setting);
		mBuildingShopWaterPrice = (TextView) findViewById(R.id.tv_shop_water_price_setting);
		mBuildingHouseWaterPrice = (TextView) findViewById(R.id.tv_house_water_price_setting);
		mBuildingWater = (TextView) findViewById(R.id.tv_water_price_setting);
		mBuildingShopElectricPrice = (TextView) findViewById(R.id.tv_shop_electric_price_setting);
		mBuildingHouseElectricPrice = (TextView) findViewById(R.id.tv_house_eletric_price_setting);
		mBuildingElectric = (TextView) findViewById(R.id.tv_eletric_price_setting);
		mWaterOneMore= (CheckBox) findViewById(R.id.cb_water_one_more_setting);

		// The whole row layouts, not just the value labels, receive the clicks handled in
		// widgetClick.
		mChooseRemindDate = findViewById(R.id.choose_remind_date_set);
		mChooseShopWaterPrice = findViewById(R.id.choose_shop_water_price_setting);
		mChooseHouseWaterPrice = findViewById(R.id.choose_house_water_price_setting);
		mChooseShopElectricPrice = findViewById(R.id.choose_shop_electric_price_setting);
		mChooseHouseElectricPrice = findViewById(R.id.choose_house_electric_price_setting);
		mChooseWaterOneMore = findViewById(R.id.choose_water_one_more_setting);

		mEnsureBtn = (Button) findViewById(R.id.ensure_btn_setting);

		mChooseRemindDate.setOnClickListener(this);
		mChooseShopWaterPrice.setOnClickListener(this);
		mChooseHouseWaterPrice.setOnClickListener(this);
		mChooseShopElectricPrice.setOnClickListener(this);
		mChooseHouseElectricPrice.setOnClickListener(this);
		mChooseWaterOneMore.setOnClickListener(this);
		mEnsureBtn.setOnClickListener(this);

	}

	/**
	 * 初始化Titlebar
	 */
	private void initTitleBar() {
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		mTextViewTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * An absent building_id extra reads as 0. With no cache, a progress dialog is shown only when
	 * the request is actually sent. With a cache, the stored values are shown at once and the
	 * request refreshes them without a dialog.
	 */
	@Override
	protected void loadData() {
		// 得到前面Intent中的建筑物id
		building_id = getIntent().getExtras().getInt("building_id");
		// 读本地数据库，加载水电单价信息
		manager = HomeCityDBManager.getInstance(this);
		// The cache key is the full detail URL, including the building id, so each building has
		// its own cached response.
		String content = manager.selectData(getGetBuildingInfoUrl());
		if (content == null) {
			if (NetWorkUtils.isNetworkConnected(this)) {
				// 显示加载提示
				loading = ProgressDialog.show(this, null, "正在加载...");
				loading.setCancelable(true);
				// 有网络则发送网络请求
				initGetBuildingInfoNetWorkRequest();
			} else {
				if (loading != null) {
					loading.dismiss();
				}
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT)
						.show();
			}
		} else { // 当本地数据库里有数据时，显示数据
			parseBuildingInfoJSON(content);
			if (NetWorkUtils.isNetworkConnected(this)) {
				// 发送网络请求，更新水电单价信息
				initGetBuildingInfoNetWorkRequest();
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * 得到获取建筑物详情的请求Url
	 */
	private String getGetBuildingInfoUrl() {
		// Builds BASE_URL + "/Building/selectBuildingDetail?id=" + building_id. The same string is
		// used both to fetch and as the local cache key, so the two must stay identical.
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/Building")
				.append("/selectBuildingDetail?id=" + building_id);
		AppLog.e(TAG, "发送的参数" + url.toString());
		return url.toString();
	}

	/**
	 * 初始化获取建筑物详情的网络请求
	 */
	private void initGetBuildingInfoNetWorkRequest() {
		try {
			// The activity itself is passed as the error listener, so failures of this GET and of
			// the edit POST both end in onErrorResponse.
			HttpRequest httpRequest = new HttpRequest(getApplicationContext());
			httpRequest.setRequest(Method.GET, getGetBuildingInfoUrl(), null,
					mGetBuildingInfoListener,this, TAG);
			httpRequest.addToRequestQueue();
		} catch (Exception e) {
			AppLog.e(TAG, e.toString());
		}
	}

	/**
	 * Handles the detail GET. On retCode 0 it stores the raw response under the URL key, which
	 * lets a later offline visit show it, then parses it. Any other code, or unparsable JSON, only
	 * dismisses the dialog and shows a server-error toast.
	 */
	private Response.Listener<String> mGetBuildingInfoListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				AppLog.d(TAG, response);
				int retCode = json.getInt("retCode");
				if (retCode == 0) {
					if (loading != null) {
						loading.dismiss();
					}
					manager.insertData(response,
							getGetBuildingInfoUrl());
					parseBuildingInfoJSON(response);
				} else {
					if (loading != null) {
						loading.dismiss();
					}
					Toast.makeText(WaterElectricSettingActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				if (loading != null) {
					loading.dismiss();
				}
				Toast.makeText(WaterElectricSettingActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
				AppLog.e(TAG, e.toString());
			}
		}
	};

	/**
	 * 解析建筑物信息
	 */
	private void parseBuildingInfoJSON(String jsonString) {
		// Reads the first element of "data" and fills the price strings, checkbox, title and date.
		// It then puts the screen into either a not-set or a set display state. Any exception,
		// including a missing array or element, is logged and only dismisses the dialog.
		try {
			JSONObject json = new JSONObject(jsonString);
			AppLog.d("data", ""+ json);
			int retCode = json.optInt("retCode");
			if (retCode == 0) {
				JSONArray jsonArray = json.optJSONArray("data");
				// optDouble followed by string concatenation yields Java's double text. For
				// example, 4.5 gives "4.5" and 3.0 gives "3.0", so every normal price contains a
				// dot.
				String housewaterPriceStr = jsonArray.optJSONObject(0).optDouble("house_water_price")+ "";
				String houseelectricPriceStr = jsonArray.optJSONObject(0).optDouble("house_electric_price")+ "";
				String shopwaterPriceStr = jsonArray.optJSONObject(0).optDouble("shop_water_price")+ "";
				String shopelectricPriceStr = jsonArray.optJSONObject(0).optDouble("shop_electric_price")+ "";
				String shortOnePriceStr = jsonArray.optJSONObject(0).optDouble("cost_if_zero")+  "";
				
				// Splitting on a literal dot turns "4.5" into ["4", "5"] and "3.0" into ["3",
				// "0"]. Index 0 becomes the yuan part and index 1 the jiao part.
				String housewaterStr[] = housewaterPriceStr.split("\\.");
				String houseelectricStr[] = houseelectricPriceStr
						.split("\\.");
				String shopwaterStr[] = shopwaterPriceStr.split("\\.");
				String shopelectricStr[] = shopelectricPriceStr
						.split("\\.");
				
				String shortOneStr[] = shortOnePriceStr.split("\\.");
				
				// Text without a dot, such as "NaN" from a missing key, has no index 1. The access
				// throws, and the catch below ends the parse after the fields assigned so far.
				housewateryuan = housewaterStr[0];
				housewaterjiao = housewaterStr[1];
				houseelectricyuan = houseelectricStr[0];
				houseelectricjiao = houseelectricStr[1];
				shopwateryuan = shopwaterStr[0];
				shopwaterjiao = shopwaterStr[1];
				shopelectricyuan = shopelectricStr[0];
				shopelectricjiao = shopelectricStr[1];
				
				shortOneyuan = shortOneStr[0];
				shortOnejiao = shortOneStr[1];

				oneMoreDegree = jsonArray.optJSONObject(0).optInt("one_more_degree");
				mTextViewTitle.setText(jsonArray.optJSONObject(0).optString("name"));
				readingdate = jsonArray.optJSONObject(0).optString("reading_date");
				
				// Only the shop electricity price picks the display state. At "0.0", every label
				// shows its placeholder, so checkAll and the submit checks treat the date and all
				// prices as unset, whatever the other fields hold.
				if ((shopelectricyuan+"."+shopelectricjiao).equals("0.0")) {
					mBuildingWater.setText("未设置");
					mBuildingElectric.setText("未设置");
					mBuildingReadingDate.setText("固定抄表日");
					mEnsureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray));
					mBuildingShopWaterPrice.setText("元/立方");
					mBuildingHouseWaterPrice.setText("元/立方");
					mBuildingShopElectricPrice.setText("元/度");
					mBuildingHouseElectricPrice.setText("元/度");
				}else {
					mBuildingWater.setText("已设置");
					mBuildingElectric.setText("已设置");
					mBuildingReadingDate.setText(readingdate+"号");
					mBuildingReadingDate.setTextColor(getResources().getColor(R.color.setting_red));
					mBuildingShopElectricPrice.setText(shopelectricyuan+"."+shopelectricjiao+"元/度");
					mBuildingShopElectricPrice.setTextColor(getResources().getColor(R.color.setting_red));
					mBuildingShopWaterPrice.setText(shopwateryuan+"."+shopwaterjiao+"元/立方");
					mBuildingShopWaterPrice.setTextColor(getResources().getColor(R.color.setting_red));
					mBuildingHouseElectricPrice.setText(houseelectricyuan+"."+houseelectricjiao+"元/度");
					mBuildingHouseElectricPrice.setTextColor(getResources().getColor(R.color.setting_red));
					mBuildingHouseWaterPrice.setText(housewateryuan+"."+housewaterjiao+"元/立方");
					mBuildingHouseWaterPrice.setTextColor(getResources().getColor(R.color.setting_red));
					// 根据每月首度电设置勾选状态
					if (oneMoreDegree==0) {
						mWaterOneMore.setChecked(false);
					}else {
						mWaterOneMore.setChecked(true);
					}
					mEnsureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_login_btn));
					readDate = readingdate+"号";
					waterPrice = housewateryuan+"."+housewaterjiao+"元/立方";
					electricPrice = houseelectricyuan+"."+houseelectricjiao+"元/度";
				}
				if (loading != null) {
					loading.dismiss();
				}
			} else {
				if (loading != null) {
					loading.dismiss();
				}
				Toast.makeText(WaterElectricSettingActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			AppLog.e(TAG, e.toString());
			if (loading != null) {
				loading.dismiss();
			}
		}
	}

	/**
	 * Shared by the GET and the POST, so the message does not say which request failed.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.e(TAG, error.toString());
		if (loading  != null) {
			loading .dismiss();
		}
		Toast.makeText(WaterElectricSettingActivity.this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Price rows map to showSelectPrice types: 0 house water, 1 house electricity, 2 shop water, 3
	 * shop electricity.
	 */
	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.choose_remind_date_set:    //选择抄表日期
			selectDay();
			break;
		case R.id.choose_shop_water_price_setting:     //选择店铺水费单价
			showSelectPrice(2);
			break;
		case R.id.choose_house_water_price_setting:      //选择房间水费单价
			showSelectPrice(0);
			break;
		// Tapping anywhere on the row flips the checkbox. Its state is read only when the request
		// parameters are built.
		case R.id.choose_water_one_more_setting:      //修改首度电
				if (mWaterOneMore.isChecked()) {
					mWaterOneMore.setChecked(false);
				}else {
					mWaterOneMore.setChecked(true);
				}
			break;
		case R.id.choose_shop_electric_price_setting:    //选择店铺电费单价
			showSelectPrice(3);
			break;
		case R.id.choose_house_electric_price_setting:    //选择房间电费单价
			showSelectPrice(1);		
			break;
		case R.id.ensure_btn_setting:    // 修改水电单价信息（确认修改）
			// Same three tests as checkAll, checked in the same order so the first missing item is
			// named. Water counts as unset only when both the shop and house labels read "0.0元/立方"
			// or the bare "元/立方"; one non-zero price is enough. The electricity test works the
			// same way.
			if (mBuildingReadingDate.getText().toString().equals("固定抄表日")) {
				Toast.makeText(WaterElectricSettingActivity.this, "请选择抄表日期", Toast.LENGTH_SHORT).show();
			}else if ((mBuildingShopWaterPrice.getText().toString().equals("0.0元/立方") || mBuildingShopWaterPrice.getText().toString().equals("元/立方")) && (mBuildingHouseWaterPrice.getText().toString().equals("0.0元/立方") || mBuildingHouseWaterPrice.getText().toString().equals("元/立方"))) {
				Toast.makeText(WaterElectricSettingActivity.this, "请选择水费单价", Toast.LENGTH_SHORT).show();			
			}else if ((mBuildingShopElectricPrice.getText().toString().equals("0.0元/度") || mBuildingShopElectricPrice.getText().toString().equals("元/度")) && (mBuildingHouseElectricPrice.getText().toString().equals("0.0元/度") || mBuildingHouseElectricPrice.getText().toString().equals("元/度"))) {
				Toast.makeText(WaterElectricSettingActivity.this, "请选择电费单价", Toast.LENGTH_SHORT).show();	
			}else {
				// The request is queued before the dialog is created. Its listener dismisses
				// loading without a null check, so the dialog must exist by the time a response is
				// handled.
				if (NetWorkUtils.isNetworkConnected(this)) {
					initEditBuildingNetWorkRequest();
					loading = ProgressDialog.show(this, null, "正在修改...");
					loading.setCancelable(true);
				} else {
					Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends the edited values as POST form parameters to the edit URL. The response goes to
	 * mEditBuildingListener, and failures go to onErrorResponse.
	 */
	private void initEditBuildingNetWorkRequest() {
		try {
			HttpRequest httpRequest = new HttpRequest(getApplicationContext());
			httpRequest.setRequest(Method.POST, getEditBuildingUrl(),
					getEditBuildingRequestParam(), mEditBuildingListener,this, TAG);
			httpRequest.addToRequestQueue();
		} catch (Exception e) {
			AppLog.e(TAG, e.toString());
		}
	}
	
	/**
	 * 得到修改建筑物信息的请求Url
	 */
	private String getEditBuildingUrl() {
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/Building")
				.append("/editBuilding");

		return url.toString();
	}

	/**
	 * 得到修改建筑物信息的参数
	 */
	private Map<String, String> getEditBuildingRequestParam() {
		// Converts the checkbox to the 0/1 value the server receives, so a toggle made on this
		// screen is what gets posted.
		if (mWaterOneMore.isChecked()) {
			oneMoreDegree = 1;
		}else {
			oneMoreDegree = 0;
		}
		
		Map<String, String> map = new HashMap<String, String>();
		// The user id comes from a fresh User built on this context.
		map.put(PARAMS_USER_ID, new User(this).getId() + ""); // 用户id
		map.put(PARAMS_BUILDING_ID, building_id + "");
		map.put(PARAMS_READING_DATE, readingdate);
		map.put(PARAMS_ONE_MORE_DEGREE, oneMoreDegree+"");
		
		// A price left at "0.0" borrows its partner's value. For example, shop water "0.0" and
		// house water "4.5" sends 4.5 for both. If both are "0.0", both send "0.0". The same swap
		// applies to electricity below.
		if ((shopwateryuan+"."+shopwaterjiao).equals("0.0")) {
			map.put(PARAMS_SHOP_WATER_PRICE, housewateryuan+"."+housewaterjiao);
		}else {
			map.put(PARAMS_SHOP_WATER_PRICE, shopwateryuan+"."+shopwaterjiao);
		}

		if ((housewateryuan+"."+housewaterjiao).equals("0.0")) {
			map.put(PARAMS_HOUSE_WATER_PRICE, shopwateryuan+"."+shopwaterjiao);
		}else {
			map.put(PARAMS_HOUSE_WATER_PRICE, housewateryuan+"."+housewaterjiao);
		}
		
		if ((shopelectricyuan+"."+shopelectricjiao).equals("0.0")) {
			map.put(PARAMS_SHOP_ELECTRIC_PRICE, houseelectricyuan+"."+houseelectricjiao);
		}else {
			map.put(PARAMS_SHOP_ELECTRIC_PRICE, shopelectricyuan+"."+shopelectricjiao);
		} 
		
		if ((houseelectricyuan+"."+houseelectricjiao).equals("0.0")) {
			map.put(PARAMS_HOUSE_ELECTRIC_PRICE,  shopelectricyuan+"."+shopelectricjiao);
		}else {
			map.put(PARAMS_HOUSE_ELECTRIC_PRICE,  houseelectricyuan+"."+houseelectricjiao);
		}
		

		return map;
	}

	/**
	 * On retCode 0 it closes the screen after a success toast. Otherwise the screen stays open
	 * with the entered values kept, so the user can retry.
	 */
	private Response.Listener<String> mEditBuildingListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				AppLog.d(TAG, response);
				int retCode = json.getInt("retCode");
				if (retCode == 0) {

					loading.dismiss();

					Toast.makeText(WaterElectricSettingActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
					WaterElectricSettingActivity.this.finish();
				} else {
					loading.dismiss();
					Toast.makeText(WaterElectricSettingActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				loading.dismiss();
				Toast.makeText(WaterElectricSettingActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
				AppLog.e(TAG, e.toString());
			}
		}

	};

	/**
	 * 用日历选择抄表日期
	 */
	private void selectDay() {
		
		// The callback updates the label and readingdate together, then re-runs checkAll to grey
		// out or activate the ensure button.
		DateSelectDialog dialog = new DateSelectDialog(this,
				new DateSelectDialog.DateSelectListener() {

					@Override
					public void getDate(int date) {
						mBuildingReadingDate.setText(""+date+"号");
						mBuildingReadingDate.setTextColor(getResources().getColor(R.color.setting_red));
						// Only the bare number is kept; the "号" suffix exists only in the label.
						readingdate = ""+date;
						checkAll();
						if (!checkAll) {
							mEnsureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray));
						}else {
							mEnsureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_login_btn));
						}
					}
				});
		// A readingdate that is no day number, such as null, "" or "null", opens the calendar at
		// day 1.
		dialog.selectDate(readingdate!=null&&readingdate.matches("\\d+")?Integer.valueOf(readingdate):1);
		dialog.setTitleText("请选择抄水表日");
		dialog.setRecommendDay(28);
		dialog.show();
	}
	
	/**
	 * 用数字选择器选择抄表日期
	 */
	private void showSelectDay() {
		// Alternative day chooser limited to 1 to 31. Confirming sets readingdate and the label
		// but does not re-run checkAll, so the button look is not updated here.
		mDatePicker = new NumberPicker(this);
		mDatePicker.setMinValue(1);
		mDatePicker.setMaxValue(31);
		mDatePicker.setValue(readingdate!= null&&readingdate.matches("\\d+")? Integer.valueOf(readingdate) : 1);
		View text = mDatePicker.getChildAt(0);
		text.setFocusableInTouchMode(false);
		AlertDialog mAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.set_remind_date)
				.setView(mDatePicker)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								readingdate = mDatePicker.getValue()+"";
								mBuildingReadingDate.setText(readingdate+"号");
							}
						}).create();
		mAlertDialog.show();
	}
	
	/**
	 * 选择水电单价
	 */
	private void showSelectPrice(final int type) {

		// Builds one dialog with two single-digit pickers, so any chosen price falls between 0.0
		// and 9.9 in steps of 0.1. The picker fields are rebound on every call, and each confirm
		// listener reads them when clicked. Confirming stores both digits as strings, rewrites the
		// matching label and the water or electricity status, then re-runs checkAll for the button
		// look.
		AlertDialog mAlertDialog = null;

		View v = getLayoutInflater().inflate(R.layout.price_chooser, null);
		mYuanPicker = (NumberPicker) v.findViewById(R.id.numberPicker_yuan);
		mJiaoPicker = (NumberPicker) v.findViewById(R.id.numberPicker_jiao);
		mYuanPicker.setMinValue(0);
		mYuanPicker.setMaxValue(9);
		mJiaoPicker.setMinValue(0);
		mJiaoPicker.setMaxValue(9);
		View yuantext = mYuanPicker.getChildAt(0);
		yuantext.setFocusableInTouchMode(false);
		View jiaotext = mJiaoPicker.getChildAt(0);
		jiaotext.setFocusableInTouchMode(false);
		// With the defaults described below, a stored house water price of 4.0 splits into "4" and
		// "0", so the picker opens at 4.5 rather than 4.0.
		switch (type) {
		case 0:// 房间水费单价
			
			// Any price whose yuan part is "0" opens the picker at a default: water at 4.5,
			// electricity at 1.0. A stored jiao of "0" is replaced the same way. The fields come
			// from parseBuildingInfoJSON, and a failed load leaves them at "0".
			mYuanPicker.setValue(housewateryuan.equals("0") ? 4:Integer.valueOf(housewateryuan));
			mJiaoPicker.setValue(housewaterjiao.equals("0") ? 5:Integer.valueOf(housewaterjiao));
			
			DialogInterface.OnClickListener housewaterListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					housewateryuan = mYuanPicker.getValue()+"" ;
					housewaterjiao = mJiaoPicker.getValue()+""  ;
					
					mBuildingHouseWaterPrice.setText(housewateryuan+"."+housewaterjiao+"元/立方");
					mBuildingHouseWaterPrice.setTextColor(getResources().getColor(R.color.setting_red));
					// The status flips back to not set only when both the shop and house water
					// labels are zero or placeholder.
					if ((mBuildingShopWaterPrice.getText().toString().equals("0.0元/立方") || mBuildingShopWaterPrice.getText().toString().equals("元/立方")) && (mBuildingHouseWaterPrice.getText().toString().equals("0.0元/立方") || mBuildingHouseWaterPrice.getText().toString().equals("元/立方"))) {
						mBuildingWater.setText("未设置");
					} else {
						mBuildingWater.setText("已设置");
					}
					checkAll();
					if (!checkAll) {
						mEnsureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray));
					}else {
						mEnsureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_login_btn));
					}
				}
			};

			mAlertDialog = new AlertDialog.Builder(this)
					.setTitle("设置房间水费单价")
					.setView(v)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.sure, housewaterListener)
					.create();
			break;
		case 1://房间电费单价
			
			mYuanPicker.setValue(houseelectricyuan.equals("0") ? 1:Integer.valueOf(houseelectricyuan));
			mJiaoPicker.setValue(houseelectricjiao.equals("0") ? 0:Integer.valueOf(houseelectricjiao));
			
			DialogInterface.OnClickListener houseelectricListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					houseelectricyuan = mYuanPicker.getValue()+"" ;
					houseelectricjiao = mJiaoPicker.getValue()+""  ;
					
					mBuildingHouseElectricPrice.setText(houseelectricyuan+"."+houseelectricjiao+"元/度");
					mBuildingHouseElectricPrice.setTextColor(getResources().getColor(R.color.setting_red));
					if ((mBuildingShopElectricPrice.getText().toString().equals("0.0元/度") || mBuildingShopElectricPrice.getText().toString().equals("元/度")) && (mBuildingHouseElectricPrice.getText().toString().equals("0.0元/度") || mBuildingHouseElectricPrice.getText().toString().equals("元/度"))) {
						mBuildingElectric.setText("未设置");
					} else {
						mBuildingElectric.setText("已设置");
					}
					checkAll();
					if (!checkAll) {
						mEnsureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray));
					}else {
						mEnsureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_login_btn));
					}
				}
			};

			mAlertDialog = new AlertDialog.Builder(this)
					.setTitle("设置房间电费单价")
					.setView(v)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.sure, houseelectricListener)
					.create();
			break;
			
		case 2://店铺水费单价
			
			// Shop water uses the same 4.5 starting point as house water.
			mYuanPicker.setValue(shopwateryuan.equals("0") ? 4:Integer.valueOf(shopwateryuan));
			mJiaoPicker.setValue(shopwaterjiao.equals("0") ? 5:Integer.valueOf(shopwaterjiao));
			
			DialogInterface.OnClickListener shopwaterListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					shopwateryuan = mYuanPicker.getValue()+"" ;
					shopwaterjiao = mJiaoPicker.getValue()+""  ;
					
					mBuildingShopWaterPrice.setText(shopwateryuan+"."+shopwaterjiao+"元/立方");
					mBuildingShopWaterPrice.setTextColor(getResources().getColor(R.color.setting_red));
					if ((mBuildingShopWaterPrice.getText().toString().equals("0.0元/立方") || mBuildingShopWaterPrice.getText().toString().equals("元/立方")) && (mBuildingHouseWaterPrice.getText().toString().equals("0.0元/立方") || mBuildingHouseWaterPrice.getText().toString().equals("元/立方"))) {
						mBuildingWater.setText("未设置");
					} else {
						mBuildingWater.setText("已设置");
					}
					checkAll();
					if (!checkAll) {
						mEnsureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray));
					}else {
						mEnsureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_login_btn));
					}
				}
			};

			mAlertDialog = new AlertDialog.Builder(this)
					.setTitle("设置店铺水费单价")
					.setView(v)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.sure, shopwaterListener)
					.create();
			break;
			
		case 3://店铺电费单价
			
			mYuanPicker.setValue(shopelectricyuan.equals("0") ? 1:Integer.valueOf(shopelectricyuan));
			mJiaoPicker.setValue(shopelectricjiao.equals("0") ? 0:Integer.valueOf(shopelectricjiao));
			
			DialogInterface.OnClickListener shopelectricListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					shopelectricyuan = mYuanPicker.getValue()+"" ;
					shopelectricjiao = mJiaoPicker.getValue()+""  ;
					
					mBuildingShopElectricPrice.setText(shopelectricyuan+"."+shopelectricjiao+"元/度");
					mBuildingShopElectricPrice.setTextColor(getResources().getColor(R.color.setting_red));
					if ((mBuildingShopElectricPrice.getText().toString().equals("0.0元/度") || mBuildingShopElectricPrice.getText().toString().equals("元/度")) && (mBuildingHouseElectricPrice.getText().toString().equals("0.0元/度") || mBuildingHouseElectricPrice.getText().toString().equals("元/度"))) {
						mBuildingElectric.setText("未设置");
					} else {
						mBuildingElectric.setText("已设置");
					}
					checkAll();
					if (!checkAll) {
						mEnsureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray));
					}else {
						mEnsureBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_login_btn));
					}
				}
			};

			mAlertDialog = new AlertDialog.Builder(this)
					.setTitle("设置店铺电费单价")
					.setView(v)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.sure, shopelectricListener)
					.create();
			break;
			
		case 4://用水少于一吨的费用
			// Unlike the other types, the default for both digits is 0, so the picker opens at the
			// stored value or 0.0.
			mYuanPicker.setValue(shortOneyuan.equals("0") ? 0:Integer.valueOf(shortOneyuan));
			mJiaoPicker.setValue(shortOnejiao.equals("0") ? 0:Integer.valueOf(shortOnejiao));
			DialogInterface.OnClickListener shortOneListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					shortOneyuan = mYuanPicker.getValue()+"" ;
					shortOnejiao = mJiaoPicker.getValue()+""  ;
					
					mWaterNumShortOne.setText(shortOneyuan+"."+shortOnejiao+"元");
					mWaterNumShortOne.setTextColor(getResources().getColor(R.color.setting_red));
				}
			};
			mAlertDialog = new AlertDialog.Builder(this)
					.setTitle("每月首度电")
					.setView(v)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.sure, shortOneListener)
					.create();
			break;
		default:
			break;
		}
		mAlertDialog.show();
	}
	
	/**
	 * 判断抄表日期，水费和电费是否全都选择了
	 */
	private void checkAll() {
		// Reads only the label texts, never the price strings, so it reflects what is displayed.
		// The date counts as set once its label is anything but the placeholder. Each price group
		// needs at least one non-zero, non-placeholder label.
		if (mBuildingReadingDate.getText().toString().equals("固定抄表日")) {
			checkAll = false;
		}else if ((mBuildingShopWaterPrice.getText().toString().equals("0.0元/立方") || mBuildingShopWaterPrice.getText().toString().equals("元/立方")) && (mBuildingHouseWaterPrice.getText().toString().equals("0.0元/立方") || mBuildingHouseWaterPrice.getText().toString().equals("元/立方"))) {
			checkAll = false;		
		}else if ((mBuildingShopElectricPrice.getText().toString().equals("0.0元/度") || mBuildingShopElectricPrice.getText().toString().equals("元/度")) && (mBuildingHouseElectricPrice.getText().toString().equals("0.0元/度") || mBuildingHouseElectricPrice.getText().toString().equals("元/度"))) {
			checkAll = false;	
		}else {
			checkAll = true;
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键被拦截，其他按键不处理
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name passed to onPageStart matches the one passed to onPageEnd in onPause, so
		// each visit is recorded as a matched pair.
		MobclickAgent.onPageStart("水电设置页面");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("水电设置页面");
		MobclickAgent.onPause(this);
	}

}
