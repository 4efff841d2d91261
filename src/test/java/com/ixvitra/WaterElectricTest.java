/*
 * Tests the water and electric features: the meter list on the main screen's 水电 tab, the per-room
 * meter screen with its two keypads and histories, corrections of earlier readings, clearing a
 * meter and the other fees. Readings, lettings and fees are set up straight on the backend through
 * call, and history reads them back to check what the screens sent. The METERS and READING tables
 * are indexed by meter type, 0 for water and 1 for electric, matching the type parameter the
 * backend takes. Tests drive the keypads digit by digit and compare history rows as text built by
 * rows.
 */
package com.ixvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.waterelectric.WaterElectricReadActivity;
import com.ixvitra.fragment.WaterElectricMergeFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Lettings;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Water and electric, J23-J27: the meter list, readings, corrections, clearing and other fees. */
public class WaterElectricTest extends ScreenTest {

	/** Each meter's tab, history list and keypad: water, then electric. */
	private static final int[][] METERS = { { R.id.water_read_text, R.id.water_read_listView, R.id.input_number_view_water },
			{ R.id.electric_read_text, R.id.electric_read_listView, R.id.input_number_view_electric } };
	/**
	 * The backend's reading field for each meter type, in the same order as the rows of METERS.
	 */
	private static final String[] READING = { "water_reading", "electric_reading" };

	private int building;

	@Before
	public void loggedInWithRooms() throws Exception {
		loggedIn("13812345678", "secret1");
		building = building("一号楼");
		// The names are separated by "@", so this creates rooms 301 and 302, the two rows the
		// meter list waits for.
		rooms(building, "301@302@");
	}

	/**
	 * The type picks both the type parameter and the field name; reading(id, 1, "3000") posts
	 * house_id=id&type=1&electric_reading=3000.
	 */
	private static void reading(int room, int type, String value) throws Exception {
		call("/WaterElectricOther/inputWaterElectriccost?", "house_id=" + room + "&type=" + type + "&"
				+ (type == 0 ? "water_reading=" : "electric_reading=") + value);
	}

	/**
	 * The list comes back newest first, as the asserts on indexes 0, 1 and 2 below rely on.
	 */
	private static JSONArray history(int room, int type) throws Exception {
		return call("/WaterElectricOther/selectWaterElectricOtherHistoryList?house_id=" + room + "&type=" + type, null)
				.getJSONObject("data").getJSONArray("record_list");
	}

	/** The 水电 tab of the main screen, once it lists both rooms. */
	private static StickyListHeadersListView meterList(MainActivity main) throws InterruptedException {
		click(main, R.id.tab_water);
		StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.water_electric_merge_list);
		// A count of 2 means one row for each room, so the reply has been bound.
		waitFor("the meter list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return list;
	}

	/** Taps the room's row on the 水电 tab and opens its meter screen. */
	private static WaterElectricReadActivity meterScreen(int position) throws InterruptedException {
		MainActivity main = mainScreen("一号楼");
		// Clicks go to the wrapped ListView, where position 0 is room 301 and position 1 is room
		// 302.
		meterList(main).getWrappedList().performItemClick(null, position, position);
		return follow(main, WaterElectricReadActivity.class);
	}

	/** Taps the digits on the keypad, then its button, and lets the screen handle what comes back. */
	private static void keyIn(Activity screen, int keypad, String digits) {
		press(screen, keypad, digits);
		// Runs the work the keypad posted; press alone is used where the screen must not handle
		// pending replies yet.
		idle();
	}

	/** Taps the digits on the keypad, then its button. */
	private static void press(Activity screen, int keypad, String digits) {
		View keys = screen.findViewById(keypad);
		for (char digit : digits.toCharArray()) {
			// Each key is found by name, so digit '7' taps btn_7; an empty string taps no digit
			// and only the confirm button.
			keys.findViewById(screen.getResources().getIdentifier("btn_" + digit, "id", screen.getPackageName())).performClick();
		}
		// Both keypads use the same confirm button id, each found within its own keypad view.
		keys.findViewById(R.id.water_read_confirm).performClick();
	}

	/** Taps the row of the history twice, as a double tap that opens it for editing. */
	private static void doubleTap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		// Two item clicks in a row count as the double tap; the row must already be laid out for
		// getChildAt to return it.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** The rows of a reading history as they read: date, label and reading. */
	private static String rows(Activity screen, int list) {
		ListView rows = (ListView) screen.findViewById(list);
		String text = "";
		for (int i = 0; i < rows.getChildCount(); i++) {
			for (int id : new int[] { R.id.history_water_list_time, R.id.read_water_state, R.id.history_water_list_num }) {
				// Each row adds its time, label and reading, with spaces between and "|" after the
				// reading, so a single base row reads as today's date, " ( 底数 ) " and "120|".
				text += ((TextView) rows.getChildAt(i).findViewById(id)).getText() + (id == R.id.history_water_list_num ? "|" : " ");
			}
		}
		return text;
	}

	private static String today() {
		// Uses the same pattern as the row times, so expectations are built from today's date.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@Test
	public void meterListShowsWhatIsReadAndTheOtherFees() throws Exception {
		int room301 = room(building, "301").getInt("id");
		reading(room301, 0, "100");
		// Room 302 gets fees of 50 and 30.5 with the network fee left blank, which its row shows
		// as 80.5, while 301 has none and shows "——".
		call("/WaterElectricOther/editOtherFeeDetail?", "house_id=" + room(building, "302").getInt("id")
				+ "&manage_cost=50&network_cost=&tv_cost=30.5");
		MainActivity main = mainScreen("一号楼");
		// A network failure of the first load, which Volley hands to the tab, closes its spinner.
		synchronized (Backend.class) {
			click(main, R.id.tab_water);
			((WaterElectricMergeFragment) main.getFragmentManager().findFragmentById(R.id.realtabcontent))
					.onErrorResponse(new NoConnectionError());
			expectToast("对不起，网络可能出错了，请稍后再试");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		StickyListHeadersListView list = meterList(main);
		StickyListHeadersAdapter adapter = (StickyListHeadersAdapter) list.getAdapter();
		assertEquals("3楼", ((TextView) adapter.getHeaderView(0, null, list).findViewById(R.id.item_water_electric_floor)).getText());
		// Icons in pairs per room, water then electric: only room 301's water meter has a reading.
		int[] expected = { R.drawable.yichaobiao, R.drawable.wait_read_x, R.drawable.wait_read_x, R.drawable.wait_read_x };
		String[] fees = { "——", "80.5" };
		for (int i = 0; i < 2; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals("30" + (i + 1), ((TextView) row.findViewById(R.id.water_electric_merge_item_house_num)).getText());
			ImageView water = (ImageView) row.findViewById(R.id.water_electric_merge_item_water_state);
			ImageView electric = (ImageView) row.findViewById(R.id.water_electric_merge_item_elec_state);
			assertEquals(expected[2 * i], shadowOf(water.getDrawable()).getCreatedFromResId());
			assertEquals(expected[2 * i + 1], shadowOf(electric.getDrawable()).getCreatedFromResId());
			assertEquals(fees[i], ((TextView) row.findViewById(R.id.water_electric_merge_item_total_other_fee)).getText());
		}
	}

	@Test
	public void readingsAreRecordedTheFirstAsBaseALowerOneAfterAsking() throws Exception {
		WaterElectricReadActivity meters = meterScreen(0);
		// The meter screen opens on page 2 of its pager; the water tab moves it to page 0.
		assertEquals(2, ((ViewPager) meters.findViewById(R.id.viewpager)).getCurrentItem());
		click(meters, R.id.water_read_text);
		assertEquals(0, ((ViewPager) meters.findViewById(R.id.viewpager)).getCurrentItem());

		int room = room(building, "301").getInt("id");
		for (int type = 0; type < 2; type++) {
			click(meters, METERS[type][0]);
			int list = METERS[type][1];
			keyIn(meters, METERS[type][2], "");
			expectToast(type == 0 ? "请输入水表读数" : "请输入电表读数");
			// The leading zero is dropped, and the first reading of a meter is recorded as its
			// base.
			keyIn(meters, METERS[type][2], "0120");
			waitFor("the base reading", () -> rows(meters, list).equals(today() + " ( 底数 ) 120|"));

			// A lower reading is recorded as entered, once confirmed.
			keyIn(meters, METERS[type][2], "100");
			// A reading below the last one asks first, and the confirmed value is stored as
			// entered, 100.
			assertEquals("您确定本次读数小于上次吗？", dialogMessage());
			confirm();
			waitFor("the second reading", () -> rows(meters, list).equals(today() + " ( 今天 ) 100|" + today() + " ( 底数 ) 120|"));
			assertEquals("100", history(room, type).getJSONObject(0).getString(READING[type]));
		}

		// Readings submitted before the histories that a newly opened meter screen asks for are
		// handled are each taken as a submit, and the histories then list them.
		MainActivity main = mainScreen("一号楼");
		StickyListHeadersListView list = meterList(main);
		WaterElectricReadActivity again;
		// Opening the screen and switching tabs while the lock is held leaves both histories
		// pending when the readings below are entered.
		synchronized (Backend.class) {
			list.getWrappedList().performItemClick(null, 0, 0);
			again = follow(main, WaterElectricReadActivity.class);
			click(again, R.id.water_read_text);
		}
		Thread.sleep(500); // the histories come back and wait for the main thread
		// press without idle enters both readings before the queued history replies run on the
		// main thread.
		press(again, R.id.input_number_view_water, "130");
		press(again, R.id.input_number_view_electric, "130");
		waitFor("both new readings", () -> rows(again, R.id.water_read_listView).startsWith(today() + " ( 今天 ) 130|")
				&& rows(again, R.id.electric_read_listView).startsWith(today() + " ( 今天 ) 130|"));
	}

	@Test
	public void anEarlierReadingIsCorrectedWithinItsNeighbours() throws Exception {
		int room = room(building, "301").getInt("id");
		// Each meter's first reading is locked by a collected bill; the later ones can be edited.
		reading(room, 0, "100");
		reading(room, 1, "100");
		// A letting due today and a collected bill lock the first reading of each meter; the two
		// loops then add 150 and 200, giving rows 200, 150 and 100, newest first.
		let(building, "301", "1500", 5);
		Lettings.dueIn(room, 0);
		collected(room, "");
		for (String value : new String[] { "150", "200" }) {
			reading(room, 0, value);
			reading(room, 1, value);
		}
		WaterElectricReadActivity meters = meterScreen(0);
		for (int type = 0; type < 2; type++) {
			click(meters, METERS[type][0]);
			ListView list = (ListView) meters.findViewById(METERS[type][1]);
			waitFor("three readings", () -> list.getChildCount() == 3);
			// Row 1, the 150 reading, opens for editing: the button changes and the row's tip
			// shows.
			doubleTap(list, 1);
			View keypad = meters.findViewById(METERS[type][2]);
			TextView button = (TextView) keypad.findViewById(R.id.water_read_confirm);
			assertEquals("确定", button.getText());
			assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.history_item_water_tip).getVisibility());

			// The long press on del empties the keypad before new digits are keyed in.
			keypad.findViewById(R.id.del).performLongClick();
			keyIn(meters, METERS[type][2], "210");
			// 210 is above the newer neighbour, 200, so the change is refused.
			assertEquals("本次修改不合法", dialogMessage());

			// A double tap on the locked row leaves the row being edited.
			doubleTap(list, 2);
			keypad.findViewById(R.id.del).performLongClick();
			keyIn(meters, METERS[type][2], "180");
			assertEquals("抄表", button.getText());
			waitFor("the corrected row", () -> rows(meters, list.getId()).contains(" 180|"));
			JSONArray readings = history(room, type);
			assertEquals("180", readings.getJSONObject(1).getString(READING[type]));
			// The correction changes only the edited reading; the locked base stays at 100.
			assertEquals("100", readings.getJSONObject(2).getString(READING[type]));

			// The newest row, chosen after a middle one, has no upper bound.
			doubleTap(list, 1);
			// After row 1 the newest row is chosen; with no newer neighbour, 250 above 200 is
			// accepted.
			doubleTap(list, 0);
			keypad.findViewById(R.id.del).performLongClick();
			keyIn(meters, METERS[type][2], "250");
			assertEquals("抄表", button.getText());
			waitFor("the corrected newest row", () -> rows(meters, list.getId()).startsWith(today() + " ( 今天 ) 250|"));
		}
	}

	@Test
	public void aMetersReadingsAreClearedAfterAsking() throws Exception {
		int room = room(building, "301").getInt("id");
		reading(room, 0, "100");
		// Only the electric meter is cleared below; the water reading must survive.
		reading(room, 1, "3000");
		WaterElectricReadActivity meters = meterScreen(0);
		click(meters, R.id.electric_read_text);
		waitFor("the electric reading", () -> rows(meters, R.id.electric_read_listView).endsWith("( 底数 ) 3000|"));

		// The title's right button clears the readings of the meter on screen, after a confirm
		// dialog.
		click(meters, R.id.tv_title_right);
		assertEquals("是否确认清空读数？", dialogMessage());
		confirm();
		expectToast("清空读数成功");
		waitFor("the empty history", () -> meters.findViewById(R.id.electric_read_nothing_image).getVisibility() == View.VISIBLE);
		assertEquals(0, history(room, 1).length());
		assertEquals(1, history(room, 0).length());
	}

	@Test
	public void otherFeesAreSavedOnlyWhenChanged() throws Exception {
		WaterElectricReadActivity meters = meterScreen(1);
		assertEquals("", text(meters, R.id.other_fee_manage_cost));
		// With no field changed, saving is refused with a toast.
		click(meters, R.id.other_fee_btn_save_footer);
		expectToast("没有修改！");

		type(meters, R.id.other_fee_manage_cost, "50");
		type(meters, R.id.other_fee_tv_cost, "20");
		click(meters, R.id.other_fee_btn_save_footer);
		expectToast("编辑成功！");
		JSONObject room = call("/WaterElectricOther/selectWaterElectricMergeList?building_id=" + building, null)
				.getJSONObject("data").getJSONArray("house_list").getJSONObject(1);
		// The blank network fee counts as nothing, so the total is 50 + 20 = 70, and the backend
		// reports the blank fee as -1.
		assertEquals(70.0, room.getDouble("total_other_fee"), 0);
		assertEquals(-1.0, room.getDouble("network_cost"), 0);
		// Row 1 of the backend's list is room 302, the room whose fees were saved.
		assertEquals("302", room.getString("name"));
	}
}
