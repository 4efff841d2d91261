/*
 * Shows one rented house's rent, deposit, monthly rent day, house type and contract end date, lets
 * the user edit them, and offers stopping the rent or clearing the tenant's records. initWidget
 * parses the house JSON passed in the intent and binds the views. loadData first paints any cached
 * detail response stored under the detail URL, then refreshes it from the server;
 * HouseDetailListener caches the reply, keeps it in house_all and repaints through
 * updateHouseDetail. Edits made through the pickers, the text fields or HouseStyleActivity reveal
 * the save button. Saving compares the screen against house_all before posting to editHouse, and
 * pressing back while editing repaints from house_all, so house_all serves as the shared baseline.
 */
package com.ixvitra.activity.house;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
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
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onErrorResponse serves all three HttpRequests set up here, because each request passes this
 * activity as its error callback.
 */
public class RentalHouseActivity extends BaseActivity implements Response.ErrorListener {
	
	/**
	 * Used as the log tag and also as the request tag, which lets onDestroy cancel pending detail
	 * requests by tag.
	 */
	private static final String TAG = RentalHouseActivity.class.getSimpleName();
	/**
	 * Bounds of the rent-day picker in showSelectDay, so a day from 1 to 31 can be chosen.
	 */
	private static int maxRentDay = 31;
	private static int minRentDay = 1;
	
	/* 房屋类型(3室1厅,4室2厅等)的id，用于更新数据*/
	private static final int TYPE_STORE = 0;
	/**
	 * Codes 0 through 9 match both the integer "type" field of the house JSON and the "houseStyle"
	 * extra returned by HouseStyleActivity; setHouseStyleText maps each code to a string resource.
	 */
	private static final int TYPE_ONLY_ROOM = 1;
	private static final int TYPE_ROOM1_HALL1 = 2;
	private static final int TYPE_ROOM2_HALL1 = 3;
	private static final int TYPE_ROOM2_HALL2 = 4;
	private static final int TYPE_ROOM3_HALL1 = 5;
	private static final int TYPE_ROOM3_HALL2 = 6;
	private static final int TYPE_ROOM4_HALL1 = 7;
	private static final int TYPE_ROOM4_HALL2 = 8;
	private static final int TYPE_OTHER = 9;
	
	/* 租金与房屋类型数据*/
	private String building_id;
	/**
	 * Rent as the server last returned it. The rent watcher and the save check compare the typed
	 * rent against it numerically.
	 */
	private String rentCost;   //租金
	private String depositCost; //押金
	/**
	 * Empty when the server has no end date. Otherwise the server's string, which save compares
	 * with the contract date text to detect a change.
	 */
	private String endDate;   //合同截止日期
	private int rentDay;      //每月收租日
	private String rentDayStr;
	/**
	 * Current type code, possibly edited. It is sent as house_type on save.
	 */
	private int houseStyleCode;
	private String room_num;    //房间号
	private String house_id;
	private String house_info;
	/**
	 * Raw text of the last detail response, from the cache or the server. Save and the back key
	 * parse it to get the unedited values.
	 */
	private String house_all;
	/**
	 * Display text of the house type, passed on to RentSettlementActivity when the rent is
	 * stopped.
	 */
	private String houseStyle;
	/* 控件部分 */
	private TextView mTextViewLeft;                 //标题栏左按钮
	private TextView mTextViewRight; 
	private TextView mTextViewTitle;
	private NumberPicker mPicker;      //租收日Picker
	// 选择截止日期Picker控件
	private NumberPicker mYearPicker;    //年
	private NumberPicker mMonthPicker;   //月
	private NumberPicker mDayPicker;     //日
	private TextView houseStyleText;        //户型
	private TextView rentCostText;     //租金
	private EditText depositText;      //押金
	private TextView contractDateText; //合同截止日
	private TextView rentDayText;             //每月收租日期
	private LinearLayout roomStyleLayout;   // 选择户型
	private LinearLayout contractDateLayout;//选择截止日期整个布局
	private LinearLayout noEditLayout;
	private Button saveBtn; //保存修改按钮 
	/* 请求数据 */
	private HttpRequest editHouseRequest;                //修改房屋资料请求                 
	private EditHouseListener editHouseListener= new EditHouseListener();  
	private HouseDetailListener houseDetailListener = new HouseDetailListener();  //获取房屋信息响应                 
	private HttpRequest houseDetailRequest;             // 获取房屋信息请求                 
	private FinalRentDetailListener finalRentDetailListener = new FinalRentDetailListener();   //最后一次结算金额响应
	private HttpRequest finalRentDetailRequest;          //最后一次结算金额请求              
	private HomeCityDBManager manager;
	/**
	 * Starts true, so stop-rent refuses to settle until a detail response reports no unhandled
	 * rent.
	 */
	private boolean hasUntreatedRent = true;  //是否存在未处理的账单
	/**
	 * A single field holds whichever progress dialog is current; every listener and
	 * onErrorResponse dismiss it when their request ends.
	 */
	private ProgressDialog loading;					   //提示一个等待框
	/**
	 * True while the save button is shown; dispatchKeyEvent uses it to decide whether back
	 * discards edits.
	 */
	private boolean editFlag = false;
	/**
	 * Contract end date split into parts with a 1-based month. updateHouseDetail seeds it and
	 * showSelectDate reads and updates it.
	 */
	private int year;
	private int month;
	private int day;
	@Override
	public void onErrorResponse(VolleyError error) {
		if(loading!=null){    //网络请求错误的时候，如果等待框还在就关闭它
			loading.dismiss();
		}
		Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * @功能 初始化标题栏
	 */
	private void initTitleBar(){
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Density scales the arrow's dp size into pixels below.
		float density = metric.density; //屏幕密度
		
		mTextViewLeft = (TextView)findViewById(R.id.tv_title_left);
		mTextViewRight = (TextView)findViewById(R.id.tv_title_right);
		mTextViewTitle = (TextView)findViewById(R.id.tv_top_title);
		
		String cleanInfo = getResources().getString(R.string.clean_info);
		if(mTextViewLeft!=null){
			mTextViewLeft.setVisibility(View.VISIBLE);
			mTextViewLeft.setOnClickListener(this);
		}
		// The right title action appears only when the clean_info string is non-empty, and then it
		// opens the same clear dialog as the clean button.
		if(!TextUtils.isEmpty(cleanInfo)&&mTextViewRight!=null){
			mTextViewRight.setText(cleanInfo);
			mTextViewRight.setVisibility(View.VISIBLE);
			mTextViewRight.setOnClickListener(this);
		}
		
		// room_num is parsed in initWidget before this method runs, which is why the title can
		// show it.
		if(!TextUtils.isEmpty(room_num)&&mTextViewTitle!=null){
			mTextViewTitle.setText(room_num);
			mTextViewTitle.setVisibility(View.VISIBLE);
		}
		
		Drawable drawable = getResources().getDrawable(R.drawable.arrows_left);
		// setCompoundDrawables draws with the bounds already set, so they are fixed here: at
		// density 2.0 the arrow is 30 by 60 pixels.
		drawable.setBounds(0, 0, (int)(15*density), (int)(30*density));
		mTextViewLeft.setCompoundDrawables(drawable, null, null, null);	
		mTextViewLeft.setText("    ");
	}
	
	@Override
	protected void initWidget() {
		manager = HomeCityDBManager.getInstance(getApplicationContext());
		// The house JSON and building id come from the launching intent. If parsing fails,
		// house_id, room_num and houseStyleCode keep their defaults.
		house_info = getIntent().getExtras().getString("house_info");
		building_id = getIntent().getExtras().getString("building_id");
		try {
			JSONObject json_house = new JSONObject(house_info);
			house_id = json_house.optString("id");
			room_num = json_house.optString("name");
			houseStyleCode = json_house.optInt("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The layout must be set before any findViewById. Parsing runs first so that initTitleBar
		// can show the room number.
		setContentView(R.layout.rental_house);
		initTitleBar();
		houseStyleText = (TextView)findViewById(R.id.house_info_type);
		// Shows the type from the intent right away, before any server data arrives.
		setHouseStyleText(houseStyleCode);    //根据整数来设置房屋类型在屏幕上的字符床
		rentCostText = (TextView)findViewById(R.id.house_info_rent);
		depositText = (EditText)findViewById(R.id.house_deposit);
		contractDateText = (TextView)findViewById(R.id.contract_date);
		rentDayText = (TextView) findViewById(R.id.house_info_rent_day);
		roomStyleLayout = (LinearLayout)findViewById(R.id.select_room_type);
		contractDateLayout = (LinearLayout)findViewById(R.id.select_contract_date);
		noEditLayout = (LinearLayout) findViewById(R.id.no_edit);
		saveBtn = (Button) findViewById(R.id.btn_sava);
		saveBtn.setOnClickListener(this);
		roomStyleLayout.setOnClickListener(this);
		contractDateLayout.setOnClickListener(this);
		Button stopRentBtn = (Button) findViewById(R.id.btn_stop_rent);
		stopRentBtn.setOnClickListener(this);
		Button cleanRenterBtn = (Button) findViewById(R.id.btn_clean_info);
		cleanRenterBtn.setOnClickListener(this);
		// Reveals the save button only when the typed rent differs numerically from rentCost: with
		// rentCost "1500", typing "1500.0" does nothing while "1600" shows the button. Text
		// starting with "." is skipped before any parsing. Nothing happens while rentCost is still
		// null. updateHouseDetail sets rentCost before setting this text, so a repaint never
		// counts as an edit.
		rentCostText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {		
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0){
					if(s.charAt(0) == '.'){
					}else if(rentCost != null && (Double.valueOf(s.toString()) > Double.valueOf(rentCost) || Double.valueOf(s.toString())<Double.valueOf(rentCost))){
						showSaveButton();
					}
				}
			}
		});
		// Same rule for the deposit. Because depositCost becomes "0" when the server has none,
		// typing "0" does not count as a change.
		depositText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {		
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0){
					if(s.charAt(0) == '.'){
					}else if(depositCost != null && (Double.valueOf(s.toString()) > Double.valueOf(depositCost) || Double.valueOf(s.toString())<Double.valueOf(depositCost))){
						showSaveButton();
					}
				}
			}
		});
	}
	
	@Override
	protected void widgetClick(View v) {
		// Handles every view registered with this activity as its click listener.
		switch (v.getId()) {
		// Both the clean button and the right title text ask for confirmation. On confirm they
		// post a final settlement with every cost "0" for this house, and FinalRentDetailListener
		// closes the page on success.
		case R.id.btn_clean_info:
		case R.id.tv_title_right:   
			AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("注意")
			.setMessage("房间信息、水、电、电话等记录将清空")
			.setNegativeButton("让我想想", null);
			dialog.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(NetWorkUtils.isNetworkConnected(RentalHouseActivity.this)){
						Map<String, String> map = new HashMap<String, String>();
						map.put("house_id", house_id);
						map.put("rent_cost", "0");
						map.put("water_cost", "0");
						map.put("electric_cost", "0");
						map.put("other_cost", "0");
						finalRentDetailRequest(map);
						// Volley delivers responses on the main thread, so this dialog is assigned
						// before the listener can run and dismiss it.
						loading = ProgressDialog.show(RentalHouseActivity.this, null, "正在清空出租信息");
					}else{
						Toast.makeText(RentalHouseActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
					}
				}
			}).create().show();
			break;
		case R.id.tv_title_left:  
			finish();
			break;
		case R.id.select_rent_day:
			showSelectDay(this);
			break;
		case R.id.select_room_type:
			Intent houseStyleIntent = new Intent(this,HouseStyleActivity.class);   //跳转到选择户型页面
			houseStyleIntent.putExtra("editHouseStyle", true);
			houseStyleIntent.putExtra("sourceActivity", "RentalHouseActivity");
			// Request code 10 is the one onActivityResult matches to read the chosen type.
			startActivityForResult(houseStyleIntent, 10);
			break;
		case R.id.select_contract_date:
			showSelectDate();
			break;
		//停租，生成账单
		case R.id.btn_stop_rent:        
			// hasUntreatedRent comes from the server's if_unhandled_rent flag in
			// updateHouseDetail.
			if(hasUntreatedRent){        //有未处理账单
				new AlertDialog.Builder(RentalHouseActivity.this)
				.setTitle("注意")
				.setMessage("该房间存在未处理的收租，请处理后再进行最后一次结算")
				.setNegativeButton(R.string.sure,  null).create().show();
			}else{//无未处理账单，跳转到结算页面
				startActivity(new Intent(this, RentSettlementActivity.class)
							.putExtra("house_info", house_info)
							.putExtra("houseStyle", houseStyle));
			}
			break;
		case R.id.btn_sava: 
			// Save runs three checks in order: first the unhandled-rent guard, then rent validity,
			// then change detection against house_all. Only when something changed and a network
			// is connected does it post to editHouse.
			String newRent = rentCostText.getText().toString();
			String depositStr = depositText.getText().toString();
			// A lone decimal point is no rent yet, like an empty field.
			if(newRent.equals(".")) newRent = "";
			try {
				JSONObject json = new JSONObject(house_all);
				// While the server reports unhandled rent, a rent that differs by more than 1e-10
				// is refused. With rentCost "1500", an entry of "1500.00" passes because the
				// difference is 0.
				if(json.optJSONObject("data").optBoolean("if_unhandled_rent") && newRent.length() > 0 && Math.abs(Double.valueOf(newRent) - Double.valueOf(rentCost))>1e-10){
					System.out.println(Double.valueOf(newRent));
					System.out.println(Double.valueOf(rentCost));
					new AlertDialog.Builder(this)
					.setTitle("注意")
					.setMessage("存在未处理出租，请处理后再修改租金")
					.setNegativeButton(R.string.sure, null).create().show();
					// Refusing also discards every pending edit: the button is hidden and the
					// screen is repainted from house_all.
					hideSaveButton();
					updateHouseDetail(new JSONObject(house_all));
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(newRent.length()==0){
				Toast.makeText(this,"请输入租金" , Toast.LENGTH_SHORT).show();
				break;
			}else if(Double.valueOf(newRent)<=0.0){
				Toast.makeText(this, "租金不能低于0", Toast.LENGTH_SHORT).show();
				break;
			}
			try {
				JSONObject data = new JSONObject(house_all);
				JSONObject jsonData = data.optJSONObject("data");
				int tHouseStyleCode = jsonData.optInt("type");
				String tRentCost =  jsonData.optString("rent_cost");
				int tRentDay = jsonData.optInt("rent_date");
				String cEndDate = contractDateText.getText().toString();
				// A change is any difference in type code, rent day, rent compared as a Double (so
				// "1500" equals "1500.0"), end date text, or deposit string.
				if(tHouseStyleCode != houseStyleCode || tRentDay != rentDay || !(Double.valueOf(tRentCost).equals(Double.valueOf(newRent))) || !endDate.equals(cEndDate) || !depositStr.equals(depositCost)){
					if(NetWorkUtils.isNetworkConnected(this)){
						Map<String,String> map = new HashMap<String,String>(); //访问网络请求参数
						map.put("building_id", building_id);
						map.put("house_id", house_id);
						map.put("rent_cost", newRent);
						map.put("deposit_cost",depositStr);
						// rentDay and houseStyleCode hold the edited values set by the pickers and
						// onActivityResult.
						map.put("rent_date",rentDay+"");
						map.put("house_type", houseStyleCode+"");
						// Contract text is either "yyyy-MM-dd" from the date dialog or
						// updateHouseDetail, or empty when no end date exists.
						map.put("end_date",cEndDate+"");
						System.out.println(map.toString());
						sendEditNetWorkRequest(map);
						loading = ProgressDialog.show(this, null, "正在修改...");
						break;
					}else{
						Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
						break;
					}
				}else{
					// Nothing differs from the baseline, so the edit mode is closed.
					Toast.makeText(this, "没有发生修改", Toast.LENGTH_SHORT).show();
					hideSaveButton();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadData() {
		manager = HomeCityDBManager.getInstance(getApplicationContext());
		// The cache key is the full detail URL, which includes house_id, so each house has its own
		// entry.
		String content_house = manager.selectData(getHouseDetailsUrl()); //执行数据库查询
		AppLog.d(TAG, "content_house" + content_house);
		if (content_house == null) {
			if (NetWorkUtils.isNetworkConnected(this)) {
				initHouseDetailRequest();   //初始化请求对象
				loading = ProgressDialog.show(this, null, "正在加载...");
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		} else {
			house_all = content_house;
			try {
				updateHouseDetail(new JSONObject(content_house));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(NetWorkUtils.isNetworkConnected(this)){
				initHouseDetailRequest();
			}else{
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		}
	
	}
	/**
	 * Reads the "data" object, clears both texts so an unknown type or unparsable date shows
	 * nothing, and resets every baseline field from the server values.
	 */
	public void updateHouseDetail(JSONObject data){    //根据请求返回的数据更新屏幕
		System.out.println(data.toString());
		houseStyleText.setText("");
		contractDateText.setText("");
		JSONObject jsonData = data.optJSONObject("data");
		houseStyleCode = jsonData.optInt("type");
		setHouseStyleText(houseStyleCode);
		rentCost =  jsonData.optString("rent_cost");
		depositCost = jsonData.optString("deposit_cost");
		rentDay = jsonData.optInt("rent_date");
		rentCostText.setText(rentCost);
		// A deposit that is null, "null", empty or not above 0 becomes "0" and the field is left
		// untouched; for example "-5" is stored as "0".
		if(depositCost == null || depositCost.equals("null") ||depositCost.equals("") ||!(Double.valueOf(depositCost)>0)){
			depositCost = "0";
		}else{
			depositText.setText(depositCost);
		}
		rentDayText.setText(new StringBuilder().append(rentDay).append("号"));
		// This flag decides whether stop-rent may open settlement.
		hasUntreatedRent = jsonData.optBoolean("if_unhandled_rent");
		endDate = jsonData.optString("end_date");
		// With no end date the picker parts default to today, while the contract text stays empty.
		if(endDate==null ||endDate.equals("")||endDate.equals("null")){   //没有截止日期设为默认日期 
			endDate = "";
			Calendar calendar =  new GregorianCalendar();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH)+1;
			day = (calendar.get(Calendar.DATE));
		}else{
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// The parsed date is read back through the formatter's calendar, which parse left
				// holding it. The text is then reformatted as "yyyy-MM-dd".
				df.parse(endDate);
				GregorianCalendar cal = new GregorianCalendar();
				Calendar calendar = df.getCalendar();
				contractDateText.setText(df.format(calendar.getTime()));
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH)+1;
				day = (calendar.get(Calendar.DATE));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 展示选择日期 Picker 
	 */
	private void showSelectDate() {
		// The year ranges from the current year to two years ahead. Months before the current one
		// and days before today are hidden only when the current year (and month) are shown.
		Calendar calendar =  new GregorianCalendar();
		View v = getLayoutInflater().inflate(R.layout.date_picker, null);
		mYearPicker = (NumberPicker)v.findViewById(R.id.numberPicker_year);
		mMonthPicker = (NumberPicker)v.findViewById(R.id.numberPicker_month);
		mDayPicker = (NumberPicker)v.findViewById(R.id.numberPicker_day);
		mYearPicker.setMinValue(calendar.get(Calendar.YEAR));
		mYearPicker.setMaxValue(calendar.get(Calendar.YEAR)+2);
		mYearPicker.setValue(year);
		if(year == calendar.get(Calendar.YEAR)){
			mMonthPicker.setMinValue(calendar.get(Calendar.MONTH)+1);
			if(month == calendar.get(Calendar.MONTH)+1){
				mDayPicker.setMinValue(calendar.get(Calendar.DATE));
			}else{
				mDayPicker.setMinValue(1);
			} 
		}else{
			mMonthPicker.setMinValue(1);
			mDayPicker.setMinValue(1);
		}
		mMonthPicker.setMaxValue(12);
		mMonthPicker.setValue(month);
		// The day maximum is the length of the shown month. The month is 1-based here while
		// Calendar is 0-based, hence month - 1; for example month 2 in a leap year gives 29.
		mDayPicker.setMaxValue(new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DATE));
		mDayPicker.setValue(day);
		System.out.println(year+"sss"+month+"sss"+day);
		// Each year change recomputes the month and day bounds so that no date earlier than today
		// can be picked.
		mYearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				Calendar calendar = new GregorianCalendar();
				if(picker.getValue() == calendar.get(Calendar.YEAR)){
					mMonthPicker.setMinValue(calendar.get(Calendar.MONTH)+1);
					mMonthPicker.setMaxValue(12);
					if(mMonthPicker.getValue() == calendar.get(Calendar.MONTH)+1){
						mDayPicker.setMinValue(calendar.get(Calendar.DATE));
						mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DATE));
					}else{
						mDayPicker.setMinValue(1);
						// The day is set to 1 before the month, so that on the 31st a switch to a
						// shorter month cannot roll over into the following month and report that
						// month's length instead.
						calendar.set(Calendar.DATE, 1);
						calendar.set(Calendar.MONTH, mMonthPicker.getValue()-1);
						mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DATE));
					}
				}else{
					mMonthPicker.setMinValue(1);
					mMonthPicker.setMaxValue(12);
					mDayPicker.setMinValue(1);
					calendar.set(Calendar.DATE, 1);
					calendar.set(Calendar.YEAR, picker.getValue());
					calendar.set(Calendar.MONTH, mMonthPicker.getValue()-1);
					mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DATE));
				}
			}
		});	
		// Month changes apply the same bounds rule. Today is the minimum day only in the current
		// year and month.
		mMonthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				Calendar calendar = new GregorianCalendar();
				if(picker.getValue() == calendar.get(Calendar.MONTH)+1 && mYearPicker.getValue() == calendar.get(Calendar.YEAR)){
					mDayPicker.setMinValue(calendar.get(Calendar.DATE));
					mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DATE));
				}else{
					mDayPicker.setMinValue(1);
					calendar.set(Calendar.DATE, 1);
					calendar.set(Calendar.YEAR, mYearPicker.getValue());
					calendar.set(Calendar.MONTH, picker.getValue()-1);
					mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DATE));
				}	
			}
		});
		//设置numberPicker为不可编辑(避免软键盘输入)
		View text = mYearPicker.getChildAt(0);
		text.setFocusableInTouchMode(false);
		View text1  = mMonthPicker.getChildAt(0);
		text1.setFocusableInTouchMode(false);
		View text2 = mDayPicker.getChildAt(0);
		text2.setFocusableInTouchMode(false);
		
		AlertDialog mAlertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.select_date_tip)
		.setView(v).setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen parts are stored so the next dialog opens on them. The save button is
				// shown even when the same date is picked again.
				year = mYearPicker.getValue();
				month = mMonthPicker.getValue();
				day = mDayPicker.getValue();
				Calendar calendar = new GregorianCalendar();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month-1);
				calendar.set(Calendar.DATE,day);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				contractDateText.setText(df.format(calendar.getTime()));
				showSaveButton();
			}
		}) .create();
		mAlertDialog.show();
	}
	/**
	 * @return 获取房屋请求的URL
	 */
	private String getHouseDetailsUrl() {
		// The URL also serves as the cache key in loadData and HouseDetailListener, so its exact
		// form must stay the same on both sides.
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/House").
		append("/selectHouseDetail?");
		url.append("house_id="+house_id);   
		return url.toString();
	}
	/**
	 * @功能 初始化房屋信息的请求
	 */
	private void initHouseDetailRequest() {
		// A new HttpRequest is created for each load, tagged with TAG so that onDestroy can cancel
		// it.
		houseDetailRequest = new HttpRequest(getApplicationContext());
		houseDetailRequest.setRequest(Method.GET,getHouseDetailsUrl(),null,houseDetailListener,this,TAG);
		houseDetailRequest.addToRequestQueue();
	}
	/**
	 * The picker opens on the current rentDay. Confirming updates rentDay and its label, but the
	 * save button appears only if the value actually changed.
	 */
	private void showSelectDay(Activity a) {
		mPicker = new NumberPicker(a);
		mPicker.setMinValue(minRentDay);
		mPicker.setMaxValue(maxRentDay);
		mPicker.setValue(rentDay);
		// The picker's first child is taken as its input field. Disabling focus in touch mode
		// keeps the keyboard from opening.
		EditText text = (EditText)mPicker.getChildAt(0);
		text.setFocusableInTouchMode(false);
		AlertDialog mAlertDialog = new AlertDialog.Builder(a)
		.setTitle(R.string.select_rent_day)
		.setView(mPicker).setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(rentDay != mPicker.getValue()){
					showSaveButton();
				}
				rentDay = mPicker.getValue();
				rentDayText.setText(new StringBuilder().append(rentDay).append("号"));
				
			}
		}) .create();
		mAlertDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  //接受结果的回调函数 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10 && resultCode == RESULT_OK) {   //RESULT_OK = -1
			houseStyle = data.getExtras().getString("houseStyleString");
			// A different code from HouseStyleActivity counts as an edit. The display text is
			// taken from the returned "houseStyleString".
			if(houseStyleCode != data.getExtras().getInt("houseStyle")){
				showSaveButton();
			}
			houseStyleCode = data.getExtras().getInt("houseStyle");
			houseStyleText.setText(houseStyle);
		}
		// A result with request code 100 and result code 101 reloads the house details from the
		// server.
		if(requestCode == 100 && resultCode == 101){
			if (NetWorkUtils.isNetworkConnected(this)) {
				initHouseDetailRequest();
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * The save button and noEditLayout take turns being visible. editFlag records which one is
	 * showing.
	 */
	private void showSaveButton(){
		editFlag = true;
		noEditLayout.setVisibility(View.GONE);
		saveBtn.setVisibility(View.VISIBLE);
	}
	private void hideSaveButton(){
		editFlag = false;
		noEditLayout.setVisibility(View.VISIBLE);
		saveBtn.setVisibility(View.GONE);
	}
	
	
	/**
	 * An unknown code leaves the text unchanged. houseStyle then copies whatever text is shown.
	 */
	private void setHouseStyleText(int type){
		switch (type) {
		case TYPE_STORE:
			houseStyleText.setText(R.string.type_store);
			break;
		case TYPE_ONLY_ROOM:
			houseStyleText.setText(R.string.type_only_room);
			break;
		case TYPE_ROOM1_HALL1:
			houseStyleText.setText(R.string.type_room1_hall1);
			break;
		case TYPE_ROOM2_HALL1:
			houseStyleText.setText(R.string.type_room2_hall1);
			break;
		case TYPE_ROOM2_HALL2:
			houseStyleText.setText(R.string.type_room2_hall2);
			break;
		case TYPE_ROOM3_HALL1:
			houseStyleText.setText(R.string.type_room3_hall1);
			break;
		case TYPE_ROOM3_HALL2:
			houseStyleText.setText(R.string.type_room3_hall2);
			break;
		case TYPE_ROOM4_HALL1:
			houseStyleText.setText(R.string.type_room4_hall1);
			break;
		case TYPE_ROOM4_HALL2:
			houseStyleText.setText(R.string.type_room4_hall2);
			break;
		case TYPE_OTHER:
			houseStyleText.setText(R.string.type_other);
			break;
		default:
			break;
		}
		houseStyle = houseStyleText.getText().toString();
	}
	
	/**
	 * 请求 最后一次结算金额的处理结果  RentDetail/addFinalRentDetail
	 */
	private void finalRentDetailRequest(Map<String, String> map) {
		finalRentDetailRequest = new HttpRequest(getApplicationContext());
		finalRentDetailRequest.setRequest(Method.POST, getFinalRentDetailUrl(), map,finalRentDetailListener, this,TAG);
		finalRentDetailRequest.addToRequestQueue();
		
	}
	/** 获取最后一次结算请求的url
	 */
	private String getFinalRentDetailUrl(){
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/RentDetail").
		append("/addFinalRentDetail?");
		return url.toString();
	}
	
	/**  
	 * 发送修改请求
	 */
	private void sendEditNetWorkRequest(Map<String, String> map) {
		editHouseRequest = new HttpRequest(getApplicationContext());
		editHouseRequest.setRequest(Method.POST, getEditUrl(), map,editHouseListener, this,TAG);
		editHouseRequest.addToRequestQueue();
	}

	private String getEditUrl() {
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/House").
		append("/editHouse?");
		return url.toString();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN&&editFlag){
			hideSaveButton();
			try {
				updateHouseDetail(new JSONObject(house_all));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			flag = true;
		}else{
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
	
	/**
	 * 修改响应
	 */
	private class EditHouseListener implements Response.Listener<String>{
		@Override
		public void onResponse(String response) {
				try {
					JSONObject data = new JSONObject(response);
					int code = data.optInt("retCode");
					if(code == 0){
						Toast.makeText(RentalHouseActivity.this,"修改信息成功", Toast.LENGTH_SHORT).show();
						hideSaveButton();
					}else{
						Toast.makeText(RentalHouseActivity.this,"修改信息失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					AppLog.e(TAG, e.toString());
					e.printStackTrace();
				}finally{
					if(loading!=null){
						loading.dismiss();
					}
				}
		}
	}
	
	/**
	 * 房屋信息请求 回调函数
	 */
	private class HouseDetailListener implements Response.Listener<String>{
		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				System.out.println("jiesouxxxxx"+json.toString());
				int code = json.optInt("retCode");
				if (code == 0) {
					manager.insertData(response, getHouseDetailsUrl());
					house_all = response;
					updateHouseDetail(json);
				} else {
					Toast.makeText(RentalHouseActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				AppLog.e(TAG, e.toString());
			}finally{
				if(loading!=null){
					loading.dismiss();
				}
			}
		}
	}
	
	/**
	 * 最后一次结算的监听
	 */
	private class FinalRentDetailListener implements Response.Listener<String>{
		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				int code = json.optInt("retCode");
				if (code == 0) {
					finish();
					Toast.makeText(RentalHouseActivity.this, "已成功清空出租信息", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(RentalHouseActivity.this, "清空失败，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				AppLog.e(TAG, e.toString());
				e.printStackTrace();
			}finally{
				if(loading!=null){
					loading.dismiss();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if(houseDetailRequest!=null){
			houseDetailRequest.cancelPendingRequests(TAG);
		}
		if(loading!=null){
			loading.dismiss();
		}
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		//友盟
	    MobclickAgent.onPageStart("房屋信息页面"); 	//统计页面
	    MobclickAgent.onResume(this);          //统计时长
	}
	@Override   
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("房屋信息页面"); 
	    MobclickAgent.onPause(this);
	}
}
