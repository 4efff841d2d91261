package backend;

import java.util.Calendar;

import org.json.JSONException;

/** For the tests: moves a letting's next collection date, as the days passing would. */
public class Lettings {

	/** The next rent of the room's letting falls due in the given number of days (before today when negative). */
	public static void dueIn(int houseId, int days) throws JSONException {
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DATE, days);
		synchronized (Backend.class) {
			HouseCalls.rentOf(houseId).put("rent_date", due.get(Calendar.DAY_OF_MONTH));
			due.add(Calendar.MONTH, -1);
			HouseCalls.rentOf(houseId).put("last_rent_time", HouseCalls.day(due.getTime()));
		}
	}
}
