/*
 * Drives the room screens end to end against the backend replacement. Each test seeds rooms or a
 * letting through the base class helpers, opens the main screen once its room list holds the
 * expected count, and follows the screens each tap starts. It then checks both what they show and
 * what the backend holds afterwards. pickFrom carries a picker's result back to the screen that
 * asked for it. failsOnTheWay and the synchronized blocks hold the backend, so a reply can be
 * faked or delayed before the real one arrives.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.house.AddHouseActivity;
import com.ixvitra.activity.house.AddRoomActivity;
import com.ixvitra.activity.house.HouseFloorListActivity;
import com.ixvitra.activity.house.HouseInfoActivity;
import com.ixvitra.activity.house.HouseStyleActivity;
import com.ixvitra.activity.house.IsRentActivity;
import com.ixvitra.activity.house.RentalHouseActivity;
import com.ixvitra.fragment.HouseFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Rooms and letting, J16-J22: the room list, adding, letting, deleting, terms and clearing. */
public class HouseTest extends ScreenTest {

	/**
	 * Backend id of the building added before each test; the helpers seed and query its rooms by
	 * this id, while the screens find the building by its name.
	 */
	private int building;

	@Before
	public void loggedInWithABuilding() throws Exception {
		loggedIn("13812345678", "secret1");
		building = building("一号楼");
	}

	/** The main screen of the building, once its room list shows the rooms. */
	private static MainActivity roomList(String building, int rooms) throws InterruptedException {
		MainActivity main = mainScreen(building);
		StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.rent_listView);
		// Polls until the list has an adapter holding exactly the given number of rows, so a test
		// never reads rows from an empty or earlier list.
		waitFor(rooms + " rooms", () -> list.getAdapter() != null && list.getAdapter().getCount() == rooms);
		return main;
	}

	/** Taps the row of the room list and opens the screen it starts. */
	private static <T extends Activity> T openRow(MainActivity main, int position, Class<T> screen) {
		// The sticky-header list is not itself a ListView, so the item click goes to the ListView
		// it wraps.
		ListView rows = ((StickyListHeadersListView) main.findViewById(R.id.rent_listView)).getWrappedList();
		rows.performItemClick(null, position, position);
		return follow(main, screen);
	}

	/** Taps the cell on the screen the given one started for a result, and hands the result back. */
	private static <T extends Activity> T pickFrom(Activity from, Class<T> screen, int cell) {
		// Takes the request the screen made for a result and opens the picker with that intent.
		// After the cell tap, it delivers the picker's result code and data back through
		// receiveResult.
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		T picker = open(screen, request.intent);
		click(picker, cell);
		shadowOf(from).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return picker;
	}

	/**
	 * Taps the button and, while the server holds the request back, fails it with a network error:
	 * the spinner must close and say so. The reply still comes afterwards.
	 */
	private static <T extends Activity & Response.ErrorListener> void failsOnTheWay(T screen, int button)
			throws InterruptedException {
		// Holding the Backend class lock across the tap keeps the reply back until the block ends,
		// so the faked network error reaches the screen first; the success toast callers expect
		// afterwards comes from the real reply.
		synchronized (Backend.class) {
			click(screen, button);
			screen.onErrorResponse(new NoConnectionError());
			expectToast("对不起，网络可能出错了，请稍后再试");
			// The error itself must close the progress dialog opened for the request, rather than
			// leaving it up until the late reply.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	/** A row of the room list as its floor header, name, state and type read. */
	private static String row(StickyListHeadersListView list, int position) {
		// Builds the row and its floor header fresh from the adapter instead of reading views on
		// screen, so any position can be read whatever is scrolled into view; room 101 on floor 1
		// reads "1楼 101 待出租 点击出租".
		StickyListHeadersAdapter adapter = (StickyListHeadersAdapter) list.getAdapter();
		View row = adapter.getView(position, null, list);
		String line = ((TextView) adapter.getHeaderView(position, null, list)).getText().toString();
		for (int id : new int[] { R.id.rent_room_num, R.id.rent_right_button, R.id.list_room_type }) {
			line += " " + ((TextView) row.findViewById(id)).getText();
		}
		return line;
	}

	@Test
	public void roomListShowsRoomsByFloorWithCountsAndState() throws Exception {
		// Room names carry their floor: a three-digit name's first digit, a four-digit name's
		// first two, so 1002 lands on floor 10 and is listed after 301.
		rooms(building, "301@1002@101@102@");
		let(building, "102", "1500", 5);
		// Four rooms with one of them let: the header counts 4 in all and 3 not let.
		MainActivity main = roomList("一号楼", 4);
		View header = main.findViewById(R.id.rent_room_num_layout);
		assertEquals("4", ((TextView) header.findViewById(R.id.rent_room_num)).getText().toString());
		assertEquals("3", text(main, R.id.rent_not_rent_num));

		StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.rent_listView);
		// Rows come sorted by floor and then number, not in the order the rooms were added.
		assertEquals("1楼 101 待出租 点击出租", row(list, 0));
		assertEquals("1楼 102 已出租 单房", row(list, 1));
		assertEquals("3楼 301 待出租 点击出租", row(list, 2));
		assertEquals("10楼 1002 待出租 点击出租", row(list, 3));
	}

	@Test
	public void aListStillComingForTheLastBuildingIsDroppedOnASwitch() throws Exception {
		rooms(building, "101@");
		rooms(building("二号楼"), "201@");
		MainActivity main = roomList("一号楼", 1);
		ListView buildings = (ListView) main.findViewById(R.id.building_list);
		StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.rent_listView);
		buildings.performItemClick(null, 1, 1);
		waitFor("the rooms of 二号楼", () -> row(list, 0).equals("2楼 201 待出租 点击出租"));
		// The switch to 一号楼 sends its request while the server is held, and the switch back to 二号楼
		// happens offline, so the only reply that can still arrive is for a building no longer
		// selected.
		synchronized (Backend.class) {
			buildings.performItemClick(null, 0, 0);
			idle();
			offline();
			buildings.performItemClick(null, 1, 1);
			idle();
		}
		// Once the server has answered everything sent so far, that late reply has reached the
		// main looper; the screen must have dropped it and still show 二号楼 and its room.
		answeredSoFar(building);
		assertEquals("二号楼", text(main, R.id.tv_top_title));
		assertEquals("2楼 201 待出租 点击出租", row(list, 0));
	}

	@Test
	public void roomsAreAddedOnAFloorFromTheSuggestedNumbers() throws Exception {
		rooms(building, "302@");
		MainActivity main = roomList("一号楼", 1);
		ListView rows = ((StickyListHeadersListView) main.findViewById(R.id.rent_listView)).getWrappedList();
		// The wrapped list's adapter counts the footer too, so its last position is the footer
		// row.
		ListAdapter withFooter = rows.getAdapter();
		// An item click on the footer row starts nothing; only the button inside the footer opens
		// the floor list.
		rows.performItemClick(null, withFooter.getCount() - 1, 0);
		assertNull(shadowOf(main).peekNextStartedActivity());
		((ViewGroup) withFooter.getView(withFooter.getCount() - 1, null, rows)).getChildAt(0).performClick();
		HouseFloorListActivity floors = follow(main, HouseFloorListActivity.class);
		// The floor list's cells have view id 20 plus the floor, so 23 picks floor 3, as the
		// assertion below shows.
		click(floors, 20 + 3);
		// Peeked rather than taken, so follow still takes the same request while the test keeps it
		// to hand the add screen's result back later.
		ShadowActivity.IntentForResult request = shadowOf(floors).peekNextStartedActivityForResult();
		AddHouseActivity add = follow(floors, AddHouseActivity.class);
		assertEquals("3楼", text(add, R.id.add_house_floor));
		// Suggested numbers fill cells with ids from 100 and skip names the floor already has: 302
		// exists, so cell 101 holds 303 and cell 107 holds 309.
		assertEquals("301", text(add, 100));
		assertEquals("303", text(add, 101));
		assertEquals("309", text(add, 107));
		// The first suggestion starts selected, so this tap leaves nothing selected and adding is
		// refused.
		click(add, 100);
		click(add, R.id.add_house_button);
		expectToast("请至少选中一个房间");

		click(add, R.id.add_house_floor_layout);
		HouseFloorListActivity otherFloor = pickFrom(add, HouseFloorListActivity.class, 20 + 5);
		assertTrue(otherFloor.isFinishing());
		assertEquals("5楼", text(add, R.id.add_house_floor));
		// Floor 5 has no rooms, so cells 100 to 107 hold 501 to 508; the more button adds further
		// cells, 108 holding 509 and 111 holding 512.
		click(add, R.id.add_house_more);
		assertEquals("509", text(add, 108));
		assertEquals("512", text(add, 111));
		click(add, 111);
		// With 501 selected after the floor switch and 512 tapped, only these two rooms are added,
		// with type -1 and floor 5; 502 is not.
		failsOnTheWay(add, R.id.add_house_button);
		expectToast("添加房间成功");
		assertTrue(add.isFinishing());
		assertEquals(501, HouseFragment.firstNum);
		assertEquals(-1, room(building, "501").getInt("type"));
		assertEquals(5, room(building, "512").getInt("floor"));
		assertNull(room(building, "502"));

		// Handing the add screen's result back to the floor list closes the floor list too.
		shadowOf(floors).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertTrue(floors.isFinishing());
	}

	@Test
	public void roomsAreAddedByNumberWithAStyle() throws Exception {
		rooms(building, "301@");
		roomList("一号楼", 1);
		// The style extra 12 shows as 单房, and building_id is passed as a string.
		AddRoomActivity add = open(AddRoomActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddRoomActivity.class)
				.putExtra("style", 12).putExtra("building_id", "" + building));
		assertEquals("单房", text(add, R.id.room_style));
		// Refused in turn: a number that is not 3 or 4 digits, one starting with 0, and 301, which
		// already exists.
		String[][] refused = { { "12", "请输入3位或4位的房间号" }, { "0302", "房间号首位不能为0，请重新输入" }, { "301", "房间号已存在，换个房间号吧" } };
		for (String[] input : refused) {
			type(add, R.id.room_number, input[0]);
			click(add, R.id.room_add);
			expectToast(input[1]);
		}
		// Each accepted number becomes a cell, with ids counting from 0 in the order added.
		for (String number : new String[] { "302", "303", "1201" }) {
			type(add, R.id.room_number, number);
			click(add, R.id.room_add);
		}
		// Tapping cell 0 removes 302, so 303 and 1201 move up to cells 0 and 1 and 302 is never
		// sent.
		click(add, 0);
		assertEquals("303", text(add, 0));
		assertEquals("1201", text(add, 1));

		click(add, R.id.layout_room_style);
		// Cell 21 of the style list gives 二房一厅, which the backend stores as type 3.
		pickFrom(add, HouseStyleActivity.class, 21);
		assertEquals("二房一厅", text(add, R.id.room_style));
		failsOnTheWay(add, R.id.room_button);
		expectToast("添加房间成功");
		assertTrue(add.isFinishing());
		assertEquals(3, room(building, "303").getInt("type"));
		// 1201 has four digits, so its floor is its first two, 12.
		assertEquals(12, room(building, "1201").getInt("floor"));
		assertNull(room(building, "302"));

		AddRoomActivity offline = open(AddRoomActivity.class, add.getIntent());
		type(offline, R.id.room_number, "305");
		offline();
		click(offline, R.id.room_button);
		expectToast("请您连接到网络后再试");
		// Offline, the screen refuses before sending and leaves no dialog showing.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void aVacantRoomIsLetWithRentAndCollectionDay() throws Exception {
		rooms(building, "101@");
		MainActivity main = roomList("一号楼", 1);
		HouseInfoActivity info = openRow(main, 0, HouseInfoActivity.class);
		assertEquals("101", text(info, R.id.tv_top_title));
		// Rent is checked first: empty or a lone point counts as missing, zero is refused, and
		// only a valid rent moves on to ask for the collection day.
		String[][] refused = { { "", "请输入租金" }, { ".", "请输入租金" }, { "0", "租金必须大于0" }, { "1500", "请输入每月收租日" } };
		for (String[] input : refused) {
			type(info, R.id.house_info_rent, input[0]);
			click(info, R.id.btn_rent);
			expectToast(input[1]);
		}
		click(info, R.id.select_rent_day);
		// The day picker's cells use the day as view id, so 31 picks the 31st.
		ShadowDialog.getLatestDialog().findViewById(31).performClick();
		assertEquals("31号", text(info, R.id.house_info_rent_day));
		click(info, R.id.btn_rent);
		// Letting asks for confirmation first, since the collection day cannot be changed
		// afterwards.
		assertEquals("出租后将不能修改每月收租日，确定继续？", dialogMessage());
		confirm();
		expectToast("出租成功");
		int id = room(building, "101").getInt("id");
		assertTrue(HouseFragment.set.contains("" + id));

		IsRentActivity result = follow(info, IsRentActivity.class);
		// The first due date is next month's collection day clamped to that month's length: day 31
		// in a month of 30 days gives the 30th.
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		next.set(Calendar.DAY_OF_MONTH, Math.min(31, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(next.getTime()), text(result, R.id.end_date));
		JSONObject pending = call("/RentDetail/selectRentDetailList?building_id=" + building, null).getJSONObject("data")
				.getJSONArray("no_rent_list").getJSONObject(0);
		// The backend's distance_to_rent, in days from today, must land on the same date the
		// result screen shows.
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DATE, pending.getInt("distance_to_rent"));
		assertEquals(text(result, R.id.end_date), new SimpleDateFormat("yyyy-MM-dd").format(due.getTime()));
		// Finishing the result closes the room screen under it as well, and the backend keeps rent
		// 1500, day 31 and the room marked let.
		click(result, R.id.rent_finnish_btn);
		assertTrue(result.isFinishing());
		assertTrue(info.isFinishing());
		JSONObject terms = call("/House/selectHouseDetail?house_id=" + id, null).getJSONObject("data");
		assertEquals(1500, terms.getDouble("rent_cost"), 0);
		assertEquals(31, terms.getInt("rent_date"));
		assertEquals("1", room(building, "101").getString("is_rent"));
	}

	@Test
	public void theLettingResultClosesItsTwoScreensOnceAfterALeaveAndReturn() throws Exception {
		rooms(building, "101@");
		MainActivity main = roomList("一号楼", 1);
		HouseInfoActivity info = openRow(main, 0, HouseInfoActivity.class);
		// Opened directly with only the collection day, while the room screen and main screen are
		// open.
		IsRentActivity result = open(IsRentActivity.class, new Intent().putExtra("rentDay", 5));
		leaveAndReturn(result);
		waitFor("the result to close", result::isFinishing);
		// The pause gives a repeated close time to show: the room screen must be closed, but the
		// main screen must remain.
		Thread.sleep(500);
		assertTrue(info.isFinishing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aVacantRoomIsDeletedAfterConfirming() throws Exception {
		rooms(building, "101@102@");
		MainActivity main = roomList("一号楼", 2);
		HouseInfoActivity info = openRow(main, 1, HouseInfoActivity.class);
		click(info, R.id.tv_title_right);
		assertEquals("确定删除房间？", dialogMessage());
		// The confirmed delete is held by the lock, so the test feeds the screen's private delete
		// listener a non-JSON body first. The screen must report a server error and close the
		// spinner; the real reply then follows and deletes only 102.
		synchronized (Backend.class) {
			confirm();
			Response.Listener<String> deleted = ReflectionHelpers.getField(info, "delHouseListener");
			deleted.onResponse("<html>502 Bad Gateway</html>");
			expectToast("对不起，服务器可能出错了");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		expectToast("删除房间成功");
		assertTrue(info.isFinishing());
		assertNull(room(building, "102"));
		assertEquals("101", room(building, "101").getString("name"));
	}

	@Test
	public void theTermsOfALetRoomAreEditedUnlessUnchanged() throws Exception {
		rooms(building, "101@");
		int id = let(building, "101", "1500", 5);
		MainActivity main = roomList("一号楼", 1);
		synchronized (Backend.class) {
			// Opened while the server is held, the screen has no terms loaded yet, so typing must
			// not bring up the save button.
			RentalHouseActivity early = openRow(main, 0, RentalHouseActivity.class);
			type(early, R.id.house_info_rent, "1600");
			type(early, R.id.house_deposit, "500");
			assertEquals(View.GONE, early.findViewById(R.id.btn_sava).getVisibility());
		}
		RentalHouseActivity terms = openRow(main, 0, RentalHouseActivity.class);
		// On a loaded screen the save button shows only once a field differs from the loaded
		// terms.
		waitFor("the terms", () -> text(terms, R.id.house_info_rent).equals("1500"));
		assertEquals("单房", text(terms, R.id.house_info_type));
		assertEquals("5号", text(terms, R.id.house_info_rent_day));
		assertEquals(View.GONE, terms.findViewById(R.id.btn_sava).getVisibility());
		type(terms, R.id.house_info_rent, "1600");
		assertEquals(View.VISIBLE, terms.findViewById(R.id.btn_sava).getVisibility());
		String[][] refused = { { "", "请输入租金" }, { "0", "租金不能低于0" } };
		for (String[] input : refused) {
			type(terms, R.id.house_info_rent, input[0]);
			click(terms, R.id.btn_sava);
			expectToast(input[1]);
		}

		type(terms, R.id.house_info_rent, "1600");
		type(terms, R.id.house_deposit, "500");
		click(terms, R.id.select_room_type);
		// Style cell 13 gives 一房一厅, which the backend stores as type 2.
		pickFrom(terms, HouseStyleActivity.class, 13);
		assertEquals("一房一厅", text(terms, R.id.house_info_type));
		click(terms, R.id.select_contract_date);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The contract end picked is today's month and day one year on, reached by setting only
		// the year picker.
		Calendar nextYear = Calendar.getInstance();
		nextYear.set(Calendar.YEAR, nextYear.get(Calendar.YEAR) + 1);
		String end = new SimpleDateFormat("yyyy-MM-dd").format(nextYear.getTime());
		((NumberPicker) dialog.findViewById(R.id.numberPicker_year)).setValue(nextYear.get(Calendar.YEAR));
		confirm();
		assertEquals(end, text(terms, R.id.contract_date));
		click(terms, R.id.btn_sava);
		expectToast("修改信息成功");
		assertEquals(View.GONE, terms.findViewById(R.id.btn_sava).getVisibility());
		JSONObject saved = call("/House/selectHouseDetail?house_id=" + id, null).getJSONObject("data");
		assertEquals(1600, saved.getDouble("rent_cost"), 0);
		assertEquals(500, saved.getDouble("deposit_cost"), 0);
		assertEquals(2, saved.getInt("type"));
		assertEquals(end, saved.getString("end_date"));

		// Typing a different rent and then the saved one again leaves the terms as saved, so
		// saving reports that nothing changed.
		RentalHouseActivity again = openRow(main, 0, RentalHouseActivity.class);
		waitFor("the saved terms", () -> text(again, R.id.house_deposit).equals("500"));
		type(again, R.id.house_info_rent, "1700");
		type(again, R.id.house_info_rent, "1600");
		click(again, R.id.btn_sava);
		expectToast("没有发生修改");
	}

	@Test
	public void clearingALetRoomEndsTheLetting() throws Exception {
		rooms(building, "101@");
		let(building, "101", "1500", 5);
		MainActivity main = roomList("一号楼", 1);
		RentalHouseActivity terms = openRow(main, 0, RentalHouseActivity.class);
		click(terms, R.id.tv_title_right);
		// Clearing asks first, warning that the room's records will be wiped.
		assertEquals("房间信息、水、电、电话等记录将清空", dialogMessage());
		confirm();
		expectToast("已成功清空出租信息");
		assertTrue(terms.isFinishing());
		JSONObject room = room(building, "101");
		// is_rent goes back to 0, while last_rent_cost keeps the rent the room was let at.
		assertEquals("0", room.getString("is_rent"));
		assertEquals(1500, room.getInt("last_rent_cost"));
	}
}
