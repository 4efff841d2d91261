/*
 * Shows the renters of the current building as a list of houses, first from a stored reply and
 * then from the network. onResume or onRefresh sets mBuildingID and calls refreshData. refreshData
 * cancels requests tagged TAG, parses the reply stored for the request URL, then fetches again
 * when online. onResponse stores each reply under that same URL before parsing, and parseJSON
 * rebuilds the list through initData on retCode 0. Tapping a house opens the renter editor when
 * its user_list has no first entry, otherwise the renter details.
 */
package com.ixvitra.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.BaseFragment;
import com.ixvitra.FragmentRefreshCallBack;
import com.ixvitra.R;
import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.addressbook.EditRenterActivity;
import com.ixvitra.activity.addressbook.RenterInfoActivity;
import com.ixvitra.adapter.AddressBookAdapter;
import com.ixvitra.config.AppConfig;
import com.ixvitra.model.User;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 通讯录：包含所在物业下租客的基本信息 Class AddressBookFragment.
 * 
 * 
 */
public class AddressBookFragment extends BaseFragment implements
		Response.ErrorListener, Response.Listener<String>,
		FragmentRefreshCallBack {
	private View view;
	/** 左侧标题 */
	private TextView mTextViewLeft;
	/** 居中标题 */
	private TextView mTextViewTitle;
	private StickyListHeadersListView mListView;
	/**
	 * Pixel offset of the first visible row, saved together with index on each tap and restored by
	 * setSelectionFromTop in initData.
	 */
	private int top;
	/** 用户ID */
	private int mUserID;
	/** 物业Name */
	private String mBuildingName = "\u98ce\u69d0";
	/** 物业ID */
	private int mBuildingID = 0;

	/** 请求的房源列表JSON */
	private JSONArray mHouseListArray;
	/** 请求的租客列表JSON */
	private JSONArray mRenterList;
	/** 房源ID */
	private String mHouseId;
	/** 房源名称 */
	private String mHouseName;
	/** 租约ID **/
	private String mRentId;
	/**
	 * Also serves as the request tag, so cancelPendingRequests only drops this fragment's
	 * requests.
	 */
	private static final String TAG = AddressBookFragment.class.getSimpleName();
	/** 网络请求参数：用户ID */
	private static final String PARAM_USER_ID = "user_id";
	/** 网络请求参数：物业ID */
	private static final String PARAM_BUILDING_ID = "building_id";
	/** 网络请求 */
	private HttpRequest httpRequest;
	/**
	 * Stores raw replies keyed by the full request URL; getUrl must therefore produce the same
	 * string for both the lookup and the insert.
	 */
	private HomeCityDBManager manager;
	private ProgressDialog loading;
	private Toast refreshToast;
	/** 记录房屋列表当前滚动的位置 **/
	private int index;
	/** 是否有房源 **/
	private boolean hasHouse;
	private View mView;

	@Override
	protected View initWidget(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false, since the fragment framework adds the returned view
		// itself.
		view = inflater.inflate(R.layout.address_book, container, false);
		manager = HomeCityDBManager.getInstance(getActivity());
		return view;
	}

	/**
	 * 网络请求
	 */
	private void initNetWorkRequest() {
		// A new HttpRequest is created on each call, with this fragment as both the success and
		// error listener.
		httpRequest = new HttpRequest(getActivity());
		httpRequest.setRequest(Method.GET, getUrl(), null,
				this, this, TAG);
		httpRequest.addToRequestQueue();
	}

	/**
	 * 拼接表单信息URL
	 * 
	 * @return
	 */
	private String getUrl() {
		// Also refreshes mUserID from the stored user. With user 5 and building 12 the result is
		// BASE_URL + /Renter/selectRenterPhoneList?user_id=5&building_id=12.
		final StringBuilder url = new StringBuilder();
		final User user = new User(getActivity());
		mUserID = user.getId();
		url.append(AppConfig.BASE_URL).append(AppConfig.RENTER_ACTION)
				.append("/selectRenterPhoneList?")
				.append(PARAM_USER_ID + "=" + mUserID + "&")
				.append(PARAM_BUILDING_ID + "=" + mBuildingID);

		return url.toString();
	}

	private void initTitleBar() {
		final DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		final float density = metric.density;

		mTextViewLeft = (TextView) view.findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) view.findViewById(R.id.tv_top_title);
		mBuildingName = getActivity().getIntent().getExtras()
				.getString("building_name");
		mTextViewLeft.setText(mBuildingName);
		final Drawable drawable = getResources().getDrawable(
				R.drawable.arrows_left);
		// Sizes the arrow at 15 by 30 density-independent pixels; at density 2.0 the bounds are 30
		// by 60 pixels.
		drawable.setBounds(0, 0, (int) (15 * density), (int) (30 * density));
		mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewTitle.setText("通讯录");
		mTextViewTitle.setVisibility(View.VISIBLE);

		mTextViewLeft.setOnClickListener(this);
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		}
	}

	/**
	 * 初始化房源列表
	 */
	private void initData() {
		mListView = (StickyListHeadersListView) view
				.findViewById(R.id.address_book_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Intent intentInfo = new Intent(getActivity(),
						RenterInfoActivity.class);
				final Intent intentEdit = new Intent(getActivity(),
						EditRenterActivity.class);
				// The row position indexes mHouseListArray directly, which holds because the
				// adapter is built from that same array.
				mHouseId = mHouseListArray.optJSONObject(position).optString(
						"id");
				mHouseName = mHouseListArray.optJSONObject(position).optString(
						"name");
				mRentId = mHouseListArray.optJSONObject(position).optString(
						"rent_id");
				mRenterList = mHouseListArray.optJSONObject(position)
						.optJSONArray("user_list");
				// Saves the scroll state before leaving, so the next rebuild in initData returns
				// to the same spot.
				index = mListView.getFirstVisiblePosition();
				mView = mListView.getChildAt(0);
				top = (mView == null) ? 0 : mView.getTop();
				// An empty user_list, or one whose first entry is JSON null, counts as having no
				// renters. That case opens the editor with tag 1 and the list passed as a JSON
				// string.
				if (mHouseListArray.optJSONObject(position)
						.optJSONArray("user_list").isNull(0)) {
					intentEdit.putExtra("rent_id", mRentId);
					intentEdit.putExtra("renter_list", mRenterList.toString());
					intentEdit.putExtra("house_id", mHouseId);
					intentEdit.putExtra("house_name", mHouseName);
					intentEdit.putExtra("tag", 1);
					startActivity(intentEdit);
				} else {
					intentInfo.putExtra("house_id", mHouseId);
					intentInfo.putExtra("house_name", mHouseName);
					startActivity(intentInfo);
				}
			}

		});
		// A fresh adapter is built on every successful parse, so a stored reply followed by a
		// network reply rebuilds the list twice.
		final AddressBookAdapter adapter = new AddressBookAdapter(
				getActivity(), mHouseListArray);
		mListView.setAdapter(adapter);
		mListView.setDrawingListUnderStickyHeader(true);
		mListView.setAreHeadersSticky(true);
		adapter.notifyDataSetChanged();

		// index and top start at zero, so before the first tap the list opens at the top.
		mListView.setSelectionFromTop(index, top);
	}

	private void refreshData() {
		// A reply still pending for the last building must not show or be stored as this one's.
		if (httpRequest != null) {
			httpRequest.cancelPendingRequests(TAG);
		}
		// A null result means no reply has been stored yet for this user and building URL.
		final String content = manager.selectData(getUrl());
		if (content == null) {
			if (NetWorkUtils.isNetworkConnected(getActivity())) {
				initNetWorkRequest();
				if (loading != null) {
					loading.dismiss();
				}
				// Any earlier dialog is dismissed first, so only one loading dialog is referenced
				// and later dismissed.
				loading = ProgressDialog.show(getActivity(), null, "正在加载...");
			} else {
				Toast.makeText(getActivity(), "请您连接到网络后再试",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// 数据库查询成功，解析缓存的数据
			parseJSON(content);

			if (NetWorkUtils.isNetworkConnected(getActivity())) {
				initNetWorkRequest();
			} else {
				Toast.makeText(getActivity(), "请您连接到网络后再试",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * retCode 0 means success and 2 means no renters; any other code shows a server error. The
	 * loading dialog is dismissed on every path, including unparsable text.
	 */
	private void parseJSON(String content) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(content);
		} catch (final JSONException e) {
			e.printStackTrace();
			if (loading != null) {
				loading.dismiss();
			}
			Toast.makeText(getActivity(), "对不起，服务器可能出错了",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (jsonObject.optInt("retCode") == 0) {
			hasHouse = jsonObject.optJSONObject("data").optBoolean("has_house");
			mHouseListArray = jsonObject.optJSONObject("data").optJSONArray(
					"house_list");
			/** 无房源时：显示图片 **/
			View mNoHousePhoto = view.findViewById(R.id.address_book_no_house);
			if (hasHouse) {
				AppLog.e(TAG, "mHouseListArray is Not Null");
				mNoHousePhoto.setVisibility(View.GONE);
			} else {
				AppLog.e(TAG, "mHouseListArray is Null");
				mNoHousePhoto.setVisibility(View.VISIBLE);
			}
			AppLog.e(TAG, "网络请求成功");
			initData();
		} else if (jsonObject.optInt("retCode") == 2) {
			Toast.makeText(getActivity(), "暂无租客记录", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), "对不起，服务器可能出错了",
					Toast.LENGTH_SHORT).show();
		}
		if (loading != null) {
			loading.dismiss();
		}
		if (refreshToast != null) {
			refreshToast.cancel();
		}
	}

	@Override
	public void onResume() {
		((MainActivity) getActivity()).hideTitleRight();
		((MainActivity) getActivity()).hideTitleMore();

		// 没有物业时，不必加载数据
		if (MainActivity.building_id != 0) {
			// refreshData runs on every resume while a building is set, even when the building id
			// is unchanged.
			if (mBuildingID != MainActivity.building_id) {
				mBuildingID = MainActivity.building_id;
			}
			refreshData();
		}
		// The parent onResume runs after the reload has been started.
		super.onResume();
		MobclickAgent.onPageStart("租客通列表");
		MobclickAgent.onResume(getActivity()); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("租客通列表");
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.e(TAG, error.toString());
		if (loading != null) {
			loading.dismiss();
		}
		Toast.makeText(getActivity(), "对不起，网络可能出错了，请稍后再试",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResponse(String response) {
		// Every reply is stored before it is parsed, including replies whose retCode reports an
		// error.
		manager.insertData(response, getUrl());
		parseJSON(response);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any reply still in flight so its callbacks do not touch a destroyed fragment.
		if (httpRequest != null) {
			httpRequest.cancelPendingRequests(TAG);
		}
		if (loading != null) {
			loading.dismiss();
		}
		if (refreshToast != null) {
			refreshToast.cancel();
		}
	}

	@Override
	public void onRefresh(int buildingId) {
		// Called with the newly chosen building. Unlike onResume, a building id of 0 is not
		// skipped here.
		mBuildingID = buildingId;
		refreshData();
	}
}
