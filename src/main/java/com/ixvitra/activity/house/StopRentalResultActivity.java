/*
 * Shows the room number and room type passed in as extras on a move-out result page, then closes
 * the flow by calling AppManager.finishActivity three times, either after two seconds, on the
 * return button, or on Back. initWidget looks up the views, and loadData fills them from the
 * "room_num" and "houseStyle" extras, so it depends on those lookups having run. The timer thread
 * started in onStart is interrupted in onStop, and the volatile notDestroyed flag stops it from
 * repeating a close that the button or Back already did.
 */
package com.ixvitra.activity.house;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.utils.AppManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 退租结果页面
 */
public class StopRentalResultActivity extends BaseActivity {
	private static final String TAG = StopRentalResultActivity.class.getSimpleName();
	
	private TextView houseNameText;
	
	private TextView houseStyleText;
	
	private String house_name;
	
	private String houseStyle;
	
	/**
	 * 标题栏标题
	 */
	private TextView mTextViewTitle;
	
	/**
	 * 返回
	 */
	private Button BtnReturn = null;
	
	/**
	 * Read by the timer thread and written on the UI thread, hence volatile.
	 */
	private volatile boolean notDestroyed = true;
	private Thread closeThread;
	/**
	 * init views
	 */
	@Override
	protected void initWidget() {
		setContentView(R.layout.stop_rental_result);
		initTitleBar();
		houseNameText = (TextView) findViewById(R.id.room_name);
		
		houseStyleText = (TextView) findViewById(R.id.room_type);
		
		BtnReturn = (Button) findViewById(R.id.btn_return);
		BtnReturn.setOnClickListener(this);
	}
	
	private void initTitleBar() {
		
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		String result = getResources().getString(R.string.result);

		// The title is set only when the string is non-empty and the title view exists in this
		// layout.
		if (!TextUtils.isEmpty(result) && mTextViewTitle != null) {
			mTextViewTitle.setText(result);
			mTextViewTitle.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 监听事件
	 */
	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			// notDestroyed is set before closing so the timer from onStart skips its own three
			// finishActivity calls.
			notDestroyed = false;
			AppManager.getAppManager().finishActivity();
			AppManager.getAppManager().finishActivity();
			AppManager.getAppManager().finishActivity();
			break;
		}
	}

	/**
	 * load data
	 */
	@Override
	protected void loadData() {
		//获取传过来的参数
		Bundle bundle = getIntent().getExtras();
		// getExtras() returns null without extras, so this screen must be opened with both strings
		// supplied.
		house_name = bundle.getString("room_num");
		houseStyle = bundle.getString("houseStyle");
		
		houseNameText.setText(house_name);
		houseStyleText.setText(houseStyle);
	}
	
    protected void onStart(){
    	super.onStart();
		// 2秒后自动关闭
		closeThread = new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					// If onStop interrupts the sleep, the catch block runs instead and no close
					// happens.
					Thread.sleep(2000);
					if(notDestroyed){
						AppManager.getAppManager().finishActivity();
						AppManager.getAppManager().finishActivity();
						AppManager.getAppManager().finishActivity();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		});
		closeThread.start();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	// onStart counts the two seconds again on a return, so the count running now stops here.
    	closeThread.interrupt();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Consumes the key-down of Back so the default Back handling does not run after the three
    	// closes.
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
    		notDestroyed = false;
    		AppManager.getAppManager().finishActivity();
    		AppManager.getAppManager().finishActivity();
    		AppManager.getAppManager().finishActivity();
    		return true;
    	}
    	return super.dispatchKeyEvent(event);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("退房结果页面");
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("退房结果页面");
		MobclickAgent.onPause(this);
	}
}
