/*
 * Sends user feedback text with a category to the server. The radio group sets contentType, which
 * is 0 until changed. Tapping the right title item checks for a network and non-empty text, then
 * posts the user id, content and type to the addFeedback endpoint while a cancelable progress
 * dialog shows. onResponse closes the page only on retCode 0; other codes, bad JSON and network
 * errors dismiss the dialog and leave the text in place for another try. onStop clears the
 * feedback image view each time the activity stops.
 */
package com.ixvitra.activity.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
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
import com.ixvitra.utils.HttpRequest;
import com.ixvitra.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements Response.Listener<String>,Response.ErrorListener{
	private static final String TAG = FeedBackActivity.class.getSimpleName();
	private TextView mTextViewTitle,mTextViewLeft,mTextViewRight;
	private EditText feedbackContent;
	private ImageView feedbackImg;
	private static final String PARAMS_CONTENT = "content";
	private static final String PARAMS_USER_ID = "user_id";
	private static final String PARAMS_CONTENT_TYPE = "content_type";
	private Dialog loading;
	/**
	 * Sent as the text "0" or "1"; it stays 0 unless the user picks the type1 button.
	 */
	private int contentType = 0;
	private void initTitleBar() {
		//根据dpi将箭头的大小进行处理
		DisplayMetrics metric = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metric);  
        float density  = metric.density;    
        
        mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
        mTextViewRight = (TextView) findViewById(R.id.tv_title_right);
        mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		mTextViewLeft.setText("    ");
        Drawable drawable  =getResources().getDrawable(R.drawable.arrows_left);
        // Bounds are set before setCompoundDrawables, which draws with them; at density 2.0 the
        // arrow is 30x60 px.
        drawable.setBounds(0, 0, (int)(15*density), (int)(30*density));
        mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
        mTextViewLeft.setVisibility(View.VISIBLE);
        mTextViewTitle.setText("我要反馈");
        mTextViewTitle.setVisibility(View.VISIBLE);
		mTextViewRight.setText(R.string.send);
		mTextViewRight.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);
		mTextViewRight.setOnClickListener(this);
	}
	@Override
	protected void initWidget() {	
		setContentView(R.layout.feedback);
		initTitleBar();
		feedbackContent = (EditText) findViewById(R.id.feedback_content);
		feedbackImg = (ImageView) findViewById(R.id.feedback_pic);
		RadioGroup group = (RadioGroup)this.findViewById(R.id.radioGroup_type);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// The id is read back from the group rather than taken from checkedId; an id other
				// than type0 or type1 leaves contentType unchanged.
				int radioButtonId = radioGroup.getCheckedRadioButtonId();							
				switch(radioButtonId){
					case R.id.type0:
						contentType = 0;
						break;
					case R.id.type1:
						contentType = 1;
						break;
				}		
			}
		});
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
				// isEmpty rejects only null or zero-length text, so text made only of spaces is
				// still sent.
				if(TextUtils.isEmpty(feedbackContent.getText())){
					Toast.makeText(this, "请输入您的反馈", Toast.LENGTH_SHORT).show();
					return;
				}
				initNetWorkRequest();
	            loading = ProgressDialog.show(this, null, "正在提交反馈...");
	            // Cancelling only closes the dialog; the request stays queued and its callback
	            // still dismisses loading.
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
		// Every value is a string, so the id and contentType are turned into text before being put
		// in the map.
		map.put(PARAMS_USER_ID, ""+new User(this).getId());
		map.put(PARAMS_CONTENT, feedbackContent.getText().toString());
		map.put(PARAMS_CONTENT_TYPE, ""+contentType);

		return map;	
	}
	private String getUrl(){
		StringBuilder sb = new StringBuilder();
		sb.append(AppConfig.BASE_URL).append("/User").
		append("/addFeedback");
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
			// A body that is not JSON, or one without retCode, throws JSONException and is handled
			// like a nonzero code.
			int retCode = new JSONObject(response).getInt("retCode");
			if(retCode == 0){
				loading.dismiss();
				Toast.makeText(this, "发送成功，谢谢您的反馈", Toast.LENGTH_SHORT).show();
				// No setResult is called, so the caller gets the default result code of
				// RESULT_CANCELED.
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
	   MobclickAgent.onPageStart("用户反馈页面");
	   MobclickAgent.onResume(this);
	}
	  
	@Override
	public void onPause() {  
	    super.onPause();  
	    MobclickAgent.onPageEnd("用户反馈页面"); 
	    MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {	
		// This runs on every stop, and nothing in this class puts an image back, so after the page
		// returns from the background the view stays empty.
		releaseImageView(feedbackImg);
		super.onStop();
	}
	private void releaseImageView(ImageView imageView){
		//释放图片占用的内存
		Drawable d = imageView.getDrawable();  
        // Clearing the callback detaches the drawable from the view before both the image and the
        // background are removed.
        if (d!=null)  
        	d.setCallback(null);
        imageView.setImageDrawable(null);   
        imageView.setBackgroundDrawable(null);
	}
}
