/*
 * Part of the backend replacement (see Backend): the /Renter calls, on the table "renter"
 * (rent_id, house_id, name, phone), the renters of a house's current letting, so ending the
 * letting or deleting the house removes them.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RenterCalls {

	static JSONObject call(String method, Map<String, String> p) throws JSONException {
		switch (method) {
		case "selectRenterPhoneList": { // the let houses of the user's building, by floor, with their renters' names
			List<JSONObject> houses = BuildingCalls.owned(p.get("building_id"), p.get("user_id")) == null
					? new ArrayList<JSONObject>() : HouseCalls.housesOf(p.get("building_id"));
			JSONArray list = new JSONArray();
			for (JSONObject house : houses) {
				JSONObject rent = HouseCalls.rentOf(house.getInt("id"));
				if (rent != null) {
					JSONArray users = new JSONArray();
					for (JSONObject renter : rentersOf(rent.optInt("id"))) {
						users.put(new JSONObject().put("name", renter.getString("name")));
					}
					list.put(new JSONObject().put("id", house.getInt("id")).put("name", house.getString("name"))
							.put("floor", house.getInt("floor")).put("rent_id", rent.getInt("id")).put("user_list", users));
				}
			}
			return Backend.ok(new JSONObject().put("has_house", !houses.isEmpty()).put("house_list", list));
		}
		case "selectRenterPhoneDetail": {
			JSONObject rent = HouseCalls.rentOf(Integer.parseInt(p.get("house_id")));
			JSONArray list = new JSONArray();
			for (JSONObject renter : rent == null ? new ArrayList<JSONObject>() : rentersOf(rent.optInt("id"))) {
				list.put(new JSONObject().put("renter_id", renter.getInt("id")).put("name", renter.getString("name"))
						.put("phone", renter.getString("phone")).put("mobile_address", carrier(renter.getString("phone"))));
			}
			return Backend.ok(new JSONObject().put("rent_id", rent == null ? "" : rent.getInt("id")).put("renter_list", list));
		}
		case "selectCheckOutRenter": { // the renters of the letting that the check-out bill belongs to
			JSONObject bill = Backend.byId("rent_detail", p.get("rent_detail_id"));
			JSONArray list = new JSONArray();
			for (JSONObject renter : bill == null ? new ArrayList<JSONObject>() : rentersOf(bill.getInt("letting"))) {
				list.put(new JSONObject().put("name", renter.getString("name")).put("phone", renter.getString("phone")));
			}
			return Backend.ok(new JSONObject().put("renter_list", list));
		}
		case "addRenterInfo": { // "name,phone@name,phone@": adds each to the house's letting
			JSONObject rent = HouseCalls.rentOf(Integer.parseInt(p.get("house_id")));
			List<String[]> renters = new ArrayList<String[]>();
			for (String pair : p.get("renter_list").split("@")) {
				if (!pair.isEmpty()) {
					renters.add(renter(pair));
				}
			}
			if (rent == null || renters.isEmpty() || renters.contains(null)) {
				return Backend.code(1);
			}
			for (String[] renter : renters) {
				Backend.insert("renter", new JSONObject().put("rent_id", rent.getInt("id")).put("house_id", rent.getInt("house_id"))
						.put("name", renter[0]).put("phone", renter[1]));
			}
			return Backend.code(0);
		}
		case "editSingleRenterInfo": {
			JSONObject renter = Backend.byId("renter", p.get("renter_id"));
			String[] info = renter(p.get("renter_info"));
			if (renter == null || info == null) {
				return Backend.code(1);
			}
			renter.put("name", info[0]).put("phone", info[1]);
			return Backend.code(0);
		}
		case "deleteSingleRenterInfo": {
			JSONObject renter = Backend.byId("renter", p.get("renter_id"));
			return Backend.code(renter != null && Backend.table("renter").remove(renter) ? 0 : 2);
		}
		default:
			return Backend.code(1);
		}
	}

	/** The renters of the letting, which may have ended. */
	static List<JSONObject> rentersOf(int rentId) {
		return Backend.select("renter", r -> r.optInt("rent_id") == rentId);
	}

	/** "name,phone", split at the last comma, the phone kept to its digits; null when either is empty. */
	private static String[] renter(String pair) {
		int comma = pair.lastIndexOf(',');
		String name = comma < 0 ? "" : pair.substring(0, comma).trim();
		String phone = comma < 0 ? "" : pair.substring(comma + 1).replaceAll("[^0-9]", "");
		return name.isEmpty() || phone.isEmpty() ? null : new String[] { name, phone };
	}

	/** The mobile carrier of the number, by its first three digits; "" when unknown. */
	private static String carrier(String phone) {
		String prefix = phone.length() < 11 ? "" : phone.substring(0, 3);
		if (prefix.matches("13[4-9]|147|15[012789]|178|18[2378]|198")) {
			return "中国移动";
		}
		if (prefix.matches("13[0-2]|145|15[56]|166|17[56]|18[56]")) {
			return "中国联通";
		}
		return prefix.matches("133|149|153|17[37]|18[019]|199") ? "中国电信" : "";
	}
}
