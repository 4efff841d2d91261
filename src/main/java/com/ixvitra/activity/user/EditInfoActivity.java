/*
 * Edits one field of the current user, either the name or the email, chosen by the "operate"
 * extra: 0 for name, 1 for email. initWidget calls initTitleBar first, and that is where operate
 * is read, so the prefill and hint that follow already know the mode. Tapping the right title item
 * validates the input, posts the user id and new value to the editUserInfo endpoint and shows a
 * cancelable progress dialog, with the activity itself as the reply listener. On retCode 0 the
 * locally stored User is updated, result code 2 is set and the page closes; any other outcome
 * dismisses the dialog and shows a toast.
 */
package com.ixvitra.activity.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvitra.config.AppConfig;
import com.ixvitra.BaseActivity;
import com.ixvitra.R;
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

public class EditInfoActivity extends BaseActivity implements Response.Listener<String>,Response.ErrorListener{
	private static final String TAG = EditInfoActivity.class.getSimpleName();
	private TextView mTextViewTitle,mTextViewLeft,mTextViewRight,mTextViewNotice;
	private ClearEditText mEditText;
	private int operate; //0 修改名字   1 修改邮箱
	private Dialog loading;
	private static final String PARAMS_USER_NAME = "name";
	private static final String PARAMS_USER_ID = "id";
	private static final String PARAMS_EMAIL = "email";
	private void initTitleBar() {
		//根据dpi将箭头的大小进行处理
		DisplayMetrics metric = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metric);  
        float density  = metric.density;    
        
        mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
        mTextViewRight = (TextView) findViewById(R.id.tv_title_right);
        mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		mTextViewLeft.setText(R.string.user_info);
        Drawable drawable  =getResources().getDrawable(R.drawable.arrows_left);
        drawable.setBounds(0, 0, (int)(15*density), (int)(30*density));
        mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
        mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewRight.setText(R.string.ensure);
		mTextViewRight.setVisibility(View.VISIBLE);
		Bundle bundle = getIntent().getExtras();
		// An absent "operate" key reads as 0, the name mode; the title is set only for 0 and 1.
		operate = bundle.getInt("operate");
		if(operate == 0)
			mTextViewTitle.setText("名字修改");
		else if(operate == 1)
			mTextViewTitle.setText("邮箱修改");
		mTextViewTitle.setVisibility(View.VISIBLE);
		mTextViewRight.setOnClickListener(this);
		mTextViewLeft.setOnClickListener(this);
	}
	@Override
	protected void initWidget() {
		setContentView(R.layout.edit_user_info);
		initTitleBar();
		mTextViewNotice = (TextView) findViewById(R.id.edit_info_notice);
		mEditText = (ClearEditText) findViewById(R.id.info_edit_text);
		User user = new User(this);
		if(operate == 0){
			mEditText.setText(user.getName());
			mTextViewNotice.setText("请输入您的新名字，只能包含字母和数字");
		}
		else if(operate == 1){
			// The stored email may be the literal text "null", which is treated as no email, so
			// the field starts empty.
			if(!user.getEmail().equals("null"))
				mEditText.setText(user.getEmail());
			mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mTextViewNotice.setText("请输入您的新邮箱");
		}
	}

	@Override
	protected void loadData() {
		
	}

	@Override
	protected void widgetClick(View v) {
		switch(v.getId()){
			case R.id.tv_title_left:
				finish();
				break;
			case R.id.tv_title_right:
				if(!NetWorkUtils.isNetworkConnected(this)){
					Toast.makeText(this, "请您连接到网络后再试", Toast.LENGTH_SHORT).show();
					return;
				}
				// Name mode rejects only empty text. Every other mode falls to the next branch,
				// which passes only when operate is 1 and the text is an email, so for example
				// operate 2 always shows the email toast.
				if(operate==0){
					if(mEditText.getText().length() == 0){
						Toast.makeText(this, "请您输入您的名字", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				else if(operate!=1 || !FormatUtils.isEmail(mEditText.getText().toString())){
					Toast.makeText(this, "请您输入合法的邮箱", Toast.LENGTH_SHORT).show();
					return;
				}
				// The reply arrives through onResponse or onErrorResponse, and both dismiss
				// loading, so loading must be assigned before either of them runs.
				initNetWorkRequest();
				loading = ProgressDialog.show(this, null, "正在更改...");
	            // Cancelling only closes the dialog; nothing in this class cancels the queued
	            // request.
	            loading.setCancelable(true);	
				break;
		}
	}
	private void initNetWorkRequest(){
    	 // Any exception while building or queuing the request is only logged.
    	 try{ 
    		 HttpRequest httpRequest = new HttpRequest(getApplicationContext());
    		 httpRequest.setRequest(Method.POST, getUrl(), getRequestParam(), this, this,TAG);
    	     httpRequest.addToRequestQueue();
    	     
    	 }
    	 catch(Exception e){
    		 AppLog.e(TAG, e.toString());
    	 }  
    }
	private Map<String, String> getRequestParam() {
		Map<String, String> map = new HashMap<String, String>();
		// Every parameter is a string, so the id is turned into text. Only the field for the
		// current mode is added, e.g. operate 1 sends id and email.
		map.put(PARAMS_USER_ID, ""+new User(this).getId());
		if(operate == 0)
			map.put(PARAMS_USER_NAME, mEditText.getText().toString());
		else if(operate == 1)
			map.put(PARAMS_EMAIL, mEditText.getText().toString());

		return map;	
	}
	private String getUrl(){
		StringBuilder sb = new StringBuilder();
		// The endpoint is BASE_URL followed by /User/editUserInfo.
		sb.append(AppConfig.BASE_URL).append("/User").
		append("/editUserInfo");
	    return sb.toString();  
	}
	@Override
	public void onErrorResponse(VolleyError error) {
		AppLog.d(TAG, error.toString());
		loading.dismiss();
		Toast.makeText(this, "对不起，网络可能出错了，请稍后再试", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResponse(String response) {
		try {
			// A body that is not JSON, or one without retCode, throws JSONException and lands in
			// the catch with the same toast as a nonzero code.
			int retCode = new JSONObject(response).getInt("retCode");
			if(retCode == 0){
				loading.dismiss();
				Toast.makeText(this, "更改成功", Toast.LENGTH_SHORT).show();
				// The local copy changes only after the server accepts the edit, so the caller
				// sees the new value when it handles result code 2.
				User user = new User(this);
				if(operate == 0)
					user.setName(mEditText.getText().toString());
				else if(operate == 1)
					user.setEmail(mEditText.getText().toString());
				setResult(2);
				finish();
			}
			else{
				loading.dismiss();
				Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
			}
				
		} catch (JSONException e) {
			loading.dismiss();
			Toast.makeText(this, "对不起，服务器可能出错了", Toast.LENGTH_SHORT).show();
			AppLog.e(TAG, e.toString());
		}
	}
	@Override
	public void onResume() {  
	   super.onResume();   
	   // The name must match the one given to onPageEnd in onPause.
	   MobclickAgent.onPageStart("修改用户信息页面");
	   MobclickAgent.onResume(this);
	}
	  
	@Override
	public void onPause() {  
	    super.onPause();  
	    MobclickAgent.onPageEnd("修改用户信息页面"); 
	    MobclickAgent.onPause(this);
	}
}
