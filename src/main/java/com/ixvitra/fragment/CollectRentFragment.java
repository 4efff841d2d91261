/*
 * Shows the rent list for the building in MainActivity.building_id as two ViewPager pages: houses
 * still waiting for rent in a sticky-header list, and houses already collected. loadData first
 * renders any cached reply stored under getUrl() in HomeCityDBManager, then sends a GET through
 * HttpRequest; onResponse caches the fresh reply and passes it to parseJSON, which sets visibility
 * and fills both adapters. Clicking a row saves the list's scroll position and opens a detail
 * activity; results for request code 10 trigger a refetch, raise a per-building badge count, or
 * cache a house's other fees. The static maps and sets outlive this fragment instance.
 */
package com.ixvitra.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseFragment;
import com.ixvitra.FragmentRefreshCallBack;
import com.ixvitra.R;
import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.collectrent.HaveTotalCostActivity;
import com.ixvitra.activity.collectrent.TotalCostActivity;
import com.ixvitra.adapter.HaveRentedListAdapter;
import com.ixvitra.adapter.WaitRentListAdapter;
import com.ixvitra.adapter.WaterElectricAdapter;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

// 收租列表
public class CollectRentFragment extends BaseFragment implements Response.Listener<String>, Response.ErrorListener, FragmentRefreshCallBack {

    /**
     * Used both as the log tag and as the request tag that cancelPendingRequests matches.
     */
    public static final String TAG = CollectRentFragment.class.getSimpleName();
    // 请求协议参数
    private static final String PARAMS_BUILDING_ID = "building_id";

    /**
     * Replaced by every initNetWorkRequest call, so only the newest instance is kept for
     * cancelling by TAG.
     */
    private HttpRequest httpRequest;
    /**
     * Building whose data is shown. getUrl reads it, so both the cache key and the request URL
     * follow it. A value of 0 switches to the no-house view.
     */
    private int mBuildingId;  // 楼盘id

    // 缓存
    private HomeCityDBManager manager;

    //读取加载页面
    private ProgressDialog loading;

    /**
     * Tab for the waiting page; widgetClick and onResume swap its background with the other tab.
     */
    private RelativeLayout wait_rent;
    private RelativeLayout have_rented;
    private TextView wait_rent_tv;
    private TextView have_rented_tv;
    /**
     * Badge showing exclamatoryMap's count for the current building; it is hidden when the count
     * is 0 or unset.
     */
    private Button exclamatory;

    /**
     * Page 0 is waitRentView and page 1 is haveRentedView; widgetClick and onResume depend on this
     * order.
     */
    private ViewPager viewpager;
    private ArrayList<View> listViews;

    private LinearLayout collectRentTitle;
    private View collectRentNoHouse;

    // 待收租
    private View waitRentView;
    private StickyListHeadersListView waitRentedListView;  // 标头视图
    private WaitRentListAdapter waitRentedAdapter;   // adapter
    private ImageView noWaitRentRecordImage;

    // 已收租
    private View haveRentedView;
    private ListView haveRentedListView;  // 保持上一次滚动视图位置
    private HaveRentedListAdapter haveRentedAdapter;  // adapter
    private ImageView noHaveRentRecordImage;
    // 已收列表 新提示数据
    public static HashSet<String> newItemInHave = new HashSet<String>();
    // 待收列表 原有提示数据
    public static HashMap<Integer, HashSet<String>> oldItemInWait = new HashMap<Integer, HashSet<String>>();

    // ListView 切换位置
    int waitIndex;
    int waitTop;
    int haveIndex;
    int haveTop;

    private RelativeLayout haveRentListTitle;

    /**
     * These are read only to get the first child's top offset.
     */
    View havemView;
    View waitmView;

    // 每个楼盘对应的感叹号数目
    private HashMap<Integer, Integer> exclamatoryMap = new HashMap<>();
    // 每个楼盘对应的待收列表是否首次加载
    private HashMap<Integer, Boolean> isFirstLoadWaitMap = new HashMap<Integer, Boolean>();
    // 每个房屋对应的缓存的其他费用
    private HashMap<String, String> otherMoneyMap = new HashMap<String, String>();
    /**
     * The rows from the last parsed reply. onResume hands them back to the adapters; they stay
     * null until a non-empty list arrives.
     */
    ArrayList<JSONObject> waitlist;
    ArrayList<JSONObject> havelist;


    @Override
    protected View initWidget(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        manager = HomeCityDBManager.getInstance(getActivity());

        // The two page layouts are inflated without a parent because they are given to the pager
        // adapter as plain views.
        View view = inflater.inflate(R.layout.collect_rent, container, false);
        waitRentView = inflater.inflate(R.layout.wait_rent_list, null);
        haveRentedView = inflater.inflate(R.layout.have_rented_list, null);

        this.wait_rent = (RelativeLayout) view.findViewById(R.id.collect_rent_wait_rent);
        this.have_rented = (RelativeLayout) view.findViewById(R.id.collect_rent_have_rented);
        this.wait_rent_tv = (TextView) view.findViewById(R.id.collect_rent_wait_rent_tv);
        this.have_rented_tv = (TextView) view.findViewById(R.id.collect_rent_have_rented_tv);

        //感叹号提示
        this.exclamatory = (Button) view.findViewById(R.id.collect_rent_exclamatory);
        this.viewpager = (ViewPager) view.findViewById(R.id.collect_rent_viewpager);
        this.collectRentTitle = (LinearLayout) view.findViewById(R.id.collect_rent_title);
        this.collectRentNoHouse = view.findViewById(R.id.collect_rent_no_house);

        // 待收租
        this.waitRentedListView = (StickyListHeadersListView) waitRentView.findViewById(R.id.wait_rented_list_listView);
        this.noWaitRentRecordImage = (ImageView) waitRentView.findViewById(R.id.wait_rent_list_no_record);

        // 已收租
        this.haveRentedListView = (ListView) haveRentedView.findViewById(R.id.have_rented_list_listView);
        this.noHaveRentRecordImage = (ImageView) haveRentedView.findViewById(R.id.have_rent_list_no_record);
        this.haveRentListTitle = (RelativeLayout) haveRentedView.findViewById(R.id.have_rent_list_title);

        // Clicks from both tabs are handled in widgetClick.
        this.wait_rent.setOnClickListener(this);
        this.have_rented.setOnClickListener(this);
        initViewPager(inflater);

        // Must run after every view lookup above, since loadData and parseJSON change visibility
        // on these views at once.
        loadData();

        return view;
    }


    @Override
    public void onResponse(String s) {
        // The reply is cached before it is parsed, so error replies are stored too. The key uses
        // mBuildingId at arrival time, which is why loadData cancels stale requests.
        manager.insertData(s, getUrl());
        parseJSON(s);
    }

    /**
     * Returns nothing: it updates the views and adapters from a reply string, whether that comes
     * from the cache or the network. The loading dialog is dismissed on every path, including a
     * JSON parse failure.
     */
    private void parseJSON(String s) {

        try {
            JSONObject json = new JSONObject(s);

            // optInt returns 0 when retCode is missing or not a number, so such a reply takes the
            // success branch.
            if (json.optInt("retCode") == 0) {
                JSONObject mjsonObject = json.optJSONObject("data");
                // Only the exact string "true" shows the lists. Any other value, or a missing
                // field, shows the no-house view.
                if ("true".equals(mjsonObject.optString("has_house"))) {
                    collectRentTitle.setVisibility(View.VISIBLE);
                    viewpager.setVisibility(View.VISIBLE);
                    collectRentNoHouse.setVisibility(View.GONE);

                    JSONArray rentJsonArray = mjsonObject.optJSONArray("rent_list");
                    JSONArray noRentJsonArray = mjsonObject.optJSONArray("no_rent_list");
                    //已收列表:如果后台返回记录是空的,则提示没有记录，反之显示列表。
                    if (rentJsonArray.length() > 0) {
                        haveRentedListView.setVisibility(View.VISIBLE);
                        haveRentListTitle.setVisibility(View.VISIBLE);
                        noHaveRentRecordImage.setVisibility(View.GONE);
                        initHaveRentedListView(rentJsonArray);
                    }else {
                        haveRentedListView.setVisibility(View.GONE);
                        haveRentListTitle.setVisibility(View.GONE);
                        noHaveRentRecordImage.setVisibility(View.VISIBLE);
                    }

                    //未收列表：如果后台返回记录是空的,则提示没有记录，反之显示列表。
                    if (noRentJsonArray.length() > 0) {
                        waitRentedListView.setVisibility(View.VISIBLE);
                        noWaitRentRecordImage.setVisibility(View.GONE);
                        initWaitRentListView(noRentJsonArray);
                    } else {
                        waitRentedListView.setVisibility(View.GONE);
                        noWaitRentRecordImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    collectRentTitle.setVisibility(View.GONE);
                    viewpager.setVisibility(View.GONE);
                    collectRentNoHouse.setVisibility(View.VISIBLE);
                }
            } else if (json.optInt("retCode") == 2) {
                // Code 2 swaps both lists for their empty images but leaves the title and pager
                // visibility as set earlier.
                haveRentedListView.setVisibility(View.GONE);
                haveRentListTitle.setVisibility(View.GONE);
                noHaveRentRecordImage.setVisibility(View.VISIBLE);
                waitRentedListView.setVisibility(View.GONE);
                noWaitRentRecordImage.setVisibility(View.VISIBLE);

            } else {
                Toast.makeText(getActivity(), "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
            }

            //消除dialog
            if (loading != null) {
                loading.dismiss();
            }

        } catch (JSONException e) {
            AppLog.e(TAG, e.toString());
            if (loading != null) {
                loading.dismiss();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Any cached content already shown stays on screen; only the dialog and a toast react.
        AppLog.e(TAG, volleyError.toString());
        if (loading != null) {
            loading.dismiss();
        }
        Toast.makeText(getActivity(), "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
    }


    /**
     * Rebuilds the collected list from the array, reusing the adapter once it exists. setAdapter
     * is called again so the saved scroll position can be reapplied below.
     */
    private void initHaveRentedListView(JSONArray jsonArray) {

        havelist = getArrayList(jsonArray);

        if (haveRentedAdapter != null) {
            haveRentedAdapter.refresh(havelist);
            haveRentedListView.setAdapter(haveRentedAdapter);
            haveRentedAdapter.notifyDataSetChanged();
        } else {
            haveRentedAdapter = new HaveRentedListAdapter(getActivity(), havelist);
            haveRentedListView.setAdapter(haveRentedAdapter);
            haveRentedAdapter.notifyDataSetChanged();
        }

        // Set on every rebuild, which replaces the previous listener.
        haveRentedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 设置滚动的位置
                haveIndex = haveRentedListView.getFirstVisiblePosition();
                havemView = haveRentedListView.getChildAt(0);
                haveTop = (havemView == null) ? 0 : havemView.getTop();

                // Rows are read back from the adapter, so the position refers to the adapter's
                // current list.
                JSONObject jsonobj = (JSONObject) haveRentedAdapter.getItem(position);

                // 把即将查看的已收列表改成已经看过的数据
                if (newItemInHave.contains(jsonobj.optString("id"))) {
                    newItemInHave.remove(jsonobj.optString("id"));
                }
                Intent intent = new Intent(getActivity(), HaveTotalCostActivity.class);
                intent.putExtra("house_id", jsonobj.optString("id"));  // 房屋ID
                intent.putExtra("house_num", jsonobj.optString("name"));  // 房屋名称
                intent.putExtra("rent_detail_id", jsonobj.optString("rent_detail_id"));
                startActivity(intent);
            }
        });
        // Restores the position saved by the last click. It is 0,0 if nothing was clicked, which
        // means the top.
        haveRentedListView.setSelectionFromTop(haveIndex, haveTop);
    }

    // 初始化待收租列表
    private void initWaitRentListView(JSONArray jsonArray) {

        waitlist = getArrayList(jsonArray);

        // 首次加载时记录原有的待收项
        if (isFirstLoadWaitMap.get(MainActivity.building_id) == null || isFirstLoadWaitMap.get(MainActivity.building_id)) {
            isFirstLoadWaitMap.put(MainActivity.building_id, false);
            HashSet<String> myOldItem = new HashSet<String>();
            for (int i = 0; i < waitlist.size(); i++) {
                myOldItem.add(waitlist.get(i).optString("id"));
            }
            oldItemInWait.put(MainActivity.building_id, myOldItem);
        }

        // The existing adapter is refilled; the sticky-header settings are applied only when the
        // adapter is first created.
        if (waitRentedAdapter != null) {
            waitRentedAdapter.refresh(waitlist);
            waitRentedListView.setAdapter(waitRentedAdapter);
            waitRentedAdapter.notifyDataSetChanged();
        } else {
            waitRentedAdapter = new WaitRentListAdapter(getActivity(), waitlist);
            waitRentedListView.setAdapter(waitRentedAdapter);
            waitRentedListView.setDrawingListUnderStickyHeader(true);
            waitRentedListView.setAreHeadersSticky(true);
            waitRentedAdapter.notifyDataSetChanged();
        }

        waitRentedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 设置滚动的位置
                waitIndex = waitRentedListView.getFirstVisiblePosition();
                waitmView = waitRentedListView.getChildAt(0);
                waitTop = (waitmView == null) ? 0 : waitmView.getTop();

                JSONObject jsonobj = (JSONObject) waitRentedAdapter.getItem(position);

                // 把查看过的待收项记为原有项
                if (!oldItemInWait.get(MainActivity.building_id).contains(jsonobj.optString("id"))) {
                    oldItemInWait.get(MainActivity.building_id).add(jsonobj.optString("id"));
                }

                Intent intent = new Intent(getActivity(), TotalCostActivity.class);
                intent.putExtra("house_id", jsonobj.optString("id"));  // 房屋ID
                intent.putExtra("house_num", jsonobj.optString("name"));  // 房屋名称
                // rent_state must be a decimal integer string; Integer.parseInt throws on anything
                // else, including an empty string.
                intent.putExtra("rent_state", Integer.parseInt(jsonobj.optString("rent_state")));  // 状态
                intent.putExtra("rent_detail_type", jsonobj.optString("rent_detail_type"));
                intent.putExtra("rent_detail_id", jsonobj.optString("rent_detail_id"));
                // 其他费用
                if (otherMoneyMap.get(jsonobj.optString("id")) != null) {
                    intent.putExtra("other_money_from_extra", otherMoneyMap.get(jsonobj.optString("id")));
                }
                // Request code 10 is the one onActivityResult handles.
                startActivityForResult(intent, 10);
            }
        });
        waitRentedListView.setSelectionFromTop(waitIndex, waitTop);
    }

    /**
     * Copies the array in order; an entry that is not a JSON object becomes null through
     * optJSONObject.
     */
    private ArrayList<JSONObject> getArrayList(JSONArray jsonArray){
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            list.add(json);
        }
        return list;
    }
    // 初始化或刷新一个楼盘下的待收租和已收租列表
    private void loadData() {
        // A reply still pending for the last building must not show or be stored as this one's.
        if (httpRequest != null) {
            httpRequest.cancelPendingRequests(TAG);
        }
        // Taken from MainActivity's static field, so a later getUrl call uses the newly selected
        // building.
        mBuildingId = MainActivity.building_id;
        // Building 0 means there is nothing to list; no cache lookup or request is made.
        if (mBuildingId == 0) {
            collectRentTitle.setVisibility(View.GONE);
            viewpager.setVisibility(View.GONE);
            collectRentNoHouse.setVisibility(View.VISIBLE);
        } else {
            collectRentTitle.setVisibility(View.VISIBLE);
            viewpager.setVisibility(View.VISIBLE);
            collectRentNoHouse.setVisibility(View.GONE);
            // The cache is keyed by the full request URL, so each building has its own entry.
            String content = manager.selectData(getUrl());

            // With no cache, a cancelable dialog blocks the screen until the reply or an error
            // dismisses it. With a cache, the cached reply is shown at once and refreshed quietly
            // in the background.
            if (content == null) {
                //判断是否有网络,没有网络给提示
                if (NetWorkUtils.isNetworkConnected(getActivity())) {
                    initNetWorkRequest();
                    loading = ProgressDialog.show(getActivity(), null, "正在加载...");
                    loading.setCancelable(true);
                } else {
                    Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
                }
            } else {
                parseJSON(content);
                // When offline, the cached content stays and only a toast appears.
                if (NetWorkUtils.isNetworkConnected(getActivity())) {
                    initNetWorkRequest();
                } else {
                    Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void initNetWorkRequest() {
        // The application context is used instead of the activity. This fragment is both the
        // success and the error listener.
        httpRequest = new HttpRequest(getActivity().getApplicationContext());
        httpRequest.setRequest(Request.Method.GET, getUrl(), null, this, this, TAG);
        httpRequest.addToRequestQueue();
    }

    /**
     * For example, building 12 gives BASE_URL + "/RentDetail/selectRentDetailList?building_id=12".
     * The same string is the cache key.
     */
    private String getUrl() {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL)
                .append("/RentDetail")
                .append("/selectRentDetailList?")
                .append(PARAMS_BUILDING_ID + "=" + mBuildingId);

        return url.toString();
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.collect_rent_wait_rent:
                wait_rent.setBackgroundResource(R.drawable.whiteleft);
                wait_rent_tv.setTextColor(getResources().getColor(R.color.titlebar_normal));
                have_rented.setBackgroundResource(R.drawable.blackright);
                have_rented_tv.setTextColor(getResources().getColor(R.color.white));
                viewpager.setCurrentItem(0);
                break;
            case R.id.collect_rent_have_rented:
                // Opening the collected tab resets the current building's badge count to 0 and
                // hides the badge.
                exclamatoryMap.put(mBuildingId, 0);
                exclamatory.setVisibility(View.INVISIBLE);
                wait_rent.setBackgroundResource(R.drawable.blackleft);
                wait_rent_tv.setTextColor(getResources().getColor(R.color.white));
                have_rented.setBackgroundResource(R.drawable.whiteright);
                have_rented_tv.setTextColor(getResources().getColor(R.color.titlebar_normal));
                // Page index 1 is haveRentedView, as set up in initViewPager.
                viewpager.setCurrentItem(1);
                break;
        }
    }

    private void initViewPager(LayoutInflater mInflater) {
        listViews = new ArrayList<View>();
        listViews.add(waitRentView);
        listViews.add(haveRentedView);
        // Both page views go to the pager adapter in order; page 0 is shown first.
        WaterElectricAdapter mPagerAdapter = new WaterElectricAdapter(listViews);
        viewpager.setAdapter(mPagerAdapter);
        viewpager.setCurrentItem(0);
    }

    @Override
    public void onResume() {
        ((MainActivity) getActivity()).hideTitleMore();
        super.onResume();

        // The badge is set from the count for the building held before the change check below. A
        // missing entry is set to 0.
        if (exclamatoryMap.get(mBuildingId) == null) {
            exclamatoryMap.put(mBuildingId, 0);
            exclamatory.setVisibility(View.INVISIBLE);
        } else if (exclamatoryMap.get(mBuildingId) > 0) {
            exclamatory.setText(String.valueOf(exclamatoryMap.get(mBuildingId)));
            exclamatory.setVisibility(View.VISIBLE);
        } else {
            exclamatory.setVisibility(View.INVISIBLE);
        }
        // The data is reloaded only if another building was picked while this fragment was away.
        if (mBuildingId != MainActivity.building_id) {
            mBuildingId = MainActivity.building_id;
            if (exclamatoryMap.get(mBuildingId) == null) {
                exclamatoryMap.put(mBuildingId, 0);
            }
            if (mBuildingId == 0) {
                collectRentTitle.setVisibility(View.GONE);
                viewpager.setVisibility(View.GONE);
                collectRentNoHouse.setVisibility(View.VISIBLE);
            } else {
                // loadData reads MainActivity.building_id again and sets these same views, so the
                // three lines after it repeat its result.
                loadData();
                collectRentTitle.setVisibility(View.VISIBLE);
                viewpager.setVisibility(View.VISIBLE);
                collectRentNoHouse.setVisibility(View.GONE);
            }
        }

        // 按当前页设置标签样式
        if (viewpager.getCurrentItem() == 0) {
            wait_rent.setBackgroundResource(R.drawable.whiteleft);
            wait_rent_tv.setTextColor(getResources().getColor(R.color.titlebar_normal));
            have_rented.setBackgroundResource(R.drawable.blackright);
            have_rented_tv.setTextColor(getResources().getColor(R.color.white));
        } else {
            wait_rent.setBackgroundResource(R.drawable.blackleft);
            wait_rent_tv.setTextColor(getResources().getColor(R.color.white));
            have_rented.setBackgroundResource(R.drawable.whiteright);
            have_rented_tv.setTextColor(getResources().getColor(R.color.titlebar_normal));
        }

        // The adapters are rebound to the last lists so the rows redraw on return from a detail
        // screen, without a network request.
        if (haveRentedAdapter != null) {
            haveRentedAdapter.refresh(havelist);
            haveRentedListView.setAdapter(haveRentedAdapter);
            haveRentedAdapter.notifyDataSetChanged();
        }
        if (waitRentedAdapter != null) {
            waitRentedAdapter.refresh(waitlist);
            waitRentedListView.setAdapter(waitRentedAdapter);
            waitRentedAdapter.notifyDataSetChanged();
        }
        // Page tracking starts here and ends in onPause.
        MobclickAgent.onPageStart("收租列表");
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("收租列表");
        MobclickAgent.onPause(getActivity());
    }

    @Override
    public void onRefresh(int buildingId) {

        // Only the badge lookup below uses this id; loadData then replaces mBuildingId with
        // MainActivity.building_id.
        mBuildingId = buildingId;
        // 刷新收租列表
        // 收租楼盘有提醒
        if (exclamatoryMap.get(mBuildingId) == null) {
            exclamatoryMap.put(mBuildingId, 0);
            exclamatory.setVisibility(View.INVISIBLE);
        } else if (exclamatoryMap.get(mBuildingId) > 0) {
            exclamatory.setText(String.valueOf(exclamatoryMap.get(mBuildingId)));
            exclamatory.setVisibility(View.VISIBLE);
        } else {
            exclamatory.setVisibility(View.INVISIBLE);
        }
        // This reloads through the cache first, then the network, as any first load does.
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10:// 刷新
                // Code 20 refetches the lists and leaves the badge count unchanged.
                if (resultCode == 20) {// 不用更新新消息数目，因为还没收租
                    //判断是否有网络,没有网络给提示
                    if (!NetWorkUtils.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
                    } else {
                        initNetWorkRequest();
                    }
                } else if (resultCode == 21) {// 加一条消息
                    //判断是否有网络,没有网络给提示
                    if (!NetWorkUtils.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
                    } else {
                        initNetWorkRequest();
                        // Code 21 needs data to carry rent_detail_type. Type "1" refetches without
                        // raising the badge count.
                        if (!data.getStringExtra("rent_detail_type").equals("1")) {
                            // For example, a count of 2 becomes 3 and the badge shows "3".
                            int num = exclamatoryMap.get(mBuildingId) + 1;
                            exclamatoryMap.put(mBuildingId, num);
                            exclamatory.setText(String.valueOf(exclamatoryMap.get(mBuildingId)));
                            exclamatory.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (resultCode == 5) {// 缓存该房屋的其他费用
                    // Stores the fees under the returned house id; opening the same waiting row
                    // again passes them back as other_money_from_extra.
                    otherMoneyMap.put(data.getStringExtra("my_house_id"), data.getStringExtra("my_other_money"));
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling by TAG keeps a late reply from reaching this fragment's views after they are
        // destroyed.
        if (httpRequest != null)
            httpRequest.cancelPendingRequests(TAG);
        if (loading != null) {
            // cancel also dismisses the dialog, so it does not outlive the view.
            loading.cancel();
        }
    }
}
