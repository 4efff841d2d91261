/*
 * Signs a user in by phone and password, as a visitor, or automatically after registration, and
 * then opens MainActivity. A phone login takes two requests. The activity itself receives the
 * login reply, which stores the user id and starts a profile request. mListener receives that
 * profile reply, fills the User and marks it logged in. The visitor path posts to the register
 * endpoint and is answered by mVisitorListener. All three requests share onErrorResponse, and the
 * reply handlers dismiss the shared loading dialog, so the dialog is shown whenever one of these
 * requests starts.
 */
package com.ixvitra.activity.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.activity.MainActivity;
import com.ixvitra.model.User;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.FormatUtils;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.ixvitra.view.ClearEditText;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener {

    // 请求标识
    private static final String TAG = LoginActivity.class.getSimpleName();
    // Params
    private static final String PARAMS_PHONE = "phone";
    private static final String PARAMS_PASSWORD = "pwd";

    /**
     * Progress dialog shared by every request. Each start of a request reassigns it, and the
     * handler that ends the flow dismisses it.
     */
    private Dialog loading;
    // View
    private Button mButtonlogin,mButtonregister,mButtonUseFirst;
    private ClearEditText mClearEditTextPhone, mClearEditTextPassword;
    private TextView mTextViewTitle,mTextViewLeft,mTextViewForgetPwd;

    // User
    private String mPhone, mPassword;

    /**
     * Binds the views and registers this activity as the click listener for every button.
     * initTitleBar runs before User.visitorLogin is reset below, so both parts react to the same
     * flag value.
     */
    @Override
    protected void initWidget() {
        setContentView(R.layout.login);
        mButtonlogin = (Button) findViewById(R.id.login_btn);
        mButtonregister = (Button) findViewById(R.id.btn_register_new_account);
        mClearEditTextPhone = (ClearEditText) findViewById(R.id.info_edit_text);
        mClearEditTextPassword = (ClearEditText) findViewById(R.id.login_tv_password);
        mTextViewForgetPwd=(TextView) findViewById(R.id.tv_forget_pwd);
        mButtonUseFirst=(Button) findViewById(R.id.use_first);
        mButtonUseFirst.setOnClickListener(this);
        mTextViewForgetPwd.setOnClickListener(this);
        mButtonlogin.setOnClickListener(this);
        mButtonregister.setOnClickListener(this);
        initTitleBar();
        // When the screen opens with User.visitorLogin set, the trial and register buttons are
        // hidden. The flag is then cleared, so it affects only this opening.
        if (User.visitorLogin) {
            mButtonUseFirst.setVisibility(View.GONE);
            mButtonregister.setVisibility(View.GONE);
            User.visitorLogin = false;
        }
    }

    private void initTitleBar() {
        // The back arrow is sized in dp using the screen density. For example, at density 2.0 the
        // bounds become 30 by 60 px.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        float density = metric.density;

        mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
        mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
        Drawable drawable = getResources().getDrawable(R.drawable.arrows_left);
        drawable.setBounds(0, 0, (int) (15 * density), (int) (30 * density));
        mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
        // The back arrow is made visible only in visitor mode; otherwise it keeps its visibility
        // from the layout.
        if (User.visitorLogin) {
            mTextViewLeft.setVisibility(View.VISIBLE);
        }
        mTextViewLeft.setOnClickListener(this);
        mTextViewLeft.setText("    ");
        mTextViewTitle.setText("登录");
        mTextViewTitle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            // Leaving through the back arrow also clears the visitor flag, so the next opening
            // shows the full screen.
            case R.id.tv_title_left:
                User.visitorLogin = false;
                finish();
                break;
            case R.id.tv_forget_pwd:
                // Forgot password reuses RegisterPhoneActivity with operate 1. The forgetpwd key
                // it sets is the same key PasswordResetActivity reads to choose its forgot mode.
                Intent intent_pwd = new Intent(this, RegisterPhoneActivity.class);
                // 进入修改密码模式
                intent_pwd.putExtra("operate", 1);
                intent_pwd.putExtra("forgetpwd",true);
                startActivity(intent_pwd);
                break;
            case R.id.login_btn:// 登录
                // Checks run in this order: empty phone, empty password, then phone format. The
                // first failure shows a toast and breaks out, so no request is sent.
                mPhone = mClearEditTextPhone.getText().toString();
                mPassword = mClearEditTextPassword.getText().toString();
                if (mPhone.length() == 0) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (mPassword.length() == 0) {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (!FormatUtils.isMobileNO(mPhone)) {
                    Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
                    break;
                }

                // The request is enqueued first and the dialog shown second. Because the reply
                // handlers dismiss loading, the dialog has to be assigned in this same click
                // handler.
                if (NetWorkUtils.isNetworkConnected(this)) {
                    initNetWorkRequest();
                    loading=ProgressDialog.show(this, null, "正在登录...");
                    loading.setCancelable(true);
                } else {
                    Toast.makeText(LoginActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_register_new_account:// 注册
                // Registration starts with request code 3. onActivityResult checks only for result
                // code 3 when it decides whether to log in automatically.
                startActivityForResult(new Intent(this, RegisterPhoneActivity.class).putExtra("operate",
                        0), 3);
                break;
            case R.id.use_first:
                // The visitor entry shows the dialog before it sends the request, and it makes no
                // network check. Connection failures therefore arrive in onErrorResponse.
                loading=ProgressDialog.show(this, null, "正在加载...");
                loading.setCancelable(true);
                initVisitorNetWorkRequest();
                break;
            default:
                break;
        }
    }

    /**
     * 数据请求
     */
    private void initNetWorkRequest() {
        HttpRequest httpRequest = new HttpRequest(getApplicationContext());
        // This activity is both the success and the error listener, so the login reply goes to
        // onResponse below.
        httpRequest.setRequest(Request.Method.GET, getUrl(), null, this, this, TAG);
        httpRequest.addToRequestQueue();
    }

    /**
     * 请求 URL
     * @return URL
     */
    private String getUrl() {
        // Only the password is URI-encoded; the phone is appended as typed. For example, phone
        // 13800000000 with password a&b gives BASE_URL/User/login?phone=13800000000&pwd=a%26b.
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL).append("/User").append("/login?")
                .append(PARAMS_PHONE+ "=" + mPhone+"&")
                .append(PARAMS_PASSWORD+ "=" + Uri.encode(mPassword));
        return url.toString();
    }
    /**
     * Handles the profile reply that follows a successful login. It copies the profile fields into
     * User; optInt and optString give 0 and an empty string for missing keys.
     */
    private Response.Listener<String> mListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json=new JSONObject(response);
                    // Only retCode 0 counts as success. Any other code, or a parse failure, shows
                    // the same request-failed toast.
                    if (json.getInt("retCode")==0) {
                        loading.dismiss();
                        User user = new User(LoginActivity.this);
                        JSONObject data = json.optJSONObject("data");
                        user.setId(data.optInt("id"));
                        user.setImg(data.optString("img"));
                        user.setName(data.optString("name"));
                        user.setPhone(data.optString("phone"));
                        user.setSex(data.optInt("sex"));
                        user.setEmail(data.optString("email"));
                        // The User is marked as a full, non-visitor login before MainActivity
                        // starts. finish removes this screen from the back stack.
                        user.setIfLogin(true);
                        user.setIsVisitor(false);
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    } else {
                        loading.dismiss();
                        Toast.makeText(LoginActivity.this, "对不起，请求失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    AppLog.e(TAG, e.toString());
                    loading.dismiss();
                    Toast.makeText(LoginActivity.this, "对不起，请求失败", Toast.LENGTH_SHORT).show();
                }
            }
        };

    /**
     * Handles the login reply. On success the dialog stays open, because the profile request that
     * follows is the one that dismisses it in mListener.
     */
    @Override
    public void onResponse(String response) {
        try {
            JSONObject json=new JSONObject(response);
            if (json.getInt("retCode")==0) {
                // The id is stored first, because getUserInfoUrl reads it back through a fresh
                // User(this) rather than from this reply.
                User user = new User(this);
                user.setId(json.optJSONObject("data").getInt("id"));
                if (NetWorkUtils.isNetworkConnected(this)) {
                    initUserInfoNetWorkRequest();
                } else {
                    Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
                }
            } else if(json.getInt("retCode")==2) {
                loading.dismiss();
                Toast.makeText(this, "账号或密码错误", Toast.LENGTH_SHORT).show();
            } else {
                loading.dismiss();
                Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A reply that cannot be parsed only closes the dialog and writes a log entry; no
            // toast is shown.
            AppLog.e(TAG, e.toString());
            loading.dismiss();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppLog.e(TAG, error.toString());
        loading.dismiss();
        Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
    }

    private void initUserInfoNetWorkRequest() {
        try {
            HttpRequest httpRequest=new HttpRequest(getApplicationContext());
            httpRequest.setRequest(Request.Method.GET, getUserInfoUrl(), null, mListener, this, TAG);
            httpRequest.addToRequestQueue();
        }catch (Exception e){
            AppLog.e(TAG, e.toString());
        }
    }

    private String getUserInfoUrl() {
        // For example, a stored id of 42 gives BASE_URL/User/selectPersonalInfo?id=42.
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL).append("/User").append("/selectPersonalInfo?")
                .append("id=").append(new User(this).getId());
        return url.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 3 triggers automatic login; the request code is not checked. The result
        // Intent must carry phone and pwd extras, which are copied into the fields that getUrl
        // reads.
        if (resultCode == 3) {
            if (NetWorkUtils.isNetworkConnected(this)) {
                mPhone = data.getExtras().getString("phone");
                mPassword = data.getExtras().getString("pwd");
                initNetWorkRequest();
                loading=ProgressDialog.show(this, null, "正在为您自动登录...");
                loading.setCancelable(true);
            } else {
                Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the visitor registration reply. It checks loading for null before dismissing, then
     * stores only the returned id and the visitor flag; profile fields are left untouched.
     */
    private Response.Listener<String> mVisitorListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            try {
                JSONObject json=new JSONObject(response);
                if (json.getInt("retCode")==0) {
                    if (loading != null)
                        loading.dismiss();
                    User user = new User(LoginActivity.this);
                    JSONObject data = json.optJSONObject("data");
                    user.setId(data.optInt("id"));
                    user.setIsVisitor(true);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } else {
                    if (loading != null)
                        loading.dismiss();
                    Toast.makeText(LoginActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                AppLog.e(TAG, e.toString());
                if (loading != null)
                    loading.dismiss();
                Toast.makeText(LoginActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void initVisitorNetWorkRequest() {
        try {
            HttpRequest httpRequest=new HttpRequest(getApplicationContext());
            // The visitor request is a POST whose body is the single-entry map from
            // getVisitorRequestParam. Failures go to the shared onErrorResponse.
            httpRequest.setRequest(Request.Method.POST, getVisitorUrl(), getVisitorRequestParam(), mVisitorListener, this, TAG);
            httpRequest.addToRequestQueue();
        } catch (Exception e) {
            AppLog.e(TAG, e.toString());
        }
    }

    private String getVisitorUrl() {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL).append("/User").append("/register");
        return url.toString();
    }

    private Map<String, String> getVisitorRequestParam() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("is_visitor", "0");
        return map;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and resume are reported to analytics here and paired with the page end and
        // pause calls in onPause.
        MobclickAgent.onPageStart("登录界面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("登录界面");
        MobclickAgent.onPause(this);
    }

}
