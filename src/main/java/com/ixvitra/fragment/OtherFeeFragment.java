/*
 * Lets the user edit three fees of one house: management, network and TV. The fees arrive as
 * fragment arguments in string form, and any fee stored as -1.0 shows as an empty field.
 * initWidget must read the arguments before initData fills the fields, and initData records the
 * shown text as a baseline. Saving posts all three fields only when some text differs from that
 * baseline. The inner request class handles a successful reply, while the fragment handles network
 * errors and owns the progress dialog that both paths dismiss.
 */
package com.ixvitra.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseFragment;
import com.ixvitra.R;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherFeeFragment extends BaseFragment implements
		Response.ErrorListener {
	
	private static final String TAG = OtherFeeFragment.class.getSimpleName();
	private static final String KEY_HOUSE_ID = "house_id";
	private static final String KEY_MANAGE_COST = "manage_cost";
	private static final String KEY_NETWORK_COST = "network_cost";
	private static final String KEY_TV_COST = "tv_cost";
	
	private int houseId;
	private double manageCost;
	private double networkCost;
	private double tvCost;
	
	private EditText tvCostEditText;
	private EditText manageCostEditText;
	private EditText networkCostEditText;
	
	private String preManageCostString;
	private String preNetworkCostString;
	private String preTvCostString;
	
	private Button saveOtherFeeSettingButton;
	private ProgressDialog loading;
	
	/**
	 * Each fee string must parse as a double, because getBundleData reads it with Double.valueOf;
	 * pass "-1.0" for a fee that is not set.
	 */
	public static OtherFeeFragment newInstance(int houseID,String manageCost,String networkCost,String tvCost){
		OtherFeeFragment otherFeeFragment = new OtherFeeFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_HOUSE_ID, houseID);
		bundle.putString(KEY_MANAGE_COST, manageCost);
		bundle.putString(KEY_NETWORK_COST, networkCost);
		bundle.putString(KEY_TV_COST, tvCost);
		otherFeeFragment.setArguments(bundle);
		return otherFeeFragment;
	}
	
	private void getBundleData() {
		Bundle bundle = getArguments();
		// Arguments come from newInstance; a fragment built any other way has no bundle here.
		houseId = bundle.getInt(KEY_HOUSE_ID);
		manageCost = Double.valueOf(bundle.getString(KEY_MANAGE_COST));
		networkCost = Double.valueOf(bundle.getString(KEY_NETWORK_COST));
		tvCost = Double.valueOf(bundle.getString(KEY_TV_COST));
		
		DecimalFormat decimalFormat = new DecimalFormat("0.0");
		decimalFormat.format(manageCost);
		decimalFormat.format(networkCost);
		decimalFormat.format(tvCost);
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.e(TAG, error.toString());
		if (loading != null) {
			loading.dismiss();
		}
		Toast.makeText(getActivity(), "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT)
				.show();
	}
	
	private void initData() {
		// -1.0 marks a fee that has not been set
		if (manageCost != -1.0) {
			// Example: 120.0 shows as "120.0", while -1.0 falls to the else branch and shows an
			// empty field.
			manageCostEditText.setText(manageCost + "");
		} else {
			manageCostEditText.setText("");
		}
		
		if (networkCost != -1.0) {
			networkCostEditText.setText(networkCost + "");
		} else {
			networkCostEditText.setText("");
		}

		if (tvCost != -1.0) {
			tvCostEditText.setText(tvCost + "");
		} else {
			tvCostEditText.setText("");
		}
		
		// Snapshot taken after filling the fields; it is the baseline widgetClick compares
		// against.
		preManageCostString = manageCostEditText.getText().toString();
		preNetworkCostString = networkCostEditText.getText().toString();
		preTvCostString = tvCostEditText.getText().toString();
	}
	
	@Override
	protected View initWidget(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.other_fee_fragment, container, false);
		// Must run before initData, which reads the parsed fee fields.
		getBundleData();

		manageCostEditText = (EditText) view.findViewById(R.id.other_fee_manage_cost);
		networkCostEditText = (EditText) view.findViewById(R.id.other_fee_network_cost);
		tvCostEditText = (EditText) view.findViewById(R.id.other_fee_tv_cost);
		
		saveOtherFeeSettingButton = (Button) view.findViewById(R.id.other_fee_btn_save_footer);
		// The fragment is the click listener; widgetClick picks the save button out by its id.
		saveOtherFeeSettingButton.setOnClickListener(this);
		
		initData();
		return view;
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.other_fee_btn_save_footer:
			// Compares plain text, so changing "120.0" to "120" counts as an edit even though the
			// value is equal.
			if (manageCostEditText.getText().toString().equals(preManageCostString) && networkCostEditText.getText().toString().equals(preNetworkCostString) && tvCostEditText.getText().toString().equals(preTvCostString)) {
				Toast.makeText(getActivity(), "没有修改！", Toast.LENGTH_SHORT).show();
			} else {
				if (NetWorkUtils.isNetworkConnected(getActivity())) {
					// The request is queued first, then the dialog is shown; the response or error
					// handler dismisses it.
					new EditOtherFeeRequest().initSaveRequest();
					loading = ProgressDialog.show(getActivity(), null, "正在保存...");
				} else {
					Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT)
					.show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Success listener for the save POST; errors are routed to the enclosing fragment's
	 * onErrorResponse.
	 */
	private class EditOtherFeeRequest implements Response.Listener<String>{

		public void initSaveRequest() {
			HttpRequest httpRequest = new HttpRequest(getActivity());
			httpRequest.setRequest(Request.Method.POST, getSaveUrl(),
					getSaveFinishRequestParam(), this, OtherFeeFragment.this, TAG);
			httpRequest.addToRequestQueue();
		}

		private String getSaveUrl() {
			StringBuilder url = new StringBuilder();
			// The URL carries no query values; all fields go in the POST body.
			url.append(AppConfig.BASE_URL).append("/WaterElectricOther")
					.append("/editOtherFeeDetail?");
			return url.toString();
		}
		
		private Map<String, String> getSaveFinishRequestParam() {
			Map<String,String> map = new HashMap<String, String>();
			map.put("house_id", houseId + "");
			// Sends the raw field text, so a cleared field is posted as an empty string.
			map.put("manage_cost", manageCostEditText.getText() + "");
			map.put("network_cost", networkCostEditText.getText() + "");
			map.put("tv_cost", tvCostEditText.getText() + "");
			AppLog.e(TAG, "完成post参数"+map);
			return map;
		}
		
		@Override
		public void onResponse(String response) {
			System.out.println(response);
            JSONObject json;
			try {
				json = new JSONObject(response);
				AppLog.e(TAG, json.optInt("retCode") + "");

				// retCode 0 means saved, 1 means required values are missing, and any other code
				// is reported as a server error.
				if (json.getInt("retCode") == 0) {
					Toast.makeText(getActivity(), "编辑成功！",
							Toast.LENGTH_SHORT).show();
				} else if (json.getInt("retCode") == 1) {
					Toast.makeText(getActivity(), "请填写必要信息",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "对不起，服务器可能出错了",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				AppLog.e(TAG, e.toString());
			}
			// Dismissed after every reply, including one whose body failed to parse as JSON.
			if (OtherFeeFragment.this.loading != null) {
				OtherFeeFragment.this.loading.dismiss();
			}
		}
		
	}

}
