/*
 * Part of the backend replacement (see Backend): the /Building calls, on the table "building"
 * (user_id, name, floor_number, area, address, reading_date, the four prices, cost_if_zero,
 * one_more_degree).
 */
package backend;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BuildingCalls {

	private static final String[] TEXTS = { "name", "floor_number", "area", "address" };
	private static final String[] PRICES = { "house_water_price", "house_electric_price", "shop_water_price",
			"shop_electric_price" };

	static JSONObject call(String method, Map<String, String> p) throws JSONException {
		switch (method) {
		case "selectBuildingList": {
			List<JSONObject> buildings = Backend.select("building", b -> String.valueOf(b.optInt("user_id")).equals(p.get("user_id")));
			if (buildings.isEmpty()) {
				return Backend.code(2);
			}
			JSONArray list = new JSONArray();
			for (JSONObject building : buildings) {
				list.put(new JSONObject().put("id", building.getInt("id")).put("name", building.getString("name")));
			}
			return Backend.ok(new JSONObject().put("building_list", list));
		}
		case "addBuilding": {
			if (p.get("name").isEmpty()) {
				return Backend.code(1);
			}
			JSONObject building = new JSONObject().put("user_id", Integer.parseInt(p.get("user_id"))).put("name", p.get("name"))
					.put("floor_number", "").put("area", "").put("address", "").put("reading_date", 0)
					.put("cost_if_zero", 0.0).put("one_more_degree", 0);
			for (String price : PRICES) {
				building.put(price, 0.0);
			}
			return Backend.ok(new JSONObject().put("id", Backend.insert("building", building).getInt("id")));
		}
		case "selectBuildingDetail": {
			JSONObject building = Backend.byId("building", p.get("id"));
			return building == null ? Backend.code(2) : Backend.ok(new JSONArray().put(building));
		}
		case "editBuilding": {
			JSONObject building = owned(p.get("id"), p.get("user_id"));
			if (building == null) {
				return Backend.code(2);
			}
			for (String text : TEXTS) {
				if (p.containsKey(text)) {
					building.put(text, p.get(text));
				}
			}
			for (String price : PRICES) {
				if (p.containsKey(price)) {
					building.put(price, Double.parseDouble(p.get(price)));
				}
			}
			for (String number : new String[] { "reading_date", "one_more_degree" }) {
				if (p.containsKey(number)) {
					building.put(number, Integer.parseInt(p.get(number)));
				}
			}
			return Backend.code(0);
		}
		case "deleteBuilding": {
			JSONObject building = owned(p.get("id"), p.get("user_id"));
			if (building == null) {
				return Backend.code(2);
			}
			Backend.table("building").remove(building);
			for (JSONObject house : Backend.select("house", h -> h.optInt("building_id") == building.optInt("id"))) {
				Backend.deleteAll("house_id", house.getInt("id"));
			}
			Backend.deleteAll("building_id", building.getInt("id"));
			return Backend.code(0);
		}
		default:
			return Backend.code(1);
		}
	}

	/** The building given by id, if it belongs to user_id. */
	static JSONObject owned(String id, String userId) {
		JSONObject building = Backend.byId("building", id);
		return building != null && String.valueOf(building.optInt("user_id")).equals(userId) ? building : null;
	}
}
