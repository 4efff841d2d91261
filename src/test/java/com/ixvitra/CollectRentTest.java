/*
 * Exercises rent collection in Robolectric, from the main screen's 收租 tab through the bill,
 * check-out and income screens, against the backend the tests call. Before each test the setup
 * logs in and makes one building with a house water price of 5 and an electric price of 1, and the
 * amounts on the bills below follow from those prices. Each test then lets rooms, shifts their due
 * dates with Lettings.dueIn, and adds readings, fees and renters through backend calls. It then
 * checks what the screens show and what the backend has stored. Screens are opened by following
 * the intents their parents started, and resultTo hands a finished screen's result back to the
 * main screen.
 */
package com.ixvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.collectrent.HaveTotalCostActivity;
import com.ixvitra.activity.collectrent.HistoryBillsActivity;
import com.ixvitra.activity.collectrent.HistoryTotalCostActivity;
import com.ixvitra.activity.collectrent.TipsWebViewActivity;
import com.ixvitra.activity.collectrent.TotalCostActivity;
import com.ixvitra.activity.collectrent.TotalIncomeActivity;
import com.ixvitra.activity.house.RentSettlementActivity;
import com.ixvitra.activity.house.RentalHouseActivity;
import com.ixvitra.activity.house.StopRentalResultActivity;
import com.ixvitra.activity.addressbook.EditRenterActivity;
import com.ixvitra.view.InputNumberView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import backend.Backend;
import backend.Lettings;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Rent collection, bills, check-out and income, J34-J42. */
public class CollectRentTest extends ScreenTest {

	/**
	 * Id of the building made before each test; every room that letRoom adds goes into it.
	 */
	private int building;

	@Before
	public void loggedInWithABuilding() throws Exception {
		loggedIn("13812345678", "secret1");
		building = building("一号楼");
		// These prices drive the bills. For example, readings of 100 and then 112 use 12 units,
		// and 12 at 5 gives the 60.0 water fee asserted later.
		call("/Building/editBuilding", "id=" + building + "&user_id=" + buildingDetail(building).getInt("user_id")
				+ "&house_water_price=5&house_electric_price=1");
	}

	/** A let room whose next rent falls due in the given days; returns its id. */
	private int letRoom(String name, int dueIn) throws Exception {
		// Room names are sent @-terminated, like the other list parameters in these tests.
		rooms(building, name + "@");
		int id = let(building, name, "1500", 5);
		// Moves the next due date to the given number of days from today. Negative values make the
		// room overdue, as the 拖欠 rows show.
		Lettings.dueIn(id, dueIn);
		return id;
	}

	private static void reading(int room, int type, int value) throws Exception {
		// Type 0 posts a water reading and any other type an electric one.
		call("/WaterElectricOther/inputWaterElectriccost", "house_id=" + room + "&type=" + type + "&"
				+ (type == 0 ? "water" : "electric") + "_reading=" + value);
	}

	private static void renter(int room) throws Exception {
		// Encoded because the renter entry holds a comma and an @.
		call("/Renter/addRenterInfo", "house_id=" + room + "&renter_list=" + URLEncoder.encode("张三,13800000001@", "UTF-8"));
	}

	/** The 收租 tab of the main screen, once its 待收 list has the rows. */
	private static StickyListHeadersListView waitList(MainActivity main, int rows) throws InterruptedException {
		click(main, R.id.tab_collect_rent);
		StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.wait_rented_list_listView);
		// The list fills in the background, so this waits until the adapter exists and holds
		// exactly the given number of rows.
		waitFor(rows + " rows to collect", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	/** A 待收 row as its header, room and date read. */
	private static String waitRow(StickyListHeadersListView list, int position) {
		StickyListHeadersAdapter adapter = (StickyListHeadersAdapter) list.getAdapter();
		View row = adapter.getView(position, null, list);
		// Reads as header, room and date, for example "拖欠 101 拖欠3天".
		return ((TextView) adapter.getHeaderView(position, null, list)).getText() + " " + rowText(row);
	}

	private static String rowText(View row) {
		return ((TextView) row.findViewById(R.id.have_rented_list_num_tv)).getText() + " "
				+ ((TextView) row.findViewById(R.id.have_rented_list_date_tv)).getText();
	}

	/** Taps the 待收 row and opens the bill it leads to, once its total shows. */
	private static TotalCostActivity bill(MainActivity main, StickyListHeadersListView list, int position)
			throws InterruptedException {
		// Clicks go to the ListView that the sticky-header list wraps.
		list.getWrappedList().performItemClick(null, position, position);
		TotalCostActivity bill = follow(main, TotalCostActivity.class);
		waitFor("the bill", () -> !text(bill, R.id.total_all_money).isEmpty());
		return bill;
	}

	/** The 已收 list of the main screen's 收租 tab, once it has the rows. */
	private static ListView collectedList(MainActivity main, int rows) throws InterruptedException {
		ListView list = (ListView) main.findViewById(R.id.have_rented_list_listView);
		waitFor(rows + " collected rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	/** Hands the result of the screen back to the main screen's tab that started it. */
	private static void resultTo(MainActivity main, Activity screen) {
		// Uses the screen's own starting intent as the request key, so that intent must be the one
		// the main screen started. The idle afterwards lets the tab act on the result.
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** The day the given days and months from today, as the bills write it. */
	private static String monthDay(int days, int months) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		day.add(Calendar.MONTH, months);
		// Days are added before months, and Calendar months count from zero, hence the +1. For
		// example, monthDay(-40, 1) is one month after the day forty days ago, zero-padded as in
		// "03月05日".
		return String.format("%02d月%02d日", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void theCollectTabListsDueRoomsOverdueFirstAndTheCollectedOnes() throws Exception {
		letRoom("104", 10);
		letRoom("103", 1);
		letRoom("102", 0);
		letRoom("101", -3);
		// Room 105 is collected, so it moves to the 已收 list and leaves four due rows.
		collected(letRoom("105", 0), "");
		StickyListHeadersListView list = waitList(mainScreen("一号楼"), 4);
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DATE, 10);
		// Overdue rows come first under 拖欠. Rows under 将来 read 今天, 明天, and then a month and day
		// without zero padding, unlike monthDay.
		assertEquals("拖欠 101 拖欠3天", waitRow(list, 0));
		assertEquals("将来 102 今天", waitRow(list, 1));
		assertEquals("将来 103 明天", waitRow(list, 2));
		assertEquals("将来 104 " + (due.get(Calendar.MONTH) + 1) + "月" + due.get(Calendar.DAY_OF_MONTH) + "日", waitRow(list, 3));
		ListView have = collectedList((MainActivity) list.getContext(), 1);
		assertEquals("105 今天", rowText(have.getAdapter().getView(0, null, have)));

		// Offline, a bill that never loaded adds up just the fees typed in.
		offline();
		// Position 3 is room 104, whose bill has not loaded before going offline.
		list.getWrappedList().performItemClick(null, 3, 3);
		TotalCostActivity bill = follow((MainActivity) list.getContext(), TotalCostActivity.class);
		expectToast("请您连接到网络后再试");
		type(bill, R.id.total_other_money, "5");
		// Only the 5 typed in is added, and it shows as 5.0.
		assertEquals("5.0", text(bill, R.id.total_all_money));
	}

	@Test
	public void aListStillComingForTheLastBuildingIsDroppedOnASwitch() throws Exception {
		building("二号楼");
		letRoom("101", 0);
		MainActivity main = mainScreen("一号楼");
		// The tab click, going offline and the switch to 二号楼 all run while this thread holds the
		// Backend class monitor.
		synchronized (Backend.class) {
			click(main, R.id.tab_collect_rent);
			offline();
			((ListView) main.findViewById(R.id.building_list)).performItemClick(null, 1, 1);
			idle();
		}
		assertEquals("二号楼", text(main, R.id.tv_top_title));
		answeredSoFar(building);
		// The list asked for 一号楼 must not land on the 二号楼 screen, so the adapter stays unset.
		assertNull(((StickyListHeadersListView) main.findViewById(R.id.wait_rented_list_listView)).getAdapter());
	}

	@Test
	public void aMonthsRentIsCollectedOnceDueWithTheMonthsLeft() throws Exception {
		letRoom("102", 5);
		// Forty days overdue, so two months' rent are due, as the months-left dialog shows.
		int room = letRoom("101", -40);
		reading(room, 0, 100);
		reading(room, 0, 112);
		call("/WaterElectricOther/editOtherFeeDetail", "house_id=" + room + "&manage_cost=50&network_cost=30&tv_cost=");
		int user = buildingDetail(building).getInt("user_id");
		JSONObject template = call("/MessageTemplate/selectRentBillTemplate?user_id=" + user, null);
		String ids = "";
		// The first two template entries are switched on and the third off. That leaves the
		// network fee out of the bill: 1500 rent + 60 water + 50 management = 1610.0.
		for (int i = 0; i < 3; i++) {
			ids += template.getJSONArray("data").getJSONObject(i).getInt("id") + "," + (i == 2 ? 0 : 1) + "@";
		}
		call("/MessageTemplate/editRentBillTemplate", "user_id=" + user + "&content_string=" + ids);
		MainActivity main = mainScreen("一号楼");
		StickyListHeadersListView list = waitList(main, 2);

		TotalCostActivity bill = bill(main, list, 0);
		assertEquals("1500.0", text(bill, R.id.total_rent_money));
		assertEquals("60.0", text(bill, R.id.total_water_money));
		assertEquals("50.0", text(bill, R.id.total_manage_money));
		assertEquals("", text(bill, R.id.total_net_money));
		assertEquals("1610.0", text(bill, R.id.total_all_money));
		type(bill, R.id.total_other_money, "20");
		// The typed other fee of 20 lifts the total to 1630.0.
		assertEquals("1630.0", text(bill, R.id.total_all_money));
		click(bill, R.id.total_finish_bt);
		// The period runs from the due day forty days ago to one month after it.
		assertEquals("确认收取 " + monthDay(-40, 0) + " 至 " + monthDay(-40, 1) + " 房租？", dialogMessage());
		confirm();
		expectToast("完成收租成功");
		waitFor("the months left", () -> dialogMessage().equals("101还有1个月的房租没收!"));
		confirm();
		// The next month's bill has no water fee and a cleared other fee, so it totals 1500 + 50 =
		// 1550.0.
		waitFor("the next month", () -> text(bill, R.id.total_water_money).equals("0.0"));
		assertEquals("", text(bill, R.id.total_other_money));
		assertEquals("1550.0", text(bill, R.id.total_all_money));
		click(bill, R.id.total_finish_bt);
		confirm();
		expectToast("完成收租成功");
		waitFor("the bill to close", bill::isFinishing);
		// After the last due month is collected, the bill finishes with result code 21.
		assertEquals(21, shadowOf(bill).getResultCode());
		resultTo(main, bill);
		collectedList(main, 1);
		assertEquals("1", text(main, R.id.collect_rent_exclamatory));
		JSONArray history = call("/RentDetail/selectRentDetailHistoryList?house_id=" + room, null).getJSONArray("data");
		// History comes newest first, so index 1 is the first collection with its other fee of 20.
		assertEquals("1630.0", history.getJSONObject(1).getString("total_cost"));
		assertEquals("", history.getJSONObject(0).getString("other_cost"));
		assertEquals("1550.0", history.getJSONObject(0).getString("total_cost"));
		assertEquals("1", call("/House/selectHouseList?building_id=" + building, null).getJSONObject("data")
				.getJSONArray("house_list").getJSONObject(0).getString("is_rent"));

		TotalCostActivity notDue = bill(main, waitList(main, 1), 0);
		click(notDue, R.id.total_finish_bt);
		// Room 102 is due in five days, so collecting it is refused.
		assertEquals("未到收租时间！", dialogMessage());
	}

	@Test
	public void theBillGoesByTextToTheRoomsRenters() throws Exception {
		int room = letRoom("101", 0);
		int user = buildingDetail(building).getInt("user_id");
		call("/MessageTemplate/selectMessageTemplate?user_id=" + user, null);
		call("/MessageTemplate/addCustomContent", "user_id=" + user + "&content=" + URLEncoder.encode("请按时交租", "UTF-8"));
		MainActivity main = mainScreen("一号楼");
		TotalCostActivity bill = bill(main, waitList(main, 1), 0);
		click(bill, R.id.total_message_bt);
		// With no renters, the dialog offers to add some and leads to the renter editor for room
		// 101.
		waitFor("the renters dialog", () -> "请先去租客通添加租客信息".equals(dialogMessage()));
		confirm();
		assertEquals("101", follow(bill, EditRenterActivity.class).getIntent().getStringExtra("house_name"));

		renter(room);
		click(bill, R.id.total_message_bt);
		expectToast("请添加短信内容");
		Intent sms = shadowOf(bill).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000001", sms.getDataString());
		// The body is the greeting with the bill total of 1500.0, followed by the custom content
		// on a new line.
		assertEquals("尊敬的租户，你本月应缴房租总计1500.0元。\n请按时交租", sms.getStringExtra("sms_body"));
	}

	@Test
	public void aCollectedBillShowsWithItsRentReceivedText() throws Exception {
		int room = letRoom("101", 0);
		// Collected with an other fee of 20, so the collected bill totals 1500 + 20 = 1520.0.
		collected(room, "20");
		MainActivity main = mainScreen("一号楼");
		click(main, R.id.tab_collect_rent);
		click(main, R.id.collect_rent_have_rented);
		collectedList(main, 1).performItemClick(null, 0, 0);
		HaveTotalCostActivity bill = follow(main, HaveTotalCostActivity.class);
		waitFor("the collected bill", () -> text(bill, R.id.total_all_money).equals("1520.0"));
		assertEquals("1500.0", text(bill, R.id.total_rent_money));
		assertEquals("20.0", text(bill, R.id.total_other_money));
		click(bill, R.id.total_have_finished_message_bt);
		waitFor("the renters dialog", () -> "请先去租客通添加租客信息".equals(dialogMessage()));

		renter(room);
		click(bill, R.id.total_have_finished_message_bt);
		expectToast("请添加短信内容");
		Intent sms = shadowOf(bill).getNextStartedActivity();
		assertEquals("smsto:13800000001", sms.getDataString());
		assertEquals("本月的房租我已收到，多谢！", sms.getStringExtra("sms_body"));
	}

	@Test
	public void aRoomsBillHistoryListsItsCollectedBillsNewestFirst() throws Exception {
		Calendar december = Calendar.getInstance();
		december.set(december.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 10);
		// Makes the room due on last year's December 10th by using the whole days between then and
		// now, with milliseconds divided by 86400000 and rounded.
		int room = letRoom("101", (int) -Math.round((System.currentTimeMillis() - december.getTimeInMillis()) / 86400000.0));
		// The first collection carries an other fee of 20 (1520.0) and the second carries none
		// (1500.0).
		collected(room, "20");
		collected(room, "");
		// Made due today again so the room appears in the 待收 list and its bill can be opened.
		Lettings.dueIn(room, 0);
		MainActivity main = mainScreen("一号楼");
		TotalCostActivity bill = bill(main, waitList(main, 1), 0);
		click(bill, R.id.tv_title_right);
		HistoryBillsActivity history = follow(bill, HistoryBillsActivity.class);
		ListView list = (ListView) history.findViewById(R.id.history_bills_list);
		waitFor("two past bills", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("1500.0", ((TextView) newest.findViewById(R.id.history_bills_money_tv)).getText().toString());
		list.performItemClick(null, 1, 1);
		HistoryTotalCostActivity past = follow(history, HistoryTotalCostActivity.class);
		waitFor("the past bill", () -> text(past, R.id.total_all_money).equals("1520.0"));
		// The older bill covers 12月10日 to 01月10日 of last year's December.
		assertEquals(december.get(Calendar.YEAR) + "年12月 12月10日 01月10日", text(past, R.id.total_cost_main_year)
				+ text(past, R.id.total_cost_main_month) + "月 " + text(past, R.id.total_cost_last) + " " + text(past, R.id.total_cost_now));

		// A newly let room 102 has no collected bills, so the no-history view shows. The house id
		// is passed as a String.
		HistoryBillsActivity none = open(HistoryBillsActivity.class, new Intent().putExtra("house_id", "" + letRoom("102", 3))
				.putExtra("house_num", "102"));
		waitFor("no bills", () -> none.findViewById(R.id.history_bills_no_rent_history).getVisibility() == View.VISIBLE);
	}

	/** Opens the terms of the room from the room list, once they have loaded, and taps 退房. */
	private static Activity checkOut(MainActivity main, int position) throws InterruptedException {
		StickyListHeadersListView rooms = (StickyListHeadersListView) main.findViewById(R.id.rent_listView);
		// Waits for more rows than the position so the click lands on a loaded row.
		waitFor("the rooms", () -> rooms.getAdapter() != null && rooms.getAdapter().getCount() > position);
		rooms.getWrappedList().performItemClick(null, position, position);
		RentalHouseActivity terms = follow(main, RentalHouseActivity.class);
		waitFor("the terms", () -> !text(terms, R.id.house_info_rent).isEmpty());
		click(terms, R.id.btn_stop_rent);
		return terms;
	}

	@Test
	public void aCheckOutWithAPointForOtherCostClosesItsThreeScreensOnceAfterALeaveAndReturn() throws Exception {
		letRoom("101", 3);
		MainActivity main = mainScreen("一号楼");
		Activity terms = checkOut(main, 0);
		RentSettlementActivity form = follow(terms, RentSettlementActivity.class);
		waitFor("the check-out form", () -> !text(form, R.id.water_cost).isEmpty());
		// A lone point as the other fee must not stop the check-out.
		type(form, R.id.other_cost, ".");
		click(form, R.id.btn_stop);
		waitFor("the result", () -> shadowOf(form).peekNextStartedActivity() != null);
		StopRentalResultActivity result = follow(form, StopRentalResultActivity.class);
		leaveAndReturn(result);
		waitFor("the result to close", result::isFinishing);
		// Gives the form and terms screens time to finish after the result screen closes.
		Thread.sleep(500);
		assertTrue(form.isFinishing() && terms.isFinishing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void checkingOutMakesABillWhoseCollectionFreesTheRoom() throws Exception {
		int room = letRoom("101", 3);
		letRoom("102", 0);
		// Gives 101 a deposit of 500, which the check-out form refunds as -500.0.
		call("/House/editHouse", "building_id=" + building + "&house_id=" + room
				+ "&rent_cost=1500&deposit_cost=500&rent_date=5&house_type=1&end_date=");
		Lettings.dueIn(room, 3);
		reading(room, 0, 100);
		MainActivity main = mainScreen("一号楼");
		// Position 1 is room 102, which is due today. Its check-out is refused because a
		// collection is still open.
		Activity unhandled = checkOut(main, 1);
		assertEquals("该房间存在未处理的收租，请处理后再进行最后一次结算", dialogMessage());
		type(unhandled, R.id.house_info_rent, "");
		click(unhandled, R.id.btn_sava);
		expectToast("请输入租金");

		Activity terms = checkOut(main, 0);
		RentSettlementActivity form = follow(terms, RentSettlementActivity.class);
		waitFor("the check-out form", () -> text(form, R.id.deposit_cost).equals("-500.0"));
		click(form, R.id.water_mantissa_layout);
		((InputNumberView) form.findViewById(R.id.input_number_view_water)).setText("110");
		click(form, R.id.water_read_confirm);
		waitFor("the water cost", () -> text(form, R.id.water_cost).equals("50.0"));
		assertEquals("110", text(form, R.id.water_mantissa_text));
		type(form, R.id.other_cost, "-5");
		click(form, R.id.btn_stop);
		expectToast("其他费用不能小于0");
		type(form, R.id.other_cost, "30");
		// -500 deposit + 50 water + 30 other = -420.0; no rent is added.
		assertEquals("-420.0", text(form, R.id.total_cost));
		click(form, R.id.btn_stop);
		waitFor("the result", () -> shadowOf(form).peekNextStartedActivity() != null);
		StopRentalResultActivity result = follow(form, StopRentalResultActivity.class);
		assertEquals("101", text(result, R.id.room_name));
		click(result, R.id.btn_return);
		assertTrue(result.isFinishing() && form.isFinishing() && terms.isFinishing());

		StickyListHeadersListView list = waitList(main, 2);
		// The check-out bill is listed under 拖欠, with 拖欠 and no day count in its date column.
		assertEquals("拖欠 101 拖欠", waitRow(list, 0));
		TotalCostActivity bill = bill(main, list, 0);
		assertEquals("500.0", text(bill, R.id.total_deposit_money));
		assertEquals("-420.0", text(bill, R.id.total_all_money));
		click(bill, R.id.total_finish_bt);
		assertEquals("确认收取 101 退房费用？", dialogMessage());
		confirm();
		expectToast("退房成功");
		assertEquals(21, shadowOf(bill).getResultCode());
		resultTo(main, bill);
		waitList(main, 1);
		// Collecting the check-out bill frees the room, and its -420.0 total is kept in the
		// history.
		assertEquals("0", room(building, "101").getString("is_rent"));
		assertEquals("-420.0", call("/RentDetail/selectRentDetailHistoryList?house_id=" + room, null).getJSONArray("data")
				.getJSONObject(0).getString("total_cost"));
	}

	@Test
	public void checkingOutDirectlyEndsTheLettingWithNoBill() throws Exception {
		int room = letRoom("101", 3);
		reading(room, 0, 100);
		MainActivity main = mainScreen("一号楼");
		Activity terms = checkOut(main, 0);
		RentSettlementActivity form = follow(terms, RentSettlementActivity.class);
		// Checking out directly skips the bill. The room is freed, and its rent history and water
		// readings are removed.
		click(form, R.id.btn_clean_info);
		assertEquals("退房后信息不可以恢复", dialogMessage());
		confirm();
		expectToast("直接退房成功");
		assertTrue(form.isFinishing() && terms.isFinishing());
		assertEquals("0", room(building, "101").getString("is_rent"));
		assertEquals(2, call("/RentDetail/selectRentDetailHistoryList?house_id=" + room, null).getInt("retCode"));
		assertEquals(0, call("/WaterElectricOther/selectWaterElectricOtherHistoryList?house_id=" + room + "&type=0", null)
				.getJSONObject("data").getJSONArray("record_list").length());
	}

	/** The income screen of the building, as it is started with the building's name. */
	private TotalIncomeActivity income() throws InterruptedException {
		// The income screen reads the building from MainActivity's static current id; only the
		// name travels in the intent.
		MainActivity.building_id = building;
		TotalIncomeActivity income = open(TotalIncomeActivity.class, new Intent().putExtra("building_name", "一号楼"));
		waitFor("the income", () -> !text(income, R.id.total_income_money_tv).isEmpty());
		return income;
	}

	@Test
	public void theMonthsIncomeAddsUpTheBuildingsCollectedBills() throws Exception {
		int room = letRoom("101", 0);
		reading(room, 0, 100);
		reading(room, 0, 112);
		// A bill added directly for 101: 1500 rent + 60 water + 20 other + 50 management. Room 102
		// adds a plain 1500, and room 103 is never collected and adds nothing.
		call("/RentDetail/addRentDetail", "house_id=" + room
				+ "&rent_cost=1500&water_cost=60.0&electric_cost=0.0&other_cost=20&tv_cost=&manage_cost=50&network_cost=");
		collected(letRoom("102", 0), "");
		letRoom("103", 0);
		TotalIncomeActivity income = income();
		assertEquals("一号楼", text(income, R.id.tv_top_title));
		// 1630 + 1500 = 3130.0, with 3000.0 rent, 60.0 water, and 70.0 from the 20 other and 50
		// management fees.
		assertEquals("3130.0", text(income, R.id.total_income_money_tv));
		assertEquals("3000.0", text(income, R.id.total_income_rent_tv));
		assertEquals("60.0", text(income, R.id.total_income_water_tv));
		assertEquals("70.0", text(income, R.id.total_income_other_tv));
		assertEquals(View.GONE, income.findViewById(R.id.total_income_water_du_rl).getVisibility());
		click(income, R.id.total_income_water_money_rl);
		assertEquals(View.VISIBLE, income.findViewById(R.id.total_income_water_du_rl).getVisibility());
		// The water units row is hidden until its money row is tapped, and then shows the 12 units
		// used.
		assertEquals("12", text(income, R.id.total_income_water_du_tv));
	}

	@Test
	public void theTipsPageLoadsInTheWebView() throws Exception {
		click(income(), R.id.total_income_six);
		TipsWebViewActivity tips = follow(income(), TipsWebViewActivity.class);
		assertEquals("房东必学六招", text(tips, R.id.tv_top_title));
		// Fetches the page the web view loaded and checks that it is UTF-8 HTML carrying the tips
		// heading.
		String url = shadowOf((WebView) tips.findViewById(R.id.webview)).getLastLoadedUrl();
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals("text/html; charset=utf-8", page.getContentType());
		try (Scanner body = new Scanner(page.getInputStream(), "UTF-8")) {
			assertTrue(body.useDelimiter("\\A").next().contains("<h3>房东必学六招</h3>"));
		}
	}
}
