/*
 * Shows the rental rooms of the selected building in a sticky-header list. loadData first shows
 * any cached copy of the server reply, stored in a local database under the request URL, and then
 * asks the server again while online. Each reply passes through updateDetail, which rebuilds the
 * adapter from data.house_list, and then calculateRoomNum, which fills the total and vacant
 * counters and the empty-list hint. onRefresh and onResume set building_id before calling
 * loadData, and a building id of "0" hides the list and sends no request. A panel of nine style
 * buttons slides up from the bottom when the title bar's right label is tapped, and state records
 * whether it is open.
 */
package com.ixvitra.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ixvitra.activity.house.HouseFloorListActivity;
import com.ixvitra.activity.house.HouseInfoActivity;
import com.ixvitra.activity.house.RentalHouseActivity;
import com.ixvitra.adapter.RentListAdapter;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 描述：出租房源列表
 */

public class HouseFragment extends BaseFragment implements Response.ErrorListener,FragmentRefreshCallBack {
     /**
      * Serves as both the log tag and the request tag, so cancelPendingRequests(TAG) reaches
      * exactly the requests this fragment queued.
      */
     private static final String TAG = HouseFragment.class.getSimpleName();
     private StickyListHeadersListView listView;
     /**
      * Rows currently in the list, replaced on every updateDetail; the item click handler indexes
      * it by list position, so any position at or past its size is the footer.
      */
     public static ArrayList<JSONObject> rentsArrayList;
     private LinearLayout roomNumLayout;
     private LinearLayout notRentNumLayout;
     private TextView roomNumText;
     private TextView notRentNumText;
     private LinearLayout background;
     private TextView rentTips;
     private Dialog loading;
     /**
      * Kept as a string because it goes straight into the request URL and cache key; stays null
      * until onRefresh sets it, and onResume skips all loading while it is null.
      */
     private String building_id=null;
     /**
      * Room ids held here are removed when the matching rented room is opened from the list.
      */
     public static HashSet<String> set=new HashSet<String>();
     /**
      * Static so the tip's visibility is shared at class level; the scroll listener hides it and
      * onResume shows it again while firstNum is nonzero.
      */
     public static ImageView upTips;
     /**
      * Row count of the current adapter, written by calculateRoomNum.
      */
     public static int roomNum=0;
     /**
      * Cleared to 0 by the scroll listener once the tip is dismissed.
      */
     public static int  firstNum =0;
     private RentListAdapter adapter;
     private RentListListener rentListListener=new RentListListener();
     private LinearLayout listEmptyRemind;

     private HttpRequest httpRequest;
     /**
      * 1 while the style panel is open, 0 otherwise; widgetClick closes the panel from the left
      * title only when this is 1.
      */
     private int state=0;
     //初始化Style布局的数据
     private int[] buttonDrawable={R.drawable.house_style_1,R.drawable.house_style_2,R.drawable.house_style_3,R.drawable.house_style_4,R.drawable.house_style_5,R.drawable.house_style_6,R.drawable.house_style_7,R.drawable.house_style_8,R.drawable.house_style_9};
     private LinearLayout styleLayout;
     /**
      * Nine buttons stored row by row at index i * 3 + j; the show and hide animations toggle
      * their visibility together.
      */
     private Button[] button_list;
     private LinearLayout[] linearLayout;
     private TextView choose_text;
     private TextView mTextViewLeft;
     private TextView mTextViewTitle;
     private TextView mTextViewRight;
     /**
      * Also restores the scroll position in updateDetail, and onRefresh resets it to 0 so a newly
      * chosen building starts at the top.
      */
     private int listLoc = 0; // listview 控件第一可见条目位置
     /**
      * Local cache of raw server replies keyed by request URL.
      */
     private HomeCityDBManager manager;

     @Override
	protected View initWidget(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
         // Must be set here because loadData reads the cache on every resume and refresh.
         manager = HomeCityDBManager.getInstance(getActivity());
        rentsArrayList=new ArrayList<JSONObject>();
        // Allocated before initStyleLayout, which fills it.
        button_list=new Button[9];
         View v = inflater.inflate(R.layout.rent, container, false);
         //初始化风格布局
         initStyleLayout(v);
         upTips = (ImageView) v.findViewById(R.id.renthouse_tips);
         styleLayout= (LinearLayout) v.findViewById(R.id.style_ly);
         listView = (StickyListHeadersListView) v.findViewById(R.id.rent_listView);
         roomNumText = (TextView) v.findViewById(R.id.rent_room_num);
         notRentNumText = (TextView) v.findViewById(R.id.rent_not_rent_num);
         notRentNumLayout = (LinearLayout) v.findViewById(R.id.rent_not_rent_num_layout);
         roomNumLayout = (LinearLayout) v.findViewById(R.id.rent_room_num_layout);
         background = (LinearLayout) v.findViewById(R.id.background);
         listEmptyRemind = (LinearLayout) v.findViewById(R.id.list_empty_remind);
         // Vacant rooms (is_rent "0") open HouseInfoActivity and rented ones open
         // RentalHouseActivity; a row missing is_rent throws JSONException, which is logged, and
         // nothing opens.
         listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 // The footer row with the add-unit button comes after the rooms and opens nothing.
                 if (position >= rentsArrayList.size()) {
                     return;
                 }
                 try {
                     JSONObject json =rentsArrayList.get(position);
                     Intent intent;
                     if(json.getString("is_rent").equals("0")){
                         AppLog.e(TAG,json.toString());
                         AppLog.e(TAG,json.optString("type"));
                         intent= new Intent(HouseFragment.this.getActivity(), HouseInfoActivity.class);

                     }else{
                         intent = new Intent(HouseFragment.this.getActivity(), RentalHouseActivity.class);
                     // Opening a rented room drops its id from the shared set.
                     if(set.contains(json.optString("id"))){
                         set.remove(json.optString("id"));
                     }
                     }
                     // The whole room object travels as a JSON string together with the current
                     // building id.
                     intent.putExtra("house_info", json.toString());
                     intent.putExtra("building_id",building_id);
                     startActivityForResult(intent, 1);
                 } catch (JSONException e) {
                     AppLog.e(TAG, e.toString());
                 }
             }
         });
         listView.setOnScrollListener(new AbsListView.OnScrollListener() {
             // Remembers the first visible position at the start of a drag between scroll-state
             // callbacks; e.g. a drag from 3 that settles at 5 hides the tip, while one settling
             // at 2 keeps it.
             int position;
             @Override
             public void onScrollStateChanged(AbsListView view, int scrollState) {
                 // A touch scroll records where a drag began while the tip was showing.
                 if (scrollState == SCROLL_STATE_TOUCH_SCROLL && upTips.getVisibility() == View.VISIBLE)
                 {
                     position = listView.getFirstVisiblePosition();
                 }
                 // When idle, the tip hides only if the list came to rest further down than where
                 // the drag began. firstNum is then cleared so onResume does not show the tip
                 // again.
                 if (scrollState == SCROLL_STATE_IDLE)
                 {
                     listLoc = listView.getFirstVisiblePosition(); // 滑动后收起提示控件
                     if (upTips.getVisibility() == View.VISIBLE && position < listLoc)
                     {
                         upTips.setVisibility(View.GONE);
                         firstNum = 0;
                     }
                 }
             }

             @Override
             public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

             }
         });
         // Added once here, so the footer follows the rows of every adapter set later, which is
         // why clicks check the position against rentsArrayList.
         addBottomButton();
         return v;
    }

    /**
     * Binds the host activity's title views and puts the back arrow, the section title and the add
     * label into them.
     */
    private void initTitleBar(View v) {
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metric);
        float density = metric.density; // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）

        mTextViewLeft = (TextView) getActivity().findViewById(R.id.tv_title_left);
        mTextViewTitle = (TextView) getActivity().findViewById(R.id.tv_top_title);
        mTextViewRight = (TextView) getActivity().findViewById(R.id.tv_title_right);

        Drawable drawable = getResources().getDrawable(R.drawable.arrows_left);
        // Arrow size is fixed in dp and scaled by density; e.g. density 2.0 gives 30 by 60 pixels.
        drawable.setBounds(0, 0, (int) (15 * density), (int) (30 * density));
        mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
        mTextViewLeft.setText("    ");
        String house = getResources().getString(R.string.house);
        String add_house=getResources().getString(R.string.add_house);

        if (!TextUtils.isEmpty(house)) {
            if (mTextViewTitle != null) {
                mTextViewTitle.setText(R.string.house);
                mTextViewTitle.setVisibility(View.VISIBLE);
            }
        }
        mTextViewRight.setText(add_house);
        mTextViewRight.setOnClickListener(this);
        mTextViewRight.setVisibility(View.VISIBLE);
        mTextViewLeft.setOnClickListener(this);
        mTextViewLeft.setVisibility(View.VISIBLE);

    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()){
            case R.id.tv_title_right:
                showStyleLayout();
                break;
            case  R.id.tv_title_left:
                if (state == 1) {
                    hideStyleLayout();
                }
                break;
        }
    }


    protected void loadData() {
        // A reply still pending for the last building must not show or be stored as this one's.
        if (httpRequest != null) {
            httpRequest.cancelPendingRequests(TAG);
        }
        // The key is the full URL including building_id, so each building has its own cached
        // reply.
        String content = manager.selectData(getAllHouseUrl());
        if (content == null) {
            if (NetWorkUtils.isNetworkConnected(getActivity())) {
                // Building "0" means none is selected, so no request is sent.
                if (building_id.equals("0")){
                    return;
                }else{
                    initAllRentsRequest();
                }
            } else {
                // Offline with nothing cached, only a toast appears and the list keeps its earlier
                // contents.
                Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
            }
        } else {
            // The cached copy is shown at once; when online, a fresh request still follows and its
            // reply replaces it.
            try {
                updateDetail(new JSONObject(content));
                calculateRoomNum();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (NetWorkUtils.isNetworkConnected(getActivity())) {
                if (building_id.equals("0")){
                    return;
                }else{
                    initAllRentsRequest();
                }
            } else {
                Toast.makeText(getActivity(), "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
            }
        }

    }
    @Override
    public void onResume() {
        // A nonzero firstNum means the tip has not been dismissed by scrolling yet, so it is shown
        // again.
        if(firstNum!=0){
            upTips.setVisibility(View.VISIBLE);
        }
        ((MainActivity) getActivity()).hideTitleRight();
        ((MainActivity) getActivity()).showTitleMore();
        // Nothing loads until onRefresh has set a building id.
        if(building_id!=null){
            // Follows the building chosen in MainActivity if it changed while this fragment was
            // away.
            if(!building_id.equals(""+MainActivity.building_id)){
                building_id=""+MainActivity.building_id;
            }
            // A network reply arrives later and calls calculateRoomNum, which sets the empty hint
            // again; the checks below reflect only what is already in the adapter.
            loadData();
            // No building: counters and list are hidden and the placeholder background is shown
            // instead.
            if(building_id.equals("0")){
                notRentNumLayout.setVisibility(View.GONE);
                roomNumLayout.setVisibility(View.GONE);
                background.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                listEmptyRemind.setVisibility(View.GONE);
            }else{
                notRentNumLayout.setVisibility(View.VISIBLE);
                roomNumLayout.setVisibility(View.VISIBLE);
                background.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                if(listView.getAdapter()!=null&&listView.getAdapter().getCount()!=0){
                    listEmptyRemind.setVisibility(View.GONE);
                }
                else {
                    listEmptyRemind.setVisibility(View.VISIBLE);
                }
            }
        }
        super.onResume();
        // Page timing opened here is closed by the matching calls in onPause.
        MobclickAgent.onPageStart("房屋列表");
        MobclickAgent.onResume(getActivity()); //友盟统计
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("房屋列表");
        MobclickAgent.onPause(getActivity());
    }
    // 更新房屋列表
    private void updateDetail(JSONObject data){
        // A reply without a data object or house_list array reaches this line with a null.
        JSONArray ja = data.optJSONObject("data").optJSONArray("house_list");
        // An empty array still passes, so a building with no rooms replaces the list with an empty
        // one.
        if(ja.length()>=0){
        rentsArrayList=getRentsList(ja);
            // A new adapter over the new list keeps rentsArrayList, the adapter and the counters
            // from calculateRoomNum in step.
            adapter= new RentListAdapter(getActivity(), rentsArrayList);
            listView.setAdapter(adapter);
            listView.setDrawingListUnderStickyHeader(true);
            listView.setAreHeadersSticky(true);
            adapter.notifyDataSetChanged();
            // Restores the scroll spot after reloading; listLoc 0 stays at 0, while listLoc 4
            // selects position 5.
            int position = listLoc == 0 ? 0 : listLoc + 1;
            listView.setSelection(position);
        }
    }

     //解析list
    private ArrayList<JSONObject> getRentsList(JSONArray jsonAl){
        // An array element that is not an object is logged and added as null, so indexes still
        // match the array.
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonAl.length(); i++) {
            JSONObject json=null;
            try {
                json = jsonAl.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            list.add(json);
        }
        return  list;
    }


    private void initAllRentsRequest() {
        // A new request object is kept in httpRequest so loadData and onDestroy can cancel it by
        // TAG.
        httpRequest = new HttpRequest(getActivity());
        // GET with no body; replies go to rentListListener and failures to onErrorResponse.
        httpRequest.setRequest(Request.Method.GET, getAllHouseUrl(), null,
                rentListListener, HouseFragment.this, TAG);
        httpRequest.addToRequestQueue();
    }

    private String getAllHouseUrl() {
        // E.g. building_id 12 gives BASE_URL + "/House/selectHouseList?building_id=12", used as
        // both request URL and cache key.
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL)
                .append("/House").append("/selectHouseList?")
                .append("building_id="+building_id);
        return url.toString();
    }

    /**
     * Handles the server reply for the room list.
     */
    private class RentListListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);
                // Only retCode 0 is cached and shown; any other code shows a server-error toast
                // and leaves the list unchanged.
                if (json.getInt("retCode") == 0) {
                    // Stores the raw reply before showing it, so the next loadData can display it
                    // offline.
                    manager.insertData(response, getAllHouseUrl());
                    updateDetail(json);
                    calculateRoomNum();
                } else {
                    Toast.makeText(getActivity(), "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                AppLog.e(TAG, e.toString());
            }finally {
                // Dismisses the loading dialog, if one is set, whatever the outcome.
                if (loading != null) {
                    loading.dismiss();
                }

            }
        }

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppLog.d(TAG, error.toString());
        Toast.makeText(getActivity(), "对不起，网络可能出错了，请稍后再试",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        if (httpRequest != null) {
            httpRequest.cancelPendingRequests(TAG);
        }
        super.onDestroy();
    }

    /**
     * Lays out the 3 by 3 style grid in units of a thirteenth of the screen width; each row holds
     * three buttons of 3/13 with a 1/13 left margin, filling 12/13. E.g. width 1080 gives
     * 249-pixel buttons and 83-pixel margins.
     */
    private void initStyleLayout(View v) {
        choose_text = (TextView) v.findViewById(R.id.choose_text);
        linearLayout = new LinearLayout[3];
        linearLayout[0] = (LinearLayout) v.findViewById(R.id.linear_1);
        linearLayout[1] = (LinearLayout) v.findViewById(R.id.linear_2);
        linearLayout[2] = (LinearLayout) v.findViewById(R.id.linear_3);
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metric);
        int mWidth = metric.widthPixels; // 屏幕宽度（像素）
        float density = metric.density; // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.topMargin = (int) (20 * density);
        // E.g. width 1080 and density 3: (int) 207.69 = 207, minus 96, gives a left margin of 111.
        textLayoutParams.leftMargin = (int) (mWidth * 2.5 / 13) - (int) (32 * density);
        choose_text.setLayoutParams(textLayoutParams);
        for (int i = 0; i < 3; i++) {
            if (i != 0) {
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Rows after the first get a 1/13-width gap above them.
                linearLayoutParams.topMargin = (int) (mWidth * 1.0 / 13);
                linearLayout[i].setLayoutParams(linearLayoutParams);
            }
            for (int j = 0; j < 3; j++) {


                Button button = new Button(getActivity());
                button.setBackgroundResource(buttonDrawable[i * 3 + j]);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        (int) (mWidth * 3.0 / 13), (int) (mWidth * 3.0 / 13));
                layoutParams.leftMargin = (int) (mWidth * 1.0 / 13);

                button.setLayoutParams(layoutParams);
                // Style buttons send their clicks to this fragment's click listener.
                button.setOnClickListener(this);
                // Ids run 11 to 13, 21 to 23, 31 to 33: tens digit is the row, units digit the
                // column, both from 1.
                button.setId((i + 1) * 10 + j + 1);
                linearLayout[i].addView(button);
                button_list[i * 3 + j] = button;
            }
        }


    }

    /**
     * Opens the panel: state becomes 1 and the panel slides up over 500 ms.
     */
    private void showStyleLayout() {
        state = 1;
        startAnimation(0, 0);

        // The list is hidden only after the 500 ms slide, so it stays visible under the panel
        // while it moves.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                listView.setVisibility(View.INVISIBLE);

            }
        }, 500);
        mTextViewLeft.setText("取消");
        mTextViewTitle.setText("添加单位");// 用于显示状态
        mTextViewRight.setVisibility(View.INVISIBLE);// 右边
    }

    /**
     * Closes the panel: state returns to 0, the panel slides down, and the list is shown at once.
     */
    private void hideStyleLayout() {
        state = 0;
        hideAnimation(0, 0);
        listView.setVisibility(View.VISIBLE);

        mTextViewLeft.setText("");// 用于显示取消
        mTextViewTitle.setText("房间");// 用于显示状态
        mTextViewRight.setVisibility(View.VISIBLE);// 右边
    }

    /**
     * Moves the panel one screen height down with no duration, so it jumps off-screen with no
     * visible slide, and hides all buttons at once.
     */
    private void cancelStyleLayout() {
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metric);
        int mHeight = metric.heightPixels; // 屏幕高度（像素）
        Animation animation = new TranslateAnimation(0, 0, mHeight, mHeight);
        animation.setFillAfter(true);
        styleLayout.startAnimation(animation);
        styleLayout.setVisibility(View.INVISIBLE);
        for (int i = 0; i < 9; i++) {
            button_list[i].setVisibility(View.INVISIBLE);
        }
        state = 0;
        listView.setVisibility(View.VISIBLE);

        mTextViewLeft.setText("");// 用于显示取消
        mTextViewTitle.setText("房间");// 用于显示状态
        mTextViewRight.setVisibility(View.VISIBLE);// 右边
    }

    /**
     * Slides the panel from one screen height below startY up to startY; fill-after keeps it at
     * the end position, and callers pass 0, 0.
     */
    private void startAnimation(int startX, int startY) {
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metric);
        int mHeight = metric.heightPixels; // 屏幕高度（像素）
        Animation animation = new TranslateAnimation(startX, startX, startY + mHeight, startY);
        animation.setFillAfter(true);
        animation.setDuration(500);
        styleLayout.startAnimation(animation);
        for (int i = 0; i < 9; i++) {
            button_list[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Slides the panel from startY down by one screen height, hiding the buttons only after the
     * 500 ms slide ends.
     */
    private void hideAnimation(int startX, int startY) {
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metric);
        int mHeight = metric.heightPixels; // 屏幕高度（像素）
        Animation animation = new TranslateAnimation(startX, startX, startY, mHeight);
        animation.setFillAfter(true);
        animation.setDuration(500);
        styleLayout.startAnimation(animation);
        styleLayout.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < 9; i++) {
                    button_list[i].setVisibility(View.INVISIBLE);
                }

            }
        }, 500);
        AppLog.d(TAG, "System.out.print" + "hideAnimation");
    }
     /**
      * Adds a full-width "add unit" footer with 10 dp on each side; e.g. width 1080 and density 3
      * give a 1020-pixel button with a 30-pixel left margin. Tapping it opens
      * HouseFloorListActivity for the current building with launch_type 1.
      */
     private void addBottomButton() {
         LinearLayout linearLayout= new LinearLayout(getActivity());
         Button buttonFooter = new Button(getActivity());
         buttonFooter.setText("添加单位");
         buttonFooter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
         buttonFooter.setTextColor(getResources().getColor(R.color.white));
         DisplayMetrics metric = new DisplayMetrics();
         getActivity().getWindowManager().getDefaultDisplay()
                 .getMetrics(metric);
         int mWidth = metric.widthPixels; // 屏幕宽度（像素）
         float density = metric.density; // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
         LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                 mWidth - (int) (10 * density) * 2, LinearLayout.LayoutParams.WRAP_CONTENT);
         buttonLayoutParams.topMargin = (int) (10 * density);
         buttonLayoutParams.leftMargin = (int) (10 * density);
         buttonLayoutParams.bottomMargin = (int) (10 * density);
         buttonFooter.setLayoutParams(buttonLayoutParams);
         buttonFooter.setBackgroundResource(R.drawable.selector_add_room_bn);
         buttonFooter.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent intent=new Intent(getActivity(), HouseFloorListActivity.class);
                 intent.putExtra("building_id",building_id);
                 intent.putExtra("launch_type",1);
                 startActivity(intent);
             }
         });
         linearLayout.addView(buttonFooter);
         listView.addFooterView(linearLayout);
     }


    /**
     * Must run after updateDetail, because it reads the adapter that updateDetail creates.
     */
    void calculateRoomNum(){
        // E.g. 5 rooms with two rows having is_rent "0" show 5 and 2.
        roomNum=adapter.getCount();
        int notRentNum=0;
        for(int i=0;i<adapter.getCount();i++){
            JSONObject jsonObject =(JSONObject) adapter.getItem(i);
            // optString turns a missing is_rent into "", so such a room counts as rented.
            if(jsonObject.optString("is_rent").equals("0")){
                notRentNum++;
            }
        }
        roomNumText.setText(""+roomNum);
        notRentNumText.setText(""+notRentNum);

        // Shows the empty hint when the list holds no rows.
        if(listView.getAdapter()!=null&&listView.getAdapter().getCount()!=0){
            listEmptyRemind.setVisibility(View.GONE);
        }
        else {
            listEmptyRemind.setVisibility(View.VISIBLE);
        }


    }

    /**
     * The position is used directly as the building id, so position 0 means no building.
     */
    @Override
    public void onRefresh(int position) {
        building_id=position+"";
        listLoc = 0;
        if(position==0){
            notRentNumLayout.setVisibility(View.GONE);
            roomNumLayout.setVisibility(View.GONE);
            background.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            listEmptyRemind.setVisibility(View.GONE);
        }else{
            notRentNumLayout.setVisibility(View.VISIBLE);
            roomNumLayout.setVisibility(View.VISIBLE);
            background.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
            if (listView.getAdapter() != null && listView.getAdapter().getCount() != 0) {
                listEmptyRemind.setVisibility(View.GONE);
            } else {
                listEmptyRemind.setVisibility(View.VISIBLE);
            }
        }
        // Loads after the visibility is set, so cached rows appear in a list that is already
        // visible.
        loadData();
    }
}
