/*
 * Shows the user's SMS template lines as a checkable list, lets the user choose which lines go
 * into the message, preview and save that choice, and opens MessageCustomActivity to add, edit or
 * delete custom lines. Data comes from a GET to selectMessageTemplate keyed by user id; each
 * successful reply is cached in HomeCityDBManager under the request URL, and on start a cached
 * copy is shown first and then refreshed from the network. parseJson fills two lists kept aligned
 * by index: mArrayList of Item records (id, state, content) that checkbox callbacks update, and
 * list of raw JSON objects feeding the adapter. Saving serializes every item's id and state into
 * one string and posts it to editMessageTemplate.
 */
package com.ixvitra.activity.collectrent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.adapter.MessageTemplateListAdapter;
import com.ixvitra.model.User;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageTemplateActivity extends BaseActivity implements Response.ErrorListener,
        MessageTemplateListener {

    /**
     * Load request, kept so onDestroy can cancel it by TAG.
     */
    private HttpRequest httpRequest;

    /**
     * Save request, also cancelled in onDestroy.
     */
    private HttpRequest saveRequest;

    private final static String PARAMS_USER_ID = "user_id";
    private final static String PARAMS_CONTENT_STRING = "content_string";

    private final static String TAG = MessageTemplateActivity.class.getSimpleName();

    private Button mSaveButton;
    private Button mSeeButton;

    private ListView mListView;
    private MessageTemplateListAdapter adapter;

    private LinearLayout mCustom;

    private HomeCityDBManager manager;

    private String mContentString;

    private ProgressDialog loading;

    private View mFooterView;

    private DisplayMetrics metric;
    private float density;

    private TextView mTextViewLeft;

    private TextView mTextViewTitle;

    /**
     * JSON objects backing the adapter; getList clears and refills this same instance, so the
     * adapter and the delete path in onActivityResult share it.
     */
    private ArrayList<JSONObject> list;

    /**
     * Per-row id and checked state, index-aligned with list; onCheckBoxListener, getContentString
     * and the delete path all rely on that alignment.
     */
    private ArrayList<Item> mArrayList = new ArrayList<Item>();

    /**
     * state holds "1" for checked and "0" for unchecked, as set by onCheckBoxListener and read by
     * getMessage.
     */
    private class Item {
        private String id;
        private String state;
        private String content;

        public Item(String id, String state, String content) {
            this.id = id;
            this.state = state;
            this.content = content;
        }

        public void setState(String state) {
            this.state = state;
        }

    }

    /**
     * Rebuilds the items from the reply: state comes from the "show_content" field and content
     * from "content", in array order.
     */
    private void initItemArrayList(JSONArray jsonArray) {
        mArrayList.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            Item mItem = new Item(jsonArray.optJSONObject(i).optString("id"), jsonArray
                    .optJSONObject(i).optString("show_content"), jsonArray.optJSONObject(i)
                    .optString("content"));
            mArrayList.add(mItem);
        }
    }

    private class SelectListener implements Response.Listener<String> {

        @Override
        public void onResponse(String jsonObjectString) {
            parseJson(jsonObjectString);
        }
    }

    /**
     * The GET carries the user id in the query string and has no body, hence the null parameter
     * map.
     */
    private void initNetWorkRequest() {
        httpRequest = new HttpRequest(this.getApplicationContext());
        httpRequest.setRequest(Method.GET, getUrl(), null, new SelectListener(), this, TAG);
        httpRequest.addToRequestQueue();
    }

    /**
     * Also serves as the cache key: loadData and parseJson use this same string, so the URL must
     * stay identical between calls for the cache to hit.
     */
    private String getUrl() {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL).append("/MessageTemplate")
                .append("/selectMessageTemplate?")
                .append(PARAMS_USER_ID + "=" + new User(this).getId() + "");
        return url.toString();
    }

    /**
     * Handles both cached and fresh replies. Only on retCode 0 is the reply cached and the list
     * rebuilt; any exception, such as bad JSON or a missing "data" array, is only logged, and the
     * dialog is closed in every case.
     */
    private void parseJson(String jsonObjectString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonObjectString);
            if (jsonObject.optInt("retCode") == 0) {
                // Stores the raw reply under the URL so the next start can show it before the
                // network answers.
                manager.insertData(jsonObjectString, getUrl());
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                initItemArrayList(jsonArray);
                // A new adapter is made for each reply, fed the shared list refilled by getList.
                adapter = new MessageTemplateListAdapter(this, getList(jsonArray));
                mListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // The height is set after the adapter is attached, since the measuring method
                // reads listView.getAdapter().
                setListViewHeightBasedOnChildren(mListView);
            } else {
                Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            AppLog.e(TAG, e.toString());
        }
        if (loading != null) {
            loading.dismiss();
        }
    }

    /**
     * On retCode 0 the screen closes; an unparseable body is only printed and leaves the screen
     * open.
     */
    private class SaveListener implements Response.Listener<String> {

        @Override
        public void onResponse(String jsonObjectString) {
            try {
                JSONObject jsonObject = new JSONObject(jsonObjectString);
                if (jsonObject.optInt("retCode") == 0) {
                    Toast.makeText(MessageTemplateActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(MessageTemplateActivity.this, "对不起，服务器可能出错了",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (loading != null) {
                loading.dismiss();
            }
        }
    }

    private void initSaveRequest() {
        saveRequest = new HttpRequest(this.getApplicationContext());
        saveRequest.setRequest(Method.POST, getSaveUrl(), getSaveRequestParam(),
                new SaveListener(), this, TAG);
        saveRequest.addToRequestQueue();
    }

    private String getSaveUrl() {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL).append("/MessageTemplate")
                .append("/editMessageTemplate?");
        return url.toString();
    }

    /**
     * Sends the user id plus the serialized selection of every item.
     */
    private Map<String, String> getSaveRequestParam() {
        Map<String, String> map = new HashMap<String, String>();
        String userId = new User(this).getId() + "";
        map.put(PARAMS_USER_ID, userId);
        map.put(PARAMS_CONTENT_STRING, getContentString());
        return map;
    }

    /**
     * Example: items (id "7", state "1") and (id "9", state "0") give "7,1@9,0@"; an empty list
     * gives "".
     */
    private String getContentString() {
        String contentString = "";
        for (int i = 0; i < mArrayList.size(); i++) {
            contentString += mArrayList.get(i).id + "," + mArrayList.get(i).state + "@";
        }
        return contentString;
    }

    /**
     * Sizes the back arrow to 15 by 30 dp; at a density of 2.0 the drawable bounds become 30 by 60
     * pixels.
     */
    private void initTitleBar() {
        metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        density = metric.density;
        mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
        mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);

        Drawable drawable = this.getResources().getDrawable(R.drawable.arrows_left);
        drawable.setBounds(0, 0, (int) (15 * density), (int) (30 * density));
        mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
        mTextViewLeft.setVisibility(View.VISIBLE);
        mTextViewLeft.setOnClickListener(this);
        mTextViewLeft.setText("    ");

        mTextViewTitle.setText("短信模版");
        mTextViewTitle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.message_template);
        initTitleBar();
        mSeeButton = (Button) findViewById(R.id.message_template_see_btn);
        mSaveButton = (Button) findViewById(R.id.message_template_save_btn);
        mListView = (ListView) findViewById(R.id.message_template_list);
        // Row clicks open the editor in edit mode with the row's id, content and position; request
        // code 5 and the result code that comes back are handled in onActivityResult.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is not opened, so the first template line cannot be edited or deleted from
                // here.
                if (position != 0) {
                    JSONObject jsonObject = (JSONObject) adapter.getItem(position);
                    String itemId = jsonObject.optString("id");
                    String itemContent = jsonObject.optString("content");
                    Intent intent = new Intent(MessageTemplateActivity.this,
                            MessageCustomActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("from_where", "1");
                    intent.putExtra("itemId", itemId);
                    intent.putExtra("itemContent", itemContent);
                    startActivityForResult(intent, 5);
                }
            }
        });

        // The footer holds the add-custom-line entry, so it sits after the last template row; its
        // clicks go to widgetClick by view id.
        mFooterView = getLayoutInflater().inflate(R.layout.list_footer_message_template, null);
        mCustom = (LinearLayout) mFooterView.findViewById(R.id.message_template_custom_message);

        mListView.addFooterView(mFooterView);

        mSeeButton.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);
        mCustom.setOnClickListener(this);

        // The cache manager must exist before loadData reads from it.
        manager = HomeCityDBManager.getInstance(this);
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_left:
                finish();
                break;
            case R.id.message_template_custom_message:
                // 自定义内容
                Intent intent = new Intent(this, MessageCustomActivity.class);
                intent.putExtra("from_where", "0");
                startActivityForResult(intent, 5);
                break;
            case R.id.message_template_see_btn:
                // 查看短信内容
                AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
                aDialog.setTitle("短信内容如下：");
                // The preview is built from the currently checked items, including toggles not yet
                // saved.
                aDialog.setMessage(getMessage());
                aDialog.setPositiveButton("确定", null);
                aDialog.create().show();
                break;
            case R.id.message_template_save_btn:
                // 保存短信内容
                if (!NetWorkUtils.isNetworkConnected(this)) {
                    Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                initSaveRequest();
                loading = ProgressDialog.show(this, null, "正在加载...");
                // Lets the user dismiss the dialog with back while the save request keeps running.
                loading.setCancelable(true);
                break;
            default:
                break;
        }
    }

    // 有缓存时先显示缓存，再从网络刷新
    @Override
    protected void loadData() {
        // The cached reply is looked up under the same URL parseJson stored it with; null means
        // nothing is cached yet.
        String jsonString = manager.selectData(getUrl());

        if (jsonString == null) {
            // With no cache, the dialog covers the first load; when offline, the list stays empty.
            if (NetWorkUtils.isNetworkConnected(this)) {
                loading = ProgressDialog.show(this, null, "正在加载...");
                initNetWorkRequest();
            } else {
                Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
            }
        } else {
            // With a cache, the stored list appears at once and a refresh runs without a dialog;
            // its reply rebuilds the list again.
            parseJson(jsonString);
            if (NetWorkUtils.isNetworkConnected(this)) {
                initNetWorkRequest();
            } else {
                Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reuses one list instance, so the adapter from an earlier reply and the delete path in
     * onActivityResult see the same object.
     */
    private ArrayList<JSONObject> getList(JSONArray jsonArray) {
        if (list == null) {
            list = new ArrayList<JSONObject>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                list.add(object);
            }
        } else {
            list.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                list.add(object);
            }
        }
        return list;
    }

    /**
     * Starts from a fixed greeting line and appends, each on a new line, the content of every item
     * whose state is "1".
     */
    private String getMessage() {
        String message = "尊敬的租户，你本月应缴房租总计1200.0元。";
        for (int i = 0; i < mArrayList.size(); i++) {
            if (mArrayList.get(i).state.equals("1")) {
                message += "\n" + mArrayList.get(i).content;
            }
        }
        return message;
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        AppLog.e(TAG, e.toString());
        Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
        if (loading != null) {
            loading.dismiss();
        }
    }

    /**
     * Cancels requests tagged with TAG so their listeners are not called after the screen is gone,
     * and closes a dialog that is still showing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (httpRequest != null) {
            httpRequest.cancelPendingRequests(TAG);
        }
        if (saveRequest != null) {
            saveRequest.cancelPendingRequests(TAG);
        }

        if (loading != null) {
            loading.dismiss();
        }
    }

    /**
     * position is the adapter row index and must match mArrayList, which keeps the same order as
     * the reply.
     */
    @Override
    public void onCheckBoxListener(int position, boolean isChecked) {
        if (isChecked) {
            mArrayList.get(position).setState("1");
        } else {
            mArrayList.get(position).setState("0");
        }
    }

    /**
     * 根据子项的高度动态设置ListView的高度
     * 
     * @param listView
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        // Once a footer has been added, getAdapter returns a wrapping adapter whose count includes
        // the footer, so its height is counted too.
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows of 100 px and a 2 px divider give 300 + 2 × 2 = 304 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));// listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results 2 (a custom line was added) and 4 (a line was edited) reload the whole list from
        // the server.
        if (resultCode == 2) {
            if (NetWorkUtils.isNetworkConnected(this)) {
                initNetWorkRequest();
                loading = ProgressDialog.show(this, null, "正在加载...");
                loading.setCancelable(true);
            } else {
                Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == 3) {
            // Result 3 (a line was deleted) removes the same position from both aligned lists
            // locally and remeasures the list, with no server call.
            mArrayList.remove(data.getIntExtra("position", 0));
            list.remove(data.getIntExtra("position", 0));
            adapter.refresh(list);
            mListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            setListViewHeightBasedOnChildren(mListView);
        } else if (resultCode == 4) {
            if (NetWorkUtils.isNetworkConnected(this)) {
                initNetWorkRequest();
                loading = ProgressDialog.show(this, null, "正在加载...");
                loading.setCancelable(true);
            } else {
                Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("短信模板页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("短信模板页面");
        MobclickAgent.onPause(this);
    }
}
