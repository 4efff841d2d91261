/*
 * Shows a house's water meter reading history and lets the user enter a new reading or correct an
 * older one. On each resume, refreshData draws the cached history for the house's URL at once,
 * then fetches it again over the network. replyOf tags each reply so onResponse either caches and
 * parses the history or, after a new reading is stored, fetches the history again. A double tap on
 * an editable row switches the confirm button from new-reading mode to edit mode, and the next
 * confirm checks the value against the neighbouring rows before posting it. The parsed reply in
 * alertData and the list's child views are the shared state that the tap and confirm handlers
 * read.
 */
package com.ixvitra.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseFragment;
import com.ixvitra.R;
import com.ixvitra.adapter.ReadWaterListAdapter;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.ixvitra.view.ClearEditText;
import com.ixvitra.view.InputNumberView;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterReadFragment extends BaseFragment implements Response.Listener<String>,
		Response.ErrorListener, View.OnClickListener{

	private static final String TAG = WaterReadFragment.class.getSimpleName();

	private View v;
	private InputNumberView inputNumberView;
	private ClearEditText inputNum;
	private Button mConfirmButton;
	private ImageView waterReadNothingImage;
	private TextView tv_read_tip;
	private ListView waterReadList;

	private static final String HOUSEID = "house_id";
	private int house_id;
	private String LastReadNum;
	private static final String KEY_ID = "id";
	private static final String KEY_RENT_STATE = "rent_state";
	private static final String RECORDID = "record_id";
	private static final String WATERREADING = "water_reading";
	private static final String TYPE = "type";
	private int rent_state;
	/**
	 * Last parsed history reply, stored before its retCode is checked; the tap handler reads its
	 * data.record_list and data.if_rent from here.
	 */
	private JSONObject alertData;
	/**
	 * Record that the edit request posts; it is set when an editable row is double-tapped.
	 */
	private int record_id = 0;
	private TextView alertText;
	/**
	 * Id and time of the previous row tap, used to spot a second tap within 1000 ms; both are
	 * reset to 0 after a double tap so a third tap starts over.
	 */
	private long lastClickTime;
	private int lastClickId;
	/**
	 * Readings of the older neighbour (numBefore, the row below) and the newer neighbour
	 * (numBehind, the row above) of the row being edited; -1 means there is no neighbour on that
	 * side, and that bound is skipped.
	 */
	private int numBefore = -1;
	private int numClickItem = -1;
	private int numBehind = -1;
	/**
	 * Value sent by the edit request; NotifyWaterListener reads it when the reply arrives and
	 * writes it into textClickItem.
	 */
	private long numInput = 0;
	private TextView textClickItem;
	private AlertDialog alertDialog;
	/**
	 * Text of the new reading, captured on confirm and sent by getEditRequestParam.
	 */
	private String ReadingEditText;
	private EditText mNowReadingEditText;

	private HttpRequest httpRequest;
	private Dialog loading;
	private HomeCityDBManager manager;

	/**
	 * Kind of request the current reply answers: 0 for the history GET, 1 for the new-reading
	 * POST; replyOf sets it just before onResponse runs.
	 */
	int request_type = 0;

	/**
	 * True while the edited row is position 0, the newest reading, so a successful edit also
	 * updates LastReadNum.
	 */
	private Boolean LastRead = false;

	/**
	 * A tap only acts when it is the second tap on a view with the same id within 1000 ms; a first
	 * tap just records that id and time.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
			// getChildAt treats the adapter position as a child index, which matches while every
			// row is laid out, as the full-height list from setListViewHeightBasedOnChildren
			// allows.
			View viewClick = waterReadList.getChildAt(position);

			if (viewClick.getId() == lastClickId
					&& Math.abs(lastClickTime - System.currentTimeMillis()) < 1000) {
				lastClickId = 0;
				lastClickTime = 0;

				// Because && binds tighter than ||, a row is editable when its record state is 0,
				// or when it is the last row and data.if_rent is false; a double tap on any other
				// row does nothing.
				if ((alertData.optJSONObject("data").optJSONArray("record_list").optJSONObject(position)
						.optInt("state") == 0 || position == waterReadList.getAdapter().getCount()-1
						&& alertData.optJSONObject("data").optBoolean("if_rent") == false)){
					record_id = alertData.optJSONObject("data")
							.optJSONArray("record_list").optJSONObject(position)
							.optInt("record_id");
					numBehind = -1;
					numBefore = -1;
					// Row 0 is the newest reading, so position-1 is the newer neighbour and
					// position+1 the older one; e.g. with rows 120, 100, 80, a tap on 100 gives
					// numBehind 120 and numBefore 80. Each row's displayed number must parse as an
					// int.
					if(position != 0) {
						TextView textBehind = (TextView)waterReadList.getChildAt(position-1).findViewById(R.id.history_water_list_num);
						numBehind = Integer.parseInt(textBehind.getText().toString());
					}
					if(position < waterReadList.getAdapter().getCount()-1) {
						TextView textBefore = (TextView) waterReadList.getChildAt(position + 1).findViewById(R.id.history_water_list_num);
						numBefore = Integer.parseInt(textBefore.getText().toString());
					}
					View viewClickItem = waterReadList.getChildAt(position);
					// Hides the tip on every row, then shows it only on the chosen one.
					for(int i = 0;i<waterReadList.getAdapter().getCount();i++){
						waterReadList.getChildAt(i).findViewById(R.id.history_item_water_tip).setVisibility(View.GONE);
					}
					viewClickItem.findViewById(R.id.history_item_water_tip).setVisibility(View.VISIBLE);
					textClickItem = (TextView)viewClickItem.findViewById(R.id.history_water_list_num);
					numClickItem = Integer.parseInt(textClickItem.getText().toString());
					inputNumberView.setText(""+numClickItem);

					if (position == 0){
						LastRead = true;
					}else {
						LastRead = false;
					}

					// Changing the label switches widgetClick into edit mode, since it tests the
					// label against 抄表.
					mConfirmButton.setText("确定");
					mConfirmButton.setBackgroundColor(getResources().getColor(R.color.red));
				}

			} else {
				lastClickId = viewClick.getId();

				lastClickTime = System.currentTimeMillis();
			}
		}
	};



	@Override
	protected View initWidget(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		// getArguments must hold the house id and rent state, as newInstance sets them.
		getBundleData();

		// Hides the soft keyboard if the window's decor view already exists.
		View view = getActivity().getWindow().peekDecorView();
		if (view != null)
		{
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		v = inflater.inflate(R.layout.water_read_fragment,
				container, false);
		inputNumberView = (InputNumberView)v.findViewById(R.id.input_number_view_water);
		inputNumberView.setType(0);
		inputNumberView.init();
		waterReadNothingImage = (ImageView)v.findViewById(R.id.water_read_nothing_image);
		tv_read_tip = (TextView) v.findViewById(R.id.water_read_list_tip);
		waterReadList = (ListView)v.findViewById(R.id.water_read_listView);
		waterReadList.setOnItemClickListener(mItemClickListener);
		// 根据view算控件的高度
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		// Measures the input view with unspecified specs and gives the reading layout a bottom
		// margin of that height; the new params carry only this margin and wrap-content sizes.
		inputNumberView.measure(w, h);
		int height = inputNumberView.getMeasuredHeight();
		LinearLayout read = (LinearLayout) v
				.findViewById(R.id.read_linearlayout);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, height);
		read.setLayoutParams(lp);
		mConfirmButton = (Button)v.findViewById(R.id.water_read_confirm);
		mConfirmButton.setOnClickListener(this);
		return v;
	}

	/**
	 * Posts an edited reading for record_id; its reply goes to NotifyWaterListener instead of
	 * onResponse, with this fragment as the error listener.
	 */
	private void initNetWorkNotify(long num) {
		httpRequest = new HttpRequest(getActivity());
		httpRequest.setRequest(Request.Method.POST, getNotifyUrl(),
				getNotifyRequestParam(num), new NotifyWaterListener(), this, TAG);
		httpRequest.addToRequestQueue();
	}

	private class NotifyWaterListener implements Response.Listener<String> {
		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				// Only retCode 0 updates the edited row's text, using numInput as it stands when
				// the reply arrives; other codes and parse errors leave the row unchanged.
				if (json.optInt("retCode") == 0) {
					AppLog.d("","succeed");
					textClickItem.setText("" + numInput);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private String getNotifyUrl() {
		final StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/WaterElectricOther")
				.append("/editWaterElectricReading?");

		return url.toString();
	}

	/**
	 * Parameters for the edit: record id, type "0" and the new reading.
	 */
	private Map<String, String> getNotifyRequestParam(long num) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(RECORDID, "" + record_id);
		map.put(TYPE, "0");
		map.put(WATERREADING, "" + num);

		return map;
	}

	/**
	 * The keys "id" and "rent_state" must stay equal to KEY_ID and KEY_RENT_STATE, which
	 * getBundleData reads back.
	 */
	public static WaterReadFragment newInstance(int house_id, int rent_state) {
		WaterReadFragment newFragment = new WaterReadFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("id", house_id);
		bundle.putInt("rent_state", rent_state);
		newFragment.setArguments(bundle);

		return newFragment;
	}

	private void getBundleData() {
		Bundle bundle = getArguments();
		house_id = bundle.getInt(KEY_ID);
		rent_state = bundle.getInt(KEY_RENT_STATE);

		AppLog.d(TAG, "house_id:" + house_id);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so returning to the page reloads the history.
		refreshData();

		MobclickAgent.onPageStart("水表读数页面");
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("水表读数页面"); // 统计页面
		MobclickAgent.onPause(getActivity());
	}

	public void refreshData() {

		// The cache key is the history URL, which includes house_id, so each house has its own
		// cached reply.
		manager = HomeCityDBManager.getInstance(getActivity());
		String content = manager.selectData(getUrl());
		// On a cache miss, a progress dialog shows while the first fetch runs. On a hit, the
		// cached list is drawn at once and fetched again without a dialog, and onResponse redraws
		// it when the reply comes.
		if (content == null) {
			if (NetWorkUtils.isNetworkConnected(getActivity())) {
				loading = ProgressDialog.show(getActivity(), null, "正在加载");
				loading.setCanceledOnTouchOutside(true);
				initNetWorkRequest();
			} else {
				Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
				if (loading != null) {
					loading.cancel();
				}
			}
		} else {
			parseJSON(content);
			if (NetWorkUtils.isNetworkConnected(getActivity())) {
				initNetWorkRequest();
			} else {
				Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
		}

	}

	private void parseJSON(String content) {

		try {
			// Every branch dismisses the progress dialog, including malformed JSON; retCode 1 also
			// shows a parameter error toast.
			JSONObject json = new JSONObject(content);
			alertData = json;
			if (json.optInt("retCode") == 0) {
				if (loading != null) {
					loading.dismiss();
				}
				initData(json);
			} else if (json.optInt("retCode") == 1) {
				if (loading != null) {
					loading.dismiss();
				}
				Toast.makeText(getActivity(), "参数错误", Toast.LENGTH_SHORT)
						.show();
			} else {
				if (loading != null) {
					loading.dismiss();
				}
			}
		} catch (JSONException e) {
			AppLog.e(TAG, e.toString());
			if (loading != null) {
				loading.dismiss();
			}
		}

	}

	/**
	 * Fills the list from data.record_list; the first entry's water_reading becomes LastReadNum,
	 * which widgetClick compares new readings against.
	 */
	private void initData(JSONObject json_obj) {
		JSONArray data = json_obj.optJSONObject("data").optJSONArray(
				"record_list");
		if (data.length() == 0){
			// With no records, the placeholder image depends on rent_state being 0 or 1; any other
			// value keeps whatever image the layout set.
			if (rent_state == 0){
				waterReadNothingImage.setImageResource(R.drawable.water_electric_two_tips);
			}else if (rent_state == 1){
				waterReadNothingImage.setImageResource(R.drawable.water_electric_one_tips);
			}

			waterReadNothingImage.setVisibility(View.VISIBLE);
			tv_read_tip.setVisibility(View.GONE);
			// A null LastReadNum makes a new reading skip the zero check and the lower-than-last
			// prompt.
			LastReadNum = null;
		}else {
			waterReadNothingImage.setVisibility(View.GONE);
			tv_read_tip.setVisibility(View.VISIBLE);
			LastReadNum = data.optJSONObject(0).optString("water_reading");
		}

		inputNumberView.cleanText();

		ReadWaterListAdapter mReadWaterListAdapter = new ReadWaterListAdapter(
				getActivity(), json_obj);
		waterReadList.setAdapter(mReadWaterListAdapter);
		setListViewHeightBasedOnChildren(waterReadList);
	}

	/**
	 * Fetches the history list; replyOf(0) routes the reply into the caching branch of onResponse.
	 */
	private void initNetWorkRequest() {

		httpRequest = new HttpRequest(getActivity());
		httpRequest.setRequest(Request.Method.GET, getUrl(), null, replyOf(0), this,
				TAG);
		httpRequest.addToRequestQueue();
	}

	/**
	 * Sets request_type to the type of the request that the reply answers, whatever request was
	 * started since, and hands the reply to onResponse.
	 */
	private Response.Listener<String> replyOf(final int type) {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				request_type = type;
				WaterReadFragment.this.onResponse(response);
			}
		};
	}

	/**
	 * Built from house_id; onResponse also uses this URL as the key to cache the reply, and
	 * refreshData uses it to look the reply up.
	 */
	private String getUrl() {
		final StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/WaterElectricOther")
				.append("/selectWaterElectricOtherHistoryList?")
				.append(HOUSEID + "=" + house_id + "&")
				.append("type=0");
		return url.toString();
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
			case R.id.water_read_confirm:
				// The button label picks the mode: 抄表 means a new reading, and any other label
				// means an edit of the row picked by double tap.
				if (mConfirmButton.getText().toString().equals("抄表")){
					ReadingEditText = inputNumberView.getText().trim().toString();
					// With no earlier reading, only emptiness is checked. Otherwise zero is also
					// rejected, and a value below LastReadNum needs confirmation; e.g. last 35 and
					// input 30 open the dialog before posting. Both values must parse as floats.
					if (LastReadNum == null){
						if (TextUtils.isEmpty(ReadingEditText)) {
							Toast.makeText(getActivity(), "请输入水表读数",
									Toast.LENGTH_SHORT).show();
							break;
						}else if (NetWorkUtils.isNetworkConnected(getActivity())) {
							loading = ProgressDialog.show(getActivity(),
									null, "正在完成");
							loading.setCanceledOnTouchOutside(true);
							initEditNetWorkRequest();
						} else {
							Toast.makeText(getActivity(), "请您连接到网络后再试",
									Toast.LENGTH_SHORT).show();
						}
					}else {
						if (TextUtils.isEmpty(ReadingEditText) || Float.parseFloat(ReadingEditText) == 0) {
							Toast.makeText(getActivity(), "请输入水表读数",
									Toast.LENGTH_SHORT).show();
							break;
						}else if (Float.parseFloat(LastReadNum) > Float.parseFloat(ReadingEditText)){
							AlertDialog mAlertDialog = new AlertDialog.Builder(getActivity())
									.setTitle("注意")
									.setMessage("您确定本次读数小于上次吗？")
									.setNegativeButton(R.string.cancel, null)
									.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (NetWorkUtils.isNetworkConnected(getActivity())) {
												loading = ProgressDialog.show(getActivity(),
														null, "正在完成");
												loading.setCanceledOnTouchOutside(true);
												initEditNetWorkRequest();
											} else {
												Toast.makeText(getActivity(), "请您连接到网络后再试",
														Toast.LENGTH_SHORT).show();
											}
										}
									})
									.create();
							mAlertDialog.show();
						}else if (NetWorkUtils.isNetworkConnected(getActivity())) {
							loading = ProgressDialog.show(getActivity(),
									null, "正在完成");
							loading.setCanceledOnTouchOutside(true);
							initEditNetWorkRequest();
						} else {
							Toast.makeText(getActivity(), "请您连接到网络后再试",
									Toast.LENGTH_SHORT).show();
						}
					}


				}else {
					// The edit must lie between the older and newer neighbours, inclusive; with
					// rows 120, 100, 80 and row 100 selected, 80 to 120 pass and 130 fails. An
					// empty input also fails, and the input must parse as a long.
					Boolean waterNumLegal = true;
					if (inputNumberView.getText().trim().toString().length() != 0) {
						numInput = Long.parseLong(inputNumberView.getText().trim().toString());
						if (numBefore == -1) {
						} else {
							if (numInput < numBefore) {
								waterNumLegal = false;
							}
						}
						if (numBehind == -1) {
						} else {
							if (numInput > numBehind) {
								waterNumLegal = false;
							}
						}
					}else{
						waterNumLegal = false;
					}
					// On success the bounds are reset and the button returns to new-reading mode
					// before the reply arrives; the row's text only changes when
					// NotifyWaterListener sees retCode 0.
					if (waterNumLegal) {
						numBefore = -1;
						numBehind = -1;
						numClickItem = -1;

						if (LastRead){
							LastReadNum = inputNumberView.getText().trim().toString();
						}
							initNetWorkNotify(numInput);

						mConfirmButton.setText("抄表");

						inputNumberView.cleanText();

						mConfirmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_number));
						for(int i = 0;i<waterReadList.getAdapter().getCount();i++){
							waterReadList.getChildAt(i).findViewById(R.id.history_item_water_tip).setVisibility(View.GONE);
						}
					} else {
						AlertDialog mAlertDialog = new AlertDialog.Builder(getActivity())
								.setMessage("本次修改不合法")
								.setTitle("注意")
								.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								})
								.create();
						mAlertDialog.show();
					}


				}

				break;
		}
	}

	/**
	 * Shared by all three requests; dismisses the progress dialog and shows a network error toast.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.e(TAG, error.toString());
		if (loading != null) {
			loading.dismiss();
		}
		Toast.makeText(getActivity(), "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onResponse(String response) {

		// Replies to the history GET are cached under the history URL before parsing, so the next
		// refreshData can draw them without a network.
		if (request_type == 0) {
			manager.insertData(response, getUrl());
			parseJSON(response);
		} else {
			// For a new reading, retCode 0 fetches the history again; retCode 1 only shows a
			// toast, and other codes dismiss the dialog.
			try {
				JSONObject json = new JSONObject(response);
				if (json.optInt("retCode") == 0) {
					if (loading != null) {
						loading.dismiss();
					}
					// After a new reading is accepted, the history is fetched again.
					initNetWorkRequest();
				} else if (json.optInt("retCode") == 1) {
					Toast.makeText(getActivity(), "参数错误", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (loading != null) {
						loading.dismiss();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sizes the list to show every row at once. It sums each row's measured height, adds one tip
	 * view's height and adds the dividers between rows; e.g. three 60 px rows, a 20 px tip and 1
	 * px dividers give 180 + 20 + 2 = 202. The rows come from waterReadList's adapter, not from
	 * the parameter's.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = waterReadList.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
        for (int i = 0; i < len; i++) {
            // A null convertView makes the adapter build a fresh row, used here only for
            // measuring.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

		if(waterReadList.getAdapter().getCount()>= 0){

			LayoutInflater inflater = getActivity()
					.getLayoutInflater();
			LinearLayout group = (LinearLayout) inflater.inflate(
					R.layout.list_item_read_water, null);
			View viewTip = group.findViewById(R.id.history_item_water_tip);
			// 根据view算控件的高度
			int w = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			viewTip.measure(w, h);
			int height = viewTip.getMeasuredHeight();
			totalHeight += height;
		}



		ViewGroup.LayoutParams params = listView
				.getLayoutParams();
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * Posts a new reading for the house; replyOf(1) routes the reply to the new-reading branch of
	 * onResponse.
	 */
	private void initEditNetWorkRequest() {
		httpRequest = new HttpRequest(getActivity());
		httpRequest.setRequest(Request.Method.POST, getEditUrl(),
				getEditRequestParam(), replyOf(1), this, TAG);
		httpRequest.addToRequestQueue();
	}

	private String getEditUrl() {
		final StringBuilder url = new StringBuilder();
		url.append(AppConfig.BASE_URL).append("/WaterElectricOther")
				.append("/inputWaterElectriccost?");
		return url.toString();
	}

	private Map<String, String> getEditRequestParam() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(HOUSEID, "" + house_id);
		map.put(TYPE, "0");
		map.put(WATERREADING, ReadingEditText);

		return map;
	}

	/**
	 * Cancels the requests queued under TAG, which all three requests use, and cancels any open
	 * progress dialog.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (httpRequest != null) {
			httpRequest.cancelPendingRequests(TAG);
		}
		if (loading != null) {
			loading.cancel();
		}
	}

	/**
	 * Looks the field up only on the dialog class's direct superclass; any reflection failure is
	 * printed and ignored.
	 */
	private void keepDialog(DialogInterface dialog) {
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 将mShowing变量设为false，表示对话框已关闭
			field.set(dialog, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same superclass lookup as keepDialog, with failures printed and ignored.
	 */
	private void destroyDialog(DialogInterface dialog) {
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 将mShowing变量设为true，表示对话框仍在显示，可被正常关闭
			field.set(dialog, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
