/*
 * Implemented by tab fragments so MainActivity can reload them for a building id.
 */
package com.ixvitra;

public interface FragmentRefreshCallBack {
	public void onRefresh(int building_id);
}
