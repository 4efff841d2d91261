/*
 * Drives the building screens in Robolectric against the backend the tests call. Each test logs
 * in, seeds buildings and rooms through backend calls, taps through the screens, and then checks
 * both the texts on screen and the stored building read back with buildingDetail or call. A screen
 * is reached by following the intent its parent started. A result travels back only when the
 * child's result code and intent are handed to the parent's shadow by hand. The choose helper
 * recurses through nested choosers, and deleteFirst rebuilds the forwarded-result chain from
 * settings down to the building editor.
 */
package com.ixvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.building.AddBuildingActivity;
import com.ixvitra.activity.building.BuildingListActivity;
import com.ixvitra.activity.building.BuildingSettingActivity;
import com.ixvitra.activity.building.ChoosePlaceActivity;
import com.ixvitra.activity.user.SettingActivity;
import com.ixvitra.activity.waterelectric.WaterElectricSettingActivity;
import com.ixvitra.model.User;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Buildings, J12-J15: add, edit and delete a building, and its water and electric settings. */
public class BuildingTest extends ScreenTest {

	/**
	 * Picks the rows at the positions in the chooser the screen opened (and in the one a street
	 * opens), and hands the result back.
	 */
	private static void choose(Activity from, int... positions) {
		// Takes the request off the queue, so a nested choose call sees the next one. Its intent
		// is also the key that receiveResult matches at the end.
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		ChoosePlaceActivity chooser = open(ChoosePlaceActivity.class, request.intent);
		((ListView) chooser.findViewById(R.id.choose_listView)).performItemClick(null, positions[0], positions[0]);
		// Only the first position belongs to this chooser, and the rest go to the chooser it
		// opened. So choose(screen, 0, 1) picks row 0 here and row 1 in the next chooser.
		if (positions.length > 1) {
			choose(chooser, Arrays.copyOfRange(positions, 1, positions.length));
		}
		// Runs only after the nested choices have come back to the chooser, so the chooser's own
		// result is settled before it reaches the screen that asked.
		shadowOf(from).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/** Picks the floors, then the area (once the screen has read its list), the street and the committee. */
	private static void choosePlace(Activity screen, int floor, int area, int street, int committee) throws InterruptedException {
		click(screen, R.id.choose_floor);
		choose(screen, floor);
		// The area row opens its chooser with a "data" list only once the screen has loaded its
		// areas, so the tap is retried until that list is there.
		waitFor("the area list", () -> {
			click(screen, R.id.choose_area);
			// The intent is only peeked here, so on success it stays queued for the choose call
			// below. On failure it is drained so the next tap's intent is the one checked.
			if (shadowOf(screen).peekNextStartedActivity().getStringArrayListExtra("data") != null) {
				return true;
			}
			shadowOf(screen).getNextStartedActivity();
			return false;
		});
		choose(screen, area);
		// The committee row opens the street list and a street opens its committees, so both
		// positions go to one choose call.
		click(screen, R.id.choose_committee);
		choose(screen, street, committee);
	}

	/** Sets the pickers of the dialog on screen and confirms it. */
	private static void pick(int yuan, int jiao) {
		// Reads the most recently shown alert dialog, so the click that opens the price dialog
		// must come right before this call.
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.numberPicker_yuan)).setValue(yuan);
		((NumberPicker) dialog.findViewById(R.id.numberPicker_jiao)).setValue(jiao);
		confirm();
	}

	/** Settings, then the row of the list, then the first building in the list it opens. */
	private static <T extends Activity> T fromSettings(String firstBuilding, int row, Class<T> screen) throws Exception {
		MainActivity main = mainScreen(firstBuilding);
		click(main, R.id.setting);
		SettingActivity setting = follow(main, SettingActivity.class);
		click(setting, row);
		BuildingListActivity list = follow(setting, BuildingListActivity.class);
		((ListView) list.findViewById(R.id.building_list_listview)).performItemClick(null, 0, 0);
		// Returns whatever the list started for row 0; the caller's class has to match that
		// screen.
		return follow(list, screen);
	}

	@Test
	public void addingABuildingMakesItCurrentAndOpensItsWaterElectricSettings() throws Exception {
		loggedIn("13812345678", "secret1");
		MainActivity main = open(MainActivity.class, null);
		// With no building yet, the main screen prompts for one.
		expectToast("您还没有任何房产，请添加");
		click(main, R.id.title_more);
		// Only peeked, so follow can still open the add screen from the same intent while the
		// request is kept for handing back the result.
		ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
		AddBuildingActivity add = follow(main, AddBuildingActivity.class);
		click(add, R.id.ensure_btn);
		expectToast("请填写房产的必要信息");

		type(add, R.id.add_building_name, "阳光公寓");
		// Positions are zero-based, so floor 5 shows as 6层. Area 0 gives 福田区, and street 0 with
		// committee 1 gives 园岭街道 红荔社区.
		choosePlace(add, 5, 0, 0, 1);
		assertEquals("6层", text(add, R.id.add_building_choose_floor));
		assertEquals("福田区", text(add, R.id.add_building_area_info));
		assertEquals("园岭街道 红荔社区", text(add, R.id.add_building_choose_committee));

		click(add, R.id.ensure_btn);
		expectToast("添加大楼成功");
		assertTrue(add.isFinishing());
		// The new building's id is read from MainActivity's static current building, which the add
		// has set.
		int id = MainActivity.building_id;
		assertEquals("阳光公寓", buildingDetail(id).getString("name"));

		// Delivered by hand so the main screen reacts to the add: it takes the new building's name
		// as its title and opens that building's water and electric settings.
		shadowOf(main).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals("阳光公寓", text(main, R.id.tv_top_title));
		WaterElectricSettingActivity settings = follow(main, WaterElectricSettingActivity.class);
		assertEquals(id, settings.getIntent().getIntExtra("building_id", 0));
		// The settings load in the background; until a price is set the water row reads 未设置.
		waitFor("the settings of the new building", () -> text(settings, R.id.tv_top_title).equals("阳光公寓"));
		assertEquals("未设置", text(settings, R.id.tv_water_price_setting));
	}

	@Test
	public void editingABuildingSavesWhatTheScreenShows() throws Exception {
		loggedIn("13812345678", "secret1");
		int id = building("一号楼");
		BuildingSettingActivity edit = fromSettings("一号楼", R.id.setting_building_name, BuildingSettingActivity.class);
		// The form fills in only after the building has loaded, and saving with just that loaded
		// data is still rejected.
		waitFor("the building", () -> text(edit, R.id.add_building_name).equals("一号楼"));
		click(edit, R.id.tv_title_right);
		expectToast("请填写房产的必要信息");

		type(edit, R.id.add_building_name, "一号楼A座");
		// Floor position 11 is saved as floor_number "12". Area 2, street 1 and committee 0 give
		// 南山区 and 南头街道 南头城社区, as the checks after saving expect.
		choosePlace(edit, 11, 2, 1, 0);
		// The reading-day dialog's whole view is a single NumberPicker, which is set to day 25
		// below.
		click(edit, R.id.choose_remind_date);
		((NumberPicker) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).setValue(25);
		confirm();
		click(edit, R.id.choose_house_water_price);
		// 3 yuan and 5 jiao make 3.5; the shop electric price becomes 1.2 the same way.
		pick(3, 5);
		click(edit, R.id.choose_shop_electric_price);
		pick(1, 2);
		assertEquals("25号", text(edit, R.id.tv_choose_remind_date));
		assertEquals("3.5元/立方", text(edit, R.id.tv_house_water_price));

		click(edit, R.id.tv_title_right);
		expectToast("修改大楼成功");
		assertTrue(edit.isFinishing());
		JSONObject saved = buildingDetail(id);
		assertEquals("一号楼A座", saved.getString("name"));
		assertEquals("12", saved.getString("floor_number"));
		assertEquals("南山区", saved.getString("area"));
		assertEquals("南头街道 南头城社区", saved.getString("address"));
		assertEquals(25, saved.getInt("reading_date"));
		assertEquals(3.5, saved.getDouble("house_water_price"), 0);
		assertEquals(1.2, saved.getDouble("shop_electric_price"), 0);
		// The house electric price was never picked and is saved as 0.
		assertEquals(0, saved.getDouble("house_electric_price"), 0);
	}

	/**
	 * Deletes the main screen's first building through 设置 → 楼房管理, and hands the delete's result
	 * to the main screen, as the settings and the building list forward it there.
	 */
	private static void deleteFirst(MainActivity main) throws Exception {
		click(main, R.id.setting);
		// Taken as a request because the delete's result has to reach the main screen under this
		// intent.
		ShadowActivity.IntentForResult toSetting = shadowOf(main).getNextStartedActivityForResult();
		SettingActivity setting = open(SettingActivity.class, toSetting.intent);
		click(setting, R.id.setting_building_name);
		// Settings starts the list with FLAG_ACTIVITY_FORWARD_RESULT, and the list starts the
		// editor the same way, so a result set in the editor belongs to the main screen.
		assertTrue((shadowOf(setting).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		BuildingListActivity list = follow(setting, BuildingListActivity.class);
		((ListView) list.findViewById(R.id.building_list_listview)).performItemClick(null, 0, 0);
		assertTrue((shadowOf(list).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		BuildingSettingActivity edit = follow(list, BuildingSettingActivity.class);
		click(edit, R.id.ensure_btn);
		assertEquals("此操作将会删除整栋楼所有信息！", dialogMessage());
		confirm();
		expectToast("删除楼成功");
		assertTrue(edit.isFinishing());
		// The editor finishes with result code 1 after a delete. Handing that code to the main
		// screen under the settings request stands in for the forwarded result.
		assertEquals(1, shadowOf(edit).getResultCode());
		shadowOf(main).receiveResult(toSetting.intent, 1, null);
	}

	@Test
	public void deletingABuildingRemovesItAndItsRoomsAfterConfirming() throws Exception {
		loggedIn("13812345678", "secret1");
		int id = building("一号楼");
		int next = building("二号楼");
		// A let room 101 checks that deleting the building also removes its rooms.
		rooms(id, "101@");
		let(id, "101", "1500", 5);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		waitFor("the main screen to show 一号楼", () -> text(main, R.id.tv_top_title).equals("一号楼"));
		deleteFirst(main);
		assertEquals("二号楼", text(main, R.id.tv_top_title));
		assertEquals(next, MainActivity.building_id);
		// The detail call answers with retCode 2 for the deleted building.
		assertEquals(2, call("/Building/selectBuildingDetail?id=" + id, null).getInt("retCode"));
		assertNull(room(id, "101"));

		// The drawer is only checked after a pause and resume. The second delete needs it to list
		// just 二号楼.
		screen.pause().resume();
		waitFor("the drawer to drop 一号楼", () -> ((ListView) main.findViewById(R.id.building_list)).getCount() == 1);
		deleteFirst(main);
		// With no buildings left, the title falls back to 全民乐租 and the current building id to 0.
		assertEquals("全民乐租", text(main, R.id.tv_top_title));
		assertEquals(0, MainActivity.building_id);
		assertEquals(2, call("/Building/selectBuildingList?user_id=" + new User(main).getId(), null).getInt("retCode"));
	}

	@Test
	public void deletingABuildingThatIsAlreadyGoneFails() throws Exception {
		loggedIn("13812345678", "secret1");
		int id = building("一号楼");
		BuildingSettingActivity edit = fromSettings("一号楼", R.id.setting_building_name, BuildingSettingActivity.class);
		// Deleted through the backend behind the open editor, so the editor's own delete fails and
		// the screen stays open.
		call("/Building/deleteBuilding?", "id=" + id + "&user_id=" + new User(edit).getId());
		click(edit, R.id.ensure_btn);
		confirm();
		expectToast("删除楼失败，请稍后重试");
		assertFalse(edit.isFinishing());
	}

	@Test
	public void waterElectricSettingsNeedADayAndBothPrices() throws Exception {
		loggedIn("13812345678", "secret1");
		int id = building("一号楼");
		WaterElectricSettingActivity settings = fromSettings("一号楼", R.id.setting_water_electric, WaterElectricSettingActivity.class);
		waitFor("the building", () -> text(settings, R.id.tv_top_title).equals("一号楼"));
		assertEquals("固定抄表日", text(settings, R.id.tv_choose_remind_date_setting));
		click(settings, R.id.ensure_btn_setting);
		expectToast("请选择抄表日期");

		click(settings, R.id.choose_remind_date_set);
		// The day dialog's entries are found by a view id equal to their day, so id 28 is the
		// 28th.
		ShadowDialog.getLatestDialog().findViewById(28).performClick();
		assertEquals("28号", text(settings, R.id.tv_choose_remind_date_setting));
		click(settings, R.id.ensure_btn_setting);
		expectToast("请选择水费单价");

		click(settings, R.id.choose_house_water_price_setting);
		// Confirming the water dialog untouched keeps its default of 4.5, which is saved as both
		// the house and the shop water price.
		confirm();
		assertEquals("4.5元/立方", text(settings, R.id.tv_house_water_price_setting));
		assertEquals("已设置", text(settings, R.id.tv_water_price_setting));
		click(settings, R.id.ensure_btn_setting);
		expectToast("请选择电费单价");

		click(settings, R.id.choose_shop_electric_price_setting);
		// 1 yuan 5 jiao is saved as a house electric price of 1.5.
		pick(1, 5);
		// Tapping the row ticks its checkbox, which is saved as one_more_degree 1.
		click(settings, R.id.choose_water_one_more_setting);
		assertTrue(((CheckBox) settings.findViewById(R.id.cb_water_one_more_setting)).isChecked());
		click(settings, R.id.ensure_btn_setting);
		expectToast("修改成功");
		assertTrue(settings.isFinishing());
		JSONObject saved = buildingDetail(id);
		assertEquals(28, saved.getInt("reading_date"));
		assertEquals(4.5, saved.getDouble("shop_water_price"), 0);
		assertEquals(4.5, saved.getDouble("house_water_price"), 0);
		assertEquals(1.5, saved.getDouble("house_electric_price"), 0);
		assertEquals(1, saved.getInt("one_more_degree"));
		assertEquals("一号楼", saved.getString("name"));

		// Offline, with nothing cached for another building, a price row still opens its picker.
		int other = building("二号楼");
		offline();
		WaterElectricSettingActivity unloaded = open(WaterElectricSettingActivity.class,
				new Intent(settings, WaterElectricSettingActivity.class).putExtra("building_id", other));
		expectToast("请您连接到网络后再试");
		click(unloaded, R.id.choose_house_water_price_setting);
		confirm();
		assertEquals("4.5元/立方", text(unloaded, R.id.tv_house_water_price_setting));
	}
}
