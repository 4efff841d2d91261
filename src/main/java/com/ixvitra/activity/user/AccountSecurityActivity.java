/*
 * Shows the account-and-security screen: a title bar whose left item closes the page, and a
 * change-password row that asks for confirmation first. Both views register the activity itself as
 * their click listener, so every tap arrives in widgetClick and is told apart by view id.
 * Confirming the dialog starts RegisterSecurityCodeActivity with the stored phone number and flags
 * marking a password change rather than a forgotten password. onResume and onPause bracket the
 * page for analytics.
 */
package com.ixvitra.activity.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.model.User;
import com.umeng.analytics.MobclickAgent;

public class AccountSecurityActivity extends BaseActivity {
	private static final String TAG = AccountSecurityActivity.class.getSimpleName();
	
	private TextView mTextViewTitle,mTextViewLeft;
	private Dialog attention;
	private View changepassword;
	@Override
	protected void initWidget() {
		setContentView(R.layout.account_security);
		initTitleBar();
		changepassword = findViewById(R.id.change_password);
		changepassword.setOnClickListener(this);		
	}
	private void initTitleBar(){
		//根据dpi将箭头的大小进行处理
		DisplayMetrics metric = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metric);  
        float density  = metric.density;    
        
        mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
        mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
        Drawable drawable  =getResources().getDrawable(R.drawable.arrows_left);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set first;
        // scaling by density keeps the arrow at 15x30 dp, e.g. 30x60 px at density 2.0.
        drawable.setBounds(0, 0, (int)(15*density), (int)(30*density));
        mTextViewLeft.setCompoundDrawables(drawable, null, null, null);
        mTextViewTitle.setText("账号与安全");
        mTextViewTitle.setVisibility(View.VISIBLE);
        mTextViewLeft.setText("我");
        mTextViewLeft.setVisibility(View.VISIBLE);
        mTextViewLeft.setOnClickListener(this);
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
			case R.id.change_password:
                // A null negative listener just lets the dialog close itself; only the positive
                // button leads on to the next screen.
                AlertDialog mAlertDialog = new AlertDialog.Builder(this)  
                .setMessage("您确定要更改密码吗？")
                .setTitle("注意")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sure,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AccountSecurityActivity.this,RegisterSecurityCodeActivity.class);
				    	// The phone number comes from the locally stored user, not from the
				    	// server.
				    	String num = new User(AccountSecurityActivity.this).getPhone();
				    	intent.putExtra("phone_num", num);
				    	// operate 1 together with forgetpwd false is what tells the next screen
				    	// this is a password change.
				    	intent.putExtra("operate", 1);
				    	intent.putExtra("forgetpwd",false);  //修改密码
				    	dialog.dismiss();
				    	startActivity(intent);
					}  
				})
                .create();
                mAlertDialog.show();
				break;
		}
	}
	@Override
	public void onResume() {     
	   super.onResume();   
	   // The page name here must match the one passed to onPageEnd so analytics can pair the start
	   // and end of the visit.
	   MobclickAgent.onPageStart("账号与安全页面");
	   MobclickAgent.onResume(this);
	}
	  
	@Override
	public void onPause() {  
	    super.onPause();  
	    MobclickAgent.onPageEnd("账号与安全页面"); 
	    MobclickAgent.onPause(this);
	}
}
