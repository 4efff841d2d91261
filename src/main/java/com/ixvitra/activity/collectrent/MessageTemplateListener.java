/*
 * Callback interface that receives a position and whether its checkbox is now checked.
 */
package com.ixvitra.activity.collectrent;

/**
 * 点击checkbox监听器
 * 
 */
public interface MessageTemplateListener {

    void onCheckBoxListener(int position, boolean isCheck);

}
