/*
 * Sends a five-digit SMS code to the number in the "phone_num" extra and checks what the user
 * types against it. getSecurityCode generates the code, keeps it in securityCode and sends it on a
 * worker thread through SendMessageUtil; mHandler gets the outcome back on the main thread, closes
 * the loading dialog and shows a toast. A matching entry opens PasswordResetActivity when
 * "operate" is 1, else RegisterPasswordActivity for a result. The "not received" link asks for
 * confirmation, then generates and sends a fresh code. A result code 3 from the password page is
 * passed up with a "phone" extra added.
 */
package com.ixvitra.activity.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.utils.SendMessageUtil;
import com.ixvitra.view.ClearEditText;
import com.umeng.analytics.MobclickAgent;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 验证码验证页
 */
public class RegisterSecurityCodeActivity extends BaseActivity {
	/**
	 * 手机号
	 */
	private TextView phoneNumberText;
	private Button regist_security_code_bt;
	private ClearEditText securityCodeText;
	private TextView velicode_noreceive_tv;
	private TextView title_bar_cancel_tv;
	private TextView mTextViewLeft;
	private TextView mTextViewTitle;
	// 日志打印Tag
	private static final String TAG = RegisterSecurityCodeActivity.class
			.getSimpleName();

	/** 等待ProgressDialog */
	private Dialog loading;

	/**
	 * 验证码
	 */
	private String securityCode;

	/**
	 * 初始化头部RelativeLayout
	 */
	private void initTitleBar() {

		mTextViewLeft = (TextView) findViewById(R.id.tv_title_left);
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);

		// 返回
		mTextViewLeft.setText(R.string.cancel);
		mTextViewLeft.setVisibility(View.VISIBLE);
		mTextViewLeft.setOnClickListener(this);
		// "operate" 1 marks the password reset flow; any other value, including a missing key,
		// shows the register title.
		if (getIntent().getExtras().getInt("operate") == 1) {
			mTextViewTitle.setText(R.string.password_reset);
		} else {
			mTextViewTitle.setText(R.string.register);
		}
		mTextViewTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化控件
	 */
	@Override
	protected void initWidget() {
		setContentView(R.layout.register_security_code);

		initTitleBar();
		title_bar_cancel_tv = (TextView) findViewById(R.id.title_bar_cancel_tv);
		velicode_noreceive_tv = (TextView) findViewById(R.id.velicode_noreceive_tv);
		// Html.fromHtml lets markup in the string resource render in the link text.
		velicode_noreceive_tv.setText(Html.fromHtml(getResources().getString(
				R.string.velicode_noreceive)));
		velicode_noreceive_tv.setOnClickListener(this);
		title_bar_cancel_tv.setText(Html.fromHtml(getResources().getString(
				R.string.title_bar_cancel)));
		regist_security_code_bt = (Button) findViewById(R.id.regist_security_code_bt);
		regist_security_code_bt.setOnClickListener(this);

		phoneNumberText = (TextView) findViewById(R.id.phone_num_text);
		securityCodeText = (ClearEditText) findViewById(R.id.security_code_text);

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
		case R.id.regist_security_code_bt:

			if (securityCodeText.getText().toString().length() == 0) {
				Toast.makeText(RegisterSecurityCodeActivity.this, "请输入您收到的验证码",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// 如果用户输入的短信验证码和系统发送的相符,则进入输入密码页,否则提示错误
			if (securityCodeText.getText().toString().equals(securityCode)) {
				if (getIntent().getExtras().getInt("operate") == 1) {
					Intent intent = new Intent(RegisterSecurityCodeActivity.this,
							PasswordResetActivity.class);
					intent.putExtra("phone_num", getIntent().getExtras()
							.getString("phone_num"));
					intent.putExtra("forgetpwd", getIntent().getExtras()
							.getBoolean("forgetpwd"));
					// Started without a request code, so the reset flow never returns a result to
					// this page.
					startActivity(intent);// 密码重置
				} else {
					// security code right
					Intent intent = new Intent(RegisterSecurityCodeActivity.this, RegisterPasswordActivity.class);
					intent.putExtra("phone_num", getIntent().getExtras().getString("phone_num"));
					// Request code 3; the password page's result comes back through
					// onActivityResult.
					startActivityForResult(intent, 3);// 注册密码
				}

			} else {
				Toast.makeText(RegisterSecurityCodeActivity.this, "验证码输入错误",
						Toast.LENGTH_SHORT).show();
			}

			break;

		case R.id.velicode_noreceive_tv:
			AlertDialog mAlertDialog = new AlertDialog.Builder(
					RegisterSecurityCodeActivity.this).setMessage("确认重新发送验证码？")
					.setTitle("注意").setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A new code is generated and sent only after the user
									// confirms the dialog.
									getSecurityCode();
								}
							}).create();
			mAlertDialog.show();

			break;
		default:
			break;
		}
	}

	/**
	 * 获得5位安全验证码
	 */
	private void getSecurityCode() {
		// 随机生成一个5位的安全验证码

		Random random = new SecureRandom();
		// nextInt(90000) gives 0 to 89999, and adding 10000 makes it 10000 to 99999, so the code
		// always has five digits: 0 becomes "10000" and 89999 becomes "99999".
		int randNum = random.nextInt(90000) + 10000;
		securityCode = String.valueOf(randNum);
		// 网络延迟时的等待转圈圈
		loading = ProgressDialog.show(RegisterSecurityCodeActivity.this, null,
				"正在发送验证码，请稍候");
		// Cancelable, so the user can close the dialog before the send finishes; mHandler
		// dismisses it again afterwards.
		loading.setCancelable(true);

		// 创建子线程来发送短信
		new Thread() {

			// The SMS call runs on this worker thread and reports back only through mHandler,
			// never touching views directly.
			public void run() {
				// 去调用短信接口发送验证短信
				boolean flag = SendMessageUtil.sendMessage(getIntent()
						.getExtras().getString("phone_num"), securityCode, TAG);
				if (flag) {
					// 发送成功
					Message msg = new Message();
					msg.what = 0;
					// what 0 means sent and 1 means failed; mHandler treats every value other than
					// 0 as a failure.
					mHandler.sendMessage(msg);
				} else {
					// 发送失败
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	protected void loadData() {
		// Uses phoneNumberText, so initWidget must already have bound the views.
		phoneNumberText.setText(getIntent().getExtras().getString("phone_num"));

		// The first code is sent as soon as the page loads, without asking the user.
		getSecurityCode();

	}

	/**
	 * 用Handler接受发送安全验证码返回的信息
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// The Handler is created during field initialization on the main thread, so this runs
		// there and may safely dismiss the dialog and show toasts.
		public void handleMessage(Message msg) {
			// 关闭网络延迟时的等待转圈圈
			loading.dismiss();

			if (msg.what == 0) {
				Toast.makeText(RegisterSecurityCodeActivity.this, "验证码已发送，请等待短信",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(RegisterSecurityCodeActivity.this,
						"验证码发送失败，请点击\"收不到验证码\"", Toast.LENGTH_SHORT).show();
			}
		};
	};

	// 接受注册密码界面的返回值
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 3) {
			// The "phone" extra is added to the password page's result intent, which already holds
			// "pwd", before passing it up with the same code 3.
			data.putExtra("phone", getIntent().getExtras().getString(
					"phone_num"));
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
		// Page tracking started here is ended in onPause under the same page name.
		MobclickAgent.onPageStart("验证码注册页面");
		MobclickAgent.onResume(this);
	}

	/**
	 * Activity OnPause
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("验证码注册页面");
		MobclickAgent.onPause(this);
	}
}
