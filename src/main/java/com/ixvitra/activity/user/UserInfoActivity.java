/*
 * Shows the signed-in user's name, sex, email and avatar, fetches fresh details from the server,
 * and lets the user change sex in a popup or open EditInfoActivity for name or email. initWidget
 * binds views and starts a GET whose listener passes the returned fields to User setters and calls
 * loadData, which redraws every field from User. A sex choice is sent by POST, and this activity's
 * own onResponse saves it locally on success. Result code 2 is set whenever information may have
 * changed, and is passed upward when an editor returns 2.
 */
package com.ixvitra.activity.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.model.User;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.ixvitra.view.MyPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息显示界面
 * 
 */
public class UserInfoActivity extends BaseActivity implements
        Response.Listener<String>, Response.ErrorListener {

    private static final String TAG = UserInfoActivity.class.getSimpleName();
    
    /**
     * Form keys for the editUserInfo POST built in getRequestParam.
     */
    private static final String PARAMS_USER_ID = "id";
    private static final String PARAMS_USER_SEX = "sex";

    /* UI */
    private TextView phoneNumberTv;
    private TextView sexTv;
    private TextView emailTv;

    private ImageView userimg;
    private View editname;
    private View editemail;
    private View editsex;
    private MyPopupWindow popupWindow;
    private View male;
    private View female;
    private ImageView imgMale;
    private ImageView imgFemale;
    
    /**
     * Sex code shown and sent: 0 is rendered as male and any other value as female; loadData sets
     * it from User and a popup choice overwrites it.
     */
    private int sex;

    private TextView mTextViewLeft, mTextViewTitle;
    /* 网络请求Dialog */
    private Dialog loading;
    
    /* 更新个人信息请求回调 */
    private Response.Listener<String> loadInfoListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                // On retCode 0 each field of "data" goes to the matching User setter; optInt and
                // optString give 0 or an empty string for missing fields.
                JSONObject json = new JSONObject(response);
                int retCode = json.getInt("retCode");
                if (retCode == 0) {
                    User user = new User(UserInfoActivity.this);
                    JSONObject userjson = json.optJSONObject("data");
                    user.setId(userjson.optInt("id"));
                    user.setImg(userjson.optString("img"));
                    user.setName(userjson.optString("name"));
                    user.setPhone(userjson.optString("phone"));
                    user.setSex(userjson.optInt("sex"));
                    user.setEmail(userjson.optString("email"));
                } else {
                    if (loading != null)
                        loading.dismiss();
                    Toast.makeText(UserInfoActivity.this, "对不起，请求失败", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                AppLog.e(TAG, e.toString());
            }
            // Runs after success, server failure and parse errors alike, so the caller is told
            // info may have changed and the screen is redrawn from whatever User now holds.
            setResult(2);
            loadData();
        }
    };
    
    // 获取个人信息网络请求
    private void initUserInfoNetWorkRequest() {
        try {
            HttpRequest httpRequest = new HttpRequest(getApplicationContext());
            // Successes of this GET go to loadInfoListener rather than onResponse, while its
            // errors go to the shared onErrorResponse.
            httpRequest.setRequest(Request.Method.GET, getUserInfoUrl(), null, loadInfoListener, this, TAG);
            httpRequest.addToRequestQueue();
        } catch (Exception e) {
            AppLog.e(TAG, e.toString());
        }
    }
    
    // 拼接个人信息请求的url
    private String getUserInfoUrl() {
        StringBuilder url = new StringBuilder();
        // With a stored id of 42 the result is BASE_URL followed by
        // /User/selectPersonalInfo?id=42.
        url.append(AppConfig.BASE_URL)
                .append("/User")
                .append("/selectPersonalInfo?")
                .append("id=").append(new User(UserInfoActivity.this).getId());

        return url.toString();
    }
    
    @Override
    protected void initWidget() {
        setContentView(R.layout.user_info);
        phoneNumberTv = (TextView) findViewById(R.id.user_phone_number_tv);
        sexTv = (TextView) findViewById(R.id.user_sex_tv);
        emailTv = (TextView) findViewById(R.id.user_email_tv);
        editname = findViewById(R.id.edit_name);
        editsex = findViewById(R.id.edit_sex);
        editemail = findViewById(R.id.edit_email);
        editname.setOnClickListener(this);
        editsex.setOnClickListener(this);
        editemail.setOnClickListener(this);
        userimg = (ImageView) findViewById(R.id.user_avatar);
        initTitleBar();
        // The fetch starts once the widgets are bound, so loadInfoListener has views to redraw
        // when it answers.
        initUserInfoNetWorkRequest();
    }

    // 初始化头部控件
    private void initTitleBar() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        float density = metric.density;
        mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
        mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
        Drawable drawable = this.getResources().getDrawable(R.drawable.arrows_left);
        // Same 15 by 30 dp back arrow as the settings screen, scaled by density because
        // setCompoundDrawables uses the preset bounds.
        drawable.setBounds(0, 0, (int) (15 * density), (int) (30 * density));
        mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
        mTextViewTitle.setText("个人信息");
        mTextViewTitle.setVisibility(View.VISIBLE);
        mTextViewLeft.setText("我");
        mTextViewLeft.setVisibility(View.VISIBLE);
        mTextViewLeft.setOnClickListener(this);
    }
    
    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            // 顶部退出
            case R.id.tv_title_left:
                finish();
            break;
            
            // 男
            case R.id.male:
                // Icons and sex change before any request; offline, nothing is sent or saved to
                // User, yet the popup still closes.
                imgMale.setVisibility(View.VISIBLE);
                imgFemale.setVisibility(View.INVISIBLE);
                sex = 0;
                if (NetWorkUtils.isNetworkConnected(this)){
                    initNetWorkRequest();
                    // The progress dialog is shown after the request is queued and is dismissed by
                    // onResponse or onErrorResponse.
                    loading = ProgressDialog.show(this, null, "正在更改");
                    loading.setCancelable(true);
                }
                popupWindow.dismiss();
            break;
            
            // 女
            case R.id.female:
                imgFemale.setVisibility(View.VISIBLE);
                imgMale.setVisibility(View.INVISIBLE);
                sex = 1;
                if (NetWorkUtils.isNetworkConnected(this)){
                    initNetWorkRequest();
                    loading = ProgressDialog.show(this, null, "正在更改");
                    loading.setCancelable(true);
                }
                popupWindow.dismiss();
            break;
            
            // 编辑名字
            case R.id.edit_name:
                Intent intent = new Intent(UserInfoActivity.this,
                        EditInfoActivity.class);
                intent.putExtra("operate", 0);
                // Request code 1; onActivityResult checks only the result code, redrawing on 2.
                startActivityForResult(intent, 1);
            break;
            
            // 编辑性别
            case R.id.edit_sex:
                // Result 2 is set as soon as the popup opens, before any choice is made.
                setResult(2);
                View windowView = getLayoutInflater().inflate(
                        R.layout.edit_sex_window, null);
                // A new popup is inflated on each open, and imgMale and imgFemale used by the male
                // and female cases are assigned here, with both rows reporting clicks to this
                // activity.
                popupWindow = new MyPopupWindow(windowView,
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                male = windowView.findViewById(R.id.male);
                female = windowView.findViewById(R.id.female);
                imgMale = (ImageView) windowView.findViewById(R.id.img_male);
                imgFemale = (ImageView) windowView.findViewById(R.id.img_female);
                male.setOnClickListener(this);
                female.setOnClickListener(this);
                // Only the icon for the stored sex is made visible; the other keeps the visibility
                // the layout gives it.
                if (new User(this).getSex() == 0) {
                    imgMale.setVisibility(View.VISIBLE);
                } else {
                    imgFemale.setVisibility(View.VISIBLE);
                }
            break;
            
            // 编辑邮箱
            case R.id.edit_email:
                Intent intent1 = new Intent(this, EditInfoActivity.class);
                intent1.putExtra("operate", 1);
                startActivityForResult(intent1, 1);
            break;
            default:
                break;
        }
        
    }
    
    @Override
    protected void loadData() {
        User user = new User(this);
        phoneNumberTv.setText(user.getName());
        sex = user.getSex();
        if (user.getSex() == 0)
            sexTv.setText("男");
        else
            sexTv.setText("女");
        // The literal string "null" counts as no email, leaving the field as it was.
        if (!user.getEmail().equals("null"))
            emailTv.setText(user.getEmail());
        // Avatar follows the sex code: 0 shows headman, any other value headwoman.
        if (user.getSex() == 0)
            userimg.setImageResource(R.drawable.headman);
        else
            userimg.setImageResource(R.drawable.headwoman);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Editors signal a change with result 2; the screen is redrawn and 2 is passed on so this
        // screen's caller learns of the edit too.
        if (resultCode == 2) {
            loadData();
            setResult(2);
        }
    }
    
    // ----------------------------------------网络请求------------------------------------ //
    
    private void initNetWorkRequest() {
        try {
            HttpRequest httpRequest = new HttpRequest(getApplicationContext());
            httpRequest.setRequest(Request.Method.POST, getUrl(), getRequestParam(), this, this, TAG);
            httpRequest.addToRequestQueue();
        } catch (Exception e) {
            AppLog.e(TAG, e.toString());
        }
    }
    
    // 获取请求参数
    private Map<String, String> getRequestParam() {
        Map<String, String> map = new HashMap<String, String>(2);
        // For id 42 and female the map holds id "42" and sex "1", both sent as strings.
        map.put(PARAMS_USER_ID, new User(this).getId() + "");
        map.put(PARAMS_USER_SEX, sex + "");
        return map;
    }
    
    private String getUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append(AppConfig.BASE_URL).append("/User").append("/editUserInfo");
        return builder.toString();
    }
    
    /**
     * Shared by the GET and the POST: dismisses the progress dialog if one was ever shown and
     * shows a generic network error toast.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        AppLog.d(TAG, error.toString());
        if (loading != null) loading.dismiss();
        Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            int retCode = json.getInt("retCode");
            // Only retCode 0 writes the chosen sex to User and redraws; a non-zero code or an
            // unparsable body shows a server error toast and leaves User unchanged.
            if (retCode == 0) {
                if (loading != null)
                    loading.dismiss();
                Toast.makeText(this, "更改成功", Toast.LENGTH_SHORT).show();
                User user = new User(this);
                user.setSex(sex);
                loadData();
            } else {
                if (loading != null)
                    loading.dismiss();
                Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            if (loading != null)
                loading.dismiss();
            Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
            AppLog.e(TAG, e.toString());
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Page start and session resume are matched by page end and pause with the same page name
        // in onPause.
        MobclickAgent.onPageStart("用户信息页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("用户信息页面");
        MobclickAgent.onPause(this);
    }
}
