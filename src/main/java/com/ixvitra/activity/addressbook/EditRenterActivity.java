/*
 * Lets the user edit the renters (name and phone) of one house and save the whole list to the
 * server in one POST. loadData turns the renter_list JSON extra into mRenterListArrayList, which
 * EditRenterAdapter shows, and onActivityResult appends rows imported from the phone's contacts
 * through ImportPhoneInfoActivity. Saving first runs checkRequestParams, which drops incomplete
 * rows and builds mRenterPhoneList. initNetWorkRequest then sends it, and onResponse picks the
 * next screen. loadData relies on the intent, list view and footer that initWidget sets up.
 */
package com.ixvitra.activity.addressbook;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.activity.house.RentalHouseActivity;
import com.ixvitra.adapter.EditRenterAdapter;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditRenterActivity extends BaseActivity implements Response.Listener<String>,
		Response.ErrorListener {
	private ProgressDialog loading;
	private ListView mRenterListView; // 租客电话列表
	private JSONArray mRenterList;
	/**
	 * Rows of the form {name, phone}, passed to editRenterAdapter when it is created; every change
	 * made here is followed by notifyDataSetChanged so the list view redraws.
	 */
	private ArrayList<JSONObject> mRenterListArrayList;
	/**
	 * Digests of the row list's toString, taken once in loadData and again each time request
	 * parameters are built; see digestToString for their format.
	 */
	private String initMD5EncodedString, afterEditString;
	private String mHouseId, mHouseName;
	private Button mAddRenter;
	private View mFooterView;
	private TextView mTextViewLeft;
	private TextView mTextViewTitle;
	private EditRenterAdapter editRenterAdapter;

	private Intent mIntent;

	private RelativeLayout mAddRenterFromLocal; // 通过本地添加房间电话

	/**
	 * Request body built by checkRequestParams as name,phone@ for each complete row, e.g.
	 * "Ann,13800000000@Bo,13900000000@"; it is empty when no row is complete.
	 */
	private String mRenterPhoneList;
	private static final String TAG = EditRenterActivity.class.getSimpleName();

	private static final String PARAMS_HOUSE_ID = "house_id";
	private static final String PARAMS_RENTER_PHONE_LIST = "renter_list";

	/**
	 * Posts the house id and mRenterPhoneList to addRenterInfo, with this activity as both success
	 * and error listener; mRenterPhoneList must already be filled by checkRequestParams.
	 */
	private void initNetWorkRequest() {
		HttpRequest httpRequest = new HttpRequest(getApplicationContext());
		httpRequest.setRequest(Method.POST, getUrl(),
				getFinishRequestParam(), this, this, TAG);
		httpRequest.addToRequestQueue();
	}

	private String getUrl() {

		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL)
				.append("/Renter")
				.append("/addRenterInfo?");
		return url.toString();
	}

	/**
	 * If MD5 is unavailable, the exception is printed and afterEditString keeps its previous
	 * value.
	 */
	private Map<String, String> getFinishRequestParam() {
		try {
			afterEditString = getMD5(mRenterListArrayList.toString());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		AppLog.e(TAG, "修改后MD5" + afterEditString);
		Map<String, String> map = new HashMap<String, String>();

		map.put(PARAMS_HOUSE_ID, mHouseId);
		map.put(PARAMS_RENTER_PHONE_LIST, mRenterPhoneList);

		AppLog.e(TAG, "完成post参数" + map);
		return map;
	}

	/**
	 * Number of rows removed by the last checkRequestParams call.
	 */
	private int delnum;
	
	/**
	 * A row needs both a non-empty name and a non-empty phone, otherwise it is removed from the
	 * list itself; returns true only when at least one row was kept.
	 */
	private boolean checkRequestParams() {
		// 依次读取入库的电话号码并整理成服务器返回格式
		mRenterPhoneList = "";
		delnum = 0;
		for (int i = 0; i < mRenterListArrayList.size(); i++) {
			JSONObject jsonObject = mRenterListArrayList.get(i);
			if (jsonObject.optString("name") != null
					&& !jsonObject.optString("name").isEmpty()
					&& jsonObject.optString("phone") != null
					&& !jsonObject.optString("phone").isEmpty()) {
				// Removes every character except digits and the parentheses listed in the class,
				// so "(010) 8888-1234" becomes "(010)88881234".
				String filterString = jsonObject.optString("phone").replaceAll(
						"[^(0-9)]", "");
				mRenterPhoneList += jsonObject.optString("name") + ","
						+ filterString + "@";
			}else{
				// Step back after a removal so the row that shifted into index i is still checked;
				// removing index 1 of 3 rows moves the old index 2 to 1.
				mRenterListArrayList.remove(i);
				i--;
				delnum ++;
			}
		}
		// If every row was incomplete, one blank row is put back so the adapter still shows an
		// input line; it does not enter mRenterPhoneList.
		if(mRenterListArrayList.size()==0){
			JSONObject json = new JSONObject();
			try {
				json.put("name", "");
				json.put("phone", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mRenterListArrayList.add(json);
		}
		editRenterAdapter.notifyDataSetChanged();
		if (mRenterPhoneList == null || mRenterPhoneList.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onResponse(String response) {
		System.out.println(response);

		try {
			JSONObject json = new JSONObject(response);
			AppLog.e(TAG, "" + json.optInt("retCode"));

			// retCode 0 is success, 1 means required data was missing, any other value is shown as
			// a server error; a missing retCode throws JSONException, which is only logged.
			if (json.getInt("retCode") == 0) {

				Toast.makeText(this, "编辑成功！",Toast.LENGTH_SHORT).show();
				setResult(101, new Intent(this,RentalHouseActivity.class));
				// The caller's tag extra picks the exit: 1 opens RenterInfoActivity for the same
				// house and closes this screen, 2 only closes it, any other value stays here.
				int tag = getIntent().getExtras().getInt("tag");

				if (tag == 1) {

					Intent intent = new Intent(this,
							RenterInfoActivity.class);
					intent.putExtra("house_id", mHouseId);
					intent.putExtra("house_name", mHouseName);
					startActivity(intent);
					this.finish();
				} else if (tag == 2) {
					this.finish();
				}
			} else if (json.getInt("retCode") == 1) {
				Toast.makeText(this, "请填写必要信息" ,Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "对不起，服务器可能出错了" ,Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			AppLog.e(TAG, e.toString());
		}

		// Runs after every response, parsed or not, because the dialog was shown when the request
		// was queued.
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
		Toast.makeText(this, "对不起，网络可能出错了，请稍后再试",	Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.edit_renters);
		mIntent = getIntent();
		// Both house extras are reused for the title, the contacts import and the
		// RenterInfoActivity hand-off.
		mHouseName = mIntent.getExtras().getString("house_name");
		mHouseId = mIntent.getExtras().getString("house_id");

		initTitleBar();

		mAddRenterFromLocal = (RelativeLayout) findViewById(R.id.add_renter_from_local);
		mAddRenterFromLocal.setOnClickListener(this);
		mRenterListView = (ListView) findViewById(R.id.add_renter_phone_listview);
		mFooterView = getLayoutInflater().inflate(
				R.layout.list_footer_edit_renter, null);
		mAddRenter = (Button) mFooterView.findViewById(R.id.edit_renter_btn_footer);
		mAddRenter.setOnClickListener(this);
		// The save button starts grey and unclickable; in this class only a non-empty contacts
		// import enables it.
		setFooterButtonBackground(false);
	}
	public void setFooterButtonBackground(boolean enabled) {
		if (enabled) {
			mAddRenter.setBackgroundResource(R.drawable.selector_add_room_bn);
			mAddRenter.setClickable(true);
		} else {
			mAddRenter.setBackgroundResource(R.drawable.btn_gray);
			mAddRenter.setClickable(false);
		}
	}
	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left:
			this.finish();
			break;

		case R.id.add_renter_from_local: // 从本地通讯列表导入电话
			Intent intent = new Intent(this,
					ImportPhoneInfoActivity.class);
			intent.putExtra("house_name", mHouseName);
			// Request code 0; onActivityResult looks only at the result code.
			startActivityForResult(intent, 0);
			break;

		case R.id.edit_renter_btn_footer: // 保存
			if (!checkRequestParams()) {
				Toast.makeText(this, "请填写必要信息" , Toast.LENGTH_SHORT)
						.show();
			} else {
				if (NetWorkUtils.isNetworkConnected(this)) {
					initNetWorkRequest();
					// Volley delivers responses on the main thread after this click handler
					// returns, so the dialog exists by the time a callback dismisses it.
					loading = ProgressDialog.show(this, null, "正在保存...");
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

	// 返回处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled: the contacts picker returns a Bundle under "data" holding a
		// List of ContentValues under "renter_list", each with "name" and "number" keys.
		switch (resultCode) {
		case RESULT_OK:
			Bundle bundle = data.getExtras().getBundle("data");
			List<ContentValues> dataList = (List<ContentValues>) bundle
					.getSerializable("renter_list");
			AppLog.e(TAG, "通讯录回传的数据" + dataList.toString());

			// When something was picked, blank placeholder rows are dropped first so imports do
			// not sit under an empty line, and saving is enabled.
			if(dataList.size()>0){
				for (int i = 0; i < mRenterListArrayList.size(); i++) {
					JSONObject jsonObject = mRenterListArrayList.get(i);
					if (jsonObject.optString("name").equals("")
							&& jsonObject.optString("phone").equals("")) {
						mRenterListArrayList.remove(i);
						i--;
					}
				}
				setListViewHeightBasedOnChildren(mRenterListView);
				editRenterAdapter.notifyDataSetChanged();
				setFooterButtonBackground(true);
			}
			// Each contact becomes a {name, phone} row, and the height is recomputed after each
			// one so the list view grows with the data.
			for (int m = 0; m < dataList.size(); m++) {
				JSONObject json = new JSONObject();
				try {
					json.put("name", dataList.get(m).getAsString("name"));
					json.put("phone", dataList.get(m).getAsString("number"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mRenterListArrayList.add(json);
				setListViewHeightBasedOnChildren(mRenterListView);
				editRenterAdapter.notifyDataSetChanged();
			}
			

			break;
		}
	}

	@Override
	protected void loadData() {

		try {
			mRenterList = new JSONArray(mIntent.getExtras().getString(
					PARAMS_RENTER_PHONE_LIST));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mRenterListArrayList = new ArrayList<JSONObject>();
		for (int i = 0; i < mRenterList.length(); i++) {
			mRenterListArrayList.add(mRenterList.optJSONObject(i));
		}
		AppLog.e(TAG, mRenterListArrayList.toString());
		try {
			initMD5EncodedString = getMD5(mRenterListArrayList.toString());
			AppLog.e(TAG, "修改前MD5" + initMD5EncodedString);
			System.out.println(mRenterListArrayList);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// An empty list gets one blank row to type into; the baseline digest above is taken before
		// this row is added.
		if (mRenterListArrayList.isEmpty()) {
			JSONObject json = new JSONObject();
			try {
				json.put("name", "");
				json.put("phone", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mRenterListArrayList.add(json);
		}

		editRenterAdapter = new EditRenterAdapter(this, mRenterListArrayList,
				mRenterListView);
		// The footer is added before setAdapter, which older Android releases require; the adapter
		// then comes back wrapped, so getCount includes the footer.
		mRenterListView.addFooterView(mFooterView);
		mRenterListView.setAdapter(editRenterAdapter);
		setListViewHeightBasedOnChildren(mRenterListView);
	}

	/**
	 * Hashes the platform default encoding of message.
	 */
	private String getMD5(String message) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(message.getBytes());
		byte[] digest = md5.digest();
		return digestToString(digest);
	}

	/**
	 * Appends each byte as a signed decimal with no separator, so the bytes 0x0F, 0xF0 give
	 * "15-16".
	 */
	private String digestToString(byte[] digest) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			sb.append(digest[i]);
		}
		return sb.toString();
	}

	// 根据Listview的item来计算当前应该显示的高度
	public static void setListViewHeightBasedOnChildren(ListView listView) {

		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		// Measures each row with an unspecified spec (0), footer included, then adds dividers
		// between rows: three 100 px rows with a 2 px divider give 304 px. Without an adapter the
		// height is left unchanged.
		if (listAdapter != null) {

			int totalHeight = 0;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				// listAdapter.getCount()返回数据项的数目
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0);// 计算子项View的宽高
				totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();

			// listView.getDividerHeight()获取子项间分隔符的高度
			// params.height最后得到整个ListView完整显示需要的高度
			params.height = totalHeight + listView.getDividerHeight() * (listAdapter
					.getCount() - 1);
			listView.setLayoutParams(params);

		}
	}

	private void initTitleBar() {
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		mTextViewLeft.setText("取消");
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);

		mTextViewTitle.setText(mHouseName);
		mTextViewTitle.setVisibility(View.VISIBLE);
	}
}
