/*
 * Checks the address book tab and the renter screens against data set up on the backend before
 * each test: one building with rooms 301 and 302 let, and one renter in 301. A small content
 * provider registered under the contacts authority serves three fixed contacts for the import
 * flow. Helpers open a room from the tab's list, wait for lists to fill and read row text. Results
 * are checked both on screen and by reading renters straight from the backend.
 */
package com.ixvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.addressbook.EditRenterActivity;
import com.ixvitra.activity.addressbook.EditSingleRenterActivity;
import com.ixvitra.activity.addressbook.ImportPhoneInfoActivity;
import com.ixvitra.activity.addressbook.RenterInfoActivity;
import com.ixvitra.fragment.AddressBookFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.Backend;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The address book, J28-J31: rooms with their renters, a room's renters, adding, editing and deleting them. */
public class AddressBookTest extends ScreenTest {

	/** The phone's address book: name, number and sort key, sorted by sort key as the contacts provider does. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// MatrixCursor.addRow throws unless each row has as many values as the projection has
			// columns, so the caller must ask for exactly four columns in the order id, name,
			// number, sort key.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { 1, "Alice", "13000000001", "Alice" });
			// The +86 prefix lets the import test check that the number is shown and saved without
			// it.
			cursor.addRow(new Object[] { 2, "李四", "+8613900000002", "李四" });
			cursor.addRow(new Object[] { 3, "王五", "18900000003", "王五" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider ready to be queried.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Backend ids of the building and the two let rooms, set afresh before each test.
	 */
	private int building;
	private int room301;
	private int room302;

	@Before
	public void loggedInWithLetRooms() throws Exception {
		loggedIn("13812345678", "secret1");
		building = building("一号楼");
		// Room names are each ended by @.
		rooms(building, "301@302@");
		room301 = let(building, "301", "1500", 5);
		room302 = let(building, "302", "1200", 5);
		// The renter list is name,phone items each ended by @; it is URL-encoded because it goes
		// in the form body with a comma and Chinese text.
		call("/Renter/addRenterInfo?", "house_id=" + room301 + "&renter_list=" + URLEncoder.encode("张三,13800000000@", "UTF-8"));
	}

	private static JSONArray renters(int room) throws Exception {
		// Reads a room's renters straight from the backend, bypassing the screens.
		return call("/Renter/selectRenterPhoneDetail?house_id=" + room, null).getJSONObject("data").getJSONArray("renter_list");
	}

	/** The 租客通 tab of the main screen, once it lists both rooms. */
	private static StickyListHeadersListView addressBook(MainActivity main) throws InterruptedException {
		click(main, R.id.tab_address_book);
		StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.address_book_listview);
		// Waits until the adapter holds both rooms, since the list fills only after the reply.
		waitFor("the address book", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return list;
	}

	/** Taps the room's row in the address book and opens the screen it leads to. */
	private static <T extends Activity> T openRoom(int position, Class<T> screen) throws InterruptedException {
		MainActivity main = mainScreen("一号楼");
		// The sticky-header list wraps a plain ListView, and the click goes to that inner list;
		// the position doubles as the id.
		addressBook(main).getWrappedList().performItemClick(null, position, position);
		return follow(main, screen);
	}

	/** The renters screen's list, once it shows its one renter. */
	private static ListView renterList(RenterInfoActivity info) throws InterruptedException {
		ListView list = (ListView) info.findViewById(R.id.listView_renter_info);
		// One renter gives two child views in this list, so the wait is for 2, not 1.
		waitFor("the renters", () -> list.getAdapter() != null && list.getChildCount() == 2);
		return list;
	}

	/** Taps the edit button of the first renter and opens the screen it leads to. */
	private static EditSingleRenterActivity editFirstRenter(RenterInfoActivity info) throws InterruptedException {
		renterList(info).getChildAt(0).findViewById(R.id.click_to_edit_renter_btn).performClick();
		// The edit screen is asked for with a result; the test opens it itself from that intent.
		return open(EditSingleRenterActivity.class, shadowOf(info).getNextStartedActivityForResult().intent);
	}

	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void addressBookListsRoomsWithTheirFirstRenter() throws Exception {
		StickyListHeadersListView list = addressBook(mainScreen("一号楼"));
		// Rooms are grouped under floor headers, and 301 falls under the 3rd floor.
		assertEquals("3楼", ((TextView) list.getAdapter().getHeaderView(0, null, list)).getText());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("301", ((TextView) first.findViewById(R.id.item_house_num)).getText());
		assertEquals("张三", ((TextView) first.findViewById(R.id.address_book_item_renter_name)).getText());
		TextView none = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.address_book_item_renter_name);
		// A room without renters shows the 请录入 prompt in gray in place of a name.
		assertEquals("请录入", none.getText());
		assertEquals(list.getResources().getColor(R.color.gray), none.getCurrentTextColor());
	}

	@Test
	public void roomRentersCanBeDialledAndTexted() throws Exception {
		RenterInfoActivity info = openRoom(0, RenterInfoActivity.class);
		ListView list = renterList(info);
		assertEquals("301", text(info, R.id.tv_top_title));
		// The third field is the carrier text for the number.
		assertEquals("张三 13800000000 中国移动", row(list, 0, R.id.item_renter_name) + " " + row(list, 0, R.id.item_renter_phone)
				+ " " + row(list, 0, R.id.item_renter_phone_detail));

		list.getChildAt(0).findViewById(0).performClick(); // the dial button takes the row's position as its id
		Intent dial = shadowOf(info).getNextStartedActivity();
		// The dial button only opens the dialler with the number; the message button opens an SMS
		// compose to the same number.
		assertEquals(Intent.ACTION_DIAL + " tel:13800000000", dial.getAction() + " " + dial.getData());
		list.getChildAt(0).findViewById(R.id.renter_info_send_message).performClick();
		Intent sms = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:13800000000", sms.getAction() + " " + sms.getData());
	}

	@Test
	public void rentersAreTypedAndImportedFromThePhone() throws Exception {
		// Registered before the import screen queries the contacts authority, so it receives the
		// three fixed rows.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		EditRenterActivity edit = openRoom(1, EditRenterActivity.class);
		ListView rows = (ListView) edit.findViewById(R.id.add_renter_phone_listview);
		View save = edit.findViewById(R.id.edit_renter_btn_footer);
		// Save turns clickable once the row is filled, even with a phone of dashes; the digit
		// check comes only on submit.
		assertFalse(save.isClickable());
		((TextView) rows.getChildAt(0).findViewById(R.id.item_renter_name_edit)).setText("赵六");
		((TextView) rows.getChildAt(0).findViewById(R.id.item_renter_phone_edit)).setText("--");
		assertTrue(save.isClickable());
		click(edit, R.id.edit_renter_btn_footer);
		expectToast("请填写必要信息"); // a phone with no digits
		((TextView) rows.getChildAt(0).findViewById(R.id.item_renter_phone_edit)).setText("155-0000-0004");

		click(edit, R.id.add_renter_from_local);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		ImportPhoneInfoActivity contacts = open(ImportPhoneInfoActivity.class, pick);
		ListView people = (ListView) contacts.findViewById(R.id.add_renter_from_local_listview);
		waitFor("the contacts", () -> people.getAdapter() != null && people.getChildCount() == 3);
		// Section letters come from the names: Alice under A, and the two Chinese names under the
		// first letter of their pinyin.
		assertEquals("A L W", row(people, 0, R.id.alpha) + " " + row(people, 1, R.id.alpha) + " " + row(people, 2, R.id.alpha));
		assertEquals("13900000002", row(people, 1, R.id.item_renter_phone));

		View letters = contacts.findViewById(R.id.letter_listview); // "#", then A to Z: W is the 24th
		long now = SystemClock.uptimeMillis();
		// 23.5 / 27 of the height maps to 23.5, cut to row 23, "W"; aiming at the middle of the
		// row keeps rounding from reaching a neighbour.
		letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, letters.getHeight() * 23.5f / 27, 0));
		// The letter overlay is a TextView added straight to the window manager, so it is found
		// among the window's views and not in the layout.
		TextView overlay = (TextView) ((ShadowWindowManagerImpl) Shadow.extract(contacts.getSystemService(Context.WINDOW_SERVICE))).getViews().stream()
				.filter(v -> v instanceof TextView).findFirst().get();
		assertEquals("W " + View.VISIBLE, overlay.getText() + " " + overlay.getVisibility());

		// All three contacts are selected before confirming.
		people.performItemClick(people.getChildAt(0), 0, 0);
		people.performItemClick(people.getChildAt(1), 1, 1);
		people.performItemClick(people.getChildAt(2), 2, 2);
		click(contacts, R.id.tv_title_right);
		Parcel parcel = Parcel.obtain(); // the result crosses to the address book screen as a parcel
		shadowOf(contacts).getResultIntent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent.CREATOR.createFromParcel(parcel));
		// Lets the posted update of the rows run before they are read.
		idle();
		// Imported contacts are appended after the typed row, in list order.
		assertEquals("赵六 Alice 李四 王五", row(rows, 0, R.id.item_renter_name_edit) + " " + row(rows, 1, R.id.item_renter_name_edit)
				+ " " + row(rows, 2, R.id.item_renter_name_edit) + " " + row(rows, 3, R.id.item_renter_name_edit));
		((TextView) rows.getChildAt(1).findViewById(R.id.item_renter_phone_edit)).setText("");
		assertFalse(save.isClickable()); // the edited row lacks its phone
		((TextView) rows.getChildAt(0).findViewById(R.id.item_renter_phone_edit)).setText("155-0000-0004");
		assertTrue(save.isClickable());

		synchronized (Backend.class) {
			click(edit, R.id.edit_renter_btn_footer); // Alice, with no phone, is dropped from the list
			// One adapter row is not a renter, hence the minus one: three renters remain.
			assertEquals("赵六 李四 王五 3", row(rows, 0, R.id.item_renter_name_edit) + " " + row(rows, 1, R.id.item_renter_name_edit)
					+ " " + row(rows, 2, R.id.item_renter_name_edit) + " " + (rows.getAdapter().getCount() - 1));
		}
		expectToast("编辑成功！");
		follow(edit, RenterInfoActivity.class);
		assertTrue(edit.isFinishing());
		JSONArray added = renters(room302);
		String saved = "";
		for (int i = 0; i < added.length(); i++) {
			saved += added.getJSONObject(i).getString("name") + " " + added.getJSONObject(i).getString("phone") + " "
					+ added.getJSONObject(i).getString("mobile_address") + "|";
		}
		// Numbers are saved as digits only, with the dashes and the +86 prefix gone, each with the
		// carrier text the backend returns.
		assertEquals("赵六 15500000004 中国联通|李四 13900000002 中国移动|王五 18900000003 中国电信|", saved);
	}

	@Test
	public void anUnreadableReplyOrAReturnBeforeTheFirstReplyLeavesNoSpinnerOrCrash() throws Exception {
		MainActivity main = mainScreen("一号楼");
		StickyListHeadersListView list = addressBook(main);
		AddressBookFragment book = (AddressBookFragment) main.getFragmentManager().findFragmentById(R.id.realtabcontent);
		// The fragment's response handler is called directly with a reply that is not JSON.
		book.onResponse("<html>502 Bad Gateway</html>"); // an error page, also cached
		expectToast("对不起，服务器可能出错了");
		list.getWrappedList().performItemClick(null, 0, 0);
		Intent room = shadowOf(main).getNextStartedActivity();
		RenterInfoActivity info;
		synchronized (Backend.class) {
			info = open(RenterInfoActivity.class, room); // nothing cached: a spinner covers the first load
			// A pause and resume before the first reply arrives is the early return named by the
			// test.
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(info);
			InstrumentationRegistry.getInstrumentation().callActivityOnResume(info);
		}
		renterList(info);
		// Every shown dialog must be closed once the renters appear.
		waitFor("no spinner", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		info.onResponse("<html>502 Bad Gateway</html>");
		expectToast("对不起，服务器可能出错了");
		renterList(open(RenterInfoActivity.class, room)); // the cached error page, then the list
	}

	@Test
	public void aRenterIsEditedAndDeleted() throws Exception {
		RenterInfoActivity info = openRoom(0, RenterInfoActivity.class);
		EditSingleRenterActivity edit = editFirstRenter(info);
		assertEquals("张三 13800000000", text(edit, R.id.item_renter_name_edit) + " " + text(edit, R.id.item_renter_phone_edit));

		type(edit, R.id.item_renter_name_edit, "");
		click(edit, R.id.btn_save_single_renter);
		expectToast("请填写必要信息");
		type(edit, R.id.item_renter_name_edit, "张三丰");
		click(edit, R.id.btn_save_single_renter);
		expectToast("编辑成功！");
		// Result code 200 marks a saved edit, and 101 below marks leaving with nothing changed.
		assertEquals(200, shadowOf(edit).getResultCode());
		assertEquals("张三丰", renters(room301).getJSONObject(0).getString("name"));

		edit = editFirstRenter(info);
		click(edit, R.id.btn_save_single_renter);
		assertTrue(edit.isFinishing()); // unchanged: nothing is sent
		assertEquals(101, shadowOf(edit).getResultCode());
		edit = editFirstRenter(info);
		click(edit, R.id.btn_del_single_renter);
		expectToast("删除成功！");
		// Deleting the only renter leaves the room with none on the backend.
		assertEquals(0, renters(room301).length());
	}
}
