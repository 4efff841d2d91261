/*
 * Shows one building's total income split into rent, water, electricity and other amounts, plus
 * water and electricity degrees, from a JSON response that is cached locally. loadData takes the
 * building id from MainActivity, builds the request URL, and looks that URL up in
 * HomeCityDBManager. Cached content is shown at once. If a network is present, a Volley GET is
 * queued either way, with a progress dialog only when there was no cache. onResponse stores the
 * fresh response under the same URL and parses it into the views, while onErrorResponse logs and
 * shows a toast. Tapping the water or electricity rows toggles their degree rows, and two text
 * views open TipsWebViewActivity.
 */
package com.ixvitra.activity.collectrent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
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
import com.ixvitra.activity.MainActivity;
import com.ixvitra.adapter.TotalIncomeListAdapter;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.FormatUtils;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.ixvitra.view.MyPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalIncomeActivity extends BaseActivity implements Response.Listener<String>,
        Response.ErrorListener {

    /**
     * Query parameter name for the building id; getUrl appends it as "building_id=<id>".
     */
    private static final String PARAMS_BUILDING_ID = "building_id";
    private static final String PARAMS_YEAR = "year";
    private static final String PARAMS_MONTH = "month";
    private float density;
    private HttpRequest httpRequest;
    /**
     * Replaced in loadData by MainActivity.building_id before any URL is built, so this initial 3
     * is never sent by the shown code.
     */
    private int building_id = 3;
    private TextView mTextViewLeft;
    private TextView mTextViewTitle;
    private DisplayMetrics metric;
    private ProgressDialog loading;
    private LayoutInflater inflater;
    private ListView mlistView;
    private TotalIncomeListAdapter adapter;
    private MyPopupWindow pop;
    private View middleView;
    private TextView mYear;
    private TextView mMonth;
    private TextView mAllMoney;
    private TextView mRentMoney;
    private TextView mWaterMoney;
    private TextView mEleMoney;
    private TextView mOtherMoney;
    private TextView mWaterDu;
    private TextView mEleDu;
    /**
     * Local cache keyed by the full request URL; selectData and insertData must see the identical
     * string.
     */
    private HomeCityDBManager manager;
    private String times_left;
    private String year = "";
    private String month = "";
    private SimpleDateFormat formatter;
    private Date now;
    private int nowMonth;
    private int nowYear;
    private TextView mSix;
    private TextView mDetail;
    private ImageView mwaterArray;
    private ImageView meleArray;
    private RelativeLayout mwaterMoneyLayout;
    private RelativeLayout mwaterDuLayout;
    private RelativeLayout meleMoneyLayout;
    private RelativeLayout meleDuLayout;
    private int state;
    private int waterState; // 点击水费详情状态 0为未点击 1为点击
    private int eleState; // 点击电费详情状态 0为未点击 1为点击
    /**
     * Used both as the log tag and as the Volley request tag, which lets onDestroy cancel this
     * screen's pending requests by tag.
     */
    private static final String TAG = TotalIncomeActivity.class
            .getSimpleName();

    /**
     * Each call creates a new HttpRequest and keeps only the latest in httpRequest. It sends a GET
     * with no parameters, with this activity as both success and error listener.
     */
    private void initNetWorkRequest() {
        httpRequest = new HttpRequest(getApplicationContext());
        httpRequest.setRequest(Method.GET, getUrl(), null, this, this, TAG);
        httpRequest.addToRequestQueue();
    }

    /**
     * @Title: getUrl
     * @Description: 拼接url
     */
    private String getUrl() {
        // With building_id 3 this yields BASE_URL + "/RentDetail/selectTotalIncome?building_id=3";
        // the same string serves as the cache key.
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL).append("/RentDetail").append("/selectTotalIncome?")
                .append(PARAMS_BUILDING_ID + "=" + building_id);
        return url.toString();

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppLog.e(TAG, error.toString());
        // loading is null when the request was started while cached data was shown, because that
        // path creates no dialog.
        if (loading != null) {
            loading.dismiss();
        }
        Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(String response) {
        // Year and month are re-set from the instant captured in initWidget, not from the time of
        // the response.
        initDate();
        // The raw response is cached before parsing, whatever its retCode, replacing what loadData
        // showed from the cache.
        manager.insertData(response, getUrl());
        parseJson(response);
    }

    private void parseJson(String response) {
        JSONObject json;
        try {
            json = new JSONObject(response);
            // optInt yields 0 when retCode is absent, so a missing code takes the success branch.
            int retCode = json.optInt("retCode");
            if (retCode == 0) {
                JSONObject data = json.optJSONObject("data");

                // Each amount is parsed as a double and shown with one decimal, so "1234.56"
                // displays as "1234.6". optString gives "" for a missing key, and parseDouble
                // rejects that with NumberFormatException; views set before that point keep their
                // new text and later ones keep their old text.
                mAllMoney.setText(String.format("%.1f",
                        Double.parseDouble(data.optString("total_income"))));
                mRentMoney.setText(String.format("%.1f", Double.parseDouble(data
                        .optString("total_rent_cost"))));
                mWaterMoney.setText(String.format("%.1f", Double.parseDouble(data
                        .optString("total_water_cost"))));
                mEleMoney.setText(String.format("%.1f",
                        Double.parseDouble(data.optString("total_electric_cost"))));
                mOtherMoney.setText(String.format("%.1f",
                        Double.parseDouble(data.optString("total_other_cost"))));
                // Degrees are shown exactly as the server sends them, without number formatting.
                mWaterDu.setText(data.optString("total_water_degree"));
                mEleDu.setText(data.optString("total_electric_degree"));

            } else {
                Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        // The dialog is dismissed whether or not parsing succeeded, so a malformed response cannot
        // leave the spinner showing.
        if (loading != null) {
            loading.dismiss();
        }
    }

    private void initTitleBar() {
        metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        density = metric.density;
        mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
        mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
        Drawable drawable = getResources().getDrawable(R.drawable.arrows_left);
        // Same density scaling as the other title bars: 15 by 30 dp turned into pixels for the
        // back arrow.
        drawable.setBounds(0, 0, (int) (15 * density), (int) (30 * density));
        mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
        mTextViewLeft.setVisibility(View.VISIBLE);
        mTextViewLeft.setOnClickListener(this);
        mTextViewLeft.setText("    ");
        // The title is the "building_name" string from the launching intent's extras.
        mTextViewTitle.setText(getIntent().getExtras().getString("building_name"));
        mTextViewTitle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.total_income);
        initTitleBar();
        middleView = findViewById(R.id.total_income_view);
        mYear = (TextView) findViewById(R.id.total_income_year_tv);
        mMonth = (TextView) findViewById(R.id.total_income_month_tv);
        mAllMoney = (TextView) findViewById(R.id.total_income_money_tv);
        mRentMoney = (TextView) findViewById(R.id.total_income_rent_tv);
        mWaterMoney = (TextView) findViewById(R.id.total_income_water_tv);
        mEleMoney = (TextView) findViewById(R.id.total_income_ele_tv);
        mOtherMoney = (TextView) findViewById(R.id.total_income_other_tv);
        mWaterDu = (TextView) findViewById(R.id.total_income_water_du_tv);
        mEleDu = (TextView) findViewById(R.id.total_income_ele_du_tv);
        mSix = (TextView) findViewById(R.id.total_income_six);
        mDetail = (TextView) findViewById(R.id.total_income_detial);
        mwaterArray = (ImageView) findViewById(R.id.total_income_water_array);
        meleArray = (ImageView) findViewById(R.id.total_income_ele_array);
        mwaterMoneyLayout = (RelativeLayout) findViewById(R.id.total_income_water_money_rl);
        mwaterDuLayout = (RelativeLayout) findViewById(R.id.total_income_water_du_rl);
        meleMoneyLayout = (RelativeLayout) findViewById(R.id.total_income_ele_money_rl);
        meleDuLayout = (RelativeLayout) findViewById(R.id.total_income_ele_du_rl);
        mMonth.setOnClickListener(this);
        mwaterMoneyLayout.setOnClickListener(this);
        meleMoneyLayout.setOnClickListener(this);
        mSix.setOnClickListener(this);
        mDetail.setOnClickListener(this);
        // 0 means collapsed, so the first tap on each row expands it.
        waterState = 0;
        eleState = 0;
        state = 0;
        formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        // now is captured only once, here, so the displayed year and month stay fixed for the life
        // of the activity.
        now = new Date(System.currentTimeMillis());

        manager = HomeCityDBManager.getInstance(this);

        // The middle view and the monthly-report link start hidden.
        middleView.setVisibility(View.GONE);
        mDetail.setVisibility(View.GONE);
    }

    /**
     * 显示当前的年和月
     */
    private void initDate() {
        // Both labels come from the same formatted timestamp of now, with FormatUtils given 2 for
        // the year and 3 for the month.
        mYear.setText(FormatUtils.dateToString(formatter.format(now), 2));
        mMonth.setText(FormatUtils.dateToString(formatter.format(now), 3));
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
        case R.id.tv_title_left:
            finish();
            break;
        case R.id.total_income_water_money_rl: // 展开抄表详情
            // Expanding shows the degree row and its arrow. Collapsing sets the row to GONE so it
            // frees its space, but sets the arrow only INVISIBLE, so the arrow keeps its place.
            if (waterState == 0) {
                mwaterDuLayout.setVisibility(View.VISIBLE);
                mwaterArray.setVisibility(View.VISIBLE);
                waterState = 1;
            } else {
                mwaterDuLayout.setVisibility(View.GONE);
                mwaterArray.setVisibility(View.INVISIBLE);
                waterState = 0;
            }
            break;
        case R.id.total_income_ele_money_rl: // 展开抄表详情
            if (eleState == 0) {
                meleDuLayout.setVisibility(View.VISIBLE);
                meleArray.setVisibility(View.VISIBLE);
                eleState = 1;
            } else {
                meleDuLayout.setVisibility(View.GONE);
                meleArray.setVisibility(View.INVISIBLE);
                eleState = 0;
            }
            break;
        case R.id.total_income_six: // 房东必学六招
            // Site 1 and 2 are the two values TipsWebViewActivity maps to its titles and passes on
            // as request_tag.
            startActivity(new Intent(this, TipsWebViewActivity.class).putExtra("site", 1));
            break;
        case R.id.total_income_detial: // 收益月报详解
            startActivity(new Intent(this, TipsWebViewActivity.class).putExtra("site", 2));
            break;
        }
    }

    @Override
    protected void loadData() {
        // This must come before getUrl, because the cache lookup and the request both use
        // building_id.
        building_id = MainActivity.building_id;
        initDate();
        // A null result means no cached response exists for this building's URL.
        String content = manager.selectData(getUrl());
        if (content == null) {
            // 如果content为空，说明手机上无缓存，去网络请求获取数据
            if (NetWorkUtils.isNetworkConnected(this)) {
                initNetWorkRequest();
                // The dialog is cancelable, so back dismisses it, but this does not cancel the
                // queued request.
                loading = ProgressDialog.show(this, null, "正在加载...");
                loading.setCancelable(true);
            } else {
                Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
            }
        } else {
            // 显示缓存数据，同时去网络拉取最新数据，并更新页面
            parseJson(content);
            // 提醒用户有网之后重新拉取数据，更新界面
            if (NetWorkUtils.isNetworkConnected(this)) {
                // The refresh runs silently over the cached values; its response updates both the
                // views and the cache.
                initNetWorkRequest();
            } else {
                // With a cache but no network, the cached figures stay on screen alongside the
                // toast.
                Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // httpRequest is null if no request was ever started, for example when offline. Cancelling
        // by TAG stops pending callbacks from reaching this destroyed activity.
        if (httpRequest != null) {
            httpRequest.cancelPendingRequests(TAG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd under the same name in onPause.
        MobclickAgent.onPageStart("总收入页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("总收入页面");

        MobclickAgent.onPause(this);
    }

}
