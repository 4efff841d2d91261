/*
 * Lets the user view, edit and delete one building's settings: name, total floors, area, street
 * address, meter-reading day and four unit prices. loadData reads the building id from the
 * launching intent, shows any cached detail JSON for that building's URL at once, then fetches
 * fresh detail from the server; parseBuildingInfoJSON fills the views and the yuan/jiao price
 * fields from either source. Picker dialogs and the ChoosePlaceActivity results handled in
 * onActivityResult change those fields. The save title button posts them to editBuilding, and the
 * red bottom button posts to deleteBuilding after a confirmation. Region and street choices come
 * from a raw JSON resource parsed on a background thread in getRaw.
 */
package com.ixvitra.activity.building;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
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
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Volley error listener for all three requests it sends, so one handler covers load,
 * edit and delete failures.
 */
public class BuildingSettingActivity extends BaseActivity implements
		Response.ErrorListener {
	private static final String TAG =BuildingSettingActivity.class.getSimpleName();
	// PARAM KEY
	private static final String PARAMS_USER_ID = "user_id";
	/**
	 * The server takes the building under the key id, not building_id.
	 */
	private static final String PARAMS_BUILDING_ID = "id";
	private static final String PARAMS_NAME = "name";
	private static final String PARAMS_FLOOR_NUMBER = "floor_number";
	private static final String PARAMS_AREA = "area";
	private static final String PARAMS_ADDRESS = "address";
	private static final String PARAMS_READING_DATE = "reading_date";
	private static final String PARAMS_HOUSE_WATER_PRICE = "house_water_price";
	private static final String PARAMS_HOUSE_ELECTRIC_PRICE = "house_electric_price";
	private static final String PARAMS_SHOP_WATER_PRICE = "shop_water_price";
	private static final String PARAMS_SHOP_ELECTRIC_PRICE = "shop_electric_price";

	// Title Views
	private TextView mTextViewLeft;
	private TextView mTextViewRight;
	private TextView mTextViewTitle;

	// The views which display text
	private TextView mBuildingName;
	private TextView mBuildingFloor;
	private TextView mBuildingArea;
	private TextView mBuildingCommittee;
	private TextView mBuildingReadingDate;
	private TextView mBuildingHouseWaterPrice;
	private TextView mBuildingShopWaterPrice;
	private TextView mBuildingHouseElectricPrice;
	private TextView mBuildingShopElectricPrice;

	// The choose areas
	private View mChooseFloor;
	private View mChooseArea;
	private View mChooseCommittee;
	private View mChooseRemindDate;
	private View mChooseHouseWaterPrice;
	private View mChooseShopWaterPrice;
	private View mChooseHouseElectricPrice;
	private View mChooseShopElectricPrice;

	private Button mEnsureBtn;

	// The real region and street list
	private ArrayList<String> areas;
	/**
	 * Street names of the region last picked; null until a region result arrives, which is how the
	 * committee row knows to ask for a region first.
	 */
	private ArrayList<String> streets;

	private HomeCityDBManager manager;

	/**
	 * Street objects of the chosen region, sent to the street chooser as a JSON string alongside
	 * the names.
	 */
	private JSONArray streetjson;
	/**
	 * Root object of the raw region resource, written by the getRaw thread and read later in
	 * onActivityResult.
	 */
	private JSONObject szzf;

	/**
	 * Pickers are kept in fields so the positive-button listeners, created before their dialog
	 * shows, can read the chosen values when pressed.
	 */
	private NumberPicker mDatePicker;
	private NumberPicker mYuanPicker;
	private NumberPicker mJiaoPicker;

	private String readingdate;// 抄表日
	private String housewateryuan;// 房间水费价格元
	private String housewaterjiao;// 房间水费价格角
	private String houseelectricyuan;// 房间电费价格元
	private String houseelectricjiao;// 房间电费价格角
	private String shopwateryuan;// 商铺水费价格元
	private String shopwaterjiao;// 商铺水费价格角
	private String shopelectricyuan;// 商铺电费价格元
	private String shopelectricjiao;// 商铺电费价格角
	/**
	 * Total floor count as digits only; the chooser returns text like "12层" and onActivityResult
	 * strips the suffix before storing it here.
	 */
	private String floornum;
	/**
	 * Server id of the building, read from the launching intent in loadData and used in every URL
	 * or parameter map below.
	 */
	private int building_id;

	/**
	 * Progress dialog for the latest request; each new request replaces it and the response and
	 * error handlers dismiss it.
	 */
	private Dialog loading;

	/**
	 * Shows cancel on the left and save on the right, both routed to widgetClick; the add-building
	 * title set here is replaced by the building name once detail is parsed.
	 */
	private void initTitleBar() {
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewRight = (TextView) findViewById(R.id.tv_title_right);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);

		mTextViewLeft.setText(R.string.cancel);
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewRight.setText(R.string.save);
		mTextViewRight.setVisibility(View.VISIBLE);
		mTextViewTitle.setText(R.string.add_building);
		mTextViewTitle.setVisibility(View.VISIBLE);

		mTextViewLeft.setOnClickListener(this);
		mTextViewRight.setOnClickListener(this);
	}

	/**
	 * Reuses the add-building layout and turns its confirm button into a red delete-whole-building
	 * button; each choose row and that button route to widgetClick.
	 */
	@Override
	protected void initWidget() {

		setContentView(R.layout.add_building);
		initTitleBar();
		mBuildingName = (TextView) findViewById(R.id.add_building_name);
		mBuildingFloor = (TextView) findViewById(R.id.add_building_choose_floor);
		mBuildingArea = (TextView) findViewById(R.id.add_building_area_info);
		mBuildingReadingDate = (TextView) findViewById(R.id.tv_choose_remind_date);
		mBuildingHouseWaterPrice = (TextView) findViewById(R.id.tv_house_water_price);
		mBuildingShopWaterPrice = (TextView) findViewById(R.id.tv_shop_water_price);
		mBuildingHouseElectricPrice = (TextView) findViewById(R.id.tv_house_eletric_price);
		mBuildingShopElectricPrice = (TextView) findViewById(R.id.tv_shop_electric_price);
		mBuildingCommittee = (TextView) findViewById(R.id.add_building_choose_committee);

		mChooseFloor = findViewById(R.id.choose_floor);
		mChooseArea = findViewById(R.id.choose_area);
		mChooseCommittee = findViewById(R.id.choose_committee);
		mChooseRemindDate = findViewById(R.id.choose_remind_date);
		mChooseHouseWaterPrice = findViewById(R.id.choose_house_water_price);
		mChooseShopWaterPrice = findViewById(R.id.choose_shop_water_price);
		mChooseHouseElectricPrice = findViewById(R.id.choose_house_electric_price);
		mChooseShopElectricPrice = findViewById(R.id.choose_shop_electric_price);

		mEnsureBtn = (Button) findViewById(R.id.ensure_btn);
		mEnsureBtn.setText("删除整栋");
		mEnsureBtn.setBackgroundResource(R.drawable.btn_red_bg);

		mChooseRemindDate.setOnClickListener(this);
		mChooseHouseWaterPrice.setOnClickListener(this);
		mChooseShopWaterPrice.setOnClickListener(this);
		mChooseHouseElectricPrice.setOnClickListener(this);
		mChooseShopElectricPrice.setOnClickListener(this);

		mChooseFloor.setOnClickListener(this);
		mChooseArea.setOnClickListener(this);
		mChooseCommittee.setOnClickListener(this);
		mEnsureBtn.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		// Starts the background parse of the region resource before anything else, so the region
		// list can be ready by the time the user opens the area chooser.
		getRaw();

		// The id must be set before getGetBuildingInfoUrl runs, because that URL embeds it and
		// also serves as the cache key.
		building_id = getIntent().getExtras().getInt("building_id");

		manager = HomeCityDBManager.getInstance(this);

		// When a cached response exists it is shown at once and a network refresh still follows,
		// so the progress dialog appears only when there is nothing to display yet.
		String content = manager.selectData(getGetBuildingInfoUrl());

		if (content == null) {
			if (NetWorkUtils.isNetworkConnected(this)) {
				initGetBuildingInfoNetWorkRequest();
				loading = ProgressDialog.show(this, null, "正在加载...");
				loading.setCancelable(true);
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		} else {
			parseBuildingInfoJSON(content);
			if (NetWorkUtils.isNetworkConnected(this)) {
				initGetBuildingInfoNetWorkRequest();
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fills the views from the first element of data when retCode is 0; used by both the cache
	 * path in loadData and the network listener. Prices arrive as doubles and are split at the
	 * decimal point into yuan and jiao strings: 4.5 becomes "4.5", giving yuan "4" and jiao "5",
	 * and 1.0 gives "1" and "0". Any exception is logged and only the dialog is dismissed.
	 */
	private void parseBuildingInfoJSON(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			if (json.optInt("retCode") == 0) {
				JSONArray jsonArray = json.optJSONArray("data");
				// The title bar switches from the add-building text to the building's own name.
				mTextViewTitle.setText(jsonArray.optJSONObject(0).optString("name"));
				mBuildingName.setText(jsonArray.optJSONObject(0).optString("name"));
				floornum=jsonArray.optJSONObject(0).optString("floor_number");
				mBuildingFloor.setText(floornum);
				mBuildingArea.setText(jsonArray.optJSONObject(0).optString("area"));
				mBuildingCommittee.setText(jsonArray.optJSONObject(0).optString("address"));
				readingdate=jsonArray.optJSONObject(0).optString("reading_date");
				// The day is kept as a bare number in readingdate and shown with the 号 suffix; the
				// edit request sends the bare number.
				mBuildingReadingDate.setText(readingdate +"号");
				
				String housewaterprice=jsonArray.optJSONObject(0).optDouble("house_water_price")+"";
				String houseelectricprice=jsonArray.optJSONObject(0).optDouble("house_electric_price")+"";
				String shopwaterprice=jsonArray.optJSONObject(0).optDouble("shop_water_price")+"";
				String shopelectricprice=jsonArray.optJSONObject(0).optDouble("shop_electric_price")+"";
				
				// The dot is escaped because split takes a regular expression, where an unescaped
				// dot matches any character.
				String[] housewaterparts=housewaterprice.split("\\.");
				String[] houseelectricparts=houseelectricprice.split("\\.");
				String[] shopwaterparts=shopwaterprice.split("\\.");
				String[] shopelectricparts=shopelectricprice.split("\\.");
				
				housewateryuan=housewaterparts[0];
				housewaterjiao=housewaterparts[1];
				
				houseelectricyuan=houseelectricparts[0];
				houseelectricjiao=houseelectricparts[1];
				
				shopwateryuan=shopwaterparts[0];
				shopwaterjiao=shopwaterparts[1];
				
				shopelectricyuan=shopelectricparts[0];
				shopelectricjiao=shopelectricparts[1];
				
				
				
				mBuildingShopElectricPrice.setText(shopelectricyuan+"."+shopelectricjiao+"元/度");
				mBuildingShopWaterPrice.setText(shopwateryuan+"."+shopwaterjiao+"元/立方");
				mBuildingHouseElectricPrice.setText(houseelectricyuan+"."+houseelectricjiao+"元/度");
				mBuildingHouseWaterPrice.setText(housewateryuan+"."+housewaterjiao+"元/立方");
				if (loading != null) {
					loading.dismiss();
				}
			} else {
				if (loading != null) {
					loading.dismiss();
				}
				Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			AppLog.e(TAG, e.toString());
			if (loading != null) {
				loading.dismiss();
			}
		}
	}

	/**
	 * Dispatches every click registered in initTitleBar and initWidget by view id.
	 */
	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left:
			finish();
			break;
		case R.id.tv_title_right:
			if (NetWorkUtils.isNetworkConnected(this)) {
				// Only these five views must be non-empty before the edit request is sent; the
				// four prices are not checked here.
				if (!TextUtils.isEmpty(mBuildingName.getText())
						&& !TextUtils.isEmpty(mBuildingFloor.getText())
						&& !TextUtils.isEmpty(mBuildingArea.getText())
						&& !TextUtils.isEmpty(mBuildingCommittee.getText())
						&& !TextUtils.isEmpty(mBuildingReadingDate.getText())) {
					initEditBuildingNetWorkRequest();
					loading = ProgressDialog.show(this, null, "正在修改...");
					loading.setCancelable(true);
				} else {
					Toast.makeText(this, "请填写房产的必要信息", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.choose_floor:
			Intent intent = new Intent(this, ChoosePlaceActivity.class);
			ArrayList<String> floorList = new ArrayList<String>();
			// Builds 30 entries, "1层" to "30层"; onActivityResult treats result code 1 as a floor
			// pick.
			for (int i = 1; i < 31; i++) {
				floorList.add(i + "层");
			}
			intent.putExtra("data", floorList);
			intent.putExtra("back", "添加房产");
			intent.putExtra("title", "选择总楼层");
			// operate is 0 for floors, 1 for regions and 2 for streets, and every chooser is
			// started with request code 0.
			intent.putExtra("operate", 0);
			startActivityForResult(intent, 0);
			break;
		case R.id.choose_area:
			Intent intent1 = new Intent(this, ChoosePlaceActivity.class);
			intent1.putExtra("data", areas);
			intent1.putExtra("back", "添加房产");
			intent1.putExtra("title", "选择地区");
			intent1.putExtra("operate", 1);
			startActivityForResult(intent1, 0);
			break;
		case R.id.choose_committee:
			// streets is only set after a region result, so a street list cannot be offered before
			// a region is chosen.
			if (streets == null) {
				Toast.makeText(this, "请您先选择地区", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent2 = new Intent(this, ChoosePlaceActivity.class);
				intent2.putExtra("data", streets);
				intent2.putExtra("streetjson", streetjson.toString());
				intent2.putExtra("back", "添加房产");
				intent2.putExtra("title", "选择街道");
				intent2.putExtra("operate", 2);
				startActivityForResult(intent2, 0);
			}
			break;
		case R.id.choose_remind_date:
			showSelectDay();
			break;
		// The number passed to showSelectPrice picks the field pair: 0 house water, 1 house
		// electricity, 2 shop water, 3 shop electricity.
		case R.id.choose_shop_water_price:
			showSelectPrice(2);
			break;
		case R.id.choose_house_water_price:
			showSelectPrice(0);
			break;
		case R.id.choose_shop_electric_price:
			showSelectPrice(3);
			break;
		case R.id.choose_house_electric_price:
			showSelectPrice(1);
			break;
		case R.id.ensure_btn:
			// Deletion needs a second confirmation; the network check runs when the user confirms,
			// not when this dialog opens.
			AlertDialog mAlertDialog = new AlertDialog.Builder(this)
					.setMessage("此操作将会删除整栋楼所有信息！")
					.setTitle("注意")
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if(NetWorkUtils.isNetworkConnected(BuildingSettingActivity.this)){
										sendDeleteNetWorkRequest();
										loading = ProgressDialog.show(BuildingSettingActivity.this, null, "正在删除...");
										loading.setCancelable(true);
									} else {
										Toast.makeText(BuildingSettingActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
									}
								}
							}).create();
			mAlertDialog.show();
			break;
		}
	}

	/**
	 * Offers days 1 to 31, starting from the current reading day or 1 when none is loaded;
	 * confirming stores the day as a string and shows it with the 号 suffix.
	 */
	private void showSelectDay() {
		mDatePicker = new NumberPicker(this);
		mDatePicker.setMinValue(1);
		mDatePicker.setMaxValue(31);
		mDatePicker.setValue((readingdate != null) ? Integer
				.valueOf(readingdate) : 1);
		// Makes the picker's first child not focusable in touch mode, so touches change the value
		// instead of focusing that child for typing.
		View text = mDatePicker.getChildAt(0);
		text.setFocusableInTouchMode(false);
		AlertDialog mAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.set_remind_date)
				.setView(mDatePicker)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								readingdate=mDatePicker.getValue()+"";
								mBuildingReadingDate.setText(readingdate +"号");
							}
						}).create();
		mAlertDialog.show();
	}

	/**
	 * Each price is one yuan digit and one jiao digit, 0 to 9 each, so the pickers cover 0.0 to
	 * 9.9. With nothing loaded the start values are 4.5 for water and 1.0 for electricity. A new
	 * view and pickers are inflated on each call, and the positive listener reads the picker
	 * fields when pressed, so it sees this dialog's values.
	 */
	private void showSelectPrice(int type) {

		View v = getLayoutInflater().inflate(R.layout.price_chooser, null);
		mYuanPicker = (NumberPicker) v.findViewById(R.id.numberPicker_yuan);
		mJiaoPicker = (NumberPicker) v.findViewById(R.id.numberPicker_jiao);
		mYuanPicker.setMinValue(0);
		mYuanPicker.setMaxValue(9);
		mJiaoPicker.setMinValue(0);
		mJiaoPicker.setMaxValue(9);
		mYuanPicker.getChildAt(0).setFocusableInTouchMode(false);
		mJiaoPicker.getChildAt(0).setFocusableInTouchMode(false);

		AlertDialog mAlertDialog = null;
		switch (type) {
		case 0:
			mYuanPicker.setValue(housewateryuan!=null?Integer.valueOf(housewateryuan):4);
			mJiaoPicker.setValue(housewaterjiao!=null?Integer.valueOf(housewaterjiao):5);
			DialogInterface.OnClickListener lis0 = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming stores the two digits separately and redisplays them as yuan.jiao
					// with the unit, for example 4 and 5 show as "4.5元/立方".
					housewateryuan=mYuanPicker.getValue()+"";
					housewaterjiao=mJiaoPicker.getValue()+"";
					mBuildingHouseWaterPrice.setText(housewateryuan+"."+housewaterjiao+"元/立方");
				}
			};
			mAlertDialog = new AlertDialog.Builder(this).setTitle("设置房间水费单价").setView(v).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.sure, lis0).create();
			break;
		case 1:
			mYuanPicker.setValue(houseelectricyuan!=null?Integer.valueOf(houseelectricyuan):1);
			mJiaoPicker.setValue(houseelectricjiao!=null?Integer.valueOf(houseelectricjiao):0);
			DialogInterface.OnClickListener lis1 = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					houseelectricyuan=mYuanPicker.getValue()+"";
					houseelectricjiao=mJiaoPicker.getValue()+"";
					mBuildingHouseElectricPrice.setText(houseelectricyuan+"."+houseelectricjiao+"元/度");
				}
			};
			mAlertDialog = new AlertDialog.Builder(this).setTitle("设置房间电费单价").setView(v).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.sure, lis1).create();
			break;
		case 2:
			mYuanPicker.setValue(shopwateryuan!=null?Integer.valueOf(shopwateryuan):4);
			mJiaoPicker.setValue(shopwaterjiao!=null?Integer.valueOf(shopwaterjiao):5);
			DialogInterface.OnClickListener lis2 = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					shopwateryuan=mYuanPicker.getValue()+"";
					shopwaterjiao=mJiaoPicker.getValue()+"";
					mBuildingShopWaterPrice.setText(shopwateryuan+"."+shopwaterjiao+"元/立方");
				}
			};
			mAlertDialog = new AlertDialog.Builder(this).setTitle("设置店铺水费单价").setView(v).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.sure, lis2).create();
			break;
		case 3:
			mYuanPicker.setValue(shopelectricyuan!=null?Integer.valueOf(shopelectricyuan):1);
			mJiaoPicker.setValue(shopelectricjiao!=null?Integer.valueOf(shopelectricjiao):0);
			DialogInterface.OnClickListener lis3 = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					shopelectricyuan=mYuanPicker.getValue()+"";
					shopelectricjiao=mJiaoPicker.getValue()+"";
					mBuildingShopElectricPrice.setText(shopelectricyuan+"."+shopelectricjiao+"元/度");
				}
			};
			mAlertDialog = new AlertDialog.Builder(this).setTitle("设置店铺电费单价").setView(v).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.sure, lis3).create();
			break;
		}
		
		mAlertDialog.show();
	}

	/**
	 * Collects each area_name from the areas array into a local list and assigns it to the field
	 * only after the loop completes; a JSONException is printed and leaves the field as it was.
	 */
	private void initData(JSONObject szzf) {
		// 加载区域数据
		try {
			JSONArray areasjson = szzf.getJSONArray("areas");
			ArrayList<String> areas = new ArrayList<String>();
			for (int i = 0; i < areasjson.length(); i++)
				areas.add(areasjson.getJSONObject(i).getString("area_name"));
			this.areas = areas;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取区域信息的JSON文件
	 */
	private void getRaw() {

		// Reads the raw resource on a new thread, joining lines without separators, then parses it
		// and fills areas through initData; failures are only logged, leaving szzf or areas null.
		new Thread() {
			public void run() {
				try {
					InputStreamReader inputReader = new InputStreamReader(
							getResources().openRawResource(R.raw.szzf));
					BufferedReader bufReader = new BufferedReader(inputReader);

					String line = "";
					StringBuilder Result = new StringBuilder();
					while ((line = bufReader.readLine()) != null)
						Result.append(line);
					bufReader.close();

					szzf = new JSONObject(Result.toString());
					initData(szzf);

				} catch (Exception e) {
					AppLog.e(TAG, e.toString());
				}
			}
		}.start();
	}

	/**
	 * Dispatches on the result code, since every chooser is started with request code 0: 1 is a
	 * floor such as "12层", stored as "12"; 2 is a region, whose pos extra indexes szzf's areas to
	 * load that region's streets; 3 joins the street name and committee with a space for the
	 * address view.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			mBuildingFloor.setText(data.getExtras().getString("data"));
			floornum=data.getExtras().getString("data").replaceAll("层", "");
		} else if (resultCode == 2) {
			mBuildingArea.setText(data.getExtras().getString("data"));
			try {
				streetjson = szzf.getJSONArray("areas")
						.getJSONObject(data.getExtras().getInt("pos"))
						.getJSONArray("streets");
				// A fresh list replaces any earlier one, so streets from a previously picked
				// region do not remain.
				streets = new ArrayList<String>();
				for (int i = 0; i < streetjson.length(); i++) {
					streets.add(streetjson.getJSONObject(i).getString(
							"street_name"));
				}
			} catch (JSONException e) {
				AppLog.e(TAG, e.toString());
			}
		} else if (resultCode == 3) {
			mBuildingCommittee.setText(data.getExtras().getString("street_name")+" "+data.getExtras().getString("committee"));
		}
	}

	/**
	 * Posts the edited fields to editBuilding; an exception while building or queueing the request
	 * is only logged.
	 */
	private void initEditBuildingNetWorkRequest() {
		try {
			HttpRequest httpRequest = new HttpRequest(getApplicationContext());
			httpRequest.setRequest(Request.Method.POST,
					getEditBuildingUrl(),
					getEditBuildingRequestParam(),
					mEditBuildingListener, this,TAG);
			httpRequest.addToRequestQueue();
		} catch (Exception e) {
			AppLog.e(TAG, e.toString());
		}
	}

	/**
	 * Prices are rebuilt from their digit strings, so yuan "4" and jiao "5" are sent as "4.5";
	 * floor_number carries digits only, and the user id comes from the stored User.
	 */
	private Map<String, String> getEditBuildingRequestParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PARAMS_USER_ID, new User(this).getId() + "");
		map.put(PARAMS_BUILDING_ID, building_id+"");
		map.put(PARAMS_NAME, mBuildingName.getText().toString());
		map.put(PARAMS_FLOOR_NUMBER, floornum);
		map.put(PARAMS_AREA, mBuildingArea.getText().toString());
		map.put(PARAMS_ADDRESS, mBuildingCommittee.getText().toString());
		map.put(PARAMS_READING_DATE, readingdate);
		map.put(PARAMS_HOUSE_WATER_PRICE, housewateryuan+"."+housewaterjiao);
		map.put(PARAMS_HOUSE_ELECTRIC_PRICE, houseelectricyuan+"."+houseelectricjiao);
		map.put(PARAMS_SHOP_WATER_PRICE, shopwateryuan+"."+shopwaterjiao);
		map.put(PARAMS_SHOP_ELECTRIC_PRICE, shopelectricyuan+"."+shopelectricjiao);

		return map;
	}
	
	/**
	 * On retCode 0 the activity closes after a success toast; any other code or an unparsable body
	 * keeps it open with a server-error toast.
	 */
	private Response.Listener<String> mEditBuildingListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				AppLog.d(TAG, response);
				if (json.getInt("retCode") == 0) {
					loading.dismiss();
					Toast.makeText(BuildingSettingActivity.this, "修改大楼成功", Toast.LENGTH_SHORT)
							.show();
					finish();
				} else {
					loading.dismiss();
					Toast.makeText(BuildingSettingActivity.this, "对不起，服务器可能出错了",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				loading.dismiss();
				Toast.makeText(BuildingSettingActivity.this, "对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();
				AppLog.e(TAG, e.toString());
			}
		}
	};
	
	private String getEditBuildingUrl() {
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/Building").append("/editBuilding");

		return url.toString();
	}
	
	/**
	 * Handles the fresh detail response; on retCode 0 it hands the same text to
	 * parseBuildingInfoJSON, which parses and checks it again before filling the views.
	 */
	private Response.Listener<String> mGetBuildingInfoListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				AppLog.d(TAG, response);
				if (json.getInt("retCode") == 0) {
					if (loading != null) {
						loading.dismiss();
					}
					parseBuildingInfoJSON(response);
				} else {
					if (loading != null) {
						loading.dismiss();
					}
					Toast.makeText(BuildingSettingActivity.this, "对不起，服务器可能出错了",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				if (loading != null) {
					loading.dismiss();
				}
				Toast.makeText(BuildingSettingActivity.this, "对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();
				AppLog.e(TAG, e.toString());
			}
		}
	};
	
	/**
	 * Sends a GET with no parameter map; the building id travels in the URL's query string.
	 */
	private void initGetBuildingInfoNetWorkRequest() {
		try {
			HttpRequest httpRequest = new HttpRequest(getApplicationContext());
			httpRequest.setRequest(Request.Method.GET,
					getGetBuildingInfoUrl(), null,
					mGetBuildingInfoListener, this,TAG);
			httpRequest.addToRequestQueue();
		} catch (Exception e) {
			AppLog.e(TAG, e.toString());
		}
	}
	
	/**
	 * The same string is the key loadData passes to the database manager when looking for a cached
	 * response.
	 */
	private String getGetBuildingInfoUrl() {
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/Building").append("/selectBuildingDetail?id="+building_id);
		return url.toString();
	}
	
	/**
	 * Posts the building id and user id to deleteBuilding; DeleteResponse handles the reply and
	 * onErrorResponse handles network failure.
	 */
	private void sendDeleteNetWorkRequest() {
		HttpRequest httpRequest = new HttpRequest(getApplicationContext());
		httpRequest.setRequest(Request.Method.POST, getDeleteUrl(),
				getDeleteRequestParam(), new DeleteResponse(), this,TAG);
		httpRequest.addToRequestQueue();
	}
	
	private String getDeleteUrl() {
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/Building").append("/deleteBuilding?");

		return url.toString();
	}
	
	private Map<String, String> getDeleteRequestParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PARAMS_BUILDING_ID, building_id+"");
		map.put(PARAMS_USER_ID, new User(this).getId() + "");
		return map;
	}
	
	/**
	 * On retCode 0 returns result code 1 to the calling activity and closes; any other code only
	 * shows a failure toast, and a parse error is printed.
	 */
	private class DeleteResponse implements Response.Listener<String> {

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				if (json.optInt("retCode") == 0) {
					if (loading != null) {
						loading.dismiss();
					}
					BuildingSettingActivity.this.setResult(1);
					finish();
					Toast.makeText(BuildingSettingActivity.this, "删除楼成功", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(BuildingSettingActivity.this, "删除楼失败，请稍后重试",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Shared by the load, edit and delete requests, since each passes this activity as its error
	 * listener.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.d(TAG, error.toString());
		if (loading != null) {
			loading.dismiss();
		}
		Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Reports the page start and resume to MobclickAgent; onPause ends the same page name, so the
	 * two strings must match.
	 */
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onPageStart("大楼设置页面");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd("大楼设置页面");
		MobclickAgent.onPause(this);
	}
}
