/*
 * Part of the backend replacement (see Backend): the /MessageTemplate calls. The table "message"
 * (user_id, show_content, content) holds a user's SMS template, whose first row is the switch for
 * the fee lines and the others the user's own lines; the table "bill_template" (user_id, name,
 * show_content) holds the user's switches for the tv, manage and network fees of a bill. Both
 * are made on a user's first use.
 */
package backend;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MessageTemplateCalls {

	static JSONObject call(String method, Map<String, String> p) throws JSONException {
		switch (method) {
		case "selectMessageTemplate":
			return Backend.ok(new JSONArray(messages(p.get("user_id"))));
		case "editMessageTemplate": { // "id,state@id,state@": the state of each of the user's rows
			List<JSONObject> rows = messages(p.get("user_id"));
			for (String pair : p.get("content_string").split("@")) {
				String[] idState = pair.split(",");
				JSONObject row = Backend.byId("message", idState[0]);
				if (!rows.contains(row)) {
					return Backend.code(1);
				}
				row.put("show_content", idState[1]);
			}
			return Backend.code(0);
		}
		case "addCustomContent": {
			List<JSONObject> rows = messages(p.get("user_id"));
			if (p.get("content").isEmpty()) {
				return Backend.code(1);
			}
			Backend.insert("message", new JSONObject().put("user_id", rows.get(0).getInt("user_id"))
					.put("show_content", "1").put("content", p.get("content")));
			return Backend.code(0);
		}
		case "editCustomContent": {
			JSONObject row = custom(p.get("message_id"));
			if (row == null || p.get("content").isEmpty()) {
				return Backend.code(1);
			}
			row.put("content", p.get("content"));
			return Backend.code(0);
		}
		case "deleteCustomContent": {
			JSONObject row = custom(p.get("message_id"));
			return Backend.code(row != null && Backend.table("message").remove(row) ? 0 : 1);
		}
		case "selectRentBillTemplate":
			return Backend.ok(new JSONArray(billTemplate(p.get("user_id"))));
		case "editRentBillTemplate": { // "id,state@" for tv, manage, network in turn; a state "null" is left
			List<JSONObject> rows = billTemplate(p.get("user_id"));
			String[] pairs = p.get("content_string").split("@");
			for (int i = 0; i < rows.size() && i < pairs.length; i++) {
				String state = pairs[i].substring(pairs[i].indexOf(',') + 1);
				if (state.equals("1") || state.equals("0")) {
					rows.get(i).put("show_content", state);
				}
			}
			return Backend.code(0);
		}
		default:
			return Backend.code(1);
		}
	}

	/** The user's SMS template rows in order, the fee switch first. */
	static List<JSONObject> messages(String userId) throws JSONException {
		int user = Integer.parseInt(userId);
		if (Backend.first("message", row -> row.optInt("user_id") == user) == null) {
			Backend.insert("message", new JSONObject().put("user_id", user).put("show_content", "1")
					.put("content", "列出水费、电费等各项费用"));
		}
		return Backend.select("message", row -> row.optInt("user_id") == user);
	}

	/** A user's own line, not the fee switch. */
	private static JSONObject custom(String id) throws JSONException {
		JSONObject row = Backend.byId("message", id);
		return row == null || messages(row.getString("user_id")).get(0) == row ? null : row;
	}

	/** The user's switches of the tv, manage and network fees, in that order; all on at first. */
	static List<JSONObject> billTemplate(String userId) throws JSONException {
		int user = Integer.parseInt(userId);
		if (Backend.first("bill_template", row -> row.optInt("user_id") == user) == null) {
			for (String name : new String[] { "tv_cost", "manage_cost", "network_cost" }) {
				Backend.insert("bill_template", new JSONObject().put("user_id", user).put("name", name).put("show_content", "1"));
			}
		}
		return Backend.select("bill_template", row -> row.optInt("user_id") == user);
	}
}
