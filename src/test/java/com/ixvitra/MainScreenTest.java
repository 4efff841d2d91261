/*
 * Checks the main screen and the screens its drawer opens against the backend replacement: each
 * test logs in, seeds buildings on the backend, opens MainActivity and follows what its taps
 * start. Several checks read state the app keeps beyond one screen: MainActivity.building_id and
 * the building list cached by HomeCityDBManager under its request URL. The tests therefore confirm
 * both what shows and what is remembered or cleared. The synchronized block holds the backend so
 * settings can be tried before the building list has arrived.
 */
package com.ixvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.user.FeedBackActivity;
import com.ixvitra.activity.user.LoginActivity;
import com.ixvitra.activity.user.SettingActivity;
import com.ixvitra.config.AppConfig;
import com.ixvitra.fragment.AddressBookFragment;
import com.ixvitra.fragment.CollectRentFragment;
import com.ixvitra.fragment.HouseFragment;
import com.ixvitra.fragment.WaterElectricMergeFragment;
import com.ixvitra.model.User;
import com.ixvitra.sqlite.HomeCityDBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/** The main screen and its drawer, J9-J11: feedback, settings, tabs and buildings. */
public class MainScreenTest extends ScreenTest {

	/**
	 * The fragment in the tab area, looked up by its container id, so a tab tap can be checked by
	 * the fragment's class.
	 */
	private static Object currentTab(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	@Test
	public void feedbackIsSentFromTheDrawer() throws Exception {
		loggedIn("13812345678", "secret1");
		building("一号楼");
		MainActivity main = mainScreen("一号楼");
		click(main, R.id.feedback);
		FeedBackActivity feedback = follow(main, FeedBackActivity.class);
		// Sending with no text is refused and the screen stays open.
		click(feedback, R.id.tv_title_right);
		expectToast("请输入您的反馈");
		assertFalse(feedback.isFinishing());

		type(feedback, R.id.feedback_content, "希望能导出账单");
		click(feedback, R.id.type1);
		click(feedback, R.id.tv_title_right);
		expectToast("发送成功，谢谢您的反馈");
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void settingsOfAUserWithoutBuildingsCheckForUpdateAndLogOut() throws Exception {
		loggedIn("13812345678", "secret1");
		MainActivity main;
		synchronized (Backend.class) {
			// Settings open before the list has loaded, with no buildings to offer.
			main = open(MainActivity.class, null);
			click(main, R.id.setting);
			SettingActivity early = follow(main, SettingActivity.class);
			// With the building list still held back, choosing a building has nothing to offer.
			click(early, R.id.setting_building_name);
			expectToast("暂无楼房");
			early.finish();
		}
		// Once the lock is released the empty list arrives; the main screen says there is no
		// property and keeps its default title.
		expectToast("您还没有任何房产，请添加");
		assertEquals("全民乐租", text(main, R.id.tv_top_title));
		// The list is cached under its full request URL, so the same URL shows it was stored after
		// loading and removed after logout.
		String listUrl = AppConfig.BASE_URL + "/Building/selectBuildingList?user_id=" + new User(main).getId();
		assertNotNull(HomeCityDBManager.getInstance(main).selectData(listUrl));

		click(main, R.id.setting);
		SettingActivity setting = follow(main, SettingActivity.class);
		click(setting, R.id.setting_update);
		assertEquals("此版本已经是最新版本", dialogMessage());

		click(setting, R.id.tv_title_right);
		assertEquals("您确定要注销吗？", dialogMessage());
		// Logging out opens login, finishes both settings and the main screen, and clears the
		// login flag, the selected building and the cached list.
		confirm();
		follow(setting, LoginActivity.class);
		assertTrue(setting.isFinishing());
		assertTrue(main.isFinishing());
		assertFalse(new User(main).getIfLogin());
		assertEquals(0, MainActivity.building_id);
		assertNull(HomeCityDBManager.getInstance(main).selectData(listUrl));
	}

	@Test
	public void buildingsDeletedElsewhereAreNotShownOnTheNextStart() throws Exception {
		loggedIn("13812345678", "secret1");
		int id = building("一号楼");
		MainActivity earlier = mainScreen("一号楼");
		// The building is deleted straight on the backend, after the main screen has cached a list
		// holding it.
		call("/Building/deleteBuilding?", "id=" + id + "&user_id=" + new User(earlier).getId());
		earlier.finish();

		// The drawer shows the cached list, then the server's empty one, before the tabs are on screen.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create().start()
				.postCreate(null).resume();
		expectToast("您还没有任何房产，请添加");
		screen.visible();
		// Long enough for the main screen's wait for the tab and the list, which looks every 50 ms.
		Thread.sleep(300);
		idle();
		// The title falls back to the default instead of the deleted building from the cache.
		assertEquals("全民乐租", text(screen.get(), R.id.tv_top_title));
	}

	@Test
	public void mainScreenSwitchesBuildingsAndTabsAndAsksBeforeLeaving() throws Exception {
		loggedIn("13812345678", "secret1");
		int first = building("一号楼");
		int second = building("二号楼");
		// The drawer opened by itself on an earlier start, so it starts closed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("navigation_drawer_learned", true).commit();
		MainActivity main = mainScreen("一号楼");
		// MainActivity.building_id follows the building the main screen shows.
		assertEquals(first, MainActivity.building_id);
		assertTrue(currentTab(main) instanceof HouseFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.rent_room_num_layout).getVisibility());

		ListView drawer = (ListView) main.findViewById(R.id.building_list);
		assertEquals(2, drawer.getAdapter().getCount());
		// Row 1 shows the building's position counting from 1, then its name.
		View row = drawer.getAdapter().getView(1, null, drawer);
		assertEquals("2", ((TextView) row.findViewById(R.id.building_list_building_number)).getText().toString());
		assertEquals("二号楼", ((TextView) row.findViewById(R.id.building_list_building_name)).getText().toString());
		drawer.performItemClick(row, 1, 1);
		idle();
		assertEquals("二号楼", text(main, R.id.tv_top_title));
		assertEquals(second, MainActivity.building_id);

		// Each tab tap must swap in its own fragment; the order ends back on the houses tab.
		int[] tabs = { R.id.tab_water, R.id.tab_collect_rent, R.id.tab_address_book, R.id.tab_house };
		Class<?>[] fragments = { WaterElectricMergeFragment.class, CollectRentFragment.class, AddressBookFragment.class,
				HouseFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			click(main, tabs[i]);
			assertTrue(fragments[i].isInstance(currentTab(main)));
		}

		// Back on the main screen asks before leaving, and confirming finishes it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("您确定要退出吗？", dialogMessage());
		confirm();
		assertTrue(main.isFinishing());
	}
}
