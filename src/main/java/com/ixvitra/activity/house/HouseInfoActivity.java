/*
 * Shows one house from a building and lets the user either rent it out or delete it, each through
 * a confirmation dialog and a POST request. initWidget parses the house JSON passed in the intent,
 * then builds the title bar and the rent form; widgetClick routes every tap. The rent and delete
 * requests share one progress dialog field, this activity as the error listener, and TAG, which
 * onDestroy uses to cancel pending requests. A successful rent updates static collections in
 * HouseFragment and CollectRentFragment, sets result code 2 and opens IsRentActivity; a successful
 * delete sets result 2 and finishes.
 */
package com.ixvitra.activity.house;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.ixvitra.fragment.CollectRentFragment;
import com.ixvitra.fragment.HouseFragment;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.ixvitra.view.DateSelectDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the Volley error listener for both requests, so a failure of either dismisses the
 * shared progress dialog and shows the same network toast.
 */
public class HouseInfoActivity extends BaseActivity implements
		Response.ErrorListener {
	private int year;
	private int month;
	private int day;
	private static final String TAG = HouseInfoActivity.class.getSimpleName();
	private TextView mTextViewLeft, mTextViewRight, mTextViewTitle;
	
	private  NumberPicker mPicker, mYearPicker, mMonthPicker, mDayPicker;
	/**
	 * Bounds for the NumberPicker in showSelectDay, so a picked day is between 1 and 31.
	 */
	private static int maxRentDay = 31, minRentDay = 1;
	private String house_info, building_id, house_id, room_num, houseStyle;
	private ProgressDialog loading;
	/**
	 * Listeners are created once with the activity and reused by every request it sends.
	 */
	private DelHouseListener delHouseListener = new DelHouseListener();
	private RentHouseListener rentHouseListener = new RentHouseListener();
	/**
	 * Kept in fields so onDestroy can cancel whatever is still pending under TAG.
	 */
	private HttpRequest rentHouseRequest, delHouseRequest;
	private TextView rentDayText;
	private EditText rentCostText;
	private Button rentBtn;
	private LinearLayout rentDayLayout;
	/**
	 * Zero means no rent day has been picked yet; the button styling in afterTextChanged relies on
	 * that.
	 */
	private int rentDay = 0;

	private static final int TYPE_STORE = 0;
	private static final int TYPE_ONLY_ROOM = 1;
	private static final int TYPE_ROOM1_HALL1 = 2;
	private static final int TYPE_ROOM2_HALL1 = 3;
	private static final int TYPE_ROOM2_HALL2 = 4;
	private static final int TYPE_ROOM3_HALL1 = 5;
	private static final int TYPE_ROOM3_HALL2 = 6;
	private static final int TYPE_ROOM4_HALL1 = 7;
	private static final int TYPE_ROOM4_HALL2 = 8;
	private static final int TYPE_OTHER = 9;
	/**
	 * Filled from the JSON "type" field and sent as house_type; it stays -1 only if parsing fails
	 * before that field is read.
	 */
	private int houseStyleCode = -1;
	/**
	 * Read with optInt, so a missing last_rent_cost yields 0 and the hint then shows 0.
	 */
	private int lastRent = 0;
	@Override
	public void onErrorResponse(VolleyError error) {
		// loading is only assigned once a request has been started, so it may still be null here.
		if (null != loading) {
			loading.dismiss();
		}
		Toast.makeText(HouseInfoActivity.this, "对不起，网络可能出错了，请稍后再试",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Must run after initWidget has parsed room_num, because the title shows it. The left view is
	 * a back arrow, the right view starts deletion.
	 */
	private void initTitleBar() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density;
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewRight = (TextView) findViewById(R.id.tv_title_right);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		String delete = getResources().getString(R.string.delete_house);
		if (null != mTextViewLeft) {
			mTextViewLeft.setVisibility(View.VISIBLE);
			mTextViewLeft.setOnClickListener(this);
		}
		if (!TextUtils.isEmpty(delete) && null != mTextViewRight) {
			mTextViewRight.setText(delete);
			mTextViewRight.setVisibility(View.VISIBLE);
			mTextViewRight.setOnClickListener(this);
		}
		if (!TextUtils.isEmpty(room_num) && null != mTextViewTitle) {
			mTextViewTitle.setText(room_num);
			mTextViewTitle.setVisibility(View.VISIBLE);
		}
		Drawable drawable= getResources().getDrawable(R.drawable.arrows_left);
		// Bounds are given in dp and scaled by density; at density 2.0 the arrow is 30 by 60
		// pixels.
		drawable.setBounds(0, 0, (int)(15*density),(int)(30*density));
		mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
		mTextViewLeft.setText("    ");
	}

	@Override
	protected void initWidget() {
		// The starting intent must carry extras holding house_info as a JSON object string;
		// building_id is used only by the delete request.
		house_info = getIntent().getExtras().getString("house_info");
		building_id = getIntent().getExtras().getString("building_id");
		// If parsing fails, the exception is only printed and house_id, room_num, houseStyleCode
		// and lastRent keep their defaults.
		try {
			JSONObject json_house = new JSONObject(house_info);
			house_id = json_house.optString("id");
			room_num = json_house.optString("name");
			houseStyleCode = json_house.optInt("type");
			lastRent = json_house.optInt("last_rent_cost");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The layout has to be set before any findViewById call, including those in initTitleBar.
		setContentView(R.layout.house_info);
		initTitleBar();
		rentDayText = (TextView) findViewById(R.id.house_info_rent_day);
		rentCostText = (EditText) findViewById(R.id.house_info_rent);
		rentCostText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The button looks active only when a rent is typed and a day is chosen. This
				// changes the look only; the click listener stays set and the btn_rent case does
				// the real checks.
				if(s.length()>0 && rentDay!=0){
					rentBtn.setBackgroundResource(R.drawable.selector_add_room_bn);
				}else{
					rentBtn.setBackgroundResource(R.drawable.btn_gray);
				}
			}
		});
		rentDayLayout = (LinearLayout) findViewById(R.id.select_rent_day);
		rentDayLayout.setOnClickListener(this);
		
		rentBtn = (Button) findViewById(R.id.btn_rent);
		rentBtn.setOnClickListener(this);
		// A server value of -1 suppresses the hint; any other value, 0 included, is shown as the
		// last rent.
		if(-1!= lastRent){
			rentCostText.setHint("上次租金:"+lastRent);
		}
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		// Deletion needs confirmation and a network connection before the request is queued.
		case R.id.tv_title_right:
			AlertDialog mAlertDialog = new AlertDialog.Builder(this)
					.setTitle("注意").setMessage("确定删除房间？")
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (NetWorkUtils.isNetworkConnected(HouseInfoActivity.this)) {
								// The request is queued first and the progress dialog is then kept
								// in loading, which the listeners and onDestroy dismiss.
								sendDeleteNetWorkRequest();
								loading = ProgressDialog.show(
										HouseInfoActivity.this, null, "正在删除房间");
							} else {
								Toast.makeText(HouseInfoActivity.this,
										"请您连接到网络后再试", Toast.LENGTH_SHORT)
										.show();
							}

						}
					}).create();
			mAlertDialog.show();

			break;
		case R.id.tv_title_left:
			finish();
			break;
		case R.id.select_rent_day:
			// The dialog starts on the current rentDay; its callback stores the chosen day and
			// shows it with the 号 suffix, for example 15号.
			DateSelectDialog dialog = new DateSelectDialog(this, new DateSelectDialog.DateSelectListener(){

				@Override
				public void getDate(int date) {
					rentDay = date;
					rentDayText.setText(rentDay + "号");
					// This only switches the button to the active look; clearing the rent field
					// later switches it back through afterTextChanged.
					if(rentCostText.getText().toString().length()>0){
						rentBtn.setBackgroundResource(R.drawable.selector_add_room_bn);
					}
				}});
			dialog.setTitleText(getResources().getString(R.string.select_rent_day));
			dialog.selectDate(rentDay);
			dialog.show();
			break;
		case R.id.btn_rent:
			// Validation runs in order: a rent is present, the rent is positive, then a rent day
			// is shown. The first failing check shows its toast and stops.
			String rentCost = rentCostText.getText().toString();
			String rentDayStr = rentDayText.getText().toString();
			// A lone decimal point is no rent yet, like an empty field.
			if(rentCostText.length() == 0 || rentCost.equals(".")){
				Toast.makeText(this, "请输入租金", Toast.LENGTH_SHORT).show();
				break;
			}
			// For example "0.00" parses to 0 and is rejected, while "12.5" passes.
			if(Double.valueOf(rentCost)<=0){
				Toast.makeText(this, "租金必须大于0", Toast.LENGTH_SHORT).show();
				break;
			}
			// Checks the day label rather than rentDay, because the label is only filled once a
			// day has been chosen.
			if(rentDayStr.length() == 0){
				Toast.makeText(this, "请输入每月收租日", Toast.LENGTH_SHORT).show();
				break;
			}
			// A second confirmation, because the rent day cannot be changed after renting.
			mAlertDialog = new AlertDialog.Builder(this)
			.setTitle("注意").setMessage("出租后将不能修改每月收租日，确定继续？")
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton("继续", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Builds the POST body for addRent: house, rent text as typed, house type code
					// and day of month.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("house_id", house_id);
					map.put("rent_cost", rentCostText.getText().toString());
					map.put("house_type", houseStyleCode + "");
					map.put("rent_date", rentDay + "");
					map.put("end_date", "");///end_date现在空着
					if (NetWorkUtils.isNetworkConnected(HouseInfoActivity.this)) {
						initNetWorkRequest(map);
						loading = ProgressDialog.show(HouseInfoActivity.this,
								null, "正在出租房间");
					} else {
						Toast.makeText(HouseInfoActivity.this, "请您连接到网络后再试",
								Toast.LENGTH_SHORT).show();
					}

				}
			}).create();
	mAlertDialog.show();
			
			break;
		case R.id.select_room_type:
			Intent houseStyleIntent = new Intent(this,
					HouseStyleActivity.class);
			houseStyleIntent.putExtra("editHouseStyle", true);
			houseStyleIntent.putExtra("sourceActivity",
					"HouseInfoActivity");
			startActivityForResult(houseStyleIntent, 10);
			break;
		default:
			break;
		}

	}

	/**
	 * Stores today's date; Calendar.MONTH counts from zero, so March gives 2 and is stored as 3.
	 */
	@Override
	protected void loadData() {
		Calendar calendar = new GregorianCalendar();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
	}
	

	/**
	 * Offers the rent day through a NumberPicker limited to minRentDay to maxRentDay and starting
	 * at rentDay; confirming stores the value and updates the label like the date dialog does.
	 */
	private void showSelectDay() {
		View v = getLayoutInflater().inflate(R.layout.day_picker, null);
		mPicker = (NumberPicker) v
				.findViewById(R.id.numberPicker_day);
		mPicker.setMinValue(minRentDay);
		mPicker.setMaxValue(maxRentDay);
		mPicker.setValue(rentDay);
		// The picker's first child is made unfocusable in touch mode, so tapping it does not open
		// text editing.
		View text = mPicker.getChildAt(0);
		text.setFocusableInTouchMode(false);
		AlertDialog mAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.select_rent_day)
				.setView(v)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								rentDay = mPicker.getValue();
								rentDayText.setText(rentDay + "号");
							}
						}).create();
		mAlertDialog.show();
	}

	/**
	 * Handles the addRent reply by its retCode: 0 is success, 1 is rejected input, and any other
	 * value is a general failure.
	 */
	private class RentHouseListener implements Response.Listener<String> {

		@Override
		public void onResponse(String response) {
			// Dismissed before parsing, so the dialog closes even when the reply is not valid
			// JSON.
			if (null != loading) {
				loading.dismiss();
			}
			try {
				JSONObject json = new JSONObject(response);
				if (json.getInt("retCode") == 0) {
					// Marks the house as rented in the static set shared with HouseFragment.
					HouseFragment.set.add(house_id);
					// Removes the house from the waiting list of the building in
					// MainActivity.building_id; both the map and that building's entry may be
					// null, so each is checked first.
					if(null!=CollectRentFragment.oldItemInWait && null!=CollectRentFragment.oldItemInWait.get(MainActivity.building_id)){
						if(CollectRentFragment.oldItemInWait.get(MainActivity.building_id).contains(house_id)){
							CollectRentFragment.oldItemInWait.get(MainActivity.building_id).remove(house_id);
						}
					}
					
					
					Toast.makeText(HouseInfoActivity.this, "出租成功", Toast.LENGTH_SHORT)
							.show();
					// Result code 2 tells the caller to refresh. The rent day is passed on to
					// IsRentActivity, and this screen stays open.
					HouseInfoActivity.this.setResult(2, new Intent());
					startActivity(new Intent(HouseInfoActivity.this, IsRentActivity.class).putExtra("rentDay", rentDay));
				} else if (json.getInt("retCode") == 1) {
					Toast.makeText(HouseInfoActivity.this, "出租失败，输入有误,请重新输入",
							Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(HouseInfoActivity.this, "出租失败", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				// A malformed reply is only logged; the user gets no toast.
				AppLog.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Any exception while building or queuing the request is caught and logged, so rent failures
	 * here never crash the screen.
	 */
	private void initNetWorkRequest(HashMap<String, String> map) {
		try {
			rentHouseRequest = new HttpRequest(getApplicationContext());
			rentHouseRequest.setRequest(Method.POST, getUrl(), map,
					rentHouseListener, this, TAG);
			rentHouseRequest.addToRequestQueue();
		} catch (Exception e) {
			AppLog.e(TAG, e.toString());
		}

	}

	/**
	 * Builds the addRent address as BASE_URL followed by /Rent/addRent.
	 */
	private String getUrl() {
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL)
				.append("/Rent")
				.append("/addRent");
		return url.toString();
	}

	/**
	 * Handles the deleteHouse reply: retCode 0 sets result 2 and closes the screen, and any other
	 * code keeps it open with a retry message.
	 */
	private class DelHouseListener implements Response.Listener<String> {
		@Override
		public void onResponse(String response) {
			try {
				JSONObject obj = new JSONObject(response);
				if (null != loading) {
					loading.dismiss();
				}
				if (obj.getInt("retCode") == 0) {
					HouseInfoActivity.this.setResult(2, new Intent());
					Toast.makeText(HouseInfoActivity.this, "删除房间成功", Toast.LENGTH_SHORT)
							.show();
					finish();
				} else {
					Toast.makeText(HouseInfoActivity.this, "删除房间失败，请稍后重试", Toast.LENGTH_SHORT)
					.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// The dismiss in the try block is skipped when parsing fails, so it has to be
				// repeated here.
				if (null != loading) {
					loading.dismiss();
				}
				Toast.makeText(HouseInfoActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void sendDeleteNetWorkRequest() {
		delHouseRequest = new HttpRequest(getApplicationContext());
		delHouseRequest.setRequest(Method.POST, getDeleteUrl(),
				getDeleteRequestParam(), delHouseListener, this, TAG);
		delHouseRequest.addToRequestQueue();
	}

	/**
	 * The address ends with "?" after /House/deleteHouse; the id fields travel in the POST
	 * parameter map.
	 */
	private String getDeleteUrl() {
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL)
				.append("/House")
				.append("/deleteHouse").append("?");
		return url.toString();
	}

	/**
	 * Sends the building and house ids, both taken from the starting intent.
	 */
	private Map<String, String> getDeleteRequestParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("building_id", "" + building_id);
		map.put("id", "" + house_id);
		return map;
	}

	/**
	 * Dismisses the progress dialog and cancels requests tagged with TAG, so no reply is handled
	 * after the screen is gone.
	 */
	@Override
	public void onDestroy() {
		if (null != loading) {
			loading.dismiss();
		}
		if (null != rentHouseRequest) {
			rentHouseRequest.cancelPendingRequests(TAG);
		}
		if (null != delHouseRequest) {
			delHouseRequest.cancelPendingRequests(TAG);
		}
		super.onDestroy();
	}

	/**
	 * The page name given to onPageStart must match the one given to onPageEnd in onPause, so
	 * Umeng can pair the two calls.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("房屋信息页面");
		MobclickAgent.onResume(this);

	}

	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("房屋信息页面"); 
		MobclickAgent.onPause(this);
	}

}
