/*
 * Inflates the inputxml layout and prints the resource ids that the names btn_0 to btn_8 resolve
 * to in this package, one per line; it handles no clicks and loads no data.
 */
package com.ixvitra.activity.house;

import android.content.res.Resources;
import android.view.View;

import com.ixvitra.BaseActivity;
import com.ixvitra.R;

public class Test extends BaseActivity{
	private static final String TAG = Test.class.getSimpleName();
	
	
	
	@Override 
	protected void initWidget() {
		//打印btn_0到btn_8的资源id
		  
		setContentView(R.layout.inputxml);
		  
		Resources res = getResources();
		  
		for(int i=0; i<9; ++i) {
		  	String resName = "btn_" + i;    
		    // getIdentifier returns 0 when no id with that name exists, so a missing button prints
		    // 0.
		    int resourceId = res.getIdentifier(resName, "id", getPackageName());
		    System.out.println(resourceId);
		}
		
		initTitleBar();
	}
	 
	private void initTitleBar() {
	}
    
	@Override
	protected void widgetClick(View v) {

		switch (v.getId()) {

		default:
			break;
		}
	}
	
	@Override
	protected void loadData() {
	}
}
