/*
 * First step of registration, reused for password reset when the "operate" extra is 1. It reads a
 * phone number, checks it with FormatUtils.isMobileNO and starts RegisterSecurityCodeActivity with
 * it. In reset mode the title, notice text and button label change, and "operate" and "forgetpwd"
 * are passed on to the code page. A result code 3 coming back from the code page is forwarded
 * unchanged to this page's caller.
 */
package com.ixvitra.activity.user;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.utils.FormatUtils;
import com.ixvitra.view.ClearEditText;
import com.umeng.analytics.MobclickAgent;

public class RegisterPhoneActivity extends BaseActivity {

	private Button regist_btn;

	/**
	 * Read in initTitleBar; any value other than 1 means registration, including 0 when the key is
	 * absent from the extras.
	 */
	private int operate;

	private TextView mTextViewLeft;
	private TextView mTextViewTitle;
	private TextView mTextViewPhoneNumber;
	private TextView mTextViewNotice;

	/**
	 * 初始化控件
	 */
	@Override
	protected void initWidget() {
		setContentView(R.layout.register_phone);

		// Must run before the operate check below, because initTitleBar is what reads operate from
		// the intent.
		initTitleBar();

		regist_btn = (Button) findViewById(R.id.regist_btn);
		regist_btn.setOnClickListener(this);

		// The view is a ClearEditText but is kept in a TextView field, since only getText is
		// needed.
		mTextViewPhoneNumber = (ClearEditText) findViewById(R.id.regist_tv_account);
		mTextViewNotice = (TextView) findViewById(R.id.register_notice);
		/***********
		 * 
		 用于区别（忘记密码）或者（注册）页面的重用
		 */
		if (operate == 1) {
			mTextViewNotice.setText("输入您的手机号，通过短信验证码来重置密码");
			regist_btn.setText(R.string.ensure);
		}
	}

	/**
	 * 初始化头部RelativeLayout
	 */
	private void initTitleBar() {
		// Requires the starting intent to carry extras; getInt then falls back to 0 if "operate"
		// is missing.
		operate = getIntent().getExtras().getInt("operate");
		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);

		// 返回
		mTextViewLeft.setText(R.string.cancel);
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);

		// 设置头部标题
		if (operate == 1) {
			mTextViewTitle.setText(R.string.password_reset);
			mTextViewTitle.setVisibility(View.VISIBLE);
		} else {

			mTextViewTitle.setText(R.string.register);
			mTextViewTitle.setVisibility(View.VISIBLE);
		}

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

		case R.id.tv_title_left: // back

			finish();
			break;
		case R.id.regist_btn:
			if (mTextViewPhoneNumber.getText().toString().length() == 0) {
				Toast.makeText(RegisterPhoneActivity.this, "请输入您的手机号码",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Empty input was already rejected above, so isMobileNO alone decides whether the
			// number format is accepted.
			if (FormatUtils
					.isMobileNO(mTextViewPhoneNumber.getText().toString())) {
				Intent intent = new Intent(RegisterPhoneActivity.this,
						RegisterSecurityCodeActivity.class);
				intent.putExtra("phone_num", mTextViewPhoneNumber.getText()
						.toString());

				// 判断是不是从忘记密码页面跳转而来
				if (operate == 1) {
					intent.putExtra("operate", 1);
					intent.putExtra("forgetpwd", getIntent().getExtras()
							.getBoolean("forgetpwd"));
				}
				// Request code 3; the reply is handled in onActivityResult.
				startActivityForResult(intent, 3);

			} else {
				Toast.makeText(RegisterPhoneActivity.this, "请您输入正确的手机号码",
						Toast.LENGTH_SHORT).show();
			}

			break;
		default:
			break;
		}
	}

	// 接受验证码界面的返回值
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; any result other than 3 leaves this page open for
		// another try.
		if (resultCode == 3) {
			setResult(3, data);
			finish();
		}
	}

	
	/**
	 * Activity OnResume
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("手机注册页面");
		MobclickAgent.onResume(this);
	}

	/**
	 * Activity OnPause
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("手机注册页面");
		MobclickAgent.onPause(this);
	}

}
