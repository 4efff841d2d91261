/*
 * Part of the backend replacement (see Backend): the /RentDetail calls, on the table "rent_detail",
 * the bills of a house (house_id, building_id, letting: the id of its letting, rent_detail_type
 * "0" a month's rent or "1" a check-out bill, state 0 pending or 1 collected, the costs as text,
 * plus_one_month and plus_two_month, update_time, water_degree, electric_degree).
 * A month's bill is worked out from the letting until it is collected, and only then stored. The
 * letting's last_rent_time is the collection date before its next one: at first the rent day in
 * the month the letting began, so its first bill falls due the next month, as the app shows.
 */
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RentDetailCalls {

	private static final String[] COSTS = { "rent_cost", "water_cost", "electric_cost", "other_cost", "tv_cost",
			"manage_cost", "network_cost" };
	private static final String[] FEES = { "tv_cost", "manage_cost", "network_cost" };
	private static final String[] PRICE = { "water_price", "electric_price" };
	private static final String[] METER = { "water", "electric" };

	static JSONObject call(String method, Map<String, String> p) throws JSONException {
		switch (method) {
		case "selectRentDetailList": {
			List<JSONObject> houses = HouseCalls.housesOf(p.get("building_id"));
			JSONArray collected = new JSONArray();
			List<JSONObject> pending = new ArrayList<JSONObject>();
			for (JSONObject house : houses) {
				JSONObject rent = HouseCalls.rentOf(house.getInt("id"));
				if (rent == null) {
					continue;
				}
				JSONObject row = new JSONObject().put("id", house.getInt("id")).put("name", house.getString("name"));
				JSONObject checkOut = checkOutOf(rent);
				List<JSONObject> bills = Backend.select("rent_detail", b -> b.optInt("letting") == rent.optInt("id"));
				int distance = days(due(rent, 1));
				if (checkOut != null) {
					pending.add(row.put("distance_to_rent", -1).put("rent_detail_type", "1").put("rent_state", 1)
							.put("rent_detail_id", checkOut.getInt("id")));
				} else if (distance > 0 && !bills.isEmpty()) {
					JSONObject last = bills.get(bills.size() - 1);
					collected.put(row.put("update_time", last.getString("update_time")).put("rent_detail_id", last.getInt("id")));
				} else {
					pending.add(row.put("distance_to_rent", distance).put("rent_detail_type", "0").put("rent_state", distance > 0 ? 3 : 1)
							.put("last_rent_time", lastRentTime(rent)).put("rent_date", rent.getInt("rent_date")));
				}
			}
			pending.sort((a, b) -> Integer.compare(a.optInt("distance_to_rent"), b.optInt("distance_to_rent")));
			return Backend.ok(new JSONObject().put("has_house", !houses.isEmpty()).put("rent_list", collected)
					.put("no_rent_list", new JSONArray(pending)));
		}
		case "selectRentDetail": {
			JSONObject rent = HouseCalls.rentOf(Integer.parseInt(p.get("house_id")));
			return rent == null ? Backend.code(2) : Backend.ok(bill(rent));
		}
		case "addRentDetail": { // collects the letting's next month, once it is due
			JSONObject rent = HouseCalls.rentOf(Integer.parseInt(p.get("house_id")));
			if (rent == null || checkOutOf(rent) != null || days(due(rent, 1)) > 0) {
				return Backend.code(2);
			}
			store(rent, "0", 1, p, 0).put("plus_one_month", due(rent, 1)).put("plus_two_month", due(rent, 2));
			rent.put("last_rent_time", due(rent, 1));
			return Backend.code(0);
		}
		case "addCheckOutRentDetail": {
			JSONObject rent = HouseCalls.rentOf(Integer.parseInt(p.get("house_id")));
			if (rent == null || checkOutOf(rent) != null) {
				return Backend.code(2);
			}
			String last = lastRentTime(rent);
			String start = rent.getString("start_date");
			JSONObject bill = store(rent, "1", 0, p, amount(p.get("deposit_cost")));
			bill.put("deposit_cost", text(p.get("deposit_cost"))).put("plus_one_month", last.compareTo(start) > 0 ? last : start)
					.put("plus_two_month", HouseCalls.day(new Date()));
			double income = 0;
			for (JSONObject collected : Backend.select("rent_detail", b -> b.optInt("letting") == rent.optInt("id") && b.optInt("state") == 1)) {
				income += amount(collected.getString("total_cost"));
			}
			return Backend.ok(new JSONObject().put("start_date", start).put("total_income", String.valueOf(income)));
		}
		case "setCheckOutRentDetailState": { // collects the check-out bill, which ends the letting
			JSONObject bill = Backend.byId("rent_detail", p.get("rent_detail_id"));
			if (bill == null || !"1".equals(bill.optString("rent_detail_type")) || bill.getInt("state") != 0) {
				return Backend.code(2);
			}
			bill.put("state", 1).put("update_time", Backend.now());
			end(Backend.byId("rent", bill.getString("letting")), false);
			return Backend.code(0);
		}
		case "addFinalRentDetail": { // ends the letting of the house at once and clears what hangs on it
			JSONObject rent = HouseCalls.rentOf(Integer.parseInt(p.get("house_id")));
			if (rent == null) {
				return Backend.code(2);
			}
			end(rent, true);
			return Backend.code(0);
		}
		case "selectRentDetailHistoryDetail": {
			JSONObject bill = Backend.byId("rent_detail", p.get("rent_detail_id"));
			return bill == null ? Backend.code(2) : Backend.ok(new JSONObject(bill.toString()).put("rent_id", bill.getInt("letting")));
		}
		case "selectRentDetailHistoryList": { // the collected bills of the house, newest first
			int houseId = Integer.parseInt(p.get("house_id"));
			List<JSONObject> bills = Backend.select("rent_detail", b -> b.optInt("house_id") == houseId && b.optInt("state") == 1);
			JSONArray list = new JSONArray();
			for (int i = bills.size() - 1; i >= 0; i--) {
				list.put(new JSONObject(bills.get(i).toString()).put("rent_detail_id", bills.get(i).getInt("id")));
			}
			return list.length() == 0 ? Backend.code(2) : Backend.ok(list);
		}
		case "selectTotalIncome": { // the bills of the building collected this month
			String month = HouseCalls.day(new Date()).substring(0, 7);
			double[] sums = new double[COSTS.length];
			long[] degrees = new long[METER.length];
			for (JSONObject bill : Backend.select("rent_detail", b -> String.valueOf(b.optInt("building_id")).equals(p.get("building_id"))
					&& b.optInt("state") == 1 && b.optString("update_time").startsWith(month))) {
				for (int i = 0; i < COSTS.length; i++) {
					sums[i] += amount(bill.getString(COSTS[i]));
				}
				for (int i = 0; i < METER.length; i++) {
					degrees[i] += bill.getLong(METER[i] + "_degree");
				}
			}
			double other = sums[3] + sums[4] + sums[5] + sums[6];
			return Backend.ok(new JSONObject().put("total_income", sums[0] + sums[1] + sums[2] + other).put("total_rent_cost", sums[0])
					.put("total_water_cost", sums[1]).put("total_electric_cost", sums[2]).put("total_other_cost", other)
					.put("total_water_degree", degrees[0]).put("total_electric_degree", degrees[1]));
		}
		default:
			return Backend.code(1);
		}
	}

	/** The short page that requestWebView shows for the tag. */
	static String page(String tag) {
		String title = "1".equals(tag) ? "房东必学六招" : "收益月报详解";
		String body = "1".equals(tag)
				? "<ol><li>签约时收齐押金和首月租金</li><li>每月固定日期收租</li><li>按时抄水表、电表</li>"
						+ "<li>账单发短信给租客留底</li><li>合同到期前提前续约</li><li>退房时结清水电再退押金</li></ol>"
				: "<p>收益月报把本月已收的账单按租金、水费、电费和其他费用分项相加，总收入是各项之和；"
						+ "水费、电费可展开看本月用的度数。</p>";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
				+ "</h3>" + body + "</body></html>";
	}

	/** The letting has a bill that is due and not collected (it blocks check-out and rent changes). */
	static boolean unhandled(JSONObject rent) throws JSONException {
		return checkOutOf(rent) != null || days(due(rent, 1)) <= 0;
	}

	/** The letting's next month's bill, as selectRentDetail gives it. */
	private static JSONObject bill(JSONObject rent) throws JSONException {
		JSONObject house = Backend.byId("house", rent.getString("house_id"));
		JSONObject building = Backend.byId("building", house.getString("building_id"));
		String prices = house.getInt("type") == 0 ? "shop_" : "house_";
		int timesLeft = 0;
		while (days(due(rent, timesLeft + 2)) <= 0) {
			timesLeft++;
		}
		JSONObject bill = new JSONObject().put("rent_id", rent.getInt("id")).put("rent_cost", String.valueOf(rent.getDouble("rent_cost")))
				.put("deposit_cost", rent.getDouble("deposit_cost")).put("plus_one_month", due(rent, 1))
				.put("plus_two_month", due(rent, 2)).put("times_left", timesLeft);
		double total = rent.getDouble("rent_cost");
		for (int type = 0; type < METER.length; type++) {
			List<JSONObject> readings = WaterElectricCalls.readings(rent.getInt("house_id"), type);
			long latest = readings.isEmpty() ? 0 : readings.get(0).getLong("reading");
			double cost = used(readings) * building.optDouble(prices + PRICE[type], 0);
			total += cost;
			bill.put(METER[type] + "_cost", String.valueOf(cost)).put("last_" + METER[type] + "_reading", latest);
		}
		List<JSONObject> switches = MessageTemplateCalls.billTemplate(building.getString("user_id"));
		for (int i = 0; i < FEES.length; i++) {
			double fee = "1".equals(switches.get(i).optString("show_content")) ? house.optDouble(FEES[i], -1) : -1;
			bill.put(FEES[i], String.valueOf(fee < 0 ? -1.0 : fee));
		}
		return bill.put("total_cost", String.valueOf(total));
	}

	/** Units used since the reading the last bill ended on (the first reading when none did), newest first. */
	private static long used(List<JSONObject> readings) throws JSONException {
		if (readings.isEmpty()) {
			return 0;
		}
		JSONObject base = readings.get(readings.size() - 1);
		for (JSONObject reading : readings) {
			if (reading.getInt("state") == 1) {
				base = reading;
				break;
			}
		}
		return readings.get(0).getLong("reading") - base.getLong("reading");
	}

	/** Stores a bill of the letting from the posted costs, total less the deposit, and locks the readings it used. */
	private static JSONObject store(JSONObject rent, String type, int state, Map<String, String> p, double deposit)
			throws JSONException {
		int houseId = rent.getInt("house_id");
		JSONObject bill = new JSONObject().put("house_id", houseId).put("building_id", rent.getInt("building_id"))
				.put("letting", rent.getInt("id")).put("rent_detail_type", type).put("state", state).put("update_time", Backend.now());
		double total = -deposit;
		for (String cost : COSTS) {
			bill.put(cost, text(p.get(cost)));
			total += amount(p.get(cost));
		}
		for (int meter = 0; meter < METER.length; meter++) {
			List<JSONObject> readings = WaterElectricCalls.readings(houseId, meter);
			bill.put(METER[meter] + "_degree", used(readings));
			for (JSONObject reading : readings) {
				reading.put("state", 1);
			}
		}
		return Backend.insert("rent_detail", bill.put("total_cost", String.valueOf(total)));
	}

	/** Ends the letting: the room is free, its renters and pending bills go, and with clear its readings too. */
	private static void end(JSONObject rent, boolean clear) throws JSONException {
		int houseId = rent.getInt("house_id");
		Backend.byId("house", String.valueOf(houseId)).put("last_rent_cost", (int) rent.getDouble("rent_cost"));
		Backend.table("rent").remove(rent);
		Backend.deleteAll("rent_id", rent.getInt("id"));
		Backend.table("rent_detail").removeIf(b -> b.optInt("letting") == rent.optInt("id") && b.optInt("state") == 0);
		if (clear) {
			Backend.table("reading").removeIf(r -> r.optInt("house_id") == houseId);
		}
	}

	private static JSONObject checkOutOf(JSONObject rent) {
		return Backend.first("rent_detail", b -> b.optInt("letting") == rent.optInt("id") && b.optInt("state") == 0);
	}

	private static String lastRentTime(JSONObject rent) throws JSONException {
		if (!rent.has("last_rent_time")) {
			Calendar last = calendar(rent.getString("start_date"));
			last.set(Calendar.DAY_OF_MONTH, dayOf(last, rent));
			rent.put("last_rent_time", HouseCalls.day(last.getTime()));
		}
		return rent.getString("last_rent_time");
	}

	/** The collection date the given number of months after last_rent_time, on the rent day (or the month's last day). */
	private static String due(JSONObject rent, int months) throws JSONException {
		Calendar day = calendar(lastRentTime(rent));
		day.set(Calendar.DAY_OF_MONTH, 1);
		day.add(Calendar.MONTH, months);
		day.set(Calendar.DAY_OF_MONTH, dayOf(day, rent));
		return HouseCalls.day(day.getTime());
	}

	private static int dayOf(Calendar month, JSONObject rent) {
		return Math.min(rent.optInt("rent_date"), month.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/** Days from today to the date, negative when it has passed. */
	private static int days(String date) {
		return (int) Math.round((calendar(date).getTimeInMillis() - calendar(HouseCalls.day(new Date())).getTimeInMillis()) / 86400000.0);
	}

	private static Calendar calendar(String date) {
		Calendar day = Calendar.getInstance();
		try {
			day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
		return day;
	}

	/** A posted cost: "" (or ".") is none. */
	private static double amount(String cost) {
		return cost == null || cost.isEmpty() || cost.equals(".") ? 0 : Double.parseDouble(cost);
	}

	private static String text(String cost) {
		return cost == null || cost.isEmpty() || cost.equals(".") ? "" : String.valueOf(Double.parseDouble(cost));
	}
}
