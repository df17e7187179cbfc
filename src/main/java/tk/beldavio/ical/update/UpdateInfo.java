/*
 * Holds update data parsed from JSON: "app_version" and "download_url" are required, since getInt
 * and getString throw JSONException when a key is missing, and "forced_url" is optional.
 */
package tk.beldavio.ical.update;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.android.deprecatedutils.rest.JsonDeserializable;

public class UpdateInfo implements JsonDeserializable {

	private int appVersion;
	private String downloadUrl;
	private String forcedUrl;

	@Override
	public void fromJson(final JSONObject json) throws JSONException {
		this.appVersion = json.getInt("app_version");
		this.downloadUrl = json.getString("download_url");

		// Without the key, forcedUrl stays null.
		if (json.has("forced_url")) {
			this.forcedUrl = json.getString("forced_url");
		}
	}

	public String getDownloadUrl() {
		return this.downloadUrl;
	}

	public String getForcedUrl() {
		return this.forcedUrl;
	}

	/**
	 * A null or empty forced URL both count as absent.
	 */
	public boolean hasForcedUrl() {
		return !TextUtils.isEmpty(this.forcedUrl);
	}

	public int getAppVersion() {
		return this.appVersion;
	}
}
