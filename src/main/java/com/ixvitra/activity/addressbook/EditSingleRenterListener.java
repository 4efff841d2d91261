/*
 * Callback contract letting a list row report which position's edit button was pressed.
 */
package com.ixvitra.activity.addressbook;

public interface EditSingleRenterListener {
	/**
	 * listView的点击接口类
	 * 
	 * @param position
	 */
	void onEditButtonClick(int position);

}
