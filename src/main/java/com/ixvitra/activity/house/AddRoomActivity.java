/*
 * Builds a batch of room numbers for one building and posts them to the server's addHouse endpoint
 * through a Volley request. Typed numbers are checked, then shown as cards in a preview table, up
 * to 10 of them with five to a row. Card view ids equal their index in num_list and row ids are
 * 100 plus the row index, so adding and removing cards depends on both lists staying in step. The
 * room type comes from the launching intent's "style" code or from HouseStyleActivity's result. On
 * success the server's reply closes the screen with result code 3.
 */
package com.ixvitra.activity.house;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.fragment.HouseFragment;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加房间页面。
 * 
 */
public class AddRoomActivity extends BaseActivity implements Response.ErrorListener,Response.Listener<String>{
    private final static String PARAMS_BUILDING_ID = "building_id";
    private final static String PARAMS_NAME_STRING = "name_string";
    private final static String PARAMS_TYPE = "type";
    private final static String TAG = AddRoomActivity.class.getSimpleName();

	/**
	 * Card layout widths in pixels: pWidth is 55dp, dWidth is one eighth of the width left after
	 * five cards, and lWidth is two gaps. For example, 1080px at density 3 gives pWidth 165,
	 * dWidth 31 and lWidth 62.
	 */
	private int lWidth, pWidth, dWidth,mWidth;
	private final int MAX_ROOM_NUM = 10;
	private TextView mTextViewLeft,mTextViewTitle;
	private int building_id;

	// 已添加的房间号列表，下标与房间号控件的ID对应
	private ArrayList num_list;

	// 显示预览的table
	private TableLayout table;
	
	private EditText room_number;
	private TextView style_text;
	private RelativeLayout layout_room_style;

	// 添加、提交按钮
	private Button room_add, room_button;
	
	private HttpRequest httpRequest;
	
	private ProgressDialog loading;
	
	/**设备像素密度**/
	float density;

	private String style[] = { "店铺", "单房", "一房一厅", "二房一厅", "二房二厅",
			"三房一厅", "三房二厅", "四房二厅", "其他" };
	
	/**
	 * mType starts null, and the submit branch refuses to send until a type has been set from the
	 * intent or from the style picker.
	 */
	public AddRoomActivity() {
		mType = null;
		mNameString = null;
	}
	
	/**
	 * The parameters are read when the request is built, so mNameString must be filled before this
	 * is called. Tagging the request with TAG lets onDestroy cancel it.
	 */
	private void initNetWorkRequest(){
		httpRequest = new HttpRequest(getApplicationContext());
		httpRequest.setRequest(Request.Method.POST, getUrl(), getRequestParam(), this, this , TAG );
		httpRequest.addToRequestQueue();
	}
	
	
	
	private Map<String,String> getRequestParam(){
		Map<String,String> paramsMap = new HashMap<String, String>();
		// If mType were still null it would be sent as the text "null", but the submit branch
		// rejects that case first.
		paramsMap.put(PARAMS_BUILDING_ID, building_id+"");
		paramsMap.put(PARAMS_NAME_STRING, mNameString);
		paramsMap.put(PARAMS_TYPE, mType+"");
		
		return paramsMap;
	}

	private String getUrl() {
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/House").append("/addHouse?");
		return url.toString();
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.add_room);
		initTitleBar();

		// Integer.parseInt throws NumberFormatException if the "building_id" extra is missing or
		// is not numeric.
		building_id = Integer.parseInt(getIntent().getStringExtra("building_id"));

		style_text = (TextView) findViewById(R.id.room_style);
		String style_temp = "";
		// Each two-digit style code picks a label and a type code, and the two don't always share
		// an index: 32 shows style[7] but sends "8". A code not listed leaves the label empty and
		// mType null.
		switch (getIntent().getIntExtra("style", 0)) {
		case 11:
			style_temp = style[0];
			mType = "0";
			break;
		case 12:
			style_temp = style[1];
			mType = "1";
			break;
		case 13:
			style_temp = style[2];
			mType = "2";
			break;
		case 21:
			style_temp = style[3];
			mType = "3";
			break;
		case 22:
			style_temp = style[4];
			mType = "4";
			break;
		case 23:
			style_temp = style[5];
			mType = "5";
			break;
		case 31:
			style_temp = style[6];
			mType = "6";
			break;
		case 32:
			style_temp = style[7];
			mType = "8";
			break;
		case 33:
			style_temp = style[8];
			mType = "9";
			break;
		}
		style_text.setText(style_temp);

		room_number = (EditText) findViewById(R.id.room_number);
		
		room_add = (Button) findViewById(R.id.room_add);

		layout_room_style = (RelativeLayout) findViewById(R.id.layout_room_style);
		room_button = (Button) findViewById(R.id.room_button);

		table = (TableLayout) findViewById(R.id.add_room_table);

		room_add.setOnClickListener(this);

		layout_room_style.setOnClickListener(this);
		room_button.setOnClickListener(this);

		num_list = new ArrayList();

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mWidth = metric.widthPixels; // 屏幕宽度（像素）
	    density = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）

		pWidth = (int) (55 * density); // card宽度
		dWidth = (int) ((mWidth - 5 * pWidth) * 1.0 / 8.0);
		lWidth = 2 * dWidth;
	}

	/**
	 * @param v : 事件源
	 */
	@SuppressLint("NewApi") @Override
	protected void widgetClick(View v) {

		switch (v.getId()) {
		case R.id.room_add:

			// trim() never returns null, so the test comes down to a trimmed length of at least 3
			// characters.
			if (room_number.getText().toString().trim() != null
					&& !room_number.getText().toString().trim().equals("")
					&& room_number.getText().toString().trim().length() >= 3) {

				// Once 10 cards are shown, no further room can be added until one is removed.
				if (num_list.size() == MAX_ROOM_NUM) {
					Toast.makeText(this, "最多只能一次性添加10个房间", Toast.LENGTH_SHORT)
							.show();
					break;

				}

				String house_num = room_number.getText().toString();
				String house_num_first = house_num.substring(0, 1);
				// 首位添0给出警告
				if (!house_num_first.equals("0")) {

					if (!houseIsExist(room_number.getText().toString())) {
						// 判断房间号是否存在,不存在的话就添加这个房间到预览列表
						addNumList(house_num);
						// Clearing the field after each add keeps the submit branch from sending
						// the same text again on its own.
						room_number.setText("");
						break;
					}
					Toast.makeText(this, "房间号已存在，换个房间号吧", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(this, "房间号首位不能为0，请重新输入",
							Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(this, "请输入3位或4位的房间号", Toast.LENGTH_SHORT)
						.show();
			}

			break;
		case R.id.layout_room_style:
			// 跳转到选择户型页面，并等待返回
			Intent houseStyleIntent = new Intent(this, HouseStyleActivity.class);
			houseStyleIntent.putExtra("editHouseStyle", true);
			houseStyleIntent.putExtra("sourceActivity", "AddRoomActivity");
			startActivityForResult(houseStyleIntent, 10);

			break;
		case R.id.room_button:
			// Submitting needs a type, plus either at least one previewed card or at least 3
			// characters typed in the field.
			if (mType == null || (num_list.size() == 0 && room_number.getText().toString().length() < 3)) {
				Toast.makeText(this, "请输入3位或4位的房间号", Toast.LENGTH_SHORT)
						.show();

				break;
			}

			// When cards exist, only they are sent and the text in the field is ignored. Each
			// number is followed by '@', so [101, 102] becomes "101@102@".
			if (num_list.size() != 0) {
				mNameString = "";
				for (int i = 0; i < num_list.size(); i++) {

					mNameString = mNameString + num_list.get(i) + "@";
				}
				
				//这里添加调用请求方法
				if (NetWorkUtils.isNetworkConnected(AddRoomActivity.this))
				{
					initNetWorkRequest();
					loading = ProgressDialog.show(this, null,
							"正在添加...");
			        loading.setCancelable(true);
				} else
				{
					Toast.makeText(AddRoomActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
				}
				
			} else {

				// With no cards, the field's text is checked like an add and sent alone, so "305"
				// becomes "305@".
				String temp = room_number.getText().toString();
				String temp_first = temp.substring(0, 1);
				if (!temp_first.equals("0")) {

					// 添加房间号前判断房间号是否存在
					if (!houseIsExist(temp)) {
						 mNameString = temp + "@";
						 if (NetWorkUtils.isNetworkConnected(AddRoomActivity.this))
						{
							 initNetWorkRequest();
							 loading = ProgressDialog.show(this, null,
										"正在添加...");
						} else
						{
							Toast.makeText(AddRoomActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
						}
					
					} else {
						Toast.makeText(this, "房间号已存在，换个房间号吧",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "房间号首位不能为0，请重新输入",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.tv_title_left:
			finish();
			break;
		// 通过ID在WIDGET中找到房间号card，进行删除和更新
		default:
			// Any other click comes from a card, whose id is its list index. The last card and its
			// spacer are removed from the last row. The clicked entry is then dropped from the
			// list and the following cards are relabelled to shift the numbers down. For example,
			// with [101,102,103] and a click on id 0, view 2 is removed, the list becomes
			// [102,103], and views 0 and 1 are relabelled.
			TableRow temp = (TableRow) this
					.findViewById(((num_list.size() - 1) / 5 + 100));

			// 删除
			temp.removeViewAt(temp.getChildCount() - 1);
			temp.removeView(this.findViewById(num_list.size() - 1));

			// getId() is an int, so this calls remove(int index), not remove(Object).
			num_list.remove(v.getId());

			// 替换
			for (int i = v.getId(); i < num_list.size(); i++) {
				TextView tv = (TextView) this.findViewById(i);
				tv.setText(num_list.get(i) + "");
			}

			// A size that is a multiple of 5 means the last row now holds only its left spacer, so
			// the row is dropped. Going from 6 items to 5 removes row 101.
			if (num_list.size() % 5 == 0) {
				table.removeView(temp);
			}
			break;
		}
	}

	@Override
	protected void loadData() {
		
	}

    private void initTitleBar() {
        mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
        mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
        
        mTextViewLeft.setVisibility(View.VISIBLE);
        mTextViewLeft.setOnClickListener(this);
        
        mTextViewLeft.setText(R.string.cancel);
        mTextViewTitle.setText(R.string.add_house);
        mTextViewTitle.setVisibility(View.VISIBLE);

    }


	/**
	 * Checks the pending cards first, then HouseFragment.rentsArrayList by each entry's "name". A
	 * JSONException leaves tempName null, which never equals num.
	 */
	private boolean houseIsExist(String num) {
		// 检查要添加的房号是否已存在
		for (int i = 0; i < num_list.size(); i++) {
			if (num.equals(num_list.get(i))) {
				return true;
			}
		}

		for (int i = 0; i < HouseFragment.rentsArrayList.size(); i++) {
			String tempName = null;
			try {
				tempName = HouseFragment.rentsArrayList.get(i).getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (num.equals(tempName)) {
				return true;
			}
		}
		return false;
	}

	private void addNumList(String num) {

		num_list.add(num);

		// 往table里面添加房间号之前，先添加对应的行
		if ((num_list.size() - 1) % 5 == 0) {
			TableRow new_row = new TableRow(this);
			// 每一行的ID，从100开始
			new_row.setId(num_list.size() / 5 + 100);
			table.addView(new_row);

			// 填充行首的宽度
			TextView left_space = new TextView(this);
			left_space.setWidth(lWidth);
			new_row.addView(left_space);
		}

		TextView board = new TextView(this);
		board.setBackgroundResource(R.drawable.add_house_bg);
		board.setText(num);
		board.setTextColor(getResources().getColor(R.color.red));
		board.setWidth(pWidth);
		// The card is six sevenths as tall as it is wide. The text size is a quarter of the inner
		// width, divided by density because setTextSize(float) takes sp.
		board.setHeight(pWidth * 6 / 7);
	
		board.setTextSize((float) ((pWidth - 12) * 1.0 / 4.0 / density));
		board.setGravity(Gravity.CENTER_HORIZONTAL);
		// 房间号控件的ID，从0开始，方便与list中下标对应
		board.setId(num_list.size() - 1);
		board.setClickable(true);
		board.setOnClickListener(this);

		// 往行里面加房间号
		TableRow temp = (TableRow) this.findViewById((num_list.size() - 1) / 5
				+ 100);
		temp.addView(board);

		// 在每格后面添加空格
		TextView right_space = new TextView(this);
		right_space.setWidth(dWidth);
		temp.addView(right_space);
	}

	@SuppressLint("NewApi") @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10:
			if (resultCode == RESULT_OK) {
				// Request 10 is the style picker. Its label is shown and its integer code replaces
				// mType.
				String houseStyle = data.getExtras().getString(
						"houseStyleString");
				int houseStyleCode = data.getExtras().getInt("houseStyle");
				style_text.setText(houseStyle);
				mType = "" + houseStyleCode;
			}
		}
	}
	private String mType;
	private String mNameString ;
	@Override
	public void onResponse(String response) {
		//判断成功后返回到楼层页面，通知更新房间列表
		try {
			JSONObject jsonObject = new JSONObject(response);
			String retCode = jsonObject.getString("retCode");
			if(retCode.equals("0")){
				// Result code 3 tells the caller that rooms were added. HouseFloorListActivity
				// closes itself on this code.
				setResult(3,new Intent());
				finish();
				
                if (loading != null) {
                    loading.dismiss();
                }
				
				
				Toast.makeText(AddRoomActivity.this, "添加房间成功", Toast.LENGTH_SHORT).show();
			}else{
                if (loading != null) {
                    loading.dismiss();
                }
				Toast.makeText(AddRoomActivity.this, "添加房间失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (loading != null) {
				loading.dismiss();
			}
			Toast.makeText(AddRoomActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		if (loading != null) {
			loading.dismiss();
		}
		Toast.makeText(AddRoomActivity.this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		// Cancelling by TAG keeps a late reply from calling back into a destroyed activity.
		if(httpRequest != null){
			httpRequest.cancelPendingRequests(TAG);
		}
		
		super.onDestroy();
	}
	@Override
	public void onResume() {
	    super.onResume();
	    // Page tracking starts here and ends with the matching call in onPause.
	    MobclickAgent.onPageStart("添加单位页面");
	    MobclickAgent.onResume(this);
	}
	 @Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("添加单位页面");
	    MobclickAgent.onPause(this);
	}
	
}
