/*
 * Lets the current user switch three rent bill template items on or off and save the choice to the
 * server. loadData first looks for a cached response stored under the GET URL. If one is found, it
 * is parsed at once and then refreshed from the network without a dialog; if not, the data is
 * fetched behind a progress dialog. parseJson caches successful responses and maps the first three
 * array elements onto the three checkboxes, keeping their ids and states in fields. The checkbox
 * listeners update those states, and the save button posts them as one content string. The shared
 * loading dialog is dismissed by whichever callback finishes the work.
 */
package com.ixvitra.activity.collectrent;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillsTemplateActivity extends BaseActivity implements
		Response.Listener<String>, Response.ErrorListener {

	private TextView mTextViewLeft, mTextViewTitle;
	private Button mSavebt;
	private static final String TAG = BillsTemplateActivity.class
			.getSimpleName();
	private static final String PARAMS_USER_ID = "user_id";
	private static final String PARAMS_CONTENT_STRING = "content_string";
	private HomeCityDBManager manager;
	private HttpRequest httpRequest;
	private HttpRequest saveRequest;
	private ProgressDialog loading;
	private CheckBox mGascb, mManagecb, mNetcb;
	/**
	 * Ids and state strings ("1" checked, "0" unchecked) of the three items, filled by parseJson
	 * and changed by the checkbox listeners; they stay null until a response has been parsed.
	 */
	private String GasState, ManageState, NetState, GasId, ManageId, NetId;

	private void initNetWorkRequest() {
		httpRequest = new HttpRequest(getApplicationContext());
		// GET without body parameters; this activity handles both success and error, and TAG tags
		// the request so onDestroy can cancel it.
		httpRequest.setRequest(Method.GET, getUrl(), null, this, this, TAG);

		httpRequest.addToRequestQueue();
	}

	private String getUrl() {
		User user = new User(this);
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(AppConfig.BASE_URL).append("/MessageTemplate")
				.append("/selectRentBillTemplate?")
				.append(PARAMS_USER_ID + "=" + user.getId());
		return sBuilder.toString();
	}

	@Override
	public void onResponse(String response) {
		parseJson(response);
	}

	private void parseJson(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			// optInt yields 0 when "retCode" is missing, so such a response is treated as success.
			int retCode = jsonObject.optInt("retCode");
			if (retCode == 0) {
				// Storing the raw response under the GET URL lets the next loadData show it before
				// the network answers.
				manager.insertData(response, getUrl());
				JSONArray jsonArray = jsonObject.optJSONArray("data");
				// If "data" is missing, optJSONArray returns null and length() throws; the catch
				// below logs it and the dialog is still dismissed.
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject itemObject = (JSONObject) jsonArray.opt(i);
					String id = itemObject.optString("id");
					String state = itemObject.optString("show_content");
					// Array position alone decides which checkbox an element drives; elements past
					// the third are ignored, and with fewer than three the remaining ids and
					// states keep their previous values.
					if (i == 0) {
						GasId = id;
						GasState = state;
						// setChecked fires the listener only when the checked state actually
						// changes, and the listener rewrites the state as "1" or "0"; otherwise
						// the raw server value is kept.
						mGascb.setChecked(state.equals("1"));
					} else if (i == 1) {
						ManageId = id;
						ManageState = state;
						mManagecb.setChecked(state.equals("1"));
					} else if (i == 2) {
						NetId = id;
						NetState = state;
						mNetcb.setChecked(state.equals("1"));
					}
				}
			} else {
				Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			AppLog.e(TAG, e.toString());
		}
		// Runs after success, a server error and a parse failure alike; loading is null when a
		// cached copy is parsed before any dialog exists.
		if (loading != null) {
			loading.dismiss();
		}
	}

	private void initSaveRequest() {
		saveRequest = new HttpRequest(getApplicationContext());
		saveRequest.setRequest(Method.POST, getSaveUrl(),
				getSaveRequestParam(), new SaveListener(), this, TAG);
		saveRequest.addToRequestQueue();
	}

	private String getSaveUrl() {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(AppConfig.BASE_URL).append("/MessageTemplate")
				.append("/editRentBillTemplate?");
		return sBuilder.toString();
	}

	private Map<String, String> getSaveRequestParam() {
		Map<String, String> params = new HashMap<String, String>();
		User user = new User(this);
		params.put(PARAMS_USER_ID, user.getId() + "");
		params.put(PARAMS_CONTENT_STRING, getContentString());
		return params;
	}

	/**
	 * Builds "id,state@" for each item in fixed order; ids 5, 6, 7 with states 1, 0, 1 give
	 * "5,1@6,0@7,1@", and unset fields appear as "null" through string concatenation.
	 */
	private String getContentString() {
		String contentString = "";
		contentString += GasId + "," + GasState + "@";
		contentString += ManageId + "," + ManageState + "@";
		contentString += NetId + "," + NetState + "@";
		return contentString;
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.bills_template);
		initTitleBar();
		mSavebt = (Button) findViewById(R.id.bills_template_save_btn);
		mSavebt.setOnClickListener(this);
		mGascb = (CheckBox) findViewById(R.id.bills_template_gas_cb);
		mManagecb = (CheckBox) findViewById(R.id.bills_template_manage_cb);
		mNetcb = (CheckBox) findViewById(R.id.bills_template_net_cb);
		mGascb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					GasState = "1";
				} else {
					GasState = "0";
				}
			}
		});
		mManagecb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					ManageState = "1";
				} else {
					ManageState = "0";
				}
			}
		});
		mNetcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					NetState = "1";
				} else {
					NetState = "0";
				}
			}
		});
		// parseJson and loadData both use manager, so initWidget must run before either of them.
		manager = new HomeCityDBManager(this);
	}

	private void initTitleBar() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density;
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		Drawable drawableLeft = getResources().getDrawable(
				R.drawable.arrows_left);
		drawableLeft.setBounds(0, 0, (int) (15 * density),
				(int) (30 * density));
		mTextViewLeft.setCompoundDrawables(drawableLeft, null, null, null);
		mTextViewLeft.setText("    ");
		mTextViewTitle.setText("账单模版");
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewTitle.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);
	}

	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left:
			this.finish();
			break;
		case R.id.bills_template_save_btn:
			if (NetWorkUtils.isNetworkConnected(this)) {
				initSaveRequest();
				// The dialog is cancelable, so the user can dismiss it while the request keeps
				// running.
				loading = ProgressDialog.show(this, null, "正在加载...");
				loading.setCancelable(true);
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
			break;

		}

	}

	protected void loadData() {

		String daostring = manager.selectData(getUrl());
		// Null means nothing is cached for this URL yet.
		if (daostring == null) {
			if (NetWorkUtils.isNetworkConnected(this)) {
				initNetWorkRequest();
				loading = ProgressDialog.show(this, null, "正在加载...");
				loading.setCancelable(true);
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		} else {
			// The cached copy fills the checkboxes at once; the quiet refresh that follows parses
			// and caches its response again, overriding any toggles made in between.
			parseJson(daostring);
			if (NetWorkUtils.isNetworkConnected(this)) {
				initNetWorkRequest();
			} else {
				Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.e(TAG, error.toString());
		// loading may be null, or may be an earlier dialog, when the failing request was the
		// silent refresh.
		if (loading != null) {
			loading.dismiss();
		}
		Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT)
				.show();
	}

	public void onDestroy() {
		super.onDestroy();
		// Cancelling by TAG stops Volley from delivering callbacks to this finished activity.
		if (httpRequest != null) {
			httpRequest.cancelPendingRequests(TAG);
		}
		if (saveRequest != null) {
			saveRequest.cancelPendingRequests(TAG);
		}
		if (loading != null) {
			loading.cancel();
		}
	}

	private class SaveListener implements Response.Listener<String> {

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				int retcode = json.optInt("retCode");
				if (retcode == 0) {
					Toast.makeText(BillsTemplateActivity.this, "保存成功",
							Toast.LENGTH_SHORT).show();
					// The screen closes only on retCode 0; on failure it stays open so the user
					// can retry.
					BillsTemplateActivity.this.finish();
				} else {
					Toast.makeText(BillsTemplateActivity.this, "对不起，服务器可能出错了",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				// A malformed save reply is only printed, and the dialog is still dismissed below.
				e.printStackTrace();
			}
			if (loading != null) {
				loading.dismiss();
			}
		}

	}

	/**
	 * Analytics page tracking begins here and ends in onPause; the page name must match in both.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("账单模板页面");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("账单模板页面");
		MobclickAgent.onPause(this);
	}

}
