/*
 * Abstract base for fragments that forwards clicks to widgetClick and builds its view through
 * initWidget. onCreateView calls initWidget with the same inflater, container and saved state it
 * receives. Every other lifecycle callback calls the superclass first and then logs the event with
 * the concrete class name. A subclass that overrides one of them should still call super so the
 * logging is kept.
 */
package com.ixvitra;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvitra.utils.AppLog;

/**
 * Fragment基类，处理点击事件和Fragment生命周期管理
 * 
 * Only logs the lifecycle. initWidget and widgetClick are the only things subclasses must
 * supply.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = BaseFragment.class.getSimpleName();

	@Override
	public void onClick(View v) {
		// A subclass that registers this fragment as the listener on its views receives each tap
		// here as widgetClick(v).
		widgetClick(v);
	}

	/**
	 * 初始化视图和控件
	 */
	protected abstract View initWidget(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

	/**
	 * 点击事件
	 * 
	 * @param v
	 */
	protected abstract void widgetClick(View v);
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AppLog.d(TAG, this.getClass() + "---------onAttach ");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.d(TAG, this.getClass() + "---------onCreate ");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view returned by initWidget becomes the fragment's root view; returning null leaves
		// the fragment without a UI.
		AppLog.d(TAG, this.getClass() + "---------onCreatView ");
		return initWidget(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.d(TAG, this.getClass() + "---------onActivityCreated ");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AppLog.d(TAG, this.getClass() + "---------onStart ");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppLog.d(TAG, this.getClass() + "---------onResume ");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AppLog.d(TAG, this.getClass() + "---------onPause ");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AppLog.d(TAG, this.getClass() + "---------onStop ");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AppLog.d(TAG, this.getClass() + "---------onDestroyView ");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLog.d(TAG, this.getClass() + "---------onDestroy ");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		AppLog.d(TAG, this.getClass() + "---------onDetach ");
	}

}
