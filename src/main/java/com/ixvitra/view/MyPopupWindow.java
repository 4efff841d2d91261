/*
 * A PopupWindow that takes focus and receives outside touches, with an empty background drawable
 * set so those touches can dismiss it.
 */
package com.ixvitra.view;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * @类说明 PopupWindow的功能类，方便使用
 */
public class MyPopupWindow extends PopupWindow {
	public MyPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
		setFocusable(true);
		setOutsideTouchable(true);
		
		setBackgroundDrawable(new BitmapDrawable());
	}
}
