/*
 * Collects and confirms a password for the phone number passed in the "phone_num" extra, then
 * registers it with the server. widgetClick validates both fields and, only when a network is
 * connected, queues one of two POST requests and shows a loading dialog. The plain request goes to
 * BASE_URL/User/register and its reply is handled by this activity's own onResponse, which returns
 * result code 3 with the password. When User.visitorRegister is set, the request instead goes to
 * BASE_URL/User/editUserInfo for the stored user's id, and mListener handles the reply by marking
 * the stored User as logged in. Network failures of either request reach onErrorResponse.
 */
package com.ixvitra.activity.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.model.User;
import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.AppManager;
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.ixvitra.view.ClearEditText;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both Volley listener types, so the activity itself receives the reply and the error
 * of the plain register request; the visitor request uses mListener for its reply but shares
 * onErrorResponse.
 */
public class RegisterPasswordActivity extends BaseActivity  implements Response.Listener<String>,Response.ErrorListener {

	// 日志打印Tag
	private static final String TAG = RegisterPasswordActivity.class
			.getSimpleName();

	private Button register_password_bt;
	private ClearEditText password_text;
	private ClearEditText password_confirm;
	private TextView mTextViewLeft;
	private TextView mTextViewTitle;
	/** 等待ProgressDialog */
	private Dialog loading;

	/**
	 * 初始化头部RelativeLayout
	 */
	private void initTitleBar() {

		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);

		// 返回
		mTextViewLeft.setText(R.string.cancel);
		mTextViewLeft.setVisibility(View.VISIBLE);
		// The cancel link finishes the page in widgetClick without setting a result, so the caller
		// sees no result code 3.
		mTextViewLeft.setOnClickListener(this);
		// 设置头部标题
		mTextViewTitle.setText(R.string.register);
		mTextViewTitle.setVisibility(View.VISIBLE);

		
	}

	/**
	 * 初始化控件
	 */
	@Override
	protected void initWidget() {
		setContentView(R.layout.register_password);
		
		initTitleBar();
		
		register_password_bt = (Button) findViewById(R.id.register_password_bt);
		register_password_bt.setOnClickListener(this);
		
		password_text = (ClearEditText)findViewById(R.id.password_text);
		password_confirm = (ClearEditText)findViewById(R.id.password_confirm);
	}


	@Override
	protected void loadData() {
	
		
	}

	/**
	 * 点击事件
	 * 
	 * @param 父布局传过来的系统相关控件
	 */
	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		
		case R.id.tv_title_left: // 头部左侧返回
			finish();
			break;
			
		case R.id.register_password_bt:
			// Checks run in this order, and the first failure shows its toast and stops: empty
			// password, length outside 6 to 12 inclusive (5 characters fails, 12 passes), empty
			// confirmation, then mismatch.
			if(password_text.getText().toString().length()==0){
				Toast.makeText(RegisterPasswordActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				break;
			}
			if(password_text.getText().toString().length()<6||password_text.getText().toString().length()>12){
				Toast.makeText(RegisterPasswordActivity.this, "密码必须在6-12位之间", Toast.LENGTH_SHORT).show();
				break;
			}
			if(password_confirm.getText().toString().length()==0){
				Toast.makeText(RegisterPasswordActivity.this, "请再次输入密码", Toast.LENGTH_SHORT).show();
				break;
			}
			// Exact string comparison, so a single extra space in either field counts as a
			// mismatch.
			if(!password_text.getText().toString().equals(password_confirm.getText().toString())){
				Toast.makeText(RegisterPasswordActivity.this, "重复密码不正确，请您重新输入", Toast.LENGTH_SHORT).show();
				break;
			}
			// With no connection nothing is sent and no dialog is shown; only the toast appears.
			if(NetWorkUtils.isNetworkConnected(RegisterPasswordActivity.this)){
				// A static flag shared through User picks the endpoint; it is cleared only by
				// mListener after a successful visitor edit.
				if(User.visitorRegister==true){
					initEditInfoNetWorkRequest();
				}else{
					initNetWorkRequest();
				}
				
				// The dialog is cancelable, so the user can close it while the request is still
				// pending; the callbacks dismiss it again when the reply or error arrives.
				loading = ProgressDialog.show(RegisterPasswordActivity.this, null, "正在注册...");  
				loading.setCancelable(true);
			}else{
				Toast.makeText(RegisterPasswordActivity.this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
			}
			
			
		break;
		default:
			break;
		}
	}

	/**
	 * 注册界面的方法
	 */
	private void initNetWorkRequest() {
		
		try {
			// 自定义StringRequest，传入多个参数
			HttpRequest mHttpPostReq = new HttpRequest(getApplicationContext());
			// This activity is passed as both listener and error listener, so the reply lands in
			// onResponse and failures in onErrorResponse.
			mHttpPostReq.setRequest(com.android.volley.Request.Method.POST,
					getUrl(), getRequestParam(), this, this, TAG);
			// 添加请求队列
			mHttpPostReq.addToRequestQueue();
		} catch (Exception e) {
			// Any exception while building or queuing the request, such as one thrown when the
			// starting intent has no extras, is only logged here.
			AppLog.e(TAG, e.toString());
		}

	}

	


	/**
	 * 网络请求传输参数
	 * 
	 * @return Map<String,String>
	 */
	private Map<String, String> getRequestParam() {
		Map<String, String> map = new HashMap<String, String>();
		
		// Requires the activity to be started with a "phone_num" extra; the security-code page
		// supplies it.
		map.put("phone", getIntent().getExtras().getString("phone_num"));
		// The password is sent exactly as typed, with no trimming.
		map.put("pwd",password_text.getText().toString() );

		return map;
	}




	/**
	 * 网络请求
	 * 
	 * @return
	 */
	private String getUrl() {
		StringBuilder builder = new StringBuilder();
		// Yields BASE_URL followed by "/User/register".
		builder.append(AppConfig.BASE_URL)
				.append("/User")
				.append("/register");
		
		return builder.toString();
	}
	
	/**
     * 用户信息编辑的网络请求
     */
    private void initEditInfoNetWorkRequest() {
    	
        try {
            // 自定义StringRequest，传入多个参数
            HttpRequest mHttpPostReq = new HttpRequest(getApplicationContext());
            mHttpPostReq.setRequest(com.android.volley.Request.Method.POST, getEditInfoUrl(),
                    getEditInfoRequestParam(), mListener, this, TAG);
            // 添加请求队列
            mHttpPostReq.addToRequestQueue();
            
             
        } catch (Exception e) {
            AppLog.e(TAG, e.toString());
        }

    }

    /**
     * 用户编辑信息的网络请求传输参数
     * 
     * @return Map<String,String>
     */
    private Map<String, String> getEditInfoRequestParam() {
    
        Map<String, String> map = new HashMap<String, String>();

        // User(this) builds a User for this context; its id is turned into a String by appending
        // it to the empty string.
        User user = new User(this);
        map.put("id", user.getId() + "");
        map.put("phone", getIntent().getExtras().getString("phone_num"));
        // The name field is filled with the phone number as well.
        map.put("name", getIntent().getExtras().getString("phone_num"));
        map.put("pwd", password_text.getText().toString());

        return map;
    }
    /**
     * 用户编辑信息的网络请求
     * 
     * @return
     */
    private String getEditInfoUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append(AppConfig.BASE_URL).append("/User")
                .append("/editUserInfo");

        return builder.toString();
    }
    
    /**
     * Handles only the reply to the visitor edit request started by initEditInfoNetWorkRequest.
     */
    private  Response.Listener<String> mListener = new Response.Listener<String>() {

        /**
         * 返回String类型的数据
         * 
         * @param response 回应的String类型的数据
         */
        @Override
        public void onResponse(String response) {


            try {
                JSONObject obj = new JSONObject(response);
                // Only retCode 0 counts as success; any other code, or a body that is not JSON,
                // shows the same server-error toast.
                if (obj.getInt("retCode") == 0) {
                	if (loading != null) {
                        loading.dismiss();
                    }
                	Toast.makeText(RegisterPasswordActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    User user = new User(RegisterPasswordActivity.this);
                    // The stored user becomes logged in and no longer a visitor, with the phone
                    // number as name; clearing visitorRegister makes the next submit from this
                    // page use the plain register endpoint.
                    user.setIfLogin(true);
                    user.setIsVisitor(false);
                    user.setName(getIntent().getExtras().getString("phone_num"));
                    User.visitorRegister = false;
                    // AppManager's finishActivity() is called three times in a row; unlike the
                    // plain register reply, this path sets no result code.
                    AppManager.getAppManager().finishActivity();
                    AppManager.getAppManager().finishActivity();
                    AppManager.getAppManager().finishActivity();
                } else {
                    // 注册失败
                    if (loading != null) {
                        loading.dismiss();
                    }

                    Toast.makeText(RegisterPasswordActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                if (loading != null) {
                    loading.dismiss();
                }
                Toast.makeText(RegisterPasswordActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
                AppLog.e(TAG, e.toString());
            }
        }

    }; 



	/**
	 * 错误返回
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.d(TAG, error.toString());
		// Shared by both requests, so the same toast appears whichever one failed.
		loading.dismiss();
		Toast.makeText(RegisterPasswordActivity.this,"对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * 返回String类型的数据
	 * @param response
	 *            回应的String类型的数据
	 */
	@Override
	public void onResponse(String response) {
		
		try {
			JSONObject json = new JSONObject(response);

			// retCode 0 means registered, 2 means the number is already registered, and any other
			// code gets the generic server-error toast.
			if (json.getInt("retCode") == 0) {
				// 注册成功
				loading.dismiss();
				Toast.makeText(RegisterPasswordActivity.this, "注册成功，将为您跳转到登录页面", Toast.LENGTH_SHORT).show();
				// Result code 3 carries the typed password under "pwd";
				// RegisterSecurityCodeActivity adds a "phone" extra and passes it up, and
				// RegisterPhoneActivity forwards it on.
				setResult(3, new Intent().putExtra("pwd",password_text.getText().toString()));
				finish();
			} else if (json.getInt("retCode")==2) {
				// 号码已被注册
				loading.dismiss();
				Toast.makeText(RegisterPasswordActivity.this, "注册失败，此号码已被注册", Toast.LENGTH_SHORT).show();
			}else{
				loading.dismiss();
				Toast.makeText(RegisterPasswordActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			loading.dismiss();
			Toast.makeText(RegisterPasswordActivity.this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
			AppLog.e(TAG, e.toString());
		}
	}


	/**
	 * Activity OnResume
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Page tracking started here is ended in onPause under the same page name.
		MobclickAgent.onPageStart("密码注册页面");
		MobclickAgent.onResume(this);
	}

	/**
	 * Activity OnPause
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("密码注册页面");
		MobclickAgent.onPause(this);
	}
}
