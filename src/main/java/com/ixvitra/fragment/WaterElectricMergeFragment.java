/*
 * Shows the houses of the selected building in a sticky-header list with their water, electricity
 * and other fees. The data comes from a local cache first and then from a server request. onResume
 * and onRefresh set building_id and call loadData. loadData looks up cached JSON keyed by the
 * request URL, renders it if present, and then issues a Volley GET. The response goes through
 * parseWaterElectricMergeListJSON, which stores successful bodies back in the cache and rebuilds
 * the adapter. Tapping a row opens WaterElectricReadActivity with that house's fields and a
 * starting tab index.
 */
package com.ixvitra.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseFragment;
import com.ixvitra.FragmentRefreshCallBack;
import com.ixvitra.R;
import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.waterelectric.WaterElectricReadActivity;
import com.ixvitra.adapter.WaterElectricMergeListAdapter;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 水电费Fragment，水电费合并列表
 */
public class WaterElectricMergeFragment extends BaseFragment implements
		Response.ErrorListener, View.OnClickListener, FragmentRefreshCallBack {

	/**
	 * Query parameter name appended to the list URL together with building_id.
	 */
	private static final String BUILDINGID = "building_id";

	private static final String TAG = WaterElectricMergeFragment.class
			.getSimpleName();
	/**
	 * When true, initWaterElectricMergeListData throws away the parsed rows and gives the adapter
	 * null instead.
	 */
	private Boolean showState = false;
	/**
	 * 0 means no building is selected; the value goes into the URL and so also into the cache key.
	 */
	private int building_id = 0;

	private HttpRequest httpRequest;
	private View v;
	/**
	 * Stays null until the first load with no cached data, which is why every dismiss is
	 * null-checked.
	 */
	private Dialog loading; // 加载提示框

	// UI
	private View waterElectricNoHouse;
	private StickyListHeadersListView waterElectricListView;
	private HomeCityDBManager manager;
	/**
	 * Cached response body for the current URL; null means nothing is cached yet.
	 */
	private String contentWaterElectricMergeString;
	/**
	 * Rows backing the adapter; the click listener reads the row by list position, so the order
	 * must match the adapter's.
	 */
	private ArrayList<JSONObject> list;

	// ==========================================================================
	@Override
	protected View initWidget(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.water_electric_merge, container, false);

		waterElectricNoHouse = v
				.findViewById(R.id.water_electric_merge_no_house);
		waterElectricListView = (StickyListHeadersListView) v
				.findViewById(R.id.water_electric_merge_list);

		waterElectricListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// id and rent_state below go through Integer.parseInt, so they must hold
						// numeric strings or a NumberFormatException is thrown.
						JSONObject jObject = list.get(position);
						Intent intent = new Intent(getActivity(),
								WaterElectricReadActivity.class);
						intent.putExtra("house_name",
								jObject.optString("name"));
						intent.putExtra("house_id",
								Integer.parseInt(jObject.optString("id")));
						intent.putExtra("rent_state",
								Integer.parseInt(jObject
										.optString("rent_state")));
						intent.putExtra("manage_cost",
								jObject.optString("manage_cost"));
						intent.putExtra("network_cost",
								jObject.optString("network_cost"));
						intent.putExtra("tv_cost",
								jObject.optString("tv_cost"));

						// Picks the starting tab. total_other_fee of -3 with both init-reading
						// flags false gives 2. Otherwise water_state "0" or no water init reading
						// gives 0. Otherwise elec_state "0" or no electricity init reading gives
						// 1. Any other case falls back to 0.
						if (jObject.optDouble("total_other_fee") == -3
								&& !jObject.optBoolean("water_if_init_reading")
								&& !jObject.optBoolean("elec_if_init_reading")) {
							// 房间无水表数，且无电表数
							intent.putExtra("index", 2);
						} else if (jObject.optString("water_state").equals("0")
								|| !jObject
										.optBoolean("water_if_init_reading")) {
							// 无水表读数
							intent.putExtra("index", 0);
						} else if (jObject.optString("elec_state").equals("0")
								|| !jObject.optBoolean("elec_if_init_reading")) {
							// 无电表读数
							intent.putExtra("index", 1);
						} else {
							// 水表电表都有读数
							intent.putExtra("index", 0);
						}
						startActivity(intent);
					}
				});
		return v;
	}

	@Override
	protected void widgetClick(View v) {
		// No view ids are handled, so clicks routed here do nothing.
		switch (v.getId()) {

		}
	}

	@Override
	public void onResume() {
		((MainActivity) getActivity()).hideTitleMore();
		((MainActivity) getActivity()).hideTitleRight();
		super.onResume();
		// Building 0 is treated as no building: only the no-house view is shown and nothing is
		// loaded.
		if (MainActivity.building_id != 0) {
			if (building_id != MainActivity.building_id) {
				building_id = MainActivity.building_id;
			}
			// loadData uses manager, so it must be set here before the first load; onRefresh
			// relies on this having run already.
			manager = HomeCityDBManager.getInstance(getActivity());
			loadData();
		} else {
			((MainActivity) getActivity()).hideTitleRight();
			waterElectricNoHouse.setVisibility(View.VISIBLE);
			if (loading != null) {
				loading.dismiss();
			}
		}
		// Page tracking started here is ended in onPause.
		MobclickAgent.onPageStart("水电列表");
		MobclickAgent.onResume(getActivity());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("水电列表");
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onRefresh(int buildingId) {
		// Mirrors the onResume branches, but takes the building id from the caller instead of
		// MainActivity.
		if (buildingId != 0) {
			building_id = buildingId;
			loadData();
		} else {
            ((MainActivity) getActivity()).hideTitleRight();
			waterElectricNoHouse.setVisibility(View.VISIBLE);
			if (loading != null) {
				loading.dismiss();
			}
		}
	}
	
	protected void loadData() {
		contentWaterElectricMergeString = manager
				.selectData(getWaterElectricMergeListUrl());
		// With no cache, a progress dialog covers the first request. With a cache, the cached list
		// is shown at once and the network request refreshes it without a new dialog.
		if (contentWaterElectricMergeString == null) {
			loading = ProgressDialog.show(getActivity(), null, "正在加载");
			loading.setCanceledOnTouchOutside(true);
			if (NetWorkUtils.isNetworkConnected(getActivity())) {
				initWaterElectricMergeListRequest();
			} else {
				if(loading != null){
					loading.dismiss();
				}
				Toast.makeText(getActivity(), "请您连接到网络后再试",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// Cached content runs through the same parser as a server response, which also writes
			// it back into the cache.
			parseWaterElectricMergeListJSON(contentWaterElectricMergeString);
			if (NetWorkUtils.isNetworkConnected(getActivity())) {
				initWaterElectricMergeListRequest();
			} else {
				if(loading != null){
					loading.dismiss();
				}
				Toast.makeText(getActivity(), "请您连接到网络后再试",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// ==========================================================================
	private void initWaterElectricMergeListRequest() {
		// A new HttpRequest is built per load; the TAG lets onDestroyView cancel whatever is still
		// pending.
		httpRequest = new HttpRequest(getActivity().getApplicationContext());
		httpRequest.setRequest(Request.Method.GET, getWaterElectricMergeListUrl(),
				null, new SelectWaterElectricMergeListListener(),
				WaterElectricMergeFragment.this, TAG);
		httpRequest.addToRequestQueue();
	}

	private String getWaterElectricMergeListUrl() {
		// For example, building_id 12 yields BASE_URL +
		// "/WaterElectricOther/selectWaterElectricMergeList?building_id=12". The same string is
		// used as the cache key.
		StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/WaterElectricOther")
				.append("/selectWaterElectricMergeList?")
				.append(BUILDINGID + "=" + building_id);
		AppLog.d(TAG, url.toString());
		return url.toString();
	}

	private class SelectWaterElectricMergeListListener implements
			Response.Listener<String> {

		@Override
		public void onResponse(String response) {

			parseWaterElectricMergeListJSON(response);

		}
	}

	private void parseWaterElectricMergeListJSON(String content) {

		try {
			JSONObject json = new JSONObject(content);

			// retCode 0 is success, 1 is a parameter error, and anything else is a server error.
			// optInt returns 0 when retCode is absent, so a missing code is handled as success.
			if (json.optInt("retCode") == 0) {
				if(loading != null){
					loading.dismiss();
				}
				// Stores the raw body under the URL so later loads can render it immediately, even
				// offline.
				manager.insertData(content, getWaterElectricMergeListUrl());
				initWaterElectricMergeListData(json);
			} else if (json.optInt("retCode") == 1) {
				if(loading != null){
					loading.dismiss();
				}
				Toast.makeText(getActivity(), "参数错误", Toast.LENGTH_SHORT)
						.show();
			} else {
				if(loading != null){
					loading.dismiss();
				}
				Toast.makeText(getActivity(), "对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			if(loading != null){
				loading.dismiss();
			}
			AppLog.e(TAG, e.toString());
		}

	}

	private void initWaterElectricMergeListData(JSONObject json_obj) {

		// The no-house view is toggled independently of the list; the list is still built from
		// house_list either way.
		if (!json_obj.optJSONObject("data").optBoolean("has_house")) {
			waterElectricNoHouse.setVisibility(View.VISIBLE);
		} else {
			waterElectricNoHouse.setVisibility(View.GONE);
		}
		list =  getList(json_obj.optJSONObject("data").optJSONArray("house_list"));
		if (showState) {
			AppLog.e(TAG, "隐藏");
			list = null;
		}
		// A fresh adapter is created on every parse rather than updating the existing one.
		WaterElectricMergeListAdapter waterElectricMergeListAdapter = new WaterElectricMergeListAdapter(
				getActivity(), list);
		waterElectricListView.setAdapter(waterElectricMergeListAdapter);
		waterElectricListView.setDrawingListUnderStickyHeader(true);
		waterElectricListView.setAreHeadersSticky(true);
		waterElectricMergeListAdapter.notifyDataSetChanged();
	}

	private ArrayList<JSONObject> getList(JSONArray jsonAl) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for(int i = 0; i < jsonAl.length(); i++){
			JSONObject json = null;
			try {
				json = jsonAl.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A failed getJSONObject still adds null, so list positions stay aligned with the
			// array indexes.
			list.add(json);
		}
		
		AppLog.e(TAG, list.toString());
		return list;
	}
	
	// ==========================================================================

	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.e(TAG, error.toString());
		// Any list already rendered from the cache is left on screen after a network failure.
		if(loading != null){
			loading.dismiss();
		}
		Toast.makeText(getActivity(), "对不起，网络可能出错了，请稍后再试",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling by TAG stops pending responses from reaching views that no longer exist.
		if (httpRequest != null) {
			httpRequest.cancelPendingRequests(TAG);
		}
		if (loading != null) {
			loading.dismiss();
		}
	}
}
