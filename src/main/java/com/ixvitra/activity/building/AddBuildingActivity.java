/*
 * Lets the user fill in a new building form and submits it to the server with a POST request,
 * finishing with the new building's name as the result. Floor, area and street choices are made in
 * a ChoosePlaceActivity that is started for a result, and onActivityResult tells them apart by
 * result code. The area and street lists come from a bundled raw JSON resource that loadData reads
 * on a background thread into szzf and areas. Choosing an area fills streets and streetjson, which
 * the street picker needs first. The reading day and the four prices are picked in local
 * NumberPicker dialogs and kept as digit strings.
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

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.activity.MainActivity;
import com.ixvitra.model.User;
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
 * Registers itself as both the Volley success and error listener for the add request, so
 * onResponse and onErrorResponse below handle the request's outcome.
 */
public class AddBuildingActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener {

	private static final String TAG = AddBuildingActivity.class.getSimpleName();

	private TextView mTextViewLeft;
	private TextView mTextViewTitle;
	private TextView mBuildingName;
	private TextView mBuildingFloor;
	private TextView mBuildingArea;
	private TextView mBuildingCommittee;
	private TextView mBuildingReadingDate;
	private TextView mBuildingHouseWaterPrice;
	private TextView mBuildingShopWaterPrice;
	private TextView mBuildingHouseElectricPrice;
	private TextView mBuildingShopElectricPrice;
	private View mChooseFloor;
	private View mChooseArea;
	private View mChooseCommittee;
	private View mChooseRemindDate;
	private View mChooseHouseWaterPrice;
	private View mChooseShopWaterPrice;
	private View mChooseHouseElectricPrice;
	private View mChooseShopElectricPrice;

	private Button mEnsureBtn;

	private NumberPicker mDatePicker;
	private NumberPicker mYuanPicker;
	private NumberPicker mJiaoPicker;

	private Dialog loading;

	/**
	 * Chosen floor count as digits only, with the floor suffix taken off in onActivityResult.
	 */
	private String floornum;
	/**
	 * Day of month from 1 to 31 as a string, or null until the user confirms the day dialog.
	 */
	private String readingdate;
	/**
	 * Each price is kept as two single-digit strings, whole units and tenths, set only when its
	 * dialog is confirmed; null means the dialog opens on its default.
	 */
	private String housewateryuan;
	private String housewaterjiao;
	private String shopwateryuan;
	private String shopwaterjiao;
	private String houseelectricyuan;
	private String houseelectricjiao;
	private String shopelectricyuan;
	private String shopelectricjiao;
	/**
	 * Street names of the currently chosen area, null until an area has been chosen; the street
	 * picker refuses to open while this is null.
	 */
	private ArrayList<String> streets;
	/**
	 * Area names read from the raw resource, null until the background read in getRaw has
	 * finished.
	 */
	private ArrayList<String> areas;
	/**
	 * Street objects of the chosen area, passed as a JSON string to the street picker alongside
	 * the name list.
	 */
	private JSONArray streetjson;

	private static final String PARAMS_USER_ID = "user_id";
	private static final String PARAMS_NAME = "name";
	private int img;

	/**
	 * Parsed content of the raw resource, written by the background thread in getRaw and read
	 * again in onActivityResult to find the chosen area's streets.
	 */
	private JSONObject szzf;

	private void initTitleBar() {

		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);

		mTextViewLeft.setText(R.string.cancel);
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewTitle.setText(R.string.add_building);
		mTextViewTitle.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);

	}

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

		mChooseRemindDate.setOnClickListener(this);
		mChooseHouseWaterPrice.setOnClickListener(this);
		mChooseShopWaterPrice.setOnClickListener(this);
		mChooseHouseElectricPrice.setOnClickListener(this);
		mChooseShopElectricPrice.setOnClickListener(this);
		mChooseFloor.setOnClickListener(this);
		mChooseArea.setOnClickListener(this);
		mChooseCommittee.setOnClickListener(this);

		mEnsureBtn.setOnClickListener(this);
		// Gives a value from 0 to 3, because Math.random() is below 1 so the product is below 4
		// before truncation.
		img = (int) (Math.random()*4);
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.choose_floor:
			// Offers floor counts 1 to 30, each number followed by the floor suffix; the picker's
			// choice comes back under result code 1.
			Intent intent = new Intent(AddBuildingActivity.this, ChoosePlaceActivity.class);
			ArrayList<String> floorList = new ArrayList<String>();
			for (int i = 1; i < 31; i++) {
				floorList.add(i + "层");
			}
			intent.putExtra("data", floorList);
			intent.putExtra("back", "添加房产");
			intent.putExtra("title", "选择总楼层");
			intent.putExtra("operate", 0);
			startActivityForResult(intent, 0);
			break;
		case R.id.ensure_btn:
			// Checks the network first, then that a name was entered; only the name is required
			// here.
			if(NetWorkUtils.isNetworkConnected(this)){
				if (!TextUtils.isEmpty(mBuildingName.getText())) {
					initNetWorkRequest();
					// The loading dialog is shown after the request is queued, and both response
					// callbacks dismiss it, so it must be assigned before either callback runs.
					loading = ProgressDialog.show(this, null, "正在添加...");
					loading.setCancelable(true);
				} else {
					Toast.makeText(this, "请填写房产的必要信息", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.choose_area:

			// Passes areas as it stands, which is still null if the background read has not
			// finished.
			Intent intent2 = new Intent(AddBuildingActivity.this, ChoosePlaceActivity.class);
			intent2.putExtra("data", areas);
			intent2.putExtra("back", "添加房产");
			intent2.putExtra("title", "选择地区");
			intent2.putExtra("operate", 1);
			startActivityForResult(intent2, 0);
			break;
		// Street choice depends on the area choice, since streets and streetjson are filled only
		// by the result-code-2 branch of onActivityResult.
		case R.id.choose_committee:
			if (streets == null) {
				Toast.makeText(this, "请您先选择地区", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent3 = new Intent(AddBuildingActivity.this, ChoosePlaceActivity.class);
				intent3.putExtra("data", streets);
				intent3.putExtra("streetjson", streetjson.toString());
				intent3.putExtra("back", "添加房产");
				intent3.putExtra("title", "选择街道");
				intent3.putExtra("operate", 2);
				startActivityForResult(intent3, 0);
			}
			break;
		case R.id.choose_remind_date:
			showSelectDay();
			break;
		// The index passed selects the price dialog: 0 house water, 1 house electric, 2 shop
		// water, 3 shop electric.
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
		case R.id.tv_title_left:
			this.finish();
			break;
		default:
			break;
		}

	}

	private void showSelectDay() {
		mDatePicker = new NumberPicker(AddBuildingActivity.this);
		mDatePicker.setMinValue(1);
		mDatePicker.setMaxValue(31);
		// Reopens on the last confirmed day, or on day 1 the first time.
		mDatePicker.setValue(readingdate!=null?Integer.valueOf(readingdate):1);
		// Turns off touch focus on the picker's first child view.
		View text = mDatePicker.getChildAt(0);
		text.setFocusableInTouchMode(false);
		AlertDialog mAlertDialog = new AlertDialog.Builder(AddBuildingActivity.this).setTitle(R.string.set_remind_date)
				.setView(mDatePicker).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// 按确定后的工作
						readingdate = mDatePicker.getValue() + "";
						mBuildingReadingDate.setText(readingdate + "号");
					}
				}).create();
		mAlertDialog.show();
	}

	/**
	 * Builds one dialog with a whole-unit picker and a tenths picker, each 0 to 9, so prices range
	 * from 0.0 to 9.9. The pickers are held in fields so the confirm listener reads their values
	 * when it runs. For example, whole 4 and tenths 5 are stored as "4" and "5" and shown as 4.5.
	 */
	private void showSelectPrice(int i) {
		View v = getLayoutInflater().inflate(R.layout.price_chooser, null);
		mYuanPicker = (NumberPicker) v.findViewById(R.id.numberPicker_yuan);
		mJiaoPicker = (NumberPicker) v.findViewById(R.id.numberPicker_jiao);
		mYuanPicker.setMinValue(0);
		mYuanPicker.setMaxValue(9);
		mJiaoPicker.setMinValue(0);
		mJiaoPicker.setMaxValue(9);
		View text = mYuanPicker.getChildAt(0);
		text.setFocusableInTouchMode(false);
		View text2 = mJiaoPicker.getChildAt(0);
		text2.setFocusableInTouchMode(false);
		AlertDialog mAlertDialog = null;
		switch (i) {
		case 0:
			// Water prices open on 4.5 and electric prices on 1.0 unless a value was already
			// confirmed.
			mYuanPicker.setValue(housewateryuan!=null?Integer.valueOf(housewateryuan):4);
			mJiaoPicker.setValue(housewaterjiao!=null?Integer.valueOf(housewaterjiao):5);
			DialogInterface.OnClickListener lis0 = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					housewateryuan = mYuanPicker.getValue() + "";
					housewaterjiao = mJiaoPicker.getValue() + "";

					mBuildingHouseWaterPrice.setText(housewateryuan + "." + housewaterjiao + "元/立方");
				}
			};
			mAlertDialog = new AlertDialog.Builder(this).setTitle("设置房间水费单价").setView(v)
					.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.sure, lis0).create();
			break;
		case 1:
			mYuanPicker.setValue(houseelectricyuan!=null?Integer.valueOf(houseelectricyuan):1);
			mJiaoPicker.setValue(houseelectricjiao!=null?Integer.valueOf(houseelectricjiao):0);
			DialogInterface.OnClickListener lis1 = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					houseelectricyuan = mYuanPicker.getValue() + "";
					houseelectricjiao = mJiaoPicker.getValue() + "";

					mBuildingHouseElectricPrice.setText(houseelectricyuan + "." + houseelectricjiao + "元/度");
				}
			};
			mAlertDialog = new AlertDialog.Builder(this).setTitle("设置房间电费单价").setView(v)
					.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.sure, lis1).create();
			break;
		case 2:
			mYuanPicker.setValue(shopwateryuan!=null?Integer.valueOf(shopwateryuan):4);
			mJiaoPicker.setValue(shopwaterjiao!=null?Integer.valueOf(shopwaterjiao):5);
			DialogInterface.OnClickListener lis2 = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					shopwateryuan = mYuanPicker.getValue() + "";
					shopwaterjiao = mJiaoPicker.getValue() + "";

					mBuildingShopWaterPrice.setText(shopwateryuan + "." + shopwaterjiao + "元/立方");
				}
			};
			mAlertDialog = new AlertDialog.Builder(this).setTitle("设置店铺水费单价").setView(v)
					.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.sure, lis2).create();
			break;
		case 3:
			mYuanPicker.setValue(shopelectricyuan!=null?Integer.valueOf(shopelectricyuan):1);
			mJiaoPicker.setValue(shopelectricjiao!=null?Integer.valueOf(shopelectricjiao):0);
			DialogInterface.OnClickListener lis3 = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					shopelectricyuan = mYuanPicker.getValue() + "";
					shopelectricjiao = mJiaoPicker.getValue() + "";

					mBuildingShopElectricPrice.setText(shopelectricyuan + "." + shopelectricjiao + "元/度");
				}
			};
			mAlertDialog = new AlertDialog.Builder(this).setTitle("设置店铺电费单价").setView(v)
					.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.sure, lis3).create();
			break;
		default:
			break;
		}
		// mAlertDialog stays null for any index outside 0 to 3, so callers pass only those four.
		mAlertDialog.show();
	}

	/**
	 * Runs on the background thread from getRaw and builds a fresh list before assigning it, so
	 * the field changes only once the whole list is filled. A JSON error leaves areas unchanged.
	 */
	private void initData(JSONObject szzf) {
		try {
			int i = 0;
			JSONArray areasjson;

			areasjson = szzf.getJSONArray("areas");
			ArrayList<String> areas = new ArrayList<String>();
			for (i = 0; i < areasjson.length(); i++) {
				areas.add(areasjson.getJSONObject(i).getString("area_name"));
			}
			this.areas = areas;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole raw resource line by line, joining the lines without separators, then parses
	 * it and fills areas. Any failure, in reading or in parsing, is only logged, leaving szzf and
	 * areas null.
	 */
	private void getRaw() {

		new Thread() {
			public void run() {
				try {
					InputStreamReader inputReader = new InputStreamReader(getResources().openRawResource(R.raw.szzf));
					BufferedReader bufReader = new BufferedReader(inputReader);
					String line = "";
					StringBuilder Result = new StringBuilder();
					while ((line = bufReader.readLine()) != null){
						Result.append(line);
					}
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
	 * The requestCode is the same 0 for all three pickers, so the result code decides which choice
	 * came back: 1 floor, 2 area with its index under "pos", 3 street and committee.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			mBuildingFloor.setText(data.getExtras().getString("data"));
			// Strips the floor suffix, so "12层" becomes "12".
			floornum = data.getExtras().getString("data").replaceAll("层", "");
		} else if (resultCode == 2) {
			mBuildingArea.setText(data.getExtras().getString("data"));
			try {
				// Uses the returned position as an index into the parsed areas array, so the
				// picker's order must match the order in the raw resource.
				streetjson = szzf.getJSONArray("areas").getJSONObject(data.getExtras().getInt("pos"))
						.getJSONArray("streets");
				streets = new ArrayList<String>();
				for (int i = 0; i < streetjson.length(); i++) {
					streets.add(streetjson.getJSONObject(i).getString("street_name"));
				}
			} catch (JSONException e) {
				AppLog.e(TAG, e.toString());

			}
		} else if (resultCode == 3) {
			mBuildingCommittee.setText(
					data.getExtras().getString("street_name") + " " + data.getExtras().getString("committee"));
		}
	}

	@Override
	protected void loadData() {
		getRaw();
	}

	/**
	 * Builds and queues the POST request with this activity as both listeners; a failure while
	 * building it is only logged.
	 */
	private void initNetWorkRequest() {
		try {
			HttpRequest httpRequest = new HttpRequest(getApplicationContext());
			httpRequest.setRequest(Method.POST, getUrl(), getRequestParam(), this, this, TAG);
			httpRequest.addToRequestQueue();
		} catch (Exception e) {
			AppLog.e(TAG, e.toString());
		}
	}

	/**
	 * Sends the current user's id and the entered name as form fields.
	 */
	private Map<String, String> getRequestParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PARAMS_USER_ID, new User(this).getId() + "");
		map.put(PARAMS_NAME, mBuildingName.getText().toString());
		return map;
	}

	private String getUrl() {
		StringBuilder url = new StringBuilder();
		// Joins the configured base URL with the fixed path of the add-building endpoint.
		url.append(AppConfig.BASE_URL).append("/Building").append("/addBuilding");
		return url.toString();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.d(TAG, error.toString());
		loading.dismiss();
		Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			AppLog.d(TAG, response);
			// A retCode of 0 means success; any other code, or a body that does not parse as JSON,
			// shows the same server error toast.
			if(json.getInt("retCode")==0){
				loading.dismiss();
				Toast.makeText(this, "添加大楼成功", Toast.LENGTH_SHORT).show();
				// Stores the new building's id in a static field of MainActivity, reading it with
				// opt calls, so a missing data object or id gives 0 instead of a JSON exception.
				MainActivity.building_id = json.optJSONObject("data").optInt("id");
				// Returns result code 2 with the entered name to whichever activity started this
				// one.
				setResult(2, new Intent().putExtra("building_name", mBuildingName.getText().toString()));
				this.finish();
			}else{
				loading.dismiss();
				Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
			}
			
		} catch (JSONException e) {
			loading.dismiss();
			Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
			AppLog.e(TAG, e.toString());
		}
	}
	@Override
	public void onResume() {
		 super.onResume();
		 // Page start and end use the same page name, so the analytics agent can pair them.
		 MobclickAgent.onPageStart("添加大楼界面");
		 MobclickAgent.onResume(this);
	 }

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("添加大楼界面");
		MobclickAgent.onPause(this);
	}

}
