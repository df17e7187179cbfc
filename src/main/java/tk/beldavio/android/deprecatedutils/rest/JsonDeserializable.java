/*
 * Entities implement this to fill their own fields from a parsed JSON object.
 */
package tk.beldavio.android.deprecatedutils.rest;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonDeserializable {

	void fromJson(JSONObject json) throws JSONException;
}
