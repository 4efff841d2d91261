/*
 * Shows a swipeable sequence of full-screen guide images in a ViewPager. initWidget builds one
 * ImageView per drawable, and a fixed adapter hands those views to the pager. Tapping the last
 * image checks the stored login flag through User and opens the main screen or the login screen
 * accordingly. It then finishes this activity so that back does not return to the guide.
 */
package com.ixvitra.activity;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvitra.BaseActivity;
import com.ixvitra.R;
import com.ixvitra.activity.user.LoginActivity;
import com.ixvitra.model.User;

public class GuideActivity extends BaseActivity {
	
	
	private ViewPager guides;
	private int[] drawables = new int[]{
		R.drawable.guide1,
		R.drawable.guide2,
		R.drawable.guide3,
		R.drawable.guide4
	};
	/**
	 * One view per drawable. instantiateItem and destroyItem index both arrays by the same
	 * position.
	 */
	private ImageView[] imgs = new ImageView[drawables.length];
	
	/**
	 * The page count comes from drawables, while the views come from imgs, so both arrays must
	 * stay the same length and in the same order.
	 */
	private PagerAdapter adapter = new PagerAdapter(){

		@Override
		public int getCount() {
			return drawables.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Views are created once and reused, so add and remove act on the same instance. The
			// returned object is matched to its page by identity in isViewFromObject.
			container.addView(imgs[position],0);
			return imgs[position];
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(imgs[position]);
		}
		
	};
	
	@Override
	protected void initWidget() {
		setContentView(R.layout.guide);
		
		for(int i=0; i<drawables.length; i++){
			ImageView img = new ImageView(this);
			img.setImageResource(drawables[i]);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			
			
			// Only the final page reacts to taps; with four drawables that is index 3.
			if(i==drawables.length-1){
				img.setClickable(true);
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						User user = new User(GuideActivity.this);
						if(user.getIfLogin()){
							Intent it = new Intent(GuideActivity.this,MainActivity.class);
							startActivity(it);
						}else{
							Intent it = new Intent(GuideActivity.this,LoginActivity.class);
							startActivity(it);
						}
						finish();
					}
				});
			}
			imgs[i] = img;
		}
		
		// The adapter is attached only after every entry of imgs has been filled, because
		// instantiateItem reads them by position.
		guides = (ViewPager)findViewById(R.id.guide_viewpager);
		guides.setAdapter(adapter);

	}

	@Override
	protected void widgetClick(View v) {
	}

	@Override
	protected void loadData() {
	}
	

	
}
