/*
 * Shows the user's building list in a navigation drawer and reports each row selection to the host
 * activity through NavigationDrawerCallbacks. On every resume, loadData reads the raw list
 * response cached under the request URL and renders it at once, then requests a fresh copy from
 * the server. onResponse stores that copy in the cache and parses it again. The host must call
 * setUp after its views exist, since drawer opening and closing depend on mDrawerLayout. After a
 * row is selected, a background thread waits 300 ms and then signals the handler, which closes the
 * drawer on the thread that created it.
 */
package com.ixvitra.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseFragment;
import com.ixvitra.R;
import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.collectrent.MessageTemplateActivity;
import com.ixvitra.activity.user.FeedBackActivity;
import com.ixvitra.activity.user.SettingActivity;
import com.ixvitra.adapter.BuildingListAdapter;
import com.ixvitra.model.User;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends BaseFragment implements
		Response.Listener<String>, Response.ErrorListener {

	/**
	 * TAG is also the Volley request tag, so onDestroyView can cancel the pending list request by
	 * the same value.
	 */
	private static final String TAG = NavigationDrawerFragment.class
			.getSimpleName();

	private static final String PARAMS_USER_ID = "user_id";

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Shared preference that tracks whether the drawer has already been shown
	 * open once.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks mCallbacks;

	/**
	 * Selected row index: 0 by default, restored from saved state in onCreate, and used by
	 * getBuildingId and getBuildingName.
	 */
	private int mCurrentSelectedPosition;

	/**
	 * Set only when the fragment is recreated from saved state; it stops setUp from opening the
	 * drawer automatically.
	 */
	private boolean mFromSavedInstanceState;

	/**
	 * Read from default shared preferences in onCreate; once setUp has stored true, later launches
	 * never open the drawer automatically.
	 */
	private boolean mUserLearnedDrawer;

	// 以下为自定义组件
	private ListView mListView;
	private View message;
	private View feedback;
	private View setting;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private BuildingListAdapter buildingListAdapter;
	/**
	 * Building array from the last successful parse: null until the first parse, and an empty
	 * array after retCode 2.
	 */
	private JSONArray data;
	/**
	 * Local store of raw server responses, keyed by the full request URL.
	 */
	private HomeCityDBManager manager;

	// 以下为网络请求组件
	private HttpRequest httpRequest;
	private Dialog loading;

	/**
	 * 完成抽屉动画
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Any message closes the drawer, whatever its what or payload; only selectItem sends one.
		@Override
		public void handleMessage(Message msg) {
			// Guarded because selectItem may run before setUp has supplied the drawer layout.
			if (mDrawerLayout != null) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			}
		}
	};

	/**
	 * 如果房产列表适配器为空，返回true
	 * 
	 * @return
	 */
	public boolean isBuildingListAdapterNull() {
		return buildingListAdapter == null;
	}

	/**
	 * 获取当前列表中的房产ID
	 * 
	 * @return 若适配器非空，返回当前列表中的房产ID,否则返回0
	 */
	public int getBuildingId() {
		// Returns 0 when there is no adapter, for example before the first parse or after the
		// server reports no buildings.
		return buildingListAdapter != null ? buildingListAdapter
				.getBuildingId(mCurrentSelectedPosition) : 0;
	}

	/**
	 * 获取第一个真实列表项的房产ID（即非全民乐租）
	 * 
	 * @return
	 */
	public int getFirstBuildingId() {
		// Skips position 0 only while it is selected: selected 0 reads position 1, while selected
		// 3 reads position 0.
		return buildingListAdapter != null ? mCurrentSelectedPosition == 0 ? buildingListAdapter
				.getBuildingId(1) : buildingListAdapter.getBuildingId(0)
				: 0;
	}

	/**
	 * 获取第一个真实列表项的房产名称（即非全民乐租）
	 * 
	 * @return
	 */
	public String getFirstBuildingName() {
		// Follows the same position choice as getFirstBuildingId, falling back to the fixed
		// default name when there is no adapter.
		return buildingListAdapter != null ? mCurrentSelectedPosition == 0 ? buildingListAdapter
				.getBuildingName(1) : buildingListAdapter.getBuildingName(0)
				: "全民乐租";
	}

	/**
	 * 获取当前列表中的房产名称
	 * 
	 * @return 若适配器非空，返回当前适配器项中的房产名称,否则返回全民乐租
	 */
	public String getBuildingName() {
		return buildingListAdapter != null ? buildingListAdapter
				.getBuildingName(mCurrentSelectedPosition) : "全民乐租";
	}

	/**
	 * 判断适配器是否只有全民乐租一项
	 */
	public boolean isAdapterEmpty() {
		// Expects data to be parsed already; a length of 1 means the list holds only its first
		// entry.
		return data.length() == 1;
	}

	@Override
	protected View initWidget(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Obtained here so loadData in onResume can read the cache.
		manager = HomeCityDBManager.getInstance(getActivity());
		View v = inflater.inflate(R.layout.fragment_navigation_drawer,
				container, false);
		mListView = (ListView) v.findViewById(R.id.building_list);
		message = v.findViewById(R.id.message_template);
		feedback = v.findViewById(R.id.feedback);
		setting = v.findViewById(R.id.setting);

		// The fragment itself listens for clicks on all three footer views and tells them apart by
		// view id.
		message.setOnClickListener(this);
		feedback.setOnClickListener(this);
		setting.setOnClickListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A row tap takes the same path as the initial selection in onCreate.
				selectItem(position);
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume re-reads the cache and starts a new network request, so returning from
		// another screen refreshes the list.
		loadData();
		MobclickAgent.onPageStart("抽屉");
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("抽屉");
		MobclickAgent.onPause(getActivity());
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.message_template:
			Intent messageTemplateIntent = new Intent(getActivity(),
					MessageTemplateActivity.class);
			startActivity(messageTemplateIntent);
			break;
		case R.id.feedback:
			Intent feedBackIntent = new Intent(getActivity(),
					FeedBackActivity.class);
			startActivity(feedBackIntent);
			break;
		case R.id.setting:
			Intent settingIntent = new Intent(getActivity(),
					SettingActivity.class);
			// Passes the current building array as JSON text; if no list has been parsed yet,
			// String.valueOf gives "null".
			settingIntent.putExtra("data", String.valueOf(data));
			// Started through the activity, so Android delivers the result to the activity's
			// onActivityResult, not to this fragment's.
			getActivity().startActivityForResult(settingIntent, 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards any non-null result to the host, which must be a MainActivity or the cast
		// fails.
		if (data != null) {
			((MainActivity) getActivity()).fragmentResult(data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 读取保存的数据
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState
					.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}

		// Views are not created yet at this point, so no row is checked; the host is still
		// notified, because onAttach has already set mCallbacks.
		selectItem(mCurrentSelectedPosition);
	}

	/**
	 * 判断抽屉是否打开
	 * 
	 * @return
	 */
	public boolean isDrawerOpen() {
		// Returns false until setUp has run.
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * 隐藏抽屉布局
	 */
	public void hideDrawer() {
		// Requires setUp to have run first.
		mDrawerLayout.closeDrawers();
	}

	/**
	 * 显示抽屉布局
	 */
	public void showDrawer() {
		// Requires setUp to have run first.
		mDrawerLayout.openDrawer(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 * 
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// The activity's content view must already contain the fragment container with this id.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// 用户第一次启动和抽屉是关闭状态下打开抽屉
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			// Opens once, on the first launch that is not a restore, and stores the flag so later
			// launches stay closed.
			mDrawerLayout.openDrawer(mFragmentContainerView);
			// 存储状态为已启动并打开过抽屉
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(PREF_USER_LEARNED_DRAWER, true);
			// commit writes the preference synchronously before returning.
			editor.commit();
		}
	}

	/**
	 * 选择某一项的操作
	 * 
	 * @param position
	 *            选择项在列表中的位置
	 */
	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mListView != null) {
			// Only marks the row checked once the list exists; from onCreate this step is skipped.
			mListView.setItemChecked(position, true);
		}
		// 关闭抽屉
		if (mDrawerLayout != null) {
			// Sleeps on a worker thread so the UI is not blocked; the close itself goes through
			// the handler so the drawer view is touched on the handler's thread.
			new Thread() {
				public void run() {
					try {
						sleep(300);
						handler.sendEmptyMessage(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		if (mCallbacks != null) {
			// The host hears about the selection at once, about 300 ms before the drawer closes.
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// onAttach runs before onCreate, so the callback is in place when onCreate calls
			// selectItem.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a detached fragment no longer calls into its former activity.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	/**
	 * 加载列表数据
	 */
	protected void loadData() {
		// The cache key includes the user id, so each user's list is cached separately.
		String content = manager.selectData(getUrl());
		// With no cached copy, the request is made and a cancelable progress dialog is shown. With
		// a cached copy, the list is drawn from cache and refreshed without a dialog.
		if (content == null) {
			if (NetWorkUtils.isNetworkConnected(getActivity())) {
				initNetWorkRequest();
				// The dialog is shown after the request is queued; parseJSON or onErrorResponse
				// dismisses it.
				loading = ProgressDialog.show(getActivity(), null, "正在加载...");
				loading.setCancelable(true);
			} else {
				Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			parseJSON(content);
			if (NetWorkUtils.isNetworkConnected(getActivity())) {
				initNetWorkRequest();
			} else {
				Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * 实例化请求
	 */
	private void initNetWorkRequest() {
		httpRequest = new HttpRequest(getActivity());
		httpRequest.setRequest(Request.Method.GET, getUrl(), null, this, this,
				TAG);
		httpRequest.addToRequestQueue();
	}

	/**
	 * 格式化URL请求
	 * 
	 * @return
	 */
	private String getUrl() {
		StringBuilder url = new StringBuilder();
		// Example: user id 5 gives BASE_URL + "/Building/selectBuildingList?user_id=5".
		url.append(AppConfig.BASE_URL).append("/Building").append("/selectBuildingList?")
				.append(PARAMS_USER_ID + "=" + new User(getActivity()).getId());
		return url.toString();
	}

	/**
	 * 解析Json数据
	 * 
	 * @param jsonString
	 */
	private void parseJSON(String jsonString) {

		try {
			JSONObject json = new JSONObject(jsonString);
			// retCode 0 carries the list, retCode 2 means the user has no buildings, and any other
			// code is treated as a server error.
			if (json.getInt("retCode") == 0) {
				data = json.getJSONObject("data").getJSONArray("building_list");
				buildingListAdapter = new BuildingListAdapter(getActivity(),
						data);
				mListView.setAdapter(buildingListAdapter);
			} else if (json.getInt("retCode") == 2) {
				// After this, getBuildingId returns 0 and isAdapterEmpty returns false, since the
				// array length is 0.
				data = new JSONArray();
				buildingListAdapter = null;
				ArrayAdapter<String> listadapter = new ArrayAdapter<String>(
						getActivity(), R.layout.list_item_choose,
						R.id.choose_item, new ArrayList<String>());
				mListView.setAdapter(listadapter);
				Toast.makeText(getActivity(), "您还没有任何房产，请添加",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "对不起，服务器可能出错了",
						Toast.LENGTH_SHORT).show();
			}
			// Dismissed for every retCode, as well as on parse failure below.
			if (loading != null) {
				loading.dismiss();
			}
		} catch (JSONException e) {
			AppLog.e(TAG, e.toString());
			if (loading != null) {
				loading.dismiss();
			}
			Toast.makeText(getActivity(), "对不起，服务器可能出错了",
							Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResponse(String response) {
		// The raw body is cached before parsing, so even an error response becomes the cached copy
		// that the next loadData renders.
		manager.insertData(response, getUrl());
		parseJSON(response);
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

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (httpRequest != null) {
			// Cancels by tag so that no late response is parsed after the view is gone.
			httpRequest.cancelPendingRequests(TAG);
		}
	}

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

}
