/*
 * Drives the SMS template and bill template screens of a logged-in landlord through Robolectric,
 * checking both what the screens show and what the backend replacement stores. Each test starts
 * from the main screen opened in the @Before method, reaches a screen with click and follow, then
 * types, clicks and waits for toasts. The saved helper reads the stored rows back from the
 * backend, so the asserts see the server's state and not only the screen's. Blocks that hold the
 * lock on Backend.class open a screen and hand it a Volley error in one step.
 */
package com.ixvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.collectrent.BillsTemplateActivity;
import com.ixvitra.activity.collectrent.MessageCustomActivity;
import com.ixvitra.activity.collectrent.MessageTemplateActivity;
import com.ixvitra.activity.user.SettingActivity;
import com.ixvitra.model.User;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** The SMS template and the bill template, J32-J33. */
public class TemplatesTest extends ScreenTest {

	/**
	 * Opened fresh for each test; every screen here is started from it, directly or through the
	 * settings screen.
	 */
	private MainActivity main;

	@Before
	public void mainScreenOfALandlord() throws Exception {
		// The user and the building must exist before mainScreen, which waits until the title
		// shows that building's name.
		loggedIn("13812345678", "secret1");
		building("一号楼");
		main = mainScreen("一号楼");
	}

	/**
	 * The template name completes the path, so "MessageTemplate" asks
	 * /MessageTemplate/selectMessageTemplate and "RentBillTemplate" asks
	 * /MessageTemplate/selectRentBillTemplate, each for the logged-in user's id.
	 */
	private static JSONArray saved(String template) throws Exception {
		return call("/MessageTemplate/select" + template + "?user_id=" + new User(RuntimeEnvironment.getApplication()).getId(), null)
				.getJSONArray("data");
	}

	private static ListView lines(MessageTemplateActivity screen) {
		return (ListView) screen.findViewById(R.id.message_template_list);
	}

	/** The text of the template's row, as the list binds it. */
	private static TextView line(MessageTemplateActivity screen, int position) {
		// Asks the adapter for a fresh row view instead of reading the list's children, so the
		// text can be read even before the list has laid out its rows.
		return (TextView) lines(screen).getAdapter().getView(position, null, lines(screen)).findViewById(R.id.list_item_message_template_tv);
	}

	/** Hands the line screen's result back to the template screen. */
	private static void backTo(MessageTemplateActivity template, MessageCustomActivity line) {
		// Delivers the line screen's result code and data to the template screen's result
		// handling, with the line screen's own intent as the request, as a finished child screen
		// would.
		shadowOf(template).receiveResult(line.getIntent(), shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
	}

	@Test
	public void smsTemplateLinesAreAddedEditedSwitchedAndDeleted() throws Exception {
		click(main, R.id.message_template);
		MessageTemplateActivity template;
		// A network failure of the first load, which Volley hands to the screen, closes its spinner.
		synchronized (Backend.class) {
			template = follow(main, MessageTemplateActivity.class);
			// The error is handed in while the lock is held, so the spinner is checked right after
			// the failure.
			template.onErrorResponse(new NoConnectionError());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		expectToast("对不起，网络可能出错了，请稍后再试");
		// Two rows is the starting count; each line added below raises it by one, to 3 and then 4.
		waitFor("the fee switch", () -> lines(template).getAdapter() != null && lines(template).getAdapter().getCount() == 2);
		assertEquals("列出水费、电费等各项费用", line(template, 0).getText().toString());

		// The footer adds a line; an empty one is refused.
		template.findViewById(R.id.message_template_custom_message).performClick();
		MessageCustomActivity add = follow(template, MessageCustomActivity.class);
		click(add, R.id.message_custom_save_btn);
		expectToast("自定义内容不能为空");
		type(add, R.id.message_custom_content, "请按时交租，谢谢合作！");
		click(add, R.id.message_custom_save_btn);
		expectToast("保存成功");
		// Result code 2 is what the template screen is given back after a save or a delete.
		assertEquals(2, shadowOf(add).getResultCode());
		backTo(template, add);
		waitFor("the added line", () -> lines(template).getAdapter().getCount() == 3);
		assertEquals("请按时交租，谢谢合作！", line(template, 1).getText().toString());

		// A line is edited from its row.
		lines(template).performItemClick(null, 1, 1);
		MessageCustomActivity edit = follow(template, MessageCustomActivity.class);
		assertEquals("修改", text(edit, R.id.message_custom_save_btn));
		type(edit, R.id.message_custom_content, "房租请于每月五日前交到一楼管理处");
		click(edit, R.id.message_custom_save_btn);
		expectToast("修改成功");
		backTo(template, edit);
		waitFor("the edited line", () -> line(template, 1).getText().toString().equals("房租请于每月五日前交到一楼管理处"));

		// A second line is deleted from its edit screen.
		call("/MessageTemplate/addCustomContent", "user_id=" + new User(main).getId() + "&content=zzz");
		// The line is added straight on the backend, then a bare result code 2 with no data is
		// enough for the template screen to reload its list.
		shadowOf(template).receiveResult(add.getIntent(), 2, null);
		waitFor("the second line", () -> lines(template).getAdapter().getCount() == 4);
		lines(template).performItemClick(null, 2, 2);
		MessageCustomActivity delete = follow(template, MessageCustomActivity.class);
		// A failure closes this spinner too; the delete itself still goes through here.
		delete.findViewById(R.id.tv_title_right).performClick();
		// The error arrives after the delete has been sent, so the spinner closes while the
		// delete's success toast still follows.
		delete.onErrorResponse(new NoConnectionError());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		expectToast("删除成功");
		backTo(template, delete);
		// Counted right after the result is handed back, with no wait for a reload.
		assertEquals(3, lines(template).getAdapter().getCount());

		// The fee switch is turned off; the preview shows the lines that are on.
		idle();
		// Row 0 is the fee switch; the preview that follows then holds only the total line and the
		// edited line.
		lines(template).getChildAt(0).findViewById(R.id.list_item_message_template_check).performClick();
		click(template, R.id.message_template_see_btn);
		assertEquals("尊敬的租户，你本月应缴房租总计1200.0元。\n房租请于每月五日前交到一楼管理处", dialogMessage());

		// Saving closes the screen once the server has the switches.
		template.findViewById(R.id.message_template_save_btn).performClick();
		// The screen stays open until the server's reply, whose toast comes before it finishes.
		assertFalse(template.isFinishing());
		expectToast("保存成功");
		assertTrue(template.isFinishing());
		assertEquals("0", saved("MessageTemplate").getJSONObject(0).getString("show_content"));
		// Two rows remain after the delete: the switch, stored as "0", and the remaining line,
		// stored as "1".
		assertEquals(2, saved("MessageTemplate").length());
		assertEquals("1", saved("MessageTemplate").getJSONObject(1).getString("show_content"));
	}

	@Test
	public void billTemplateLoadsItsSwitchesAsSavedAndSavesThem() throws Exception {
		click(main, R.id.setting);
		SettingActivity setting = follow(main, SettingActivity.class);
		click(setting, R.id.setting_template);
		BillsTemplateActivity first = follow(setting, BillsTemplateActivity.class);
		// The gas switch turning on shows that the saved switches have been loaded into the
		// screen.
		waitFor("the saved switches", () -> ((CheckBox) first.findViewById(R.id.bills_template_gas_cb)).isChecked());
		((CheckBox) first.findViewById(R.id.bills_template_manage_cb)).setChecked(false);
		click(first, R.id.bills_template_save_btn);
		expectToast("保存成功");
		assertTrue(first.isFinishing());
		// The manage switch is the second saved row, so unticking it stores "0" there.
		assertEquals("0", saved("RentBillTemplate").getJSONObject(1).getString("show_content"));

		click(setting, R.id.setting_template);
		BillsTemplateActivity again = follow(setting, BillsTemplateActivity.class);
		// The cached first reply shows at once; the server's reply then replaces it.
		waitFor("the saved switches", () -> !((CheckBox) again.findViewById(R.id.bills_template_manage_cb)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.bills_template_gas_cb)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.bills_template_net_cb)).isChecked());
		((CheckBox) again.findViewById(R.id.bills_template_net_cb)).setChecked(false);
		click(again, R.id.bills_template_save_btn);
		expectToast("保存成功");
		JSONArray saved = saved("RentBillTemplate");
		// The first three rows joined: the first stays on, while the manage and network switches,
		// both turned off, are stored as "0".
		assertEquals("1,0,0", saved.getJSONObject(0).getString("show_content") + "," + saved.getJSONObject(1).getString("show_content")
				+ "," + saved.getJSONObject(2).getString("show_content"));
	}
}
