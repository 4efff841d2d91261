/*
 * Runs the check-out settlement screen for one rented house. It loads the house's pending charges
 * from the server, lets the user record final water and electricity meter readings on an on-screen
 * keypad, and keeps a running total as the cost fields change. It then submits either an itemised
 * check-out or a zero-cost direct check-out. The house id parsed from the intent's house JSON goes
 * into every request. Each request method pairs a URL builder with one of four reusable listeners,
 * whose responses write the shared cost fields, refresh the views and dismiss the one shared
 * progress dialog.
 */
package com.ixvitra.activity.house;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.ixvitra.activity.waterelectric.WaterElectricReadActivity;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.AppManager;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.ixvitra.view.InputNumberView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退房结算页面，填写各项费用后退房
 */
public class RentSettlementActivity extends BaseActivity implements Response.ErrorListener{
 
	/**
	 * Used as the log tag and as the request tag passed to every HttpRequest built here.
	 */
	private static final String TAG = RentSettlementActivity.class.getSimpleName();
	/**
	 * Each listener is created once and reused for every request of its kind, so per-request state
	 * it holds (resultCode, type) is whatever was set last.
	 */
	private SettlementListener settlementListener=new SettlementListener();
	private FinalRentDetailListener finalRentDetailListener=new FinalRentDetailListener();
	private InputCostListener inputCostListener=new InputCostListener();
	private CheckOutListener checkOutListener=new CheckOutListener();
	/**
	 * Each of these is replaced by a fresh HttpRequest every time its request is sent.
	 */
	private HttpRequest settlementRequest,finalRentDetailRequest,inputCostRequest,checkOutRequest;
	/**
	 * house_info is the raw house JSON from the intent; houseStyle is forwarded unchanged to the
	 * result screen.
	 */
	private String house_info,houseStyle;
	/**
	 * Both come from house_info in initWidget and stay null if that JSON fails to parse; room_num
	 * becomes the title and is passed on to later screens.
	 */
	private String house_id,room_num;
	
	/**
	 * Show the water and electricity costs returned by the server, not values typed by the user.
	 */
	private TextView eleMeterText,waterMeterText;
	/**
	 * Show a final reading only after the server has accepted it.
	 */
	private TextView eleMantissaText,waterMantissaText;
	private EditText otherCostText;
	private LinearLayout eleMantissaLayout,waterMantissaLayout;
	
	private TextView totalCostText;
	private LinearLayout gasLayout,broadbandLayout,managementLayout;
	private EditText gasText,broadbandText,managementText;
	private TextView depositText;
	
	/**
	 * Keypad for meter readings: shown by tapping a mantissa row, hidden by back, by tapping other
	 * cost or by a successful submit.
	 */
	private InputNumberView inputNumberView;
	private Button inputConfirmBtn;
	/**
	 * Set when a mantissa row is tapped, then read again by the confirm button and by
	 * InputCostListener to decide which meter the keypad value belongs to.
	 */
	private int inputCostType;//0，水费，1，电费
	
	/**
	 * One dialog is shared by all requests; each new request overwrites this reference, and every
	 * listener and the error handler dismiss whichever one is current.
	 */
	private ProgressDialog loading;
	/**
	 * Previous meter readings from the latest settlement response; a new reading is sent as typed
	 * only if it is strictly greater.
	 */
	private double lastWater,lastEle;
	
	private TextView mTextViewLeft, mTextViewTitle;

	
	/**
	 * Shows cancel on the left and the room name as the title; it needs room_num already parsed,
	 * which is why initWidget parses house_info before calling it.
	 */
	private void initTitleBar() {
		
		
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		String left = getResources().getString(R.string.cancel);
		
		if (mTextViewLeft != null) {
			mTextViewLeft.setText(left);
			mTextViewLeft.setVisibility(View.VISIBLE);
			mTextViewLeft.setOnClickListener(this);
		}
		if (!TextUtils.isEmpty(room_num)
				&& mTextViewTitle != null) {
			mTextViewTitle.setText(room_num);
			mTextViewTitle.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initWidget() {
		
		// Assumes the starting intent carries extras; the house JSON must be present for house_id
		// and room_num to be set.
		house_info=getIntent().getExtras().getString("house_info");
		
		houseStyle=getIntent().getExtras().getString("houseStyle");
		
        try { 
			 JSONObject json_house=new JSONObject(house_info);
		       
		        house_id=json_house.optString("id");
		       
		        room_num=json_house.optString("name");
		        
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		
		// The layout is set only after parsing, so initTitleBar can use room_num.
		setContentView(R.layout.new_rent_settlement);
		initTitleBar();
		
		Button sureBtn=(Button)findViewById(R.id.btn_stop);
		Button cleanBtn=(Button)findViewById(R.id.btn_clean_info);
		
		eleMantissaLayout=(LinearLayout)findViewById(R.id.ele_mantissa_layout);
		waterMantissaLayout=(LinearLayout)findViewById(R.id.water_mantissa_layout);
		
		eleMeterText=(TextView)findViewById(R.id.ele_cost);
		waterMeterText=(TextView)findViewById(R.id.water_cost);
		waterMantissaText=(TextView)findViewById(R.id.water_mantissa_text);
		eleMantissaText=(TextView)findViewById(R.id.ele_mantissa_text);
		otherCostText=(EditText)findViewById(R.id.other_cost);
		totalCostText=(TextView)findViewById(R.id.total_cost);
		
		
		// The numbers are view codes matched against MyTextWatcher's constants; every code ends by
		// recomputing the same total.
		eleMeterText.addTextChangedListener(new MyTextWatcher(1));
		waterMeterText.addTextChangedListener(new MyTextWatcher(2));
		otherCostText.addTextChangedListener(new MyTextWatcher(3));
	
		
		otherCostText.setOnClickListener(this);
		eleMantissaLayout.setOnClickListener(this);
		waterMantissaLayout.setOnClickListener(this);
		
		sureBtn.setOnClickListener(this);
		cleanBtn.setOnClickListener(this);
		
		// The keypad is initialised once here, before any click can show it.
		inputNumberView=(InputNumberView)findViewById(R.id.input_number_view_water);
		inputNumberView.init();
		inputConfirmBtn=(Button)findViewById(R.id.water_read_confirm);
		inputConfirmBtn.setOnClickListener(this);
		
		
		gasLayout=(LinearLayout)findViewById(R.id.gas_layout);
		managementLayout=(LinearLayout)findViewById(R.id.management_layout);
		broadbandLayout=(LinearLayout)findViewById(R.id.broadband_layout);
		
		gasText=(EditText)findViewById(R.id.gas_cost);
		managementText=(EditText)findViewById(R.id.management_cost);
		broadbandText=(EditText)findViewById(R.id.broadband_cost);
		depositText=(TextView)findViewById(R.id.deposit_cost);
		
		gasText.addTextChangedListener(new MyTextWatcher(4));
		managementText.addTextChangedListener(new MyTextWatcher(5));
		broadbandText.addTextChangedListener(new MyTextWatcher(6));
		// A watcher on the deposit text lets updateView's write of the negated deposit flow into
		// the total.
		depositText.addTextChangedListener(new MyTextWatcher(7));
		
	}

	@Override
	protected void widgetClick(View v) {
		// Routes every click registered with this activity; any id not listed falls to default and
		// hides the keypad.
		switch (v.getId()) {
			case R.id.tv_title_left:
				finish();
				break;
			case R.id.water_read_confirm:{
				// An empty keypad shows the water or electricity prompt, chosen by inputCostType,
				// and sends nothing.
				if(TextUtils.isEmpty(inputNumberView.getText())){
					if(inputCostType==0){
						Toast.makeText(RentSettlementActivity.this, "请输入水表读数", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(RentSettlementActivity.this, "请输入电表读数", Toast.LENGTH_SHORT).show();
					}
					return;
				}
				// Example: last water reading 120, typed 135, gives cost 135.0 > 120, so "135.0"
				// is sent; typing 120 or 115 opens the confirmation dialog instead.
				double cost=Double.valueOf(inputNumberView.getText());
				if(inputCostType==0){
					if(cost>lastWater){
						if(NetWorkUtils.isNetworkConnected(RentSettlementActivity.this)){
							loading=ProgressDialog.show(this, null, "正在录入水表尾数");
							loading.setCanceledOnTouchOutside(true);
							Map<String,String> map=new HashMap<String,String>();
							map.put("house_id", house_id);
							// type：0水费，1电费
							map.put("type", "0");
							map.put("water_reading", cost+"");
							inputCostRequest(map);
						}else{
							Toast.makeText(RentSettlementActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
						}
					}else{
						// Confirming this dialog replaces the typed value with the last reading,
						// so the meter can never be recorded below its previous value.
						AlertDialog mAlertDialog=new AlertDialog.Builder(this)
						.setTitle("注意").setMessage("本次水表读数小于上次"+lastWater+",确认将会把"+lastWater+"录入。")
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Writing the last reading into the keypad matters because
								// InputCostListener copies the keypad text into the mantissa row
								// on success.
								inputNumberView.setText(lastWater+"");
								
								if(NetWorkUtils.isNetworkConnected(RentSettlementActivity.this)){
									loading=ProgressDialog.show(RentSettlementActivity.this, null, "正在录入水表尾数");
									loading.setCanceledOnTouchOutside(true);
									Map<String,String> map=new HashMap<String,String>();
									map.put("house_id", house_id);
									// type：0水费，1电费
									map.put("type", "0");
									map.put("water_reading", lastWater+"");
									inputCostRequest(map);
								}else{
									Toast.makeText(RentSettlementActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
								}
							}
						}).create();
						mAlertDialog.show();
					}
					
				}else{
					if(cost>lastEle){
						if(NetWorkUtils.isNetworkConnected(RentSettlementActivity.this)){
							loading=ProgressDialog.show(this, null, "正在录入电表尾数");
							loading.setCanceledOnTouchOutside(true);
							Map<String,String> map=new HashMap<String,String>();
							map.put("house_id", house_id);
							// type：0水费，1电费
							map.put("type", "1");
							map.put("electric_reading", cost+"");
							inputCostRequest(map);
						}else{
							Toast.makeText(RentSettlementActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
						}
					}else{
						AlertDialog mAlertDialog=new AlertDialog.Builder(this)
						.setTitle("注意").setMessage("本次电表读数小于上次"+lastEle+",确认将会把"+lastEle+"录入。")
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								inputNumberView.setText(lastEle+"");
								
								if(NetWorkUtils.isNetworkConnected(RentSettlementActivity.this)){
									loading=ProgressDialog.show(RentSettlementActivity.this, null, "正在录入电表尾数");
									loading.setCanceledOnTouchOutside(true);
									Map<String,String> map=new HashMap<String,String>();
									map.put("house_id", house_id);
									// type：0水费，1电费
									map.put("type", "1");
									map.put("electric_reading", lastEle+"");
									inputCostRequest(map);
								}else{
									Toast.makeText(RentSettlementActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
								}
							}
						}).create();
						mAlertDialog.show();
					}
					
				   
				}
				
				break;
			}
			// Hides the soft keyboard so it does not cover the keypad; which meter is being read
			// is remembered in inputCostType.
			case R.id.water_mantissa_layout:{
				InputMethodManager imm = 
						(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
		    			v.getRootView().getWindowToken(), 0);
				inputNumberView.setVisibility(View.VISIBLE);
				inputCostType=0;
				break;
			}
			case R.id.ele_mantissa_layout:{
				InputMethodManager imm = 
						(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
		    			v.getRootView().getWindowToken(), 0);
				inputNumberView.setVisibility(View.VISIBLE);
				inputCostType=1;
				break;
			}
			
			case R.id.other_cost:{
				// Tapping the other-cost field switches input back to the soft keyboard by hiding
				// the keypad.
				if(inputNumberView.getVisibility()!=View.GONE){
					inputNumberView.setVisibility(View.GONE);
				}
				break;
			}
			case R.id.btn_stop:
				String otherCost=otherCostText.getText().toString();
				
				// A lone decimal point counts as no cost, as the total shows it.
				if(otherCost.length()==0 || otherCost.equals(".")){
					otherCost="0";
				}
				// Example: "-5" shows the toast and nothing is sent; "" or "." become "0" above
				// and pass.
				if(Double.valueOf(otherCost)<0){
					Toast.makeText(RentSettlementActivity.this,"其他费用不能小于0", Toast.LENGTH_SHORT).show();
					break;
				}
				
				
				
				if(NetWorkUtils.isNetworkConnected(RentSettlementActivity.this)){
					  
				        Map<String,String> map=new HashMap<String,String>();
				        
				        // Water and electricity costs go as the server's own strings; other cost
				        // is the checked text; the remaining costs come from the fields the
				        // watchers keep.
				        map.put("house_id", house_id);
				        // 租金
				        map.put("rent_cost", "0");
				        // 水费
				        map.put("water_cost",waterCost );
				        // 电费
				        map.put("electric_cost", eleCost);
				        // 其他费用
				         map.put("other_cost",otherCost);
				        // 电视费
				        map.put("tv_cost", gasCost+"");
				        // 管理费
				        map.put("manage_cost", managementCost+"");
				        // 网费
				        map.put("network_cost", broadbandCost+"");
				        // 押金
				        map.put("deposit_cost",-depositCost+"");
				   
				        
				        // updateView stores the deposit negated, so negating it again sends a
				        // positive amount: a server deposit of 500 is held as -500.0 and sent as
				        // "500.0".
				        checkOutRequest(map);
				        loading=ProgressDialog.show(RentSettlementActivity.this, null, "正在生成退房账单...");
				        
					
					}else{
						Toast.makeText(RentSettlementActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
					}
				
				break;
			case R.id.btn_clean_info:{
				// Direct check-out: after confirmation every cost is sent as "0" to the final-rent
				// endpoint, with no settlement screen afterwards.
				AlertDialog mAlertDialog=new AlertDialog.Builder(this)
				.setTitle("注意").setMessage("退房后信息不可以恢复")
				.setNegativeButton("让我想想", null)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(NetWorkUtils.isNetworkConnected(RentSettlementActivity.this)){
							Map<String,String> map=new HashMap<String,String>();
							map.put("house_id", house_id);
							map.put("rent_cost", "0");
							map.put("water_cost", "0");
							map.put("electric_cost", "0");
							map.put("other_cost", "0");
							// Marks the shared listener so the coming response is handled as a
							// direct check-out; the listener resets it to 1 on that response.
							finalRentDetailListener.type=0;
							finalRentDetailRequest(map);
							loading=ProgressDialog.show(RentSettlementActivity.this, null, "正在清空出租信息");
						
							
						}else{
							Toast.makeText(RentSettlementActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
						}
					}
				}).create();
				mAlertDialog.show();
				
				break;
			}
			// Opens the reading screen with request code 0 for water and 1 for electricity;
			// onActivityResult uses these codes, and Integer.valueOf requires house_id to be
			// numeric text.
			case R.id.watermeter_layout:
				Intent intent=new Intent(this, WaterElectricReadActivity.class);
				intent.putExtra("house_name", room_num);
				intent.putExtra("house_id", Integer.valueOf(house_id));
				intent.putExtra("index", 0);
				startActivityForResult(intent, 0);
				break;
			case R.id.elemeter_layout:
				Intent intent1=new Intent(this, WaterElectricReadActivity.class);
				intent1.putExtra("house_name", room_num);
				intent1.putExtra("house_id", Integer.valueOf(house_id));
				intent1.putExtra("index", 1);
				startActivityForResult(intent1, 1);
				break;	
			default:
				if(inputNumberView.getVisibility()!=View.GONE){
					inputNumberView.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	protected void loadData() {
		// Code 13 is the initial full load, the only code for which updateView also fills the
		// management, broadband and tv rows.
		sendSettlementRequest(13);
	}
	
	/**
	 * Posts the map to the final-rent endpoint; FinalRentDetailListener decides from its type what
	 * the response means.
	 */
	private void finalRentDetailRequest(Map<String,String> map){
		finalRentDetailRequest=new HttpRequest(getApplicationContext());
		finalRentDetailRequest.setRequest(Method.POST, getFinalRentDetailUrl(), map, finalRentDetailListener, this, TAG);
		finalRentDetailRequest.addToRequestQueue();
	}
	/**
	 * 获取退房url
	 */
	private String getFinalRentDetailUrl(){
		// The URL ends with "?" and carries no query; the parameters travel in the POST body.
		StringBuilder sb=new StringBuilder();
		sb.append(AppConfig.BASE_URL)
	    .append("/RentDetail")
		.append("/addFinalRentDetail")
		.append("?");
		return sb.toString();
	}
	
	
	//更新水电费各项信息
	private void updateView(int resultCode,JSONObject obj){
		// Prints the whole response to standard output before parsing.
		System.out.println(obj.toString());
		// Every result code refreshes the cost strings, last readings and deposit; the code only
		// decides which views are updated below.
		eleCost=obj.optJSONObject("data").optString("electric_cost");
		waterCost=obj.optJSONObject("data").optString("water_cost");
		lastWater=obj.optJSONObject("data").optDouble("last_water_reading");
		lastEle=obj.optJSONObject("data").optDouble("last_electric_reading");
		// Example: deposit 500 becomes -500.0 and is shown as "-500.0", so it lowers the running
		// total by 500.
		depositCost=obj.optJSONObject("data").optDouble("deposit_cost");
		if(depositCost>0){
			depositCost=-depositCost;
			depositText.setText(depositCost+"");
		}else{
			// A zero, negative or absent deposit (optDouble gives NaN, which fails > 0) leaves
			// depositCost at 0 and the deposit text untouched.
			depositCost=0;
		}
		// 10 refreshes water, 11 electricity, 12 both after a reading screen returned, 13 both
		// plus the extra cost rows on first load.
		if(resultCode==10){
			waterMeterText.setText(waterCost);
		}else if(resultCode==11){
			eleMeterText.setText(eleCost);
		}else if(resultCode==12){
			waterMeterText.setText(waterCost);
			eleMeterText.setText(eleCost);
		}else if(resultCode==13){
			waterMeterText.setText(waterCost);
			eleMeterText.setText(eleCost);
			double mCost=obj.optJSONObject("data").optDouble("manage_cost");
			double nCost=obj.optJSONObject("data").optDouble("network_cost");
			double tCost=obj.optJSONObject("data").optDouble("tv_cost");
			// An absent key gives NaN from optDouble, and NaN fails >= 0, so only rows the server
			// returns a value for are shown and filled.
			if(mCost>=0){
				managementLayout.setVisibility(View.VISIBLE);
				managementCost=mCost;
				// setText fires the management watcher, which reads the same value back into
				// managementCost and refreshes the total.
				managementText.setText(managementCost+"");
			}
			if(nCost>=0){
				broadbandLayout.setVisibility(View.VISIBLE);
				broadbandCost=nCost;
				broadbandText.setText(broadbandCost+"");
			}
			if(tCost>=0){
				gasLayout.setVisibility(View.VISIBLE);
				gasCost=tCost;
				gasText.setText(gasCost+"");
			}
		}
		
	}
	/**
	 * Posts one meter reading; the map's type chooses water ("0") or electricity ("1").
	 */
	private void inputCostRequest(Map<String,String> map){
		inputCostRequest=new HttpRequest(getApplicationContext());
		inputCostRequest.setRequest(Method.POST, getInputCostUrl(), map, inputCostListener, this, TAG);
		inputCostRequest.addToRequestQueue();
	}
	/**
	 * 获取录入水电表读数url
	 */
	private String getInputCostUrl(){
		StringBuilder sb=new StringBuilder();
		sb.append(AppConfig.BASE_URL)
	    .append("/WaterElectricOther")
		.append("/inputWaterElectriccost")
		.append("?");
		return sb.toString();
	}
	/**
	 * 退房请求
	 */
	private void checkOutRequest(Map<String,String> map){
		// Posts the itemised check-out; CheckOutListener opens the result screen on success.
		checkOutRequest=new HttpRequest(getApplicationContext());
		checkOutRequest.setRequest(Method.POST, getCheckOutUrl(), map, checkOutListener, this, TAG);
		checkOutRequest.addToRequestQueue();
	}
	private String getCheckOutUrl(){
		StringBuilder sb=new StringBuilder();
		sb.append(AppConfig.BASE_URL)
	    .append("/RentDetail")
		.append("/addCheckOutRentDetail")
		.append("?");
		return sb.toString();
	}
	/**
	 * The code is stored on the shared listener before queueing, and the response uses whatever
	 * code was stored last.
	 */
	private void settlementRequest(int code){
		settlementRequest=new HttpRequest(getApplicationContext());
		settlementRequest.setRequest(Method.GET, getSettlementUrl(), null, settlementListener, this, TAG);
		settlementListener.resultCode=code;
		settlementRequest.addToRequestQueue();
	}
	/**
	 * 获取租金明细url
	 */
	private String getSettlementUrl(){
		// Unlike the POST endpoints, this GET carries house_id in the query string.
		StringBuilder sb=new StringBuilder();
		sb.append(AppConfig.BASE_URL)
	    .append("/RentDetail")
		.append("/selectRentDetail")
		.append("?")
		.append("house_id=")
		.append(house_id);
		return sb.toString();
	}
	
	/**
	 * Handles a failed network call from any of the four requests: dismisses the current dialog
	 * and shows a generic error.
	 */
	@Override
    public void onErrorResponse(VolleyError volleyError) {
        if (loading != null) {
            loading.dismiss();
        }
        Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * 加载租金明细
	 */
	private void sendSettlementRequest(int resultCode){
		// The loading dialog is created only when a request is actually queued.
		if (NetWorkUtils.isNetworkConnected(this)) {
        	settlementRequest(resultCode);
	        loading = ProgressDialog.show(this, null, "正在加载...");
	    } else {
	        Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
	    }
		
	}
	/**
	 * Request code 0 (water) accepts results 10 or 12, request code 1 (electricity) accepts 11 or
	 * 12; any other result triggers no reload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==0){
			if(resultCode==10){
				sendSettlementRequest(10);
			}else if(resultCode==12){
				sendSettlementRequest(12);
			}
		}else if(requestCode==1){
			if(resultCode==11){
				sendSettlementRequest(11);
			}else if(resultCode==12){
				sendSettlementRequest(12);
			}
		}
	}
	/**
	 * Applies a settlement response to the screen through updateView, using the result code stored
	 * before the request was sent.
	 */
	private class SettlementListener implements Response.Listener<String>{
       
    	private int resultCode;
		@Override
		public void onResponse(String response) {
			try {
				JSONObject obj = new JSONObject(response);
				// A retCode of 0 marks success; a missing retCode also reads as 0 through optInt.
				if (obj.optInt("retCode") == 0) {
					updateView(resultCode,obj);
				} else {
					Toast.makeText(RentSettlementActivity.this, "更新数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
				} 
			} catch (JSONException e) {
				AppLog.e(TAG, e.toString());
				e.printStackTrace();
			} finally {
				// In finally so the dialog closes even when the response is not valid JSON.
				if (loading != null) {
					loading.dismiss();
				}
			}
		}
    	
    }
	/**
	 * Handles a submitted meter reading, then always reloads the settlement so the cost for that
	 * meter reflects it.
	 */
	private class InputCostListener implements Response.Listener<String>{

		@Override
		public void onResponse(String response) {
			try {
				JSONObject obj = new JSONObject(response);
				if (obj.optInt("retCode") == 0) {
					if(inputCostType==0){
						// The keypad still holds the value that was sent, including a last reading
						// written in by the confirmation dialog.
						waterMantissaText.setText(inputNumberView.getText());
					}else{
						eleMantissaText.setText(inputNumberView.getText());
					}
					inputNumberView.cleanText();
					inputNumberView.setVisibility(View.GONE);
				} else {
					Toast.makeText(RentSettlementActivity.this, "录入失败，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}finally{
				if (loading != null) {
					loading.dismiss();
				}
				// The reload runs in finally, so it happens even after a failed or unparsable
				// response; 10 refreshes only the water cost, 11 only electricity.
				if(inputCostType==0){
					sendSettlementRequest(10);
				}else{
					sendSettlementRequest(11);
				}
			}
		}
    }
    
    //退房
    private class CheckOutListener implements Response.Listener<String>{

		@Override
		public void onResponse(String response) {
			// On success, opens the result screen with the start date and total income from the
			// response plus room and style; this activity itself stays open.
			String start_date,total_income;
			try {
				JSONObject obj = new JSONObject(response);
				if (obj.optInt("retCode") == 0) {
					 start_date=obj.optJSONObject("data").optString("start_date");
					 total_income=obj.optJSONObject("data").optString("total_income");
					Intent sIntent=new Intent(RentSettlementActivity.this, StopRentalResultActivity.class);
					sIntent.putExtra("startDate", start_date);
					sIntent.putExtra("totalIncome", total_income);
					sIntent.putExtra("room_num", room_num);
					sIntent.putExtra("houseStyle", houseStyle);
					startActivity(sIntent);
				} else {
					Toast.makeText(RentSettlementActivity.this, "结算失败，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				AppLog.e(TAG, e.toString());
				e.printStackTrace();
			}finally{
				if (loading != null) {
					loading.dismiss();
				}
			}
		}
	   }
    
  //退房
    private class FinalRentDetailListener implements Response.Listener<String>{

    	/**
    	 * 1 means an itemised settlement response, 0 a direct check-out; only the clean-info path
    	 * sets 0.
    	 */
    	private int type=1; 
		@Override
		public void onResponse(String response) {
			String start_date,total_income;
			try {
				JSONObject obj = new JSONObject(response);
				// The type 1 branch mirrors CheckOutListener and opens the same result screen.
				if(type==1){
					if (obj.optInt("retCode") == 0) {
						 start_date=obj.optJSONObject("data").optString("start_date");
						 total_income=obj.optJSONObject("data").optString("total_income");
						Intent sIntent=new Intent(RentSettlementActivity.this, StopRentalResultActivity.class);
						sIntent.putExtra("startDate", start_date);
						sIntent.putExtra("totalIncome", total_income);
						sIntent.putExtra("room_num", room_num);
						sIntent.putExtra("houseStyle", houseStyle);
						startActivity(sIntent);
					} else {
						Toast.makeText(RentSettlementActivity.this, "结算失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				}else if(type==0){
					// Reset before checking retCode, so a later response is treated as itemised
					// whether this one succeeded or not.
					type=1;
					if (obj.optInt("retCode") == 0) {
						Toast.makeText(RentSettlementActivity.this, "直接退房成功", Toast.LENGTH_SHORT).show();
						// A successful direct check-out calls the shared AppManager's
						// finishActivity twice in a row.
						AppManager.getAppManager().finishActivity();
						AppManager.getAppManager().finishActivity();
					}else{
						Toast.makeText(RentSettlementActivity.this, "直接退房失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				AppLog.e(TAG, e.toString());
				e.printStackTrace();
			}finally{
				if (loading != null) {
					loading.dismiss();
				}
			}
		}
    }
    
	/**
	 * Null until the first settlement response; until then the watchers leave them out of the
	 * total instead of parsing them.
	 */
	private String eleCost=null;
	private String waterCost=null;
	/**
	 * Held negative after a load (see updateView) and overwritten with the deposit text whenever
	 * that text changes.
	 */
	private double depositCost = 0;
	private double gasCost=0,broadbandCost=0,managementCost=0;
	/**
	 * total is rebuilt from scratch on every text change rather than adjusted by the difference.
	 */
	private double total=0,otherCost=0,rentCost=0;
	
	 /**
	  * Recomputes the total on every edit of one field, identified by the code given at
	  * construction. Each callback first parses its field into the matching cost field, then sums
	  * every cost field plus the server water and electricity costs into the total text.
	  */
	 private class MyTextWatcher implements TextWatcher {
		 
		 /**
		  * Codes 1 and 2 match WATER and ELE; in afterTextChanged these only recompute the total
		  * from the server costs and never parse the meter text.
		  */
		 private int RENT=0,WATER=1,ELE=2,OTHER=3;
		 private int GAS=4,MANAGE=5,WEB=6,DES=7;
		 private int viewCode;
		    
		    MyTextWatcher(final int code) {
		    	this.viewCode=code;
		    }
		    
		   
		    @Override
		    public void beforeTextChanged(CharSequence s, int start,
		        			                      int count, int after) {
		    	// Text starting with "." counts as 0, so Double.valueOf never sees a lone ".";
		    	// ".5" also counts as 0 here.
		    	if(RENT==this.viewCode){
		    		if(count>0&&s.charAt(0)!='.'){
		    			rentCost = Double.valueOf(s.toString());
		    		}else{
		    			rentCost=0;
		    		}
		    	}else if(OTHER==this.viewCode){
		    		if(count>0&&s.charAt(0)!='.'){
		    			otherCost = Double.valueOf(s.toString());
		    		}else{
		    			otherCost=0;
		    		}
		    	}else if(GAS==this.viewCode){
		    		if(count>0&&s.charAt(0)!='.'){
		    			gasCost =Double.valueOf(s.toString());
		    		}else{
		    			gasCost=0;
		    		}
		    	}else if(MANAGE==this.viewCode){
		    		if(count>0&&s.charAt(0)!='.'){
		    			managementCost =Double.valueOf(s.toString());
		    		}else{
		    			managementCost=0;
		    		}
		    	}else if(WEB==this.viewCode){
		    		if(count>0&&s.charAt(0)!='.'){
		    			broadbandCost = Double.valueOf(s.toString());
		    		}else{
		    			broadbandCost=0;
		    		}
		    	}else if(DES==this.viewCode){
		    		if(count>0&&s.charAt(0)!='.'){
		    			depositCost = Double.valueOf(s.toString());
		    		}else{
		    			depositCost=0;
		    		}
		    	}
		    	// Example: other 20, management 50, deposit -500, water "30", electricity "45"
		    	// gives total -355.0.
		    	total=otherCost+rentCost+gasCost+managementCost+broadbandCost+depositCost;
		    	if(eleCost!=null){
		    		total+=Double.valueOf(eleCost);
		    	}
		    	if(waterCost!=null){
		    		total+=Double.valueOf(waterCost);
		    	}
		    	totalCostText.setText(total+"");
		    }
		   
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	if(RENT==this.viewCode){
		    		// count here is the number of inserted characters, so a pure deletion sets
		    		// this field to 0 until afterTextChanged parses the full text.
		    		if(count>0&&s.charAt(0)!='.'){
		    			rentCost = Double.valueOf(s.toString());
		    		}else{
		    			rentCost=0;
		    		}
		    	}else if(OTHER==this.viewCode){
		    		if(count>0&&s.charAt(0)!='.'){
		    			otherCost = Double.valueOf(s.toString());
		    		}else{
		    			otherCost=0;
		    		}
		    	}else if(GAS==this.viewCode){
		    		if(count>0&&s.charAt(0)!='.'){
		    			gasCost = Double.valueOf(s.toString());
		    		}else{
		    			gasCost=0;
		    		}
		    	}else if(MANAGE==this.viewCode){
		    		if(count>0&&s.charAt(0)!='.'){
		    			managementCost = Double.valueOf(s.toString());
		    		}else{
		    			managementCost=0;
		    		}
		    	}else if(WEB==this.viewCode){
		    		if(count>0&&s.charAt(0)!='.'){
		    			broadbandCost = Double.valueOf(s.toString());
		    		}else{
		    			broadbandCost=0;
		    		}
		    	}else if(DES==this.viewCode){
		    		if(count>0&&s.charAt(0)!='.'){
		    			depositCost = Double.valueOf(s.toString());
		    		}else{
		    			depositCost=0;
		    		}
		    	}
		    	total=otherCost+rentCost+gasCost+managementCost+broadbandCost+depositCost;
		    	if(eleCost!=null){
		    		total+=Double.valueOf(eleCost);
		    	}
		    	if(waterCost!=null){
		    		total+=Double.valueOf(waterCost);
		    	}
		    	totalCostText.setText(total+"");
		    }
		   
		    @Override
		    public void afterTextChanged(Editable s) {
		    	// Once its server cost has arrived, a meter field's change only rebuilds the
		    	// total; if the cost is still null it falls to the branch below, which matches no
		    	// code but still sums.
		    	if(WATER==this.viewCode&&waterCost!=null){
		    		total=rentCost+otherCost+gasCost+managementCost+broadbandCost+depositCost;
		    		total+=Double.valueOf(waterCost);
		    		if(eleCost!=null){
			    		total+=Double.valueOf(eleCost);
			    	}
			    	totalCostText.setText(total+"");
		    	}else if(ELE==this.viewCode&&eleCost!=null){
		    		total=rentCost+otherCost+gasCost+managementCost+broadbandCost+depositCost;
		    		total+=Double.valueOf(eleCost);
		    		if(waterCost!=null){
			    		total+=Double.valueOf(waterCost);
			    	}
			    	totalCostText.setText(total+"");
		    	}else{
		    		
			    	if(RENT==this.viewCode){
			    		// This pass tests the whole text length, so it gives the final value for
			    		// an edit: deleting the last digit of "120" leaves 0 from onTextChanged,
			    		// then 12 here.
			    		if(s.length()>0&&s.charAt(0)!='.'){
			    			rentCost = Double.valueOf(s.toString());
			    		}else{
			    			rentCost=0;
			    		}
			    	}else if(OTHER==this.viewCode){
			    		if(s.length()>0&&s.charAt(0)!='.'){
			    			otherCost = Double.valueOf(s.toString());
			    		}else{
			    			otherCost=0;
			    		}
			    	}else if(GAS==this.viewCode){
			    		if(s.length()>0&&s.charAt(0)!='.'){
			    			gasCost = Double.valueOf(s.toString());
			    		}else{
			    			gasCost=0;
			    		}
			    	}else if(WEB==this.viewCode){
			    		if(s.length()>0&&s.charAt(0)!='.'){
			    			broadbandCost = Double.valueOf(s.toString());
			    		}else{
			    			broadbandCost=0;
			    		}
			    	}else if(DES==this.viewCode){
			    		if(s.length()>0&&s.charAt(0)!='.'){
			    			depositCost = Double.valueOf(s.toString());
			    		}else{
			    			depositCost=0;
			    		}
			    	}else if(MANAGE==this.viewCode){
			    		if(s.length()>0&&s.charAt(0)!='.'){
			    			managementCost = Double.valueOf(s.toString());
			    		}else{
			    			managementCost=0;
			    		}
			    	}
			    	// This sum is the one left on screen after each edit, as afterTextChanged runs
			    	// last.
			    	total=otherCost+rentCost+gasCost+managementCost+broadbandCost+depositCost;
			    	if(eleCost!=null){
			    		total+=Double.valueOf(eleCost);
			    	}
			    	if(waterCost!=null){
			    		total+=Double.valueOf(waterCost);
			    	}
			    	totalCostText.setText(total+"");
		    	}
		    		
		    }
	 }
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
			// Back on key-down closes the visible keypad, clearing its text, or leaves the screen
			// through AppManager when the keypad is hidden; key-up and other keys go to the
			// default handling.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				if(inputNumberView.getVisibility()==View.GONE){
					AppManager.getAppManager().finishActivity();
				}else if(inputNumberView.getVisibility()==View.VISIBLE){
					inputNumberView.cleanText();
					inputNumberView.setVisibility(View.GONE);
				}
				return true;
			}
			return super.dispatchKeyEvent(event);
	}
	@Override
    public void onResume() {
        super.onResume();
        // Page start and end are paired under the same page name in onResume and onPause,
        // alongside the session calls.
        MobclickAgent.onPageStart("退房页面");
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("退房页面");
        MobclickAgent.onPause(this);
    }

}
