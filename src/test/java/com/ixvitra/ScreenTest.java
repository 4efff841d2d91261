package com.ixvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.ixvitra.activity.MainActivity;
import com.ixvitra.model.User;
import com.ixvitra.sqlite.HomeCityDBManager;
import com.ixvitra.utils.AppManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * Base of the screen tests: runs the app's screens in Robolectric against the backend
 * replacement, which each test starts empty. Every Robolectric test extends it, since the app
 * reads base.url once, when it first loads AppConfig.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

	@Before
	public void startBackend() throws Exception {
		Backend.start();
		Backend.reset();
		AppManager.getAppManager().finishAllActivity();
		HomeCityDBManager.getInstance(RuntimeEnvironment.getApplication()).clearDB();
	}

	/** Calls the backend as the app does: GET when form is null, else a form POST. */
	protected static JSONObject call(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(Backend.start() + path).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(body);
		}
		return new JSONObject(body.toString("UTF-8"));
	}

	/** Registers a user on the backend and logs the app in as that user. */
	protected static void loggedIn(String phone, String pwd) throws Exception {
		int id = call("/User/register", "phone=" + phone + "&pwd=" + pwd).getJSONObject("data").getInt("id");
		User user = new User(RuntimeEnvironment.getApplication());
		user.setId(id);
		user.setPhone(phone);
		user.setName(phone);
		user.setIfLogin(true);
	}

	/** Adds a building of the logged-in user on the backend; returns its id. */
	protected static int building(String name) throws Exception {
		return call("/Building/addBuilding", "user_id=" + new User(RuntimeEnvironment.getApplication()).getId() + "&name="
				+ URLEncoder.encode(name, "UTF-8")).getJSONObject("data").getInt("id");
	}

	/** The building as the backend holds it. */
	protected static JSONObject buildingDetail(int id) throws Exception {
		return call("/Building/selectBuildingDetail?id=" + id, null).getJSONArray("data").getJSONObject(0);
	}

	/** Adds rooms, named as in "301@302@", to the building on the backend. */
	protected static void rooms(int building, String names) throws Exception {
		call("/House/addHouse?", "building_id=" + building + "&type=-1&name_string=" + URLEncoder.encode(names, "UTF-8"));
	}

	/** The room of the building as the backend lists it. */
	protected static JSONObject room(int building, String name) throws Exception {
		JSONArray list = call("/House/selectHouseList?building_id=" + building, null).getJSONObject("data").getJSONArray("house_list");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("name").equals(name)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/** Lets the room on the backend at the monthly rent, due on the day; returns the room's id. */
	protected static int let(int building, String name, String rent, int day) throws Exception {
		int id = room(building, name).getInt("id");
		call("/Rent/addRent", "house_id=" + id + "&rent_cost=" + rent + "&house_type=1&rent_date=" + day + "&end_date=");
		return id;
	}

	/** Collects the room's due rent on the backend, with the other cost. */
	protected static void collected(int room, String other) throws Exception {
		call("/RentDetail/addRentDetail", "house_id=" + room + "&rent_cost=1500&water_cost=0&electric_cost=0&other_cost=" + other
				+ "&tv_cost=&manage_cost=&network_cost=");
	}

	/** Opens the main screen and waits until its title shows the first building. */
	protected static MainActivity mainScreen(String firstBuilding) throws InterruptedException {
		MainActivity main = open(MainActivity.class, null);
		waitFor("the main screen to show " + firstBuilding, () -> text(main, R.id.tv_top_title).equals(firstBuilding));
		return main;
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that the given one started last, checking that it is the expected one. */
	protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return open(screen, next);
	}

	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Presses the positive button of the dialog on screen. */
	protected static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The message of the dialog on screen. */
	protected static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as replies from the backend come in. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("waited in vain for " + what);
	}

	/**
	 * Waits until the server has answered the requests sent so far and a reply has reached the
	 * main looper, then runs it. The server answers in turn, so one more call marks the point.
	 */
	protected static void answeredSoFar(int building) throws Exception {
		call("/Building/selectBuildingDetail?id=" + building, null);
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(25);
		}
		idle();
	}

	/** Leaves the screen for another app and comes back to it. */
	protected static void leaveAndReturn(Activity screen) {
		Instrumentation app = InstrumentationRegistry.getInstrumentation();
		app.callActivityOnPause(screen);
		app.callActivityOnStop(screen);
		app.callActivityOnStart(screen);
		app.callActivityOnResume(screen);
	}

	/** Takes the phone off the network. */
	protected static void offline() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	/** Waits for the toast, then forgets the toasts shown so far. */
	protected static void expectToast(String text) throws InterruptedException {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** The verification code in the last SMS the phone sent to the number, as the user reads it. */
	protected static String smsCode(String phone) throws InterruptedException {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor("an SMS", () -> sms.getLastSentTextMessageParams() != null);
		assertEquals(phone, sms.getLastSentTextMessageParams().getDestinationAddress());
		String code = sms.getLastSentTextMessageParams().getText().replaceAll("\\D", "");
		sms.clearLastSentTextMessageParams();
		return code;
	}
}
