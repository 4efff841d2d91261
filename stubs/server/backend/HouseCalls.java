/*
 * Part of the backend replacement (see Backend): the /House calls and Rent/addRent, on the
 * tables "house" (building_id, name, floor, type, last_rent_cost) and "rent", the letting of a
 * house (house_id, building_id, rent_cost, deposit_cost, rent_date, end_date, start_date,
 * last_rent_time, see RentDetailCalls).
 * Rows under a letting carry its id as rent_id, so ending it removes them.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HouseCalls {

	static JSONObject call(String method, Map<String, String> p) throws JSONException {
		switch (method) {
		case "selectHouseList": {
			JSONArray list = new JSONArray();
			for (JSONObject house : housesOf(p.get("building_id"))) {
				list.put(new JSONObject(house.toString()).put("is_rent", isRent(rentOf(house.getInt("id")))));
			}
			return Backend.ok(new JSONObject().put("house_list", list));
		}
		case "addHouse": {
			JSONObject building = Backend.byId("building", p.get("building_id"));
			if (building == null) {
				return Backend.code(2);
			}
			String[] names = p.get("name_string").split("@");
			for (String name : names) {
				if (!name.matches("[1-9][0-9]{2,}") || Backend.first("house", h -> h.optInt("building_id") == building.optInt("id")
						&& h.optString("name").equals(name)) != null) {
					return Backend.code(1);
				}
			}
			for (String name : names) {
				Backend.insert("house", new JSONObject().put("building_id", building.getInt("id")).put("name", name)
						.put("floor", Integer.parseInt(name.substring(0, name.length() - 2)))
						.put("type", Integer.parseInt(p.get("type"))).put("last_rent_cost", -1));
			}
			return Backend.code(0);
		}
		case "deleteHouse": {
			JSONObject house = Backend.byId("house", p.get("id"));
			if (house == null || !String.valueOf(house.optInt("building_id")).equals(p.get("building_id"))) {
				return Backend.code(2);
			}
			Backend.table("house").remove(house);
			Backend.deleteAll("house_id", house.getInt("id"));
			return Backend.code(0);
		}
		case "selectHouseDetail": {
			JSONObject house = Backend.byId("house", p.get("house_id"));
			JSONObject rent = house == null ? null : rentOf(house.getInt("id"));
			if (rent == null) {
				return Backend.code(2);
			}
			return Backend.ok(new JSONObject().put("type", house.getInt("type")).put("rent_cost", rent.getDouble("rent_cost"))
					.put("deposit_cost", rent.getDouble("deposit_cost")).put("rent_date", rent.getInt("rent_date"))
					.put("end_date", rent.getString("end_date")).put("if_unhandled_rent", RentDetailCalls.unhandled(rent)));
		}
		case "editHouse": {
			JSONObject house = Backend.byId("house", p.get("house_id"));
			JSONObject rent = house == null ? null : rentOf(house.getInt("id"));
			if (rent == null) {
				return Backend.code(2);
			}
			double cost = Double.parseDouble(p.get("rent_cost"));
			int day = Integer.parseInt(p.get("rent_date"));
			String endDate = p.get("end_date");
			if (cost <= 0 || day < 1 || day > 31 || !endDate.isEmpty() && !endDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
				return Backend.code(1);
			}
			house.put("type", Integer.parseInt(p.get("house_type")));
			rent.put("rent_cost", cost).put("rent_date", day).put("end_date", endDate)
					.put("deposit_cost", p.get("deposit_cost").isEmpty() ? 0.0 : Double.parseDouble(p.get("deposit_cost")));
			return Backend.code(0);
		}
		case "addRent": { // lets a vacant house from today; 1 on bad input or a house already let
			JSONObject house = Backend.byId("house", p.get("house_id"));
			double cost = Double.parseDouble(p.get("rent_cost"));
			int day = Integer.parseInt(p.get("rent_date"));
			if (house == null || rentOf(house.getInt("id")) != null || cost <= 0 || day < 1 || day > 31) {
				return Backend.code(1);
			}
			house.put("type", Integer.parseInt(p.get("house_type")));
			Backend.insert("rent", new JSONObject().put("house_id", house.getInt("id")).put("building_id", house.getInt("building_id"))
					.put("rent_cost", cost).put("deposit_cost", 0.0).put("rent_date", day).put("end_date", p.get("end_date"))
					.put("start_date", day(new Date())));
			return Backend.code(0);
		}
		default:
			return Backend.code(1);
		}
	}

	/** The houses of the building, by the number in their name. */
	static List<JSONObject> housesOf(String buildingId) {
		List<JSONObject> houses = Backend.select("house", h -> String.valueOf(h.optInt("building_id")).equals(buildingId));
		houses.sort((a, b) -> Integer.compare(a.optInt("name"), b.optInt("name")));
		return houses;
	}

	/** The current letting of the house, or null when it is vacant. */
	static JSONObject rentOf(int houseId) {
		return Backend.first("rent", r -> r.optInt("house_id") == houseId);
	}

	/** "0" vacant, "1" let, "2" the contract ends within 30 days, "3" it has ended. */
	private static String isRent(JSONObject rent) {
		if (rent == null) {
			return "0";
		}
		String end = rent.optString("end_date");
		if (end.isEmpty()) {
			return "1";
		}
		Calendar soon = Calendar.getInstance();
		String today = day(soon.getTime());
		soon.add(Calendar.DATE, 30);
		return end.compareTo(today) < 0 ? "3" : end.compareTo(day(soon.getTime())) <= 0 ? "2" : "1";
	}

	static String day(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
