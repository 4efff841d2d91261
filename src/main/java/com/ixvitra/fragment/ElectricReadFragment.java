/*
 * Shows one house's electricity reading history and lets the user add a new reading or change an
 * editable past one through an on-screen number pad. On each resume, refreshData shows any cached
 * history reply at once and then fetches the list again. Each list reply is cached, parsed by
 * parseJSON and bound by initData, which also keeps the newest reading in LastReadNum. The confirm
 * button's label selects its mode: with "抄表" it submits a new reading and reloads the list on
 * success, and after a double tap on an editable row it reads "确定" and submits a change bounded by
 * the neighbouring readings. Fields such as request_type, record_id, the bounds and alertData
 * carry state between the click handlers and the network callbacks.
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
import com.ixvitra.adapter.ReadElectricListAdapter;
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

/**
 * 抄表fragment
 */
public class ElectricReadFragment extends BaseFragment implements Response.Listener<String>, Response.ErrorListener, View.OnClickListener{
	/**
	 * Also tags every request sent here, so onDestroyView can cancel the pending ones by this
	 * value.
	 */
	private static final String TAG = ElectricReadFragment.class.getSimpleName();
    /**
     * Progress dialog shown while a request runs; reply and error paths dismiss it when it exists,
     * and onDestroyView cancels it.
     */
    private Dialog loading;
    private AlertDialog alertDialog;
    private static final String HOUSEID = "house_id";
    private static final String KEY_ID = "id";
    private static final String KEY_RENT_STATE = "rent_state";

	private ListView electricListView;
	private InputNumberView inputNumberView;
	private HttpRequest httpRequest;
    private View v;
    private Button mConfirmButton;
    private HomeCityDBManager manager;

    private int house_id;
    private int rent_state;
    private static final String ELECTRICREADING = "electric_reading";
    private static final String TYPE = "type";
    private static final String RECORDID = "record_id";
    /**
     * Last parsed history reply; the row click handler reads record states, record ids and if_rent
     * from it by list position.
     */
    private JSONObject alertData;
    private TextView tv_read_tip;
    private ImageView electricReadNothingImage;
    int request_type = 0;
    private int record_id = 0;
    private String ReadingEditText;
    private EditText read_electric_num;
    /**
     * Newest reading as text, taken from record 0 of the list; null when the list is empty, which
     * lets a first reading skip the zero and lower-than-last checks.
     */
    private String LastReadNum;
    private TextView alertText;
    private TextView textClickItem;
    /**
     * Edit bounds from the neighbouring rows: numBefore is the lower limit, numBehind the upper
     * limit, and numClickItem the tapped row's current value; -1 means unset.
     */
    private int numBefore = -1;
    private int numClickItem = -1;
    private int numBehind = -1;
    /**
     * True when the row being edited is row 0, so a valid edit also replaces LastReadNum.
     */
    private Boolean LastRead = false;

    private long numInput = 0;//输入的数或修改的数

    private ClearEditText inputNum;
    /**
     * View id and time of the previous row tap, used to detect a second tap on the same row within
     * 1000 ms.
     */
    private int lastClickId;
    private long lastClickTime;
    @Override
    protected View initWidget(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read first so house_id is set before any URL is built from it.
        getBundleData();
        //收起键盘
        View view = getActivity().getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        v = inflater.inflate(R.layout.electric_read_fragment, container, false);
        electricReadNothingImage = (ImageView) v.findViewById(R.id.electric_read_nothing_image);
        tv_read_tip = (TextView) v.findViewById(R.id.electric_read_list_tip);
        inputNumberView = (InputNumberView) v.findViewById(R.id.input_number_view_electric);
        inputNumberView.setType(1);
        inputNumberView.init();

        electricListView = (ListView) v.findViewById(R.id.electric_read_listView);
        electricListView.setOnItemClickListener(mItemClickListener);

        //设置margin
        //计算数字键盘高度
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        inputNumberView.measure(w, h);
        int height = inputNumberView.getMeasuredHeight();
        LinearLayout read= (LinearLayout) v.findViewById(R.id.read_linearlayout_electric);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, height);
        read.setLayoutParams(lp);

        // The button's label doubles as its mode; widgetClick compares it to "抄表" to choose
        // between a new reading and an edit.
        mConfirmButton= (Button) v.findViewById(R.id.water_read_confirm);
        mConfirmButton.setOnClickListener(this);
        return v;
    }

    /**
     * Sends the edited value for record_id; the reply goes to NotifyElectricListener, which
     * updates only the tapped row's text instead of reloading the list.
     */
    private void initNetWorkNotify(long num) {
        httpRequest = new HttpRequest(getActivity());
        httpRequest.setRequest(Request.Method.POST, getNotifyUrl(), getNotifyRequestParam(num), new NotifyElectricListener(), this, TAG);
        httpRequest.addToRequestQueue();
    }

    private String getNotifyUrl() {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL)
                .append("/WaterElectricOther")
                .append("/editWaterElectricReading?");
        return url.toString();
    }

    /**
     * record_id comes from the last double-tapped row that can be edited. It is 0 if no row was
     * chosen.
     */
    private Map<String, String> getNotifyRequestParam(long num) {
        AppLog.d("data", record_id + "       " + num);
        Map<String, String> map = new HashMap<String, String>();
        map.put(RECORDID, record_id + "");
        map.put(TYPE, "1");
        map.put(ELECTRICREADING, num + "");
        return map;

    }
    /**
     * Stores house_id and rent_state as arguments under KEY_ID and KEY_RENT_STATE; getBundleData
     * reads them back under the same keys.
     */
    public static ElectricReadFragment newInstance(int house_id, int rent_state){
    	ElectricReadFragment newFragment = new ElectricReadFragment();
    	Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, house_id);
        bundle.putInt(KEY_RENT_STATE, rent_state);
        newFragment.setArguments(bundle);
    	return newFragment;
    }
    
    private void getBundleData() {
        Bundle bundle = getArguments();
        house_id = bundle.getInt(KEY_ID);
        rent_state = bundle.getInt(KEY_RENT_STATE);
        AppLog.d(TAG, "house_id:" + house_id );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here makes the history refresh every time the page comes back to the front.
        refreshData();
        MobclickAgent.onPageStart("电表读数页面");
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page with the same name that onResume started it with.
        MobclickAgent.onPageEnd("电表读数页面");
        MobclickAgent.onPause(getActivity());
    }

    /**
     * When the history URL has no cached reply, a loading dialog is shown before fetching; when it
     * has one, the cached list is shown at once and the fetch runs without a dialog, so the cached
     * rows stay visible until the reply replaces them.
     */
    public void refreshData() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.water_electric_read_activity, null);
        view.setBackgroundResource(0);
        manager = HomeCityDBManager.getInstance(getActivity());
        String content = manager.selectData(getUrl());
        if(content == null) {
            if(NetWorkUtils.isNetworkConnected(getActivity())) {
                loading = ProgressDialog.show(getActivity(), null, "正在加载");
                loading.setCanceledOnTouchOutside(true);
                initNetWorkRequest();
            } else {
                Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
                if(loading != null) {
                    loading.cancel();
                }
            }
        } else {
            parseJSON(content);
            if(NetWorkUtils.isNetworkConnected(getActivity())) {
                initNetWorkRequest();
            } else {
                Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * request_type tells onResponse how to handle a reply: 0 is the history list, 1 is a
     * new-reading submit. Each request's listener sets it to that request's type as its reply
     * arrives, so a reply is handled as the request it answers.
     */
    private void initNetWorkRequest() {
        httpRequest = new HttpRequest(getActivity());
        httpRequest.setRequest(Request.Method.GET, getUrl(), null, replyOf(0), this, TAG);
        httpRequest.addToRequestQueue();
    }

    /**
     * Wraps the shared onResponse so request_type is set by the request that produced the reply,
     * not by whichever request was sent last.
     */
    private Response.Listener<String> replyOf(final int type) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                request_type = type;
                ElectricReadFragment.this.onResponse(response);
            }
        };
    }

    /**
     * This URL is also the cache key in HomeCityDBManager for both insertData and selectData.
     * Example: house_id 15 gives BASE_URL +
     * "/WaterElectricOther/selectWaterElectricOtherHistoryList?house_id=15&type=1".
     */
    private String getUrl() {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL)
                .append("/WaterElectricOther")
                .append("/selectWaterElectricOtherHistoryList?").append("house_id=" + house_id + "&")
                .append("type=1");
        return url.toString();
    }

    /**
     * alertData is replaced before retCode is checked, so it always holds the latest parsed reply;
     * retCode 0 binds the list, 1 shows a parameter error, and 2 only closes the dialog.
     */
    private void parseJSON(String response) {
        JSONObject json;
        try {
            json = new JSONObject(response);
            alertData = json;
            if(json.optInt("retCode") == 0) {
                if(loading != null) {
                    loading.dismiss();
                }
                initData(json);
            } else if (json.optInt("retCode") == 1) {
                if(loading != null) {
                    loading.dismiss();
                }
                Toast.makeText(getActivity(), "参数错误", Toast.LENGTH_SHORT).show();
            } else if (json.optInt("retCode") == 2){
                if(loading != null) {
                    loading.dismiss();
                }
            }
        } catch (JSONException e) {
            AppLog.e(TAG, e.toString());
            if(loading != null) {
                loading.dismiss();
            }
        }
    }

    private void initData(JSONObject json_obj) {
        // Records are ordered newest first: index 0 supplies LastReadNum.
        JSONArray data = json_obj.optJSONObject("data").optJSONArray("record_list");
        if (data.length() == 0) {
            LastReadNum = null;
            // rent_state picks the placeholder image; values other than 0 and 1 keep whatever
            // image the layout already shows.
            if (rent_state == 0) {
                electricReadNothingImage.setImageResource(R.drawable.water_electric_two_tips);
            } else if (rent_state == 1) {
                electricReadNothingImage.setImageResource(R.drawable.water_electric_one_tips);
            }
            electricReadNothingImage.setVisibility(View.VISIBLE);
            tv_read_tip.setVisibility(View.GONE);
        } else {
            electricReadNothingImage.setVisibility(View.GONE);
            tv_read_tip.setVisibility(View.VISIBLE);
            LastReadNum = data.optJSONObject(0).optString(ELECTRICREADING);
        }
        // Clears the pad so it starts empty after each reload of the list.
        inputNumberView.cleanText();
        ReadElectricListAdapter historyElectricListAdapter = new ReadElectricListAdapter(getActivity(), json_obj);
        electricListView.setAdapter(historyElectricListAdapter);
        setListViewHeightBasedOnChildren(electricListView);
    }

    /**
     * Sets the list to a fixed height equal to all its rows plus one tip line and the dividers, so
     * every row can be laid out at once; onItemClick reads rows by getChildAt(position), which
     * matches adapter positions only while that holds. Example: three rows of 60 px, a 30 px tip
     * and 2 px dividers give 180 + 30 + 4 = 214.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = electricListView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
                // Each row view is built fresh and measured with spec 0, which is UNSPECIFIED, to
                // get its natural height.
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0); // 计算子项View 的宽高
                totalHeight += listItem.getMeasuredHeight();  // 统计所有子项的总高度
            }
            if (listView.getAdapter().getCount() >= 0) {
                //添加提示行的高度
                LinearLayout li = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_item_read_water, null);
                View viewTip = li.findViewById(R.id.history_item_water_tip);
                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                viewTip.measure(w, h);
                int height = viewTip.getMeasuredHeight();
                totalHeight += height;
            }


            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            // listView.getDividerHeight()获取子项间分隔符占用的高度
            // params.height最后得到整个ListView完整显示需要的高度
            listView.setLayoutParams(params);
        }
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Taps work as a double tap: a tap on a view whose id matches the previous tap within
            // 1000 ms goes on to edit handling; any other tap is recorded and ends.
            View viewClick = electricListView.getChildAt(position);
            //双击同一项才进入修改
            if( (viewClick.getId() == lastClickId)
                    && Math.abs(lastClickTime-System.currentTimeMillis())<1000){
                // Clearing the record means a third tap starts a new pair instead of counting as
                // another double tap.
                lastClickId = 0;
                lastClickTime = 0;
            }else {
                lastClickId = viewClick.getId();
                lastClickTime = System.currentTimeMillis();
                return;
            }
            // A row can be edited when its state is 0, or when it is the last row and data.if_rent
            // is false. Example: the last row with state 1 and if_rent false is editable, the same
            // row with if_rent true is not.
            if (alertData.optJSONObject("data").optJSONArray("record_list").optJSONObject(position).optInt("state") != 0 && (position != electricListView
                    .getAdapter().getCount() - 1 || alertData.optJSONObject
                    ("data").optBoolean("if_rent"))){
                //该记录不可修改
                return;
            }else {
                record_id = alertData.optJSONObject("data").optJSONArray("record_list").optJSONObject(position).optInt(RECORDID);
                // Row 0 is the newest reading, since LastReadNum comes from index 0. The row above
                // (position - 1) gives the upper bound numBehind. The row below (position + 1)
                // gives the lower bound numBefore. A row with no such neighbour has no bound.
                numBehind = -1;
                numBefore = -1;
                // Example: rows showing 300, 200 and 100 with a tap on the middle row give
                // numBehind 300 and numBefore 100. Neighbour values are parsed from the row text
                // with Integer.parseInt.
                if (position != 0) {
                    TextView textBehind = (TextView) electricListView.getChildAt(position - 1).findViewById(R.id.history_water_list_num);
                    numBehind = Integer.parseInt(textBehind.getText().toString());
                }
                if (position < electricListView.getAdapter().getCount() -
                        1) {
                    TextView textBefore = (TextView) electricListView.getChildAt(position + 1).findViewById(R.id.history_water_list_num);

                    numBefore = Integer.parseInt(textBefore.getText().toString());
                }
                View viewClickItem = electricListView.getChildAt(position);
                // Hides the tip in all rows, then shows it only in the tapped row.
                for (int i = 0; i < electricListView.getAdapter().getCount(); i++) {
                    electricListView.getChildAt(i).findViewById(R.id.history_item_water_tip).setVisibility(View.GONE);
                }
                viewClickItem.findViewById(R.id.history_item_water_tip).setVisibility(View.VISIBLE);
                textClickItem = (TextView) viewClickItem.findViewById(R.id.history_water_list_num);
                numClickItem = Integer.parseInt(textClickItem.getText().toString());
                // Loads the row's current value into the pad and switches the button to edit mode,
                // with label "确定" and a red background.
                inputNumberView.setText(numClickItem + "");
                if (position == 0) {
                    LastRead = true;
                } else {
                    LastRead = false;
                }
                mConfirmButton.setText("确定");
                mConfirmButton.setBackgroundColor(getResources().getColor(R.color.red));
            }
        }
    };

    @Override
    protected void widgetClick(View v) {
       switch (v.getId()) {
       case R.id.water_read_confirm:
           // Label "抄表" means a new reading; any other label means an edit started by a double
           // tap.
           if (mConfirmButton.getText().toString().equals("抄表")) {
               ReadingEditText = inputNumberView.getText().trim().toString();
               // With no earlier reading, only an empty pad is rejected; with one, zero is also
               // rejected and a value below LastReadNum needs confirmation. Example: LastReadNum
               // "120" and input "100" opens the dialog, input "130" submits at once.
               if (LastReadNum == null) {
                   if (TextUtils.isEmpty(ReadingEditText)) {
                       Toast.makeText(getActivity(), "请输入电表读数", Toast.LENGTH_SHORT).show();
                   } else {
                       if (NetWorkUtils.isNetworkConnected(getActivity())) {
                           loading = ProgressDialog.show(getActivity(), null, "正在完成");
                           loading.setCanceledOnTouchOutside(true);
                           initEditNetWorkRequest();
                       } else {
                           Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
                       }
                   }
               } else {
                   if (TextUtils.isEmpty(ReadingEditText) || Float.parseFloat(ReadingEditText) == 0) {
                       Toast.makeText(getActivity(), "请输入电表读数", Toast.LENGTH_SHORT).show();
                   } else {
                       if (Float.parseFloat(LastReadNum) > Float.parseFloat(ReadingEditText)) {
                           AlertDialog mAlertDialog = new AlertDialog.Builder(getActivity())
                                   .setTitle("注意")
                                   .setMessage("您确定本次读数小于上次吗？")
                                   .setNegativeButton(R.string.cancel, null)
                                   .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           if (NetWorkUtils.isNetworkConnected(getActivity())) {
                                               loading = ProgressDialog.show(getActivity(), null, "正在完成");
                                               loading.setCanceledOnTouchOutside(true);
                                               ReadingEditText = inputNumberView.getText().trim().toString();
                                               initEditNetWorkRequest();
                                           } else {
                                               Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
                                           }
                                       }
                                   }).create();
                           mAlertDialog.show();
                       } else {
                           if (NetWorkUtils.isNetworkConnected(getActivity())) {
                               loading = ProgressDialog.show(getActivity(), null, "正在完成");
                               loading.setCanceledOnTouchOutside(true);
                               initEditNetWorkRequest();
                           } else {
                               Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
                           }
                       }
                   }
               }
           } else {
               // Edit mode: an empty pad is rejected; otherwise numInput must lie within
               // numBefore..numBehind inclusive, each bound applying only when set. Example with
               // bounds 100 and 300: 250 passes, 90 and 350 fail.
               Boolean electricNumLegal = true;
               if (inputNumberView.getText().toString().trim().length() != 0) {
                   numInput = Long.parseLong(inputNumberView.getText().toString().trim());
               }else {
                   electricNumLegal = false;
               }
               // -1 marks a missing neighbour. Both bounds go back to -1 after a valid edit.
               if (numBefore != -1) {
                   if (numInput < numBefore) {
                       electricNumLegal = false;
                   }
               }
               if (numBehind != -1) {
                   if (numInput > numBehind) {
                       electricNumLegal = false;
                   }
               }
               if (electricNumLegal) {
                   //所填信息合法
                   numBefore = -1;
                   numBehind = -1;
                   numClickItem = -1;
                   // When row 0 was edited, LastReadNum follows, so the next new reading is
                   // compared with the edited value.
                   if (LastRead) {
                       LastReadNum = inputNumberView.getText().trim().toString();
                   }
                   // The request is sent and the edit UI is reset at once, before any reply
                   // arrives.
                   initNetWorkNotify(numInput);
                   mConfirmButton.setText("抄表");
                   inputNumberView.cleanText();
                   mConfirmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_number));
                   for (int i = 0; i < electricListView.getAdapter().getCount(); i++) {
                       electricListView.getChildAt(i).findViewById(R.id.history_item_water_tip).setVisibility(View.GONE);
                   }
               }else
               {
                   // An invalid edit only shows a notice; the button stays in edit mode and the
                   // bounds are kept, so the user can change the value and confirm again.
                   AlertDialog mAlertDialog = new AlertDialog.Builder(getActivity())
                           .setMessage("本次修改不合法").setTitle("注意")
                           .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                               }
                           }).create();
                   mAlertDialog.show();
               }
           }
           break;
       }
    }

    /**
     * Submits ReadingEditText as a new reading for house_id; replyOf(1) routes the reply to the
     * submit branch of onResponse.
     */
    private void initEditNetWorkRequest() {
        httpRequest = new HttpRequest(getActivity());
        httpRequest.setRequest(Request.Method.POST, getEditUrl(), getEditRequestParam(), replyOf(1), this, TAG);
        httpRequest.addToRequestQueue();
    }

    private String getEditUrl() {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL)
                .append("/WaterElectricOther")
                .append("/inputWaterElectriccost?");
        return url.toString();
    }

    /**
     * ReadingEditText is set by widgetClick before this request is built.
     */
    private Map<String, String> getEditRequestParam() {
        Map<String, String> map = new HashMap<String, String>();
        map.put(HOUSEID, house_id + "");
        map.put(TYPE, "1");
        map.put(ELECTRICREADING, ReadingEditText);
        return map;
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        AppLog.e(TAG, error.toString());
        if(loading != null) {
            loading.dismiss();
        }
        Toast.makeText(getActivity(), "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(String response) {
        JSONObject json;

        // List replies are stored under the history URL before parsing, so the next refreshData
        // can show them without a network connection.
        if(request_type == 0) {
            manager.insertData(response, getUrl());
            parseJSON(response);
        } else {
            try {
                json = new JSONObject(response);
                // A successful submit fetches the list again, which refreshes the rows and
                // LastReadNum from the server.
                if(json.optInt("retCode") == 0) {
                    if(loading != null) {
                        loading.dismiss();
                    }
                    initNetWorkRequest();
                } else if (json.optInt("retCode") == 1) {
                    Toast.makeText(getActivity(), "参数错误", Toast.LENGTH_SHORT).show();
                } else {
                    if(loading != null) {
                        loading.dismiss();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onDestroyView() {
        // Cancels requests tagged with TAG so no reply reaches this fragment's views after they
        // are gone, and cancels the loading dialog with them.
        super.onDestroyView();
        if (httpRequest != null) {
            httpRequest.cancelPendingRequests(TAG);
        }
        if(loading != null) {
            loading.cancel();
        }
    }

    /**
     * Sets the private mShowing field declared in the dialog class's superclass to false through
     * reflection; any exception, such as a missing field, is only printed.
     */
    private void keepDialog(DialogInterface dialog) {
        try {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField(
                            "mShowing");
            field.setAccessible(true);
            // 将mShowing变量设为false，表示对话框已关闭
            field.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the same mShowing field to true through reflection; exceptions are only printed.
     */
    private void destroyDialog(DialogInterface dialog) {
        try {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField(
                            "mShowing");
            field.setAccessible(true);
            // 将mShowing变量设为true
            field.set(dialog, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * On retCode 0 writes numInput into textClickItem, the row last opened for editing; other
     * codes and parse errors leave the row unchanged. alertData is not reparsed here, so it keeps
     * the old values until the next list reply.
     */
    private class NotifyElectricListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            JSONObject json;
            try {
                json = new JSONObject(response);
                if(json.optInt("retCode") == 0) {
                    AppLog.d("", "succeed");
                    textClickItem.setText(numInput + "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
