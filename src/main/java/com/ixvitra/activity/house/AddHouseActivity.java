/*
 * Lets the user pick free room numbers on one floor of a building and posts them to the server's
 * addHouse endpoint. initWidget builds a grid of number cells, filled by getVisibleNum with
 * numbers not already listed in HouseFragment.rentsArrayList, and addTable appends rows of four.
 * isSelected and numList share one cell index, which is also the cell's view id minus
 * TABLE_BASE_ID. The add button joins the selected numbers with "@" and sends them through
 * HttpRequest, and onResponse or onErrorResponse closes the progress dialog and reports the
 * outcome. Choosing another floor in HouseFloorListActivity clears the grid and builds it again.
 */
package com.ixvitra.activity.house;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.fragment.HouseFragment;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加房间
 * 
 */

public class AddHouseActivity extends BaseActivity implements Response.ErrorListener, Response.Listener<String> {
	/**
	 * The request is queued under this tag, and onDestroy cancels pending requests by the same
	 * tag.
	 */
	private static final String TAG = AddRoomActivity.class.getSimpleName();

	// 添加房间参数
	private static final String PARAMS_NAME_STRING = "name_string";
	private static final String PARAMS_BUILDING_ID = "building_id";
	private static final String PARAMS_TYPE = "type";
	/**
	 * MAX_SIZE caps the grid at 16 cells: 8 at start plus two extra rows of 4. Cell i gets the
	 * view id TABLE_BASE_ID + i.
	 */
	private int MAX_SIZE = 16, TABLE_BASE_ID = 100;
	/**
	 * Holds 1 when cell i is selected and 0 when it is not, indexed like numList.
	 */
	private int[] isSelected = new int[MAX_SIZE];
	private String[] numList = new String[MAX_SIZE];
	/**
	 * tableSize counts the cells built so far. pWidth and pHeight are the cell size in pixels and
	 * lWidth is the gap between cells; initTable computes them and addTable reuses them.
	 */
	private int tableSize, pWidth, pHeight, lWidth;
	private TextView addHouseFloor, mTextViewLeft, mTextViewTitle;
	private RelativeLayout addHouseFloorLayout;
	private LinearLayout addHouseTable;
	private Button addHouseMore, addHouseButton;
	private String buildingId;
	private String mNameString = null;
	// 等待提示
	private ProgressDialog loading;
	private HttpRequest httpRequest;

	// 网络请求
	private void initNetWorkRequest() {
		httpRequest = new HttpRequest(getApplicationContext());
		// A POST with the form fields from getRequestParam; this activity receives both the
		// success and the error callback.
		httpRequest.setRequest(Method.POST, getUrl(), getRequestParam(), this, this, TAG);
		httpRequest.addToRequestQueue();
	}

	// 添加房间params
	private Map<String, String> getRequestParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(PARAMS_BUILDING_ID, buildingId);
		map.put(PARAMS_NAME_STRING, mNameString);
		// The type field is always sent as "-1".
		map.put(PARAMS_TYPE, "-1");
		return map;
	}

	// 添加房间URL
	private String getUrl() {
		StringBuilder url = new StringBuilder();
		return url.append(AppConfig.BASE_URL).append("/House").append("/addHouse?").toString();
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.add_house);
		initTitleBar();
		addHouseFloor = (TextView) findViewById(R.id.add_house_floor);
		addHouseFloorLayout = (RelativeLayout) findViewById(R.id.add_house_floor_layout);
		addHouseTable = (LinearLayout) findViewById(R.id.add_house_table);
		addHouseMore = (Button) findViewById(R.id.add_house_more);
		addHouseButton = (Button) findViewById(R.id.add_house_button);
		// The floor extra defaults to 1 when the caller did not set it.
		addHouseFloor.setText(getIntent().getIntExtra("floor", 1) + "楼");
		initTable(getIntent().getIntExtra("floor", 1));
		addHouseFloorLayout.setOnClickListener(this);
		addHouseMore.setOnClickListener(this);
		addHouseButton.setOnClickListener(this);
		buildingId = getIntent().getStringExtra("building_id");
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.add_house_floor_layout:
			Intent intent = new Intent(AddHouseActivity.this, HouseFloorListActivity.class);
			intent.putExtra("launch_type", 2);
			// onActivityResult checks only the result code, not this request code.
			startActivityForResult(intent, 1);
			break;
		case R.id.add_house_more:
			// The floor is read again from the intent, which onActivityResult overwrites after a
			// floor change.
			addTable(getIntent().getIntExtra("floor", 1));
			// The second extra row brings tableSize to 16, so the button is hidden; clearTable
			// shows it again.
			if (tableSize >= MAX_SIZE)
				addHouseMore.setVisibility(View.GONE);
			break;
		case R.id.add_house_button:
			mNameString = "";
			// Builds a string such as "302@304@", with a trailing "@" after every selected number.
			for (int i = 0; i < MAX_SIZE; i++) {
				if (isSelected[i] == 1)
					mNameString += numList[i] + "@";
			}
			// An empty string means no cell was selected, so nothing is sent.
			if (mNameString.equals("")) {
				Toast.makeText(this, "请至少选中一个房间", Toast.LENGTH_SHORT).show();
				return;
			}

			// 添加单位网络请求
			if (NetWorkUtils.isNetworkConnected(this)) {
				initNetWorkRequest();
				loading = ProgressDialog.show(AddHouseActivity.this, null, "正在添加...");
				loading.setCancelable(true);
			} else {
				Toast.makeText(AddHouseActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.tv_title_left:
			finish();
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

		mTextViewTitle.setText(R.string.add_unit);
		mTextViewTitle.setVisibility(View.VISIBLE);

	}

	private void initTable(final int floor) {
		// 生成初始表格
		String[] str = getVisibleNum(floor, 1, 8);
		for (int i = 0; i < 8; i++)
			numList[i] = str[i];

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int mWidth = metric.widthPixels;
		float density = metric.density;
		pWidth = (int) (75 * density);
		pHeight = (int) (45 * density);
		// Fits 4 cells and 3 gaps between 10dp side margins. Example: 1080px wide at density 3
		// gives cells of 225px, margins of 30px and lWidth = (1080 - 60 - 900) / 3 = 40.
		lWidth = (mWidth - (int) (10 * density) * 2 - pWidth * 4) / 3;
		if (lWidth < (int) (10 * density)) {
			lWidth = (int) (10 * density);
			pWidth = (mWidth - lWidth * 5) / 4;
			// On a narrow screen the gap is fixed at 10dp and the cells shrink, keeping the 75:45
			// shape. Example: 480px at density 1.5 gives lWidth 15, pWidth = (480 - 75) / 4 = 101
			// and pHeight = 60.
			pHeight = (int) (pWidth / 75.0 * 45.0);
		}
		for (int i = 0; i < 2; i++) {
			RelativeLayout layout = new RelativeLayout(this);
			LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lineLayoutParams.bottomMargin = (int) (10 * density);
			layout.setLayoutParams(lineLayoutParams);
			addHouseTable.addView(layout);
			for (int j = 0; j < 4; j++) {
				final TextView text = new TextView(this);
				text.setTextColor(getResources().getColor(R.color.gray));
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				text.setText(str[i * 4 + j]);
				text.setGravity(Gravity.CENTER);
				text.setBackgroundResource(R.drawable.add_house_label_normal);
				// The id encodes the cell index (row * 4 + column), which the click listener turns
				// back into an isSelected index.
				text.setId(TABLE_BASE_ID + j + i * 4);
				text.setClickable(true);
				text.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each click toggles the cell between selected and unselected.
						if (isSelected[text.getId() - TABLE_BASE_ID] != 1)
							selectTableItem(text);
						else
							cancelTableItem(text);
					}
				});
				RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(pWidth, pHeight);
				if (j == 0)
					textLayoutParams.leftMargin = (int) (10 * density);
				else
					textLayoutParams.leftMargin = lWidth * j + (int) (10 * density) + pWidth * j;
				textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				text.setLayoutParams(textLayoutParams);
				layout.addView(text);
			}
		}
		tableSize = 8;

		// 默认选中第一个房间
		selectTableItem((TextView) findViewById(TABLE_BASE_ID));
	}

	private void addTable(final int floor) {
		// begin = tableSize + 1 skips the free numbers already shown. With 8 cells on screen the
		// new row gets the 9th to 12th free numbers.
		String[] str = getVisibleNum(floor, tableSize + 1, 4);
		for (int i = tableSize; i < tableSize + 4; i++)
			numList[i] = str[i - tableSize];

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density;
		RelativeLayout layout = new RelativeLayout(this);
		LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lineLayoutParams.bottomMargin = (int) (10 * density);
		layout.setLayoutParams(lineLayoutParams);
		addHouseTable.addView(layout);
		for (int j = 0; j < 4; j++) {
			final TextView text = new TextView(this);
			text.setTextColor(getResources().getColor(R.color.gray));
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			text.setText(str[j]);
			text.setGravity(Gravity.CENTER);
			text.setBackgroundResource(R.drawable.add_house_label_normal);
			// Ids continue from the cells already built, so index tableSize + j maps to this cell.
			text.setId(TABLE_BASE_ID + tableSize + j);
			text.setClickable(true);
			text.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isSelected[text.getId() - TABLE_BASE_ID] != 1)
						selectTableItem(text);
					else
						cancelTableItem(text);
				}
			});
			RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(pWidth, pHeight);
			if (j == 0)
				textLayoutParams.leftMargin = (int) (10 * density);
			else
				textLayoutParams.leftMargin = lWidth * j + (int) (10 * density) + pWidth * j;
			textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			text.setLayoutParams(textLayoutParams);
			layout.addView(text);
		}
		tableSize += 4;
	}

	// 跳过已存在的房间号，返回从第begin个可用号起的n个房间号
	private String[] getVisibleNum(int floor, int begin, int n) {
		String[] list = new String[n];
		int k = 0, l = 0, flag = 1;
		String nextExistNum = "9999";
		// Scans for the first entry whose name, minus its last two characters, equals the floor.
		// If none matches, k stops at the last entry.
		if (HouseFragment.rentsArrayList.size() > 0) {
			String str = HouseFragment.rentsArrayList.get(k).optString("name");
			while (!(str.substring(0, str.length() - 2).equals("" + floor)) && (k + 1 < HouseFragment.rentsArrayList.size())) {
				k++;
				str = HouseFragment.rentsArrayList.get(k).optString("name");
			}
			nextExistNum = str;
		}
		// An entry on a lower floor cannot collide, so the sentinel "9999" replaces it.
		if (Integer.parseInt(nextExistNum.substring(0, nextExistNum.length() - 2)) < floor)
			nextExistNum = "9999";
		// Example: floor 3, entries "301" then "303", begin 1, n 2. 301 matches and moves on to
		// 303, 302 is taken, 303 matches and moves to the sentinel, and 304 is taken, giving
		// {"302", "304"}.
		while (l < n) {
			if (floor * 100 + flag < Integer.parseInt(nextExistNum)) {
				// While begin is above 1, each free number only counts down the numbers still to
				// skip.
				if (begin - 1 > 0)
					begin--;
				else
					list[l++] = "" + (floor * 100 + flag);
			} else if (floor * 100 + flag == Integer.parseInt(nextExistNum)) {
				// On a collision the next entry in list order becomes the one to avoid. When the
				// list is used up, the sentinel ends all collisions.
				if (k + 1 != HouseFragment.rentsArrayList.size()) {
					k++;
					nextExistNum = HouseFragment.rentsArrayList.get(k).optString("name");
				} else
					nextExistNum = "9999";
			}
			flag++;
		}
		return list;
	}

	private void selectTableItem(TextView text) {
		text.setTextColor(getResources().getColor(R.color.white));
		text.setBackgroundResource(R.drawable.add_house_label_selected);
		isSelected[text.getId() - TABLE_BASE_ID] = 1;
	}

	private void cancelTableItem(TextView text) {
		text.setTextColor(getResources().getColor(R.color.gray));
		text.setBackgroundResource(R.drawable.add_house_label_normal);
		isSelected[text.getId() - TABLE_BASE_ID] = 0;
	}

	private void clearTable() {
		tableSize = 0;
		// Each row's cells are removed before the rows themselves.
		for (int i = 0; i < addHouseTable.getChildCount(); i++) {
			RelativeLayout layout = (RelativeLayout) addHouseTable.getChildAt(i);
			layout.removeAllViews();
		}
		addHouseTable.removeAllViews();
		for (int i = 0; i < MAX_SIZE; i++)
			isSelected[i] = 0;
		addHouseMore.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code carries the floor plus 20, so 25 selects floor 5. Codes of 20 or less
		// leave the grid unchanged.
		if (resultCode > 20) {
			addHouseFloor.setText(resultCode - 20 + "楼");
			// Stored back into the intent so that later addTable calls build rows for the new
			// floor.
			getIntent().putExtra("floor", resultCode - 20);
			clearTable();
			initTable(resultCode - 20);
		}
	}

	@Override
	public void onResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getString("retCode").equals("0")) {
				// Result code 3 tells the caller that rooms were added.
				setResult(3, new Intent());
				// The text before the first "@" is the first selected room number. The
				// empty-selection check before sending keeps the index from being -1.
				// 记录第一个添加的房间号
				HouseFragment.firstNum = Integer.valueOf(mNameString.substring(0, mNameString.indexOf("@")));
				finish();
				if (loading != null) {
					loading.dismiss();
				}
				Toast.makeText(AddHouseActivity.this, "添加房间成功", Toast.LENGTH_SHORT).show();
			} else {
				if (loading != null) {
					loading.dismiss();
				}
				Toast.makeText(AddHouseActivity.this, "添加房间失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (loading != null) {
				loading.dismiss();
			}
			Toast.makeText(AddHouseActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (loading != null) {
			loading.dismiss();
		}
		Toast.makeText(AddHouseActivity.this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		// httpRequest stays null if no request was ever sent.
		if (httpRequest != null)
			httpRequest.cancelPendingRequests(TAG);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name here must match the one passed to onPageEnd in onPause.
		MobclickAgent.onPageStart("添加单位页面"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("添加单位页面");
		MobclickAgent.onPause(this);
	}

}
