/*
 * Part of the backend replacement (see Backend): the /User calls, on the table "user"
 * (phone, pwd, name, sex, email, img) and, for feedback, "feedback".
 */
package backend;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class UserCalls {

	static JSONObject call(String method, Map<String, String> p) throws JSONException {
		switch (method) {
		case "login": {
			JSONObject user = byPhone(p.get("phone"));
			return user == null || !user.optString("pwd").equals(p.get("pwd")) ? Backend.code(2) : Backend.ok(new JSONObject().put("id", user.getInt("id")));
		}
		case "selectPersonalInfo": {
			JSONObject user = Backend.byId("user", p.get("id"));
			if (user == null) {
				return Backend.code(2);
			}
			JSONObject info = new JSONObject(user.toString());
			info.remove("pwd");
			return Backend.ok(info);
		}
		case "register": {
			JSONObject user = new JSONObject().put("phone", "").put("pwd", "").put("name", "").put("sex", 0)
					.put("email", JSONObject.NULL).put("img", "");
			if (!p.containsKey("is_visitor")) {
				String phone = p.get("phone");
				if (phone.isEmpty() || p.get("pwd").isEmpty()) {
					return Backend.code(1);
				}
				if (byPhone(phone) != null) {
					return Backend.code(2);
				}
				user.put("phone", phone).put("pwd", p.get("pwd")).put("name", phone);
			}
			return Backend.ok(new JSONObject().put("id", Backend.insert("user", user).getInt("id")));
		}
		case "editUserInfo": {
			JSONObject user = p.containsKey("id") ? Backend.byId("user", p.get("id")) : byPhone(p.get("phone"));
			if (user == null) {
				return Backend.code(2);
			}
			for (String field : new String[] { "name", "email", "phone", "pwd" }) {
				if (p.containsKey(field)) {
					user.put(field, p.get(field));
				}
			}
			if (p.containsKey("sex")) {
				user.put("sex", Integer.parseInt(p.get("sex")));
			}
			return Backend.code(0);
		}
		case "editPassword": {
			JSONObject user = Backend.byId("user", p.get("id"));
			if (user == null || !user.optString("pwd").equals(p.get("pwd"))) {
				return Backend.code(2);
			}
			user.put("pwd", p.get("new_pwd"));
			return Backend.code(0);
		}
		case "addFeedback":
			if (p.get("content").isEmpty()) {
				return Backend.code(1);
			}
			Backend.insert("feedback", new JSONObject().put("user_id", p.get("user_id")).put("content", p.get("content"))
					.put("content_type", p.get("content_type")));
			return Backend.code(0);
		default:
			return Backend.code(1);
		}
	}

	/** The registered user with this phone; visitors have none. */
	private static JSONObject byPhone(String phone) {
		return Backend.first("user", u -> !u.optString("phone").isEmpty() && u.optString("phone").equals(phone));
	}
}
