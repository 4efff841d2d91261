package com.ixvitra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.waterelectric.WaterElectricReadActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Water and electric, J23-J27: the meter list, readings, corrections, clearing and other fees. */
public class WaterElectricTest extends ScreenTest {

	private int building;

	@Before
	public void loggedInWithRooms() throws Exception {
		loggedIn("13812345678", "secret1");
		building = building("一号楼");
		rooms(building, "301@302@");
	}

	private static void reading(int room, int type, String value) throws Exception {
		call("/WaterElectricOther/inputWaterElectriccost?", "house_id=" + room + "&type=" + type + "&"
				+ (type == 0 ? "water_reading=" : "electric_reading=") + value);
	}

	private static JSONArray history(int room, int type) throws Exception {
		return call("/WaterElectricOther/selectWaterElectricOtherHistoryList?house_id=" + room + "&type=" + type, null)
				.getJSONObject("data").getJSONArray("record_list");
	}

	/** The 水电 tab of the main screen, once it lists both rooms. */
	private static StickyListHeadersListView meterList(MainActivity main) throws InterruptedException {
		click(main, R.id.tab_water);
		StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.water_electric_merge_list);
		waitFor("the meter list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return list;
	}

	/** Taps the room's row on the 水电 tab and opens its meter screen. */
	private static WaterElectricReadActivity meterScreen(int position) throws InterruptedException {
		MainActivity main = mainScreen("一号楼");
		meterList(main).getWrappedList().performItemClick(null, position, position);
		return follow(main, WaterElectricReadActivity.class);
	}

	/** Taps the digits on the keypad, then its button. */
	private static void keyIn(Activity screen, int keypad, String digits) {
		View keys = screen.findViewById(keypad);
		for (char digit : digits.toCharArray()) {
			keys.findViewById(screen.getResources().getIdentifier("btn_" + digit, "id", screen.getPackageName())).performClick();
		}
		keys.findViewById(R.id.water_read_confirm).performClick();
		idle();
	}

	/** The rows of a reading history as they read: date, label and reading. */
	private static String rows(Activity screen, int list) {
		ListView rows = (ListView) screen.findViewById(list);
		String text = "";
		for (int i = 0; i < rows.getChildCount(); i++) {
			for (int id : new int[] { R.id.history_water_list_time, R.id.read_water_state, R.id.history_water_list_num }) {
				text += ((TextView) rows.getChildAt(i).findViewById(id)).getText() + (id == R.id.history_water_list_num ? "|" : " ");
			}
		}
		return text;
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@Test
	public void meterListShowsWhatIsReadAndTheOtherFees() throws Exception {
		int room301 = room(building, "301").getInt("id");
		reading(room301, 0, "100");
		call("/WaterElectricOther/editOtherFeeDetail?", "house_id=" + room(building, "302").getInt("id")
				+ "&manage_cost=50&network_cost=&tv_cost=30.5");
		StickyListHeadersListView list = meterList(mainScreen("一号楼"));
		StickyListHeadersAdapter adapter = (StickyListHeadersAdapter) list.getAdapter();
		assertEquals("3楼", ((TextView) adapter.getHeaderView(0, null, list).findViewById(R.id.item_water_electric_floor)).getText());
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
		assertEquals(2, ((ViewPager) meters.findViewById(R.id.viewpager)).getCurrentItem());
		click(meters, R.id.water_read_text);
		assertEquals(0, ((ViewPager) meters.findViewById(R.id.viewpager)).getCurrentItem());

		keyIn(meters, R.id.input_number_view_water, "");
		expectToast("请输入水表读数");
		keyIn(meters, R.id.input_number_view_water, "0120");
		waitFor("the base reading", () -> rows(meters, R.id.water_read_listView).equals(today() + " ( 底数 ) 120|"));

		keyIn(meters, R.id.input_number_view_water, "100");
		assertEquals("您确定本次读数小于上次吗？", dialogMessage());
		confirm();
		waitFor("the second reading", () -> rows(meters, R.id.water_read_listView)
				.equals(today() + " ( 今天 ) 100|" + today() + " ( 底数 ) 120|"));
		assertEquals("100", history(room(building, "301").getInt("id"), 0).getJSONObject(0).getString("water_reading"));
	}

	@Test
	public void anEarlierReadingIsCorrectedWithinItsNeighbours() throws Exception {
		int room = room(building, "301").getInt("id");
		for (String value : new String[] { "100", "150", "200" }) {
			reading(room, 0, value);
		}
		WaterElectricReadActivity meters = meterScreen(0);
		ListView list = (ListView) meters.findViewById(R.id.water_read_listView);
		waitFor("three readings", () -> list.getChildCount() == 3);
		list.performItemClick(list.getChildAt(1), 1, 1);
		list.performItemClick(list.getChildAt(1), 1, 1);
		View keypad = meters.findViewById(R.id.input_number_view_water);
		TextView button = (TextView) keypad.findViewById(R.id.water_read_confirm);
		assertEquals("确定", button.getText());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.history_item_water_tip).getVisibility());

		keypad.findViewById(R.id.del).performLongClick();
		keyIn(meters, R.id.input_number_view_water, "210");
		assertEquals("本次修改不合法", dialogMessage());

		keypad.findViewById(R.id.del).performLongClick();
		keyIn(meters, R.id.input_number_view_water, "180");
		assertEquals("抄表", button.getText());
		waitFor("the corrected row", () -> rows(meters, R.id.water_read_listView).contains(" 180|"));
		assertEquals("180", history(room, 0).getJSONObject(1).getString("water_reading"));
	}

	@Test
	public void aMetersReadingsAreClearedAfterAsking() throws Exception {
		int room = room(building, "301").getInt("id");
		reading(room, 0, "100");
		reading(room, 1, "3000");
		WaterElectricReadActivity meters = meterScreen(0);
		click(meters, R.id.electric_read_text);
		waitFor("the electric reading", () -> rows(meters, R.id.electric_read_listView).endsWith("( 底数 ) 3000|"));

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
		click(meters, R.id.other_fee_btn_save_footer);
		expectToast("没有修改！");

		type(meters, R.id.other_fee_manage_cost, "50");
		type(meters, R.id.other_fee_tv_cost, "20");
		click(meters, R.id.other_fee_btn_save_footer);
		expectToast("编辑成功！");
		JSONObject room = call("/WaterElectricOther/selectWaterElectricMergeList?building_id=" + building, null)
				.getJSONObject("data").getJSONArray("house_list").getJSONObject(1);
		assertEquals(70.0, room.getDouble("total_other_fee"), 0);
		assertEquals(-1.0, room.getDouble("network_cost"), 0);
		assertEquals("302", room.getString("name"));
	}
}
