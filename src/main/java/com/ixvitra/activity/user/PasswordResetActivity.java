/*
 * Changes a user's password in one of two modes, chosen by the boolean forgetpwd intent extra. In
 * forgot mode the old-password row is hidden, and the new password is posted together with the
 * phone_num extra to /User/editUserInfo. Otherwise the old and new passwords are posted with the
 * stored user id to /User/editPassword. Both requests report to this activity's onResponse and
 * onErrorResponse, which dismiss the shared loading dialog and, on success, close screens through
 * AppManager.
 */
package com.ixvitra.activity.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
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
import com.ixvitra.model.User;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.AppManager;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.view.ClearEditText;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class PasswordResetActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener {

    private static final String TAG = PasswordResetActivity.class.getSimpleName();
    // Params
    private static final String PARAMS_USER_ID = "id";
    private static final String PARAMS_PHONE = "phone";
    private static final String PARAMS_OLD_PWD = "pwd";
    private static final String PARAMS_NEW_PWD = "new_pwd";
    /**
     * Progress dialog shown after either request is enqueued and dismissed by whichever handler
     * runs.
     */
    private Dialog loading;
    // View
    private Button password_reset_bt;
    private ClearEditText oldPwd, newPwd, confirmPwd;

    private View oldpwdlayout;

    private TextView mTextViewLeft, mTextViewTitle;

    @Override
    protected void initWidget() {
        setContentView(R.layout.password_reset);
        initTitleBar();
        password_reset_bt = (Button) findViewById(R.id.password_reset_bt);
        password_reset_bt.setOnClickListener(this);
        oldPwd = (ClearEditText) findViewById(R.id.old_password_text);
        newPwd = (ClearEditText) findViewById(R.id.new_password_text);
        confirmPwd = (ClearEditText) findViewById(R.id.confirm_password_text);
        // getExtras is dereferenced directly, so callers must start this screen with extras. A
        // missing forgetpwd key reads as false, which selects change mode.
        if(getIntent().getExtras().getBoolean("forgetpwd")){
            oldpwdlayout = findViewById(R.id.old_password_layout);
            oldpwdlayout.setVisibility(View.GONE);
        }
    }

    private void initTitleBar() {
        mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
        mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
        mTextViewLeft.setText(R.string.cancel);
        mTextViewLeft.setVisibility(View.VISIBLE);
        mTextViewLeft.setOnClickListener(this);
        mTextViewTitle.setText(R.string.password_change);
        mTextViewTitle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_left:
                finish();
                break;
            case R.id.password_reset_bt:
                // Forgot mode needs only the new and confirm fields. Both must be non-empty and
                // exactly equal as strings before the request is sent.
                if(getIntent().getExtras().getBoolean("forgetpwd")){
                    if (!TextUtils.isEmpty(newPwd.getText())&& !TextUtils.isEmpty(confirmPwd.getText())) {
                        if(newPwd.getText().toString().equals(confirmPwd.getText().toString())){
                            initForgetPwdNetWorkRequest();
                            loading=ProgressDialog.show(this, null, "正在更改...");
                            loading.setCancelable(true);
                        }else{
                            Toast.makeText(this, "密码重复错误，请重新输入", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(this, "请补全所有必填项", Toast.LENGTH_SHORT).show();
                    }

                }else{
                    // Change mode also requires the old password. A missing field shows the
                    // fill-all toast before the equality check runs.
                    if (!TextUtils.isEmpty(oldPwd.getText()) && !TextUtils.isEmpty(newPwd.getText()) && !TextUtils.isEmpty(confirmPwd.getText())) {
                        if(newPwd.getText().toString().equals(confirmPwd.getText().toString())){
                            // The request is enqueued before the dialog is assigned. The handlers
                            // dismiss loading, so both steps must stay together here.
                            initNetWorkRequest();
                            loading=ProgressDialog.show(this, null, "正在更改...");
                            loading.setCancelable(true);
                        }else{
                            Toast.makeText(this, "密码重复错误，请重新输入", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(this, "请补全所有必填项", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadData() {

    }

    /**
     * 数据请求
     */
    private void initNetWorkRequest() {
        try {
            HttpRequest httpRequest=new HttpRequest(getApplicationContext());
            httpRequest.setRequest(Request.Method.POST, getUrl(), getRequestParam(), this, this, TAG);
            httpRequest.addToRequestQueue();
        } catch (Exception e) {
            AppLog.e(TAG, e.toString());
        }
    }

    /**
     * 请求参数
     * @return 参数
     */
    private Map<String, String> getRequestParam() {
        Map<String, String> map = new HashMap<String, String>();
        // The id is read through a fresh User(this) and turned into a string by concatenation. For
        // example, id 42 with new password b and old password a gives {id=42, new_pwd=b, pwd=a}.
        map.put("id", new User(this).getId() + "");
        map.put("new_pwd", newPwd.getText().toString());
        map.put("pwd", oldPwd.getText().toString());
        return map;
    }

    /**
     * 请求 URL
     * @return URL
     */
    private String getUrl() {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL).append("/User").append("/editPassword");
        return url.toString();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Shared network-failure handler for both modes. It logs at debug level, closes the dialog
        // and shows a network toast.
        AppLog.d(TAG, error.toString());
        loading.dismiss();
        Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject json=new JSONObject(response);
            // Only retCode 0 means success.
            if (json.getInt("retCode")==0) {
                loading.dismiss();
                Toast.makeText(this, "密码更改成功", Toast.LENGTH_SHORT).show();
                // The toast is queued before the screens are finished, and a Toast keeps showing
                // after its activity closes. finishActivity is called three times in a row on the
                // shared AppManager.
                AppManager.getAppManager().finishActivity();
                AppManager.getAppManager().finishActivity();
                AppManager.getAppManager().finishActivity();
            } else if(json.getInt("retCode")==2 && !getIntent().getExtras().getBoolean("forgetpwd")){
                loading.dismiss();
                Toast.makeText(this, "旧密码错误", Toast.LENGTH_SHORT).show();
            }else{
                loading.dismiss();
                Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A reply that cannot be parsed is handled like a server error: the dialog closes, a
            // toast is shown and the exception is logged.
            loading.dismiss();
            Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
            AppLog.e(TAG, e.toString());
        }
    }

    private void initForgetPwdNetWorkRequest() {
        try {
            HttpRequest httpRequest=new HttpRequest(getApplicationContext());
            httpRequest.setRequest(Request.Method.POST, getForgetPwdUrl(), getForgetPwdRequestParam(), this, this, TAG);
            httpRequest.addToRequestQueue();
        } catch (Exception e) {
            AppLog.e(TAG, e.toString());
        }
    }

    private Map<String, String> getForgetPwdRequestParam() {
        Map<String, String> map = new HashMap<String, String>();
        // In forgot mode the pwd key carries the new password, unlike change mode, where pwd holds
        // the old one. The phone comes from the phone_num extra.
        map.put("phone", getIntent().getExtras().getString("phone_num"));
        map.put("pwd", newPwd.getText().toString());
        return map;
    }

    private String getForgetPwdUrl() {
        StringBuilder url = new StringBuilder();
        url.append(AppConfig.BASE_URL).append("/User").append("/editUserInfo");
        return url.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and resume are reported to analytics here and paired with the page end and
        // pause calls in onPause.
        MobclickAgent.onPageStart("密码重置页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("密码重置页面");
        MobclickAgent.onPause(this);
    }

}
