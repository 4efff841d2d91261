/*
 * Shows the date one month ahead on the rent day and then closes the flow by calling
 * AppManager.finishActivity twice, either after two seconds, on the finish button, or on Back.
 * initWidget computes the date from the "rentDay" extra. onStart starts a timer thread that onStop
 * interrupts, and the shared notDestroyed flag keeps the timer from repeating the close once the
 * button or Back has already run it.
 */
package com.ixvitra.activity.house;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.utils.AppManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class IsRentActivity extends BaseActivity{
	
	//完成按钮
	private Button comeBackBtn;
	//终止日期
	private TextView endDateText;
	//租期对应的日（每月第几天）
	private int rentDay;
	/**
	 * 标题栏标题
	 */
	private TextView mTextViewTitle;
	
	/**
	 * Volatile because the timer thread reads it while the UI thread writes it.
	 */
	private volatile boolean notDestroyed = true;
	private Thread closeThread;
	@Override
	protected void initWidget() {
		rentDay = getIntent().getExtras().getInt("rentDay");
		System.out.println(rentDay+"rentday");
		setContentView(R.layout.is_rent);
		
		initTitleBar();
		
		endDateText = (TextView) findViewById(R.id.end_date);
		
		//根据rentDay计算一个月后的日期
		Calendar calendar = new GregorianCalendar();
		
		// Moving a month ahead and then clamping to that month's length keeps the day valid: from
		// 15 January with rentDay 31, February has 28 days in a non-leap year, so the date becomes
		// 28 February.
		calendar.add(Calendar.MONTH,1);
		
		int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		if(day < rentDay){
			calendar.set(Calendar.DAY_OF_MONTH, day);
		}else{
			calendar.set(Calendar.DAY_OF_MONTH, rentDay);
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		endDateText.setText(df.format(calendar.getTime()));
	}
	
	private void initTitleBar() {
		
		mTextViewTitle = (TextView) findViewById(R.id.tv_top_title);
		String resultInfo = getResources().getString(R.string.result_info);

		// The title is only set when the string is non-empty and the layout has the title view.
		if (!TextUtils.isEmpty(resultInfo) && mTextViewTitle != null) {
			mTextViewTitle.setText(resultInfo);
			mTextViewTitle.setVisibility(View.VISIBLE);
		}
		
		comeBackBtn = (Button) findViewById(R.id.rent_finnish_btn);
		
		comeBackBtn.setOnClickListener(this);
	}
	
	@Override
	protected void loadData() {
	}
	

	@Override
	protected void widgetClick(View v) {

		switch (v.getId()) {
		case R.id.rent_finnish_btn:
			// notDestroyed is cleared first so the delayed close from onStart does not repeat the
			// two finishActivity calls.
			notDestroyed = false;
			AppManager.getAppManager().finishActivity();
    		AppManager.getAppManager().finishActivity();
			break;
		default:
			break;
		}
	}
	
    protected void onStart(){
    	super.onStart();
		// 2秒后自动关闭
		closeThread = new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					// An interrupt from onStop during this sleep lands in the catch block and
					// skips the close.
					Thread.sleep(2000);
					if(notDestroyed){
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
    	// Only the key-down of Back is handled, and returning true consumes it so the default Back
    	// handling does not also run.
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
    		notDestroyed = false;
    		AppManager.getAppManager().finishActivity();
    		AppManager.getAppManager().finishActivity();
    		return true;
    	}
    	return super.dispatchKeyEvent(event);
    }
    
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("出租结果详情页面");
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("出租结果详情页面");
		MobclickAgent.onPause(this);
	}
}
