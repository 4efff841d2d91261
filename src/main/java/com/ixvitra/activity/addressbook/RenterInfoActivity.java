/*
 * Lists the renters of the house named by the "house_id" and "house_name" extras. On every resume
 * it shows the reply cached for the request URL, if any, then refetches through a Volley GET when
 * online; each reply is cached under that URL and parsed into a new list adapter. A footer row
 * opens EditRenterActivity to add a renter, and a row's edit button, through
 * EditSingleRenterListener, opens EditSingleRenterActivity with that renter's JSON.
 */
package com.ixvitra.activity.addressbook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.adapter.RenterInfoAdapter;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenterInfoActivity extends BaseActivity implements
		Response.Listener<String>, Response.ErrorListener, EditSingleRenterListener {

	private static final String TAG = RenterInfoActivity.class.getSimpleName();
	
	private static final String PARAM_MOBILE_CODE = "mobileCode";
	private static final String PARAM_USER_ID_EMPTY = "userID";
	private static final String PARAM_HOUSE_ID = "house_id";
	private TextView mTextViewLeft;
	private TextView mTextViewTitle;
	private TextView mTextViewRight;
	private Toast refreshToast;
	private ProgressDialog loading;
	private ListView mListView;
	private String mHouseId;
	private String mHouseName;
	/**
	 * Filled from data.rent_id of the last reply with retCode 0 and passed to the add screen; null
	 * until such a reply has been parsed.
	 */
	private String mRentId;
	/**
	 * Renter rows from the last successful reply; onEditButtonClick indexes it by list position.
	 */
	private JSONArray mRenterList;
	private HttpRequest httpRequest;
	private HomeCityDBManager manager;
	private Intent mIntent;

	private void initNetWorkRequest() {
		// A new HttpRequest is made per call, and every request is tagged with TAG so onDestroy
		// can cancel them together.
		httpRequest = new HttpRequest(getApplicationContext());
		httpRequest.setRequest(Request.Method.GET, getUrl(), null, this, this, TAG);
		httpRequest.addToRequestQueue();
	}

	private String getUrl() {
		StringBuilder url = new StringBuilder();
		// Example: house_id "12" gives BASE_URL + "/Renter/selectRenterPhoneDetail?house_id=12".
		// The same string is the cache key in refreshData and onResponse, so both read and write
		// the same entry.
		url.append(AppConfig.BASE_URL)
				.append("/Renter").append("/selectRenterPhoneDetail?")
				.append("house_id=" + mHouseId);
		return url.toString();

	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.renters_info);
		mIntent = getIntent();
		// getExtras() must not be null here.
		mHouseId = mIntent.getExtras().getString("house_id");
		mHouseName = mIntent.getExtras().getString("house_name");
		AppLog.e(TAG, mHouseId + "  " + mHouseName);

		initTitleBar();

		manager = HomeCityDBManager.getInstance(this);

		mListView = (ListView) findViewById(R.id.listView_renter_info);

		addBottomButton();

	}

	@Override
	protected void loadData() {

	}

	private void addBottomButton() {
		LinearLayout view = (LinearLayout) getLayoutInflater().inflate(
				R.layout.renter_info_list_footer, null);
		RelativeLayout relativeLayout = (RelativeLayout) view
				.findViewById(R.id.add_renter_btn_footer);
		relativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RenterInfoActivity.this,
						EditRenterActivity.class);
				intent.putExtra("house_name", mHouseName);
				intent.putExtra("house_id", mHouseId);
				intent.putExtra("rent_id", mRentId);
				// The add screen gets an empty JSON array as its renter list and the fixed tag 2.
				intent.putExtra("renter_list", "[]");
				intent.putExtra("tag", 2);
				RenterInfoActivity.this.startActivity(intent);
			}
		});
		mListView.addFooterView(view);
	}

	private void initData() {
		// A new adapter replaces the old one on every successful parse.
		RenterInfoAdapter renterInfoAdapter = new RenterInfoAdapter(this,
				mRenterList);
		mListView.setAdapter(renterInfoAdapter);
	}

	private void refreshData() {
		// With no cached reply, a request is sent only when online, and a progress dialog covers
		// the wait, dismissing any earlier one so only one is open. With a cached reply, the
		// cached list shows at once without a dialog and a fresh request follows when online.
		// Offline, either case shows a toast.
		String content = manager.selectData(getUrl());
		if (content == null) {
			if (NetWorkUtils.isNetworkConnected(this)) {
				initNetWorkRequest();
				if (loading != null)
					loading.dismiss();
				loading = ProgressDialog.show(this, null, "正在加载...");
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		} else {
			parseJSON(content);
			if (NetWorkUtils.isNetworkConnected(this)) {
				initNetWorkRequest();
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void parseJSON(String content) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(content);
		} catch (JSONException e) {
			e.printStackTrace();
			if (loading != null)
				loading.dismiss();
			Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
			return;
		}
		// retCode 0 fills the list, 2 means no renters yet, and anything else counts as a server
		// error.
		if (jsonObject.optInt("retCode") == 0) {
			if (loading != null)
				loading.dismiss();
			AppLog.e(TAG, jsonObject.toString());
			mRenterList = jsonObject.optJSONObject("data").optJSONArray
					("renter_list");
			mRentId = jsonObject.optJSONObject("data").optString
					("rent_id");
			initData();
		} else if (jsonObject.optInt("retCode") == 2) {
			if (loading != null)
				loading.dismiss();
			// 暂无数据
			Toast.makeText(this, "暂无租客记录", Toast.LENGTH_SHORT)
					.show();
		} else {
			if (loading != null)
				loading.dismiss();
			Toast.makeText(this, "对不起，服务器可能出错了",
					Toast.LENGTH_SHORT).show();
		}
		// Reached on every retCode, so the dialog is closed once a reply is parsed.
		if (loading != null)
			loading.dismiss();
		if (refreshToast != null)
			refreshToast.cancel();
	}

	@Override
	public void onResume() {
		// Runs on every resume, so returning from the add or edit screen reloads the list.
		refreshData();
		super.onResume();
		 MobclickAgent.onPageStart("租客信息界面");
		 MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		 MobclickAgent.onPageEnd("租客信息界面");
		 MobclickAgent.onPause(this);
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left:
			finish();
		default:
			break;
		}
	}

	private void initTitleBar() {

		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);

		mTextViewLeft.setText("返回");
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);

		mTextViewTitle.setText(mHouseName);
		mTextViewTitle.setVisibility(View.VISIBLE);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.e(TAG, error.toString());
		if (loading != null)
			loading.dismiss();
		Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResponse(String response) {
		// Every reply is cached under the request URL before parsing, whatever its retCode.
		manager.insertData(response, getUrl());
		parseJSON(response);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling by TAG stops Volley from delivering a reply to this finished activity.
		if (httpRequest != null)
			httpRequest.cancelPendingRequests(TAG);
		if (loading != null)
			loading.dismiss();
		if (refreshToast != null)
			refreshToast.cancel();
	}

	@Override
	public void onEditButtonClick(int position) {

		Intent editSingleRenterIntent = new Intent(this,
				EditSingleRenterActivity.class);

		editSingleRenterIntent.putExtra("house_name", mHouseName);
		// position indexes mRenterList, which must already hold the list from a successful reply;
		// the chosen renter is passed as a JSON string.
		editSingleRenterIntent.putExtra("renter_info", mRenterList
				.optJSONObject(position).toString());
		startActivityForResult(editSingleRenterIntent, 200);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// No result code is handled; the list reloads through onResume instead.
		switch (resultCode) {

		default:
			break;
		}
	}

}
