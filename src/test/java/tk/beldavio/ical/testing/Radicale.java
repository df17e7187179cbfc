package tk.beldavio.ical.testing;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * CalDAV test peer: Debian's Radicale on 127.0.0.1, one plain htpasswd user (owner-only rights),
 * storage in a temp dir. A calendar exists once made with {@link #mkcalendar}.
 */
public final class Radicale extends Peer {
	public final String user;
	public final String password;
	private final OkHttpClient client = new OkHttpClient();

	public Radicale(String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		String users = write("users", user + ":" + password + "\n").getPath();
		run("/usr/bin/radicale", "--config", "", "--server-hosts", "127.0.0.1:" + port,
				"--auth-type", "htpasswd", "--auth-htpasswd-filename", users, "--auth-htpasswd-encryption", "plain",
				"--rights-type", "owner_only", "--storage-filesystem-folder", folder("collections").getPath());
	}

	/** http://127.0.0.1:port/ + path */
	public String url(String path) {
		return "http://127.0.0.1:" + port + "/" + path;
	}

	/** MKCALENDAR /user/name/ (VEVENT, display name, colour #RRGGBBAA); returns the calendar's URL. */
	public String mkcalendar(String name, String displayName, String color) throws IOException {
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><C:mkcalendar xmlns:D=\"DAV:\""
				+ " xmlns:C=\"urn:ietf:params:xml:ns:caldav\" xmlns:I=\"http://apple.com/ns/ical/\"><D:set><D:prop>"
				+ "<D:displayname>" + displayName + "</D:displayname><I:calendar-color>" + color + "</I:calendar-color>"
				+ "<C:supported-calendar-component-set><C:comp name=\"VEVENT\"/></C:supported-calendar-component-set>"
				+ "</D:prop></D:set></C:mkcalendar>";
		String url = url(user + "/" + name + "/");
		try (Response response = send("MKCALENDAR", url, "application/xml", body)) {
			if (response.code() != 201) throw new IOException("MKCALENDAR " + url + ": " + response.code());
		}
		return url;
	}

	/**
	 * Sends a request as the user, as another client would (body null for none; headers as name, value, ...).
	 * The caller closes the response.
	 */
	public Response send(String method, String url, String contentType, String body, String... headers) throws IOException {
		Request.Builder builder = new Request.Builder().url(url)
				.header("Authorization", Credentials.basic(user, password))
				.method(method, body == null ? null : RequestBody.create(MediaType.parse(contentType), body));
		for (int i = 0; i + 1 < headers.length; i += 2) builder.header(headers[i], headers[i + 1]);
		return client.newCall(builder.build()).execute();
	}
}
