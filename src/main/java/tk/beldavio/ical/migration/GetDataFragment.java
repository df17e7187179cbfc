/*
 * Lets the user fetch migration data from the other app and shows how many entries each section
 * holds. The import button starts that app's settings activity for a result. The reply is
 * decrypted, parsed to JSON, summarised in the overview text and handed to the container to keep.
 */
package tk.beldavio.ical.migration;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.crypto.CipherStreams;
import tk.beldavio.icalimportexport.R;

public class GetDataFragment extends MigrationFragment {
	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.fragments.migration.GetDataFragment");
	private           TextView  overviewText;

	@NonNull
	@Override
	public View onCreateView(
			@NonNull
					LayoutInflater inflater,
			@Nullable
					ViewGroup container,
			@Nullable
					Bundle savedInstanceState
	) {
		return inflater.inflate(R.layout.fragment_migration_get_data, container, false);
	}

	@Override
	public void onCreate(
			@Nullable
					Bundle savedInstanceState
	) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(
			@NonNull
					View view,
			@Nullable
					Bundle savedInstanceState
	) {
		super.onViewCreated(view, savedInstanceState);
		overviewText = (TextView) view.findViewById(R.id.fragment_migration_get_data_overview);
		// The button starts the other app's activity by explicit component name with request code
		// 1024. If that component cannot be started, a toast reports an unsupported version
		// instead of crashing.
		view.findViewById(R.id.fragment_migration_get_data_import).setOnClickListener(v -> {
			try {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("tk.beldavio.icalimportexport",
						"tk.beldavio.ical.SettingsActivity"));
				startActivityForResult(intent, 1024);
			}
			catch (Exception e) {
				Toast.makeText(getContext(),
						R.string.toast_migration_invalid_version,
						Toast.LENGTH_LONG).show();
			}
		});
		// Data the container already holds from an earlier import is summarised at once, so the
		// counts reappear when the view is recreated.
		JSONObject data = getContainer().getMigrationData();
		if (null != data) {
			showOverview(data);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to request 1024 is read; all other results go straight to the
		// superclass.
		if ((1024 == requestCode) && (android.app.Activity.RESULT_OK == resultCode)) {
			InputStream is = null;
			BufferedReader reader = null;
			try {
				is = new ByteArrayInputStream(data.getByteArrayExtra("data"));
				reader = new BufferedReader(new InputStreamReader(CipherStreams.decryptStream(data.getStringExtra("pwd"), is)));
				JSONObject jsonObject = MigrationContainerFragment.parseJson(reader);
				showOverview(jsonObject);
				getContainer().saveMigrationData(jsonObject);
			}
			catch (Exception e) {
				// A failure in decryption, reading or parsing is only logged, and nothing is shown
				// or saved for that reply.
				LOG.error("Failed…", e);
			}
			finally {
				IoUtils.close(is);
				IoUtils.close(reader);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showOverview(JSONObject data) {
		overviewText.setText(HtmlText.fromHtml(getString(R.string.fragment_migration_get_data_overview,
				countEntries(data, "favorites"),
				countEntries(data, "preferences"),
				countEntries(data, "caldav"),
				countEntries(data, "schedules")
		)));
	}

	/**
	 * Returns the element count for an array or the key count for an object. Returns 0 when the
	 * key is missing, JSON null or of any other type. For example, {"caldav":[a,b]} gives 2 for
	 * "caldav" and 0 for "schedules".
	 */
	private int countEntries(
			JSONObject data,
			String key
	) {
		try {
			if (data.has(key) && !data.isNull(key)) {
				Object obj = data.get(key);
				if (obj instanceof JSONArray) {
					return ((JSONArray) obj).length();
				}
				if (obj instanceof JSONObject) {
					return ((JSONObject) obj).length();
				}
			}
		}
		catch (JSONException e) {
			// do nothing, return zero
		}
		return 0;
	}
}
