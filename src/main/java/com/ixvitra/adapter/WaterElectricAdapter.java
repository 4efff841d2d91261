/*
 * Hands a fixed list of prebuilt views to a ViewPager. instantiateItem adds the page's view to the
 * container and returns that same view as its key. isViewFromObject then matches by identity, and
 * destroyItem removes the view again.
 */
package com.ixvitra.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of a ViewPager that are prebuilt views; each view is its own page key.
 */
public class WaterElectricAdapter extends PagerAdapter {
	private ArrayList<View> views;

	public WaterElectricAdapter(ArrayList<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position), 0);
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}
}
