/*
 * Checks where the guide's last page leads. Each test builds GuideActivity, moves its pager
 * straight to the fourth and last page, taps that page and reads the intent it started. The target
 * is the login screen when the stored user is logged out and the main screen when logged in.
 */
package com.ixvitra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixvitra.activity.GuideActivity;
import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.user.LoginActivity;
import com.ixvitra.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GuideActivityTest extends ScreenTest {

	/** Swipes to the last of the four guide pages, taps it and returns what it started. */
	private Intent tapLastPage() {
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3, false);
		View lastPage = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page to tap is picked as a clickable child of the pager, not by its child index.
			if (pager.getChildAt(i).isClickable()) {
				lastPage = pager.getChildAt(i);
			}
		}
		lastPage.performClick();
		// Tapping the last page also finishes the guide.
		assertEquals(true, guide.isFinishing());
		return shadowOf(guide).getNextStartedActivity();
	}

	@Test
	public void lastPageOpensLoginWhenLoggedOut() {
		assertEquals(LoginActivity.class.getName(), tapLastPage().getComponent().getClassName());
	}

	@Test
	public void lastPageOpensMainScreenWhenLoggedIn() {
		// The login flag is set before the guide is built, so the tap sees a logged-in user.
		new User(RuntimeEnvironment.getApplication()).setIfLogin(true);
		assertEquals(MainActivity.class.getName(), tapLastPage().getComponent().getClassName());
	}
}
