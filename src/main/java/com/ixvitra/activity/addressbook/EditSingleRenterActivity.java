/*
 * Shows one renter's name and phone from the renter_info JSON extra, and either saves an edited
 * pair or deletes the renter on the server. A TextWatcher on both fields makes the save button
 * active only while the text differs from the loaded values. Save and delete each create a small
 * inner request object whose onResponse finishes with CHANGED on success. Network errors for both
 * go to this activity's onErrorResponse, and both share the loading dialog. Cancelling or saving
 * unchanged text finishes with NOTCHANGE.
 */
package com.ixvitra.activity.addressbook;

import android.app.ProgressDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditSingleRenterActivity extends BaseActivity implements
		Response.ErrorListener {
	private static final String TAG = EditSingleRenterActivity.class
			.getSimpleName();

	private EditText renterNameEditText, renterPhoneEditText;
	private Button saveSingleRenterButton, deleteSingleRenterButton;
	private JSONObject renterInfoObject;
	/**
	 * Values loaded from renter_info, kept to tell whether either field was edited.
	 */
	private String compareName, comparePhone;
	/**
	 * Result codes for the caller: 101 when nothing was saved, 200 after a successful edit or
	 * delete.
	 */
	private final int NOTCHANGE = 101, CHANGED = 200;
	private ProgressDialog loading;
	private TextView mTextViewLeft;
	private TextView mTextViewTitle;
	private String mHouseName;

	private static final String PARAMS_RENTER_INFO = "renter_info";
	private static final String PARAMS_RENTER_ID = "renter_id";

	@Override
	protected void initWidget() {
		setContentView(R.layout.edit_single_renter);
		initTitleBar();
		renterNameEditText = (EditText) findViewById(R.id.item_renter_name_edit);
		renterPhoneEditText = (EditText) findViewById(R.id.item_renter_phone_edit);
		saveSingleRenterButton = (Button) findViewById(R.id.btn_save_single_renter);
		deleteSingleRenterButton = (Button) findViewById(R.id.btn_del_single_renter);
		saveSingleRenterButton.setOnClickListener(this);
		deleteSingleRenterButton.setOnClickListener(this);
		// initData needs the edit texts found just above.
		initData();

	}

	private void initData() {
		try {
			// renter_info is a JSON object with name, phone and renter_id; renter_id is sent with
			// both requests.
			renterInfoObject = new JSONObject(getIntent().getExtras().getString("renter_info"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		compareName = renterInfoObject.optString("name");
		comparePhone = renterInfoObject.optString("phone");
		// Fields are filled before the watcher is attached, so loading them does not toggle the
		// save button.
		renterNameEditText.setText(compareName);
		renterPhoneEditText.setText(comparePhone);
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Compares the full text of both fields on every change, so retyping the original
				// values greys the button again.
				if (renterNameEditText.getText().toString().equals(compareName)
						&& renterPhoneEditText.getText().toString().equals(comparePhone)) {
					setSaveButtonBackgroundColor(false);
				} else {
					setSaveButtonBackgroundColor(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		renterNameEditText.addTextChangedListener(textWatcher);
		renterPhoneEditText.addTextChangedListener(textWatcher);
	}

	private void setSaveButtonBackgroundColor(boolean enabled) {
		if (enabled) {
			saveSingleRenterButton
					.setBackgroundResource(R.drawable.selector_add_room_bn);
			saveSingleRenterButton.setClickable(true);
		} else {
			saveSingleRenterButton.setBackgroundResource(R.drawable.btn_gray);
			saveSingleRenterButton.setClickable(false);
		}
	}

	private void initTitleBar() {
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		mTextViewLeft.setText("取消");
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);
		mHouseName = getIntent().getExtras().getString("house_name");
		mTextViewTitle.setText(mHouseName);
		mTextViewTitle.setVisibility(View.VISIBLE);
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void widgetClick(View v) {

		switch (v.getId()) {
		case R.id.tv_title_left:
			this.setResult(NOTCHANGE);
			this.finish();
			break;

		case R.id.btn_save_single_renter:
			AppLog.e(TAG, "name " + renterNameEditText.getText().toString());
			AppLog.e(TAG, "phone " + renterPhoneEditText.getText().toString());
			// Both fields are required, and unchanged text closes with NOTCHANGE without a
			// request, so the button state is not the only guard.
			if (renterNameEditText.getText().toString().isEmpty()
					|| renterPhoneEditText.getText().toString().isEmpty()) {
				Toast.makeText(this, "请填写必要信息", Toast.LENGTH_SHORT).show();
			} else {
				if (renterNameEditText.getText().toString().equals(compareName)
						&& renterPhoneEditText.getText().toString()
								.equals(comparePhone)) {
					this.setResult(NOTCHANGE);
					this.finish();
				} else {
					if (NetWorkUtils.isNetworkConnected(this)) {
						new EditSingleRenterRequest().initSaveRequest();
						loading = ProgressDialog.show(this, null, "正在保存...");
					} else {
						Toast.makeText(this, "请您连接到网络后再试",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case R.id.btn_del_single_renter:
			// Delete needs only a connection; it does not check the fields.
			if (NetWorkUtils.isNetworkConnected(this)) {
				new DeleteSingleRenterRequest().initDeleteRequest();
				loading = ProgressDialog.show(this, null, "正在保存...");
			} else {
				Toast.makeText(this, "请您连接到网络后再试",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}

	/**
	 * Posts renter_id to deleteSingleRenterInfo; its onResponse is the success listener and the
	 * activity handles network errors.
	 */
	private class DeleteSingleRenterRequest implements Response.Listener<String> {

		public void initDeleteRequest() {
			HttpRequest httpRequest = new HttpRequest(getApplicationContext());
			httpRequest.setRequest(Method.POST, getDeleteUrl(),
					getDeleteFinishRequestParam(), this,
					EditSingleRenterActivity.this, TAG);
			httpRequest.addToRequestQueue();
		}

		private String getDeleteUrl() {

			StringBuilder url = new StringBuilder();
			url.append(AppConfig.BASE_URL)
					.append("/Renter")
					.append("/deleteSingleRenterInfo?");
			return url.toString();
		}

		private Map<String, String> getDeleteFinishRequestParam() {

			Map<String, String> map = new HashMap<String, String>();
			map.put(PARAMS_RENTER_ID, renterInfoObject.optString("renter_id"));
			AppLog.e(TAG, "完成post参数" + map);
			return map;
		}

		@Override
		public void onResponse(String response) {
			System.out.println(response);
			try {
				JSONObject json = new JSONObject(response);
				AppLog.e(TAG, "" + json.optInt("retCode"));
				// Any retCode other than 0 keeps the screen open; a missing one throws
				// JSONException, which is logged.
				if (json.getInt("retCode") == 0) {
					Toast.makeText(EditSingleRenterActivity.this, "删除成功！",
							Toast.LENGTH_SHORT).show();
					EditSingleRenterActivity.this.setResult(CHANGED);
					EditSingleRenterActivity.this.finish();
				} else {
					Toast.makeText(EditSingleRenterActivity.this, "对不起，服务器可能出错了",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				AppLog.e(TAG, e.toString());
			}
			if (loading != null) {
				loading.dismiss();
			}
		}
	}

	private class EditSingleRenterRequest implements Response.Listener<String> {

		public void initSaveRequest() {
			HttpRequest httpRequest = new HttpRequest(getApplicationContext());
			httpRequest.setRequest(Method.POST, getSaveUrl(),
					getSaveFinishRequestParam(), this,
					EditSingleRenterActivity.this, TAG);
			httpRequest.addToRequestQueue();
		}

		private String getSaveUrl() {

			StringBuilder url = new StringBuilder();
			url.append(AppConfig.BASE_URL)
					.append("/Renter")
					.append("/editSingleRenterInfo?");
			return url.toString();
		}

		/**
		 * renter_info is "name,phone" exactly as typed, e.g. "Ann,138 0000 0000"; unlike the
		 * multi-renter screen, the phone is not reduced to digits here.
		 */
		private Map<String, String> getSaveFinishRequestParam() {
			Map<String, String> map = new HashMap<String, String>();
			String renterInfo = renterNameEditText.getText() + ","
					+ renterPhoneEditText.getText();
			map.put(PARAMS_RENTER_ID, renterInfoObject.optString("renter_id"));
			map.put(PARAMS_RENTER_INFO, renterInfo);
			AppLog.e(TAG, renterInfoObject.toString());
			AppLog.e(TAG, "完成post参数" + map);
			return map;
		}

		@Override
		public void onResponse(String response) {
			System.out.println(response);
			try {
				JSONObject json = new JSONObject(response);
				AppLog.e(TAG, "" + json.optInt("retCode"));
				// retCode 1 means the server found required data missing; every code but 0 leaves
				// the screen open for another try.
				if (json.getInt("retCode") == 0) {
					Toast.makeText(EditSingleRenterActivity.this, "编辑成功！",
							Toast.LENGTH_SHORT).show();
					EditSingleRenterActivity.this.setResult(CHANGED);
					EditSingleRenterActivity.this.finish();
				} else if (json.getInt("retCode") == 1) {
					Toast.makeText(EditSingleRenterActivity.this, "请填写必要信息",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(EditSingleRenterActivity.this,
							"对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				AppLog.e(TAG, e.toString());
			}
			// Dismissed for every response, parsed or not.
			if (loading != null) {
				loading.dismiss();
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.e(TAG, error.toString());
		if (loading != null) {
			loading.dismiss();
		}
		Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause so Umeng can pair the
		// page start and end.
		MobclickAgent.onPageStart("编辑租客信息界面"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("编辑租客信息界面");
		MobclickAgent.onPause(this);
	}
}
