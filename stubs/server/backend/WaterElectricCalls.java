/*
 * Part of the backend replacement (see Backend): the /WaterElectricOther calls, on the table
 * "reading" (house_id, building_id, type 0 water or 1 electric, reading, create_time, state 0
 * while no collected bill has used it), and the other fees (manage_cost, network_cost, tv_cost,
 * -1 when not set) kept on the house row.
 */
package backend;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WaterElectricCalls {

	private static final String[] FEES = { "manage_cost", "network_cost", "tv_cost" };
	private static final String[] READING = { "water_reading", "electric_reading" };
	private static final String[] METER = { "water", "elec" };

	static JSONObject call(String method, Map<String, String> p) throws JSONException {
		switch (method) {
		case "selectWaterElectricMergeList": {
			List<JSONObject> houses = HouseCalls.housesOf(p.get("building_id"));
			String periodStart = periodStart(Backend.byId("building", p.get("building_id")));
			JSONArray list = new JSONArray();
			for (JSONObject house : houses) {
				int id = house.getInt("id");
				JSONObject row = new JSONObject().put("id", id).put("name", house.getString("name")).put("floor", house.getInt("floor"))
						.put("rent_state", HouseCalls.rentOf(id) == null ? 0 : 1);
				double total = 0;
				boolean anySet = false;
				for (String fee : FEES) {
					double cost = house.optDouble(fee, -1);
					row.put(fee, cost);
					if (cost != -1) {
						total += cost;
						anySet = true;
					}
				}
				row.put("total_other_fee", anySet ? total : -3);
				for (int type = 0; type < 2; type++) {
					List<JSONObject> readings = readings(id, type);
					row.put(METER[type] + "_if_init_reading", !readings.isEmpty());
					row.put(METER[type] + "_state", !readings.isEmpty()
							&& readings.get(0).getString("create_time").compareTo(periodStart) >= 0 ? "1" : "0");
				}
				list.put(row);
			}
			return Backend.ok(new JSONObject().put("has_house", !houses.isEmpty()).put("house_list", list));
		}
		case "selectWaterElectricOtherHistoryList":
			return history(Integer.parseInt(p.get("house_id")), Integer.parseInt(p.get("type")));
		case "inputWaterElectriccost": { // adds a reading
			JSONObject house = Backend.byId("house", p.get("house_id"));
			int type = Integer.parseInt(p.get("type"));
			long reading = (long) Double.parseDouble(p.get(READING[type]));
			if (house == null || reading < 0) {
				return Backend.code(1);
			}
			Backend.insert("reading", new JSONObject().put("house_id", house.getInt("id")).put("building_id", house.getInt("building_id"))
					.put("type", type).put("reading", reading).put("state", 0)
					.put("create_time", Backend.now()));
			return Backend.code(0);
		}
		case "editWaterElectricReading": {
			JSONObject record = Backend.byId("reading", p.get("record_id"));
			int type = Integer.parseInt(p.get("type"));
			if (record == null || record.getInt("type") != type) {
				return Backend.code(1);
			}
			record.put("reading", Long.parseLong(p.get(READING[type])));
			return Backend.code(0);
		}
		case "clearWaterElectricReading": {
			int houseId = Integer.parseInt(p.get("house_id"));
			int type = Integer.parseInt(p.get("type"));
			Backend.table("reading").removeIf(r -> r.optInt("house_id") == houseId && r.optInt("type") == type);
			return Backend.code(0);
		}
		case "editOtherFeeDetail": { // an empty fee is not set (-1)
			JSONObject house = Backend.byId("house", p.get("house_id"));
			if (house == null) {
				return Backend.code(1);
			}
			double[] costs = new double[FEES.length];
			for (int i = 0; i < FEES.length; i++) {
				String cost = p.get(FEES[i]);
				costs[i] = cost.isEmpty() ? -1 : Double.parseDouble(cost);
				if (costs[i] < 0 && !cost.isEmpty()) {
					return Backend.code(1);
				}
			}
			for (int i = 0; i < FEES.length; i++) {
				house.put(FEES[i], costs[i]);
			}
			return Backend.code(0);
		}
		default:
			return Backend.code(1);
		}
	}

	/** The readings of the house's meter of the type, newest first. */
	static List<JSONObject> readings(int houseId, int type) {
		List<JSONObject> readings = Backend.select("reading", r -> r.optInt("house_id") == houseId && r.optInt("type") == type);
		readings.sort((a, b) -> Integer.compare(b.optInt("id"), a.optInt("id")));
		return readings;
	}

	private static JSONObject history(int houseId, int type) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject reading : readings(houseId, type)) {
			list.put(new JSONObject().put("record_id", reading.getInt("id")).put("state", reading.getInt("state"))
					.put("create_time", reading.getString("create_time")).put(READING[type], String.valueOf(reading.getLong("reading"))));
		}
		return Backend.ok(new JSONObject().put("if_rent", HouseCalls.rentOf(houseId) != null).put("record_list", list));
	}

	/** The day the building's current reading period began: its last reading day (the 1st when none is set). */
	private static String periodStart(JSONObject building) {
		int readingDay = Math.max(1, building.optInt("reading_date"));
		Calendar day = Calendar.getInstance();
		if (day.get(Calendar.DAY_OF_MONTH) < Math.min(readingDay, day.getActualMaximum(Calendar.DAY_OF_MONTH))) {
			day.set(Calendar.DAY_OF_MONTH, 1);
			day.add(Calendar.MONTH, -1);
		}
		day.set(Calendar.DAY_OF_MONTH, Math.min(readingDay, day.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return HouseCalls.day(day.getTime());
	}
}
