/*
 * Abstract base for screens. onCreate registers the activity with AppManager, then calls the
 * subclass hooks initWidget and loadData in that order, and then hides the action bar. onDestroy
 * hands the activity back to AppManager through finishActivity. Clicks routed through this
 * listener go to widgetClick, and the lifecycle callbacks log each event and record the latest
 * state in activityState.
 */
package com.ixvitra;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ixvitra.utils.AppLog;
import com.ixvitra.utils.AppManager;

/**
 * Activity基类，处理点击事件和Activity生命周期管理
 * 
 * 
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = BaseActivity.class.getSimpleName();
	private static final int ACTIVITY_RESUME = 0;
	private static final int ACTIVITY_STOP = 1;
	private static final int ACTIVITY_PAUSE = 2;
	private static final int ACTIVITY_DESTROY = 3;
	/**
	 * Holds the last of resume, pause, stop or destroy. onStart and onRestart leave it unchanged,
	 * so after a restart it still reads stop until onResume runs.
	 */
	public int activityState;// 0为resume，1为stop，2为pause, 3为Destroy

	// 每个界面的按钮点击统一抛给子类
	@Override
	public void onClick(View v) {
		widgetClick(v);
	}

	/**
	 * 初始化window和控件
	 */
	protected abstract void initWidget();

	/**
	 * 点击事件
	 * 
	 * @param v
	 */
	protected abstract void widgetClick(View v);

	/**
	 * 数据加载
	 */
	protected abstract void loadData();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.d(TAG, this.getClass() + "---------onCreat ");
		AppManager.getAppManager().addActivity(this);

		// initWidget runs first so the content view and the views it looks up already exist when
		// loadData and getActionBar run.
		initWidget();
		loadData();
		getActionBar().hide();
	}

	@Override
	protected void onStart() {
		super.onStart();

		AppLog.d(TAG, this.getClass() + "---------onStart ");
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityState = ACTIVITY_RESUME;

		AppLog.d(TAG, this.getClass() + "---------onResume ");
	}

	@Override
	protected void onStop() {
		super.onStop();
		activityState = ACTIVITY_STOP;

		AppLog.d(TAG, this.getClass() + "---------onStop ");
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityState = ACTIVITY_PAUSE;

		AppLog.d(TAG, this.getClass() + "---------onPause ");
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		AppLog.d(TAG, this.getClass() + "---------onRestart ");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityState = ACTIVITY_DESTROY;

		AppLog.d(TAG, this.getClass() + "---------onDestroy ");

		// Pairs with the addActivity call in onCreate, passing this same instance to AppManager
		// when the activity is destroyed.
		AppManager.getAppManager().finishActivity(this);
	}
}
