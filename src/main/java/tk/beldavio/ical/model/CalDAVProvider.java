package tk.beldavio.ical.model;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import tk.beldavio.icalimportexport.R;

/**
 * Describes one CalDAV service offered for selection. Instances are only built by getProviders.
 */
public class CalDAVProvider {

	/**
	 * How to construct the url
	 *
	 */
	public enum URL_TYPE {
		/** The user needs to write the full URL */
		FULL,
		/**
		 * In getProviders every NONE entry has a complete default URL. FULL entries hold null or a
		 * URL with bracketed placeholders.
		 */
		NONE,
		/** An OAUTH provider */
		OAUTH;
	}

	private Formatter formatter;
	private Validator validator;
	private String name;
	private String website;
	private String url;
	private URL_TYPE urlType;
	
	private int order;

	/**
	 * Returns a (simple) list of available caldav providers
	 *
	 * @param r the {@link android.content.res.Resources Resources} used for the localized strings
	 * @return the list of providers
	 */
	public static List<CalDAVProvider> getProviders(Resources r) {
		// A new list is built on each call, so a caller may change it without affecting later
		// calls.
		List<CalDAVProvider> dummys = new LinkedList<>();

		// The first entry stands for any service not in the list. Its website and URL are null.
		dummys.add(new CalDAVProvider(r.getString(R.string.fragment_caldavproviders_notlisted), null, null, URL_TYPE.FULL));
		dummys.add(new CalDAVProvider("baikal-server.com", "http://baikal-server.com", "https://[your ip]/baikal/cal.php", URL_TYPE.FULL));
		dummys.add(new CalDAVProvider("fruux", "https://fruux.com", "https://dav.fruux.com", URL_TYPE.NONE));
		// Only the GMX and Web.de entries set a formatter and validator. For every other provider
		// getFormatter and getValidator return null.
		dummys.add(new CalDAVProvider("GMX", "https://www.gmx.com", "https://caldav.gmx.net/", new PrefixFormatter("https://caldav.gmx.net/"), new EmailValidator(r.getString(R.string.fragment_caldavconnect_provider_error_gmx)), URL_TYPE.NONE));
		dummys.add(new CalDAVProvider("GMX (US)", "https://www.gmx.com", "https://caldav.gmx.com/", new PrefixFormatter("https://caldav.gmx.com/"), new EmailValidator(r.getString(R.string.fragment_caldavconnect_provider_error_gmx)), URL_TYPE.NONE));
		dummys.add(new CalDAVProvider("Google", "https://calendar.google.com", null, URL_TYPE.OAUTH));
		dummys.add(new CalDAVProvider("Owncloud", "https://owncloud.org", "https://[your ip]/owncloud/remote.php/caldav/", URL_TYPE.FULL));
		dummys.add(new CalDAVProvider("Nextcloud", "https://nextcloud.com", "https://[your ip]/nextcloud/remote.php/caldav/", URL_TYPE.FULL));
		dummys.add(new CalDAVProvider("iCloud", "https://icloud.com", "https://caldav.icloud.com", URL_TYPE.NONE));
		dummys.add(new CalDAVProvider("Posteo", "https://posteo.de", "https://posteo.de:8443/", URL_TYPE.NONE));
		dummys.add(new CalDAVProvider("Web.de", "https://web.de", "https://caldav.web.de/", new PrefixFormatter("https://caldav.web.de/"), new EmailValidator(r.getString(R.string.fragment_caldavconnect_provider_error_web_de)), URL_TYPE.NONE));
		dummys.add(new CalDAVProvider("Fastmail.com", "https://www.fastmail.com",   "https://caldav.fastmail.com/dav/", URL_TYPE.NONE));
		dummys.add(new CalDAVProvider("Synology - Calendar", r.getString(R.string.fragment_caldavproviders_synology_calendar), "https://[your ip:port]/caldav.php/[your username]", URL_TYPE.FULL));

		return dummys;
	}

	public String getWebsite() {
		return website;
	}

	public String getName() {
		return name;
	}
	
	public Formatter getFormatter() {
		return formatter;
	}

	public String getUrl() {
		return url;
	}
	
	public URL_TYPE getUrlType() {
		return urlType;
	}

	private CalDAVProvider(String name, String website, String url, URL_TYPE urlType, int order) {
		this.name = name;
		this.website = website;
		this.url = url;
		this.urlType = urlType;
		this.order = order;
	}

	private CalDAVProvider(String name, String website, String url, URL_TYPE urlType) {
		// The order is always 0 for providers built in this class.
		this(name, website, url, urlType, 0);
	}

	/**
	 * A CalDAV provider
	 * @param name Name of the provider
	 * @param website corresponding website
	 * @param url default url
	 * @param formatter optional url- and username-formatter
	 * @param validator optional username-validator
	 */
	private CalDAVProvider(String name, String website, String url, Formatter formatter, Validator validator, URL_TYPE urlType) {
		// Formatter and validator are assigned after delegating, because the shorter constructors
		// leave both null.
		this(name, website, url, urlType);
		this.formatter = formatter;
		this.validator = validator;
	}
	
	public int getOrder() {
		return order;
	}
	
	public Validator getValidator() {
		return this.validator;
	}

	/**
	 * Formats the user input
	 */
	public interface Formatter {

		/**
		 * @param urlTypeChoosen the type of url chosen by the user
		 * @param url the url entered by the user
		 * @param username the username entered by the user
		 * @return the formatted value
		 */
		CharSequence format(CharSequence urlTypeChoosen, CharSequence url, CharSequence username);
	}

	public interface Validator {

		/**
		 * Validate the user input
		 * @param username the username entered by the user
		 */
		void validate(CharSequence username) throws Exception;
	}

	private static class PrefixFormatter implements Formatter {
		private String prefix;

		/**
		 * Combines the prefix and the url
		 *
		 * @param prefix the text put in front
		 */
		private PrefixFormatter(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public CharSequence format(CharSequence urlTypeChoosen, CharSequence url, CharSequence username) {
			return prefix + url;
		}
	}

	private static class EmailValidator implements Validator {

		private String message;

		/**
		 * Simple validation if user has an email address.
		 *
		 * @param errorMessage The message shown, if validation fails
		 */
		private EmailValidator(String errorMessage) {
			this.message = errorMessage;
		}

		@Override
		public void validate(CharSequence username) throws Exception {
				if (TextUtils.isEmpty(username)) {
					throw new Exception(message);
				} else if(!(username.toString().matches(".*?@.*?\\..*?"))) {
					throw new Exception(message);
				}
			}
		}
}
