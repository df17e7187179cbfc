/*
 * Loads an iCalendar from a credential-based input in the background. It unpacks gzip data when
 * the stream starts with the gzip signature and picks the text encoding by finding BEGIN:VCALENDAR
 * in the first bytes. Several calendars found in one stream are merged into one. doInBackground
 * resets progress, loads through loadCachedCalendar with an ImportCallback as parse listener, and
 * then stores the result in a static cache shared by all instances, which dismissDialog empties.
 * Parser failures are turned into specific app exceptions by handleParseError, and a
 * permission-denied FileNotFoundException on a file input becomes NoFsReadPermission.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import app.util.bytes.ByteArrays;

import lombok.SneakyThrows;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ElementParsedListener;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.util.Calendars;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.exceptions.EmailClientDecodingException;
import tk.beldavio.ical.exceptions.EmptyFileException;
import tk.beldavio.ical.exceptions.IncompleteFileException;
import tk.beldavio.ical.exceptions.NoFsReadPermission;
import tk.beldavio.ical.exceptions.NoIcalendarFileException;
import tk.beldavio.ical.exceptions.ParsingWebsiteException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.SardineConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.WebdavConnectionHandle;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.Throttle;
import tk.beldavio.icalimportexport.R;

/**
 * The Class CalendarLoadTask.
 */
public class CalendarLoadTask extends BaseProgressTask<CredentialInputAdapter, Calendar> {

	private static Logger logger = LoggerFactory.getLogger("tk.beldavio.ical.tasks.CalendarLoader");
	/**
	 * Reset to 0 at the start of each doInBackground run.
	 */
	int progressStep = 0;

	protected CalendarLoadTask(Fragment fragment, LoadingPanelView callbacks, ImportConfiguration configuration) {
		super(fragment, callbacks);
		// Progress prefix from a string resource, with a trailing space so more text can follow.
		this.progressMessage = fragment.getString(R.string.progress_loading_vevents) + " ";
		this.configuration = configuration;
	}

	Throttle throttle = new Throttle(500L);
	String progressMessage;

	/**
	 * Clears the shared static calendar cache, so the next load reads from the source again.
	 */
	public static void dismissDialog() {
		logger.debug("Remove cached calendar.");
		calendarCache.clear();
	}

	/**
	 * Key is input.hashCode() concatenated with configuration.getCacheKey(); for example, hash 123
	 * and cache key "x" give "123x".
	 */
	private static Map<String, Calendar> calendarCache = new HashMap<String, Calendar>();

	@SneakyThrows
	private static Calendar loadCalendarUncached(
		Context context, CredentialInputAdapter input, ImportConfiguration configuration, ElementParsedListener listener
	) {
		// Without a configuration, no preferred encoding is tried (detection starts with UTF-8)
		// and timezone parsing stays on.
		String encoding = null;
		boolean skipTimeZoneParsing = false;
		if (configuration != null) {
			encoding = configuration.getEncoding();
			skipTimeZoneParsing = configuration.getSkipTimezoneParsing();
		}

		ConnectionHandle connectionHandle = null;
		try {
			// The handle is closed in the finally block on every path, success included.
			connectionHandle = input.getConnectionHandle( context, null );
			InputStream in = connectionHandle.openInput( context );

			// Peeks up to 8192 bytes; one read may return fewer bytes, and -1 on an empty stream,
			// which detection then treats as UTF-8 at offset 0.
			byte[] buffer = new byte[8192];
			int count = in.read(buffer);
			// The peeked bytes are replayed ahead of the rest of the stream so the decompressor
			// sees the whole input. The first decompressed block then replaces them, so charset
			// detection runs on text rather than compressed bytes.
			if ( count >= 2 && buffer[0] == (byte)0x1f && buffer[1] == (byte)0x8b ) {
				GZIPInputStream gzipInputStream = new GZIPInputStream(
					new SequenceInputStream(
						new ByteArrayInputStream( buffer, 0, count ),
						in
					)
				);

				buffer = new byte[buffer.length];
				count  = gzipInputStream.read(buffer);
				in = gzipInputStream;
			}

			// Returns the charset and the byte offset of BEGIN:VCALENDAR in the buffer.
			Pair<Charset, Integer> guessedCharset = detectCharset(buffer, count, encoding);

			// A negative position means the marker was not found, so every peeked byte is kept.
			// Example: a 3-byte UTF-8 byte-order mark before the marker gives position 3, so those
			// 3 bytes are skipped.
			int offset = guessedCharset.second >= 0 ? guessedCharset.second : 0;
			// Replays the remaining peeked bytes before the unread rest of the stream, so the
			// parser sees the document from the marker on.
			SequenceInputStream sequenceInputStream = new SequenceInputStream(
				new ByteArrayInputStream( buffer, offset, count - offset),
				in
			);

			return buildCalendar( sequenceInputStream, guessedCharset.first, listener, skipTimeZoneParsing );

		}
		catch (ParserException e) {
			// handleParseError ends every path with a throw, so control never reaches the return
			// null below.
			handleParseError( e, connectionHandle, input );
		}
		catch (Exception e) {
			// Only a FileNotFoundException on a FILE input whose message contains "permission
			// denied" (any case) is mapped; every other exception is rethrown unchanged.
			if ((input.getType() == CredentialInputAdapter.TYPE.FILE && e instanceof FileNotFoundException)
				&& e.getMessage() != null && e.getMessage().toLowerCase().contains("permission denied")
				) {
				throw new NoFsReadPermission(e);
			}
			throw e;
		}
		finally {
			IoUtils.closeQuietly(connectionHandle);
		}
		return null;
	}

	/**
	 * No configuration, so the cache is neither read nor cleared.
	 */
	public static Calendar loadCalendar(Context context, CredentialInputAdapter input) {
		return loadCachedCalendar(context, input, null, null);
	}

	public static Calendar loadCalendarWithListener(Context context, CredentialInputAdapter input, ElementParsedListener listener) {
		return loadCachedCalendar(context, input, null, listener);
	}

	/**
	 * The cache is consulted only when a configuration is given and the cache is non-empty. A miss
	 * clears every entry before loading. This method never writes to the cache; doInBackground
	 * does that after a successful load.
	 */
	public static Calendar loadCachedCalendar(
		Context context, CredentialInputAdapter input, ImportConfiguration configuration, ElementParsedListener listener
	) {
		if ( configuration != null && calendarCache.size() > 0 ) {
			String key = input.hashCode() + configuration.getCacheKey();
			Calendar calendar = calendarCache.get(key);
			if (calendar != null) {
				return calendar;
			}
			else {
				calendarCache.clear();
			}
		}

		Calendar calendar = loadCalendarUncached(context, input, configuration, listener);
		return calendar;
	}

	/**
	 * Parses the first calendar, then keeps building from the same reader and merging each further
	 * calendar into the result until an error ends the loop. onFinished is called with null on
	 * success or with the exception on failure.
	 */
	private static Calendar buildCalendar(SequenceInputStream buffer, Charset encoding, ElementParsedListener listener, boolean skipTimeZoneParsing) throws IOException, ParserException {
		InputStreamReader reader = null;
		try {
			CalendarBuilder builder = new CalendarBuilder(skipTimeZoneParsing);
			reader = new InputStreamReader(
				buffer,
				encoding
			);

            Calendar calendar = builder.build(reader, listener);

			// further calendars in the same stream are merged into the first one
			try {
				while (true) {
					Calendar next = builder.build(reader, listener);

					calendar = Calendars.merge(calendar, next);
				}
			}
			catch (ParserException e) {
				String message = e.getMessage();
				if ( ! TextUtils.isEmpty(message) ) {
					message = message.toLowerCase();
					// An empty message, an "error at line N:expected [begin]" message or an
					// "unexpected end of file" message counts as the normal end of the stream; any
					// other parser error from a later calendar fails the whole load.
					if (!message.matches(".*error at line [0-9]+:expected \\[begin\\].*") && !message.contains("unexpected end of file")) {
						throw e;
					}
				}
			}
			catch (Exception e) {
				// any other error just ends the merging
			}

			if (listener != null) {
				listener.onFinished(null);
			}

			return calendar;
		}
		catch (IOException | ParserException e) {
			if (listener != null) {
				listener.onFinished(e);
			}
			throw e;
		}
		finally {
			// Both are closed quietly, so a close error cannot replace the result or the original
			// exception.
			IoUtils.closeQuietly(reader);
			IoUtils.closeQuietly(buffer);
		}
	}

	/**
	 * Tries the preferred encoding (if named and valid), then UTF-8, UTF-16, UTF-16BE, UTF-16LE
	 * and UTF-32. It returns the first charset whose encoding of BEGIN:VCALENDAR occurs in the
	 * buffer, together with its position. Otherwise it falls back to UTF-8 with the last position
	 * computed: 0 when nothing was searched, or -1 after failed searches.
	 */
	private static Pair<Charset, Integer> detectCharset(byte[] bytes, int length, String encoding) {
		Charset utf8 = Charset.forName("UTF-8");
		int pos = 0;
		if (length > 0) {
			try {
				if ( ! TextUtils.isEmpty(encoding) ) {
					try {
						Charset preferredEncoding = Charset.forName(encoding);
						// An unknown charset name throws; the exception is caught below and
						// detection falls through to UTF-8.
						pos = indexOfBytes("BEGIN:VCALENDAR", bytes, preferredEncoding);

						if( pos >= 0 ) {
							logger.info("Using preffered encoding: {}", encoding);
							return new Pair<Charset, Integer>(
								preferredEncoding, pos
							);
						}
						else {
							logger.info("Preffered encoding not correct: {}", encoding);
						}
					}
					catch (Exception e) {
						logger.warn("Prefereed encoding not valid: {}", encoding);
					}
				}

				pos = indexOfBytes("BEGIN:VCALENDAR", bytes, utf8);
				if ( pos >= 0 ) {
					return new Pair<Charset, Integer>(
						utf8, pos
					);
				}

				// The finally block logs the time spent on the fallback searches, whichever branch
				// returns.
				long start = System.currentTimeMillis();
				// charset named in the timing log, UTF-8 unless a fallback matched
				Charset usedCharset = utf8;
				try {
					Charset fallbackCharset = Charset.forName("UTF-16");
					// Java's UTF-16 encoder puts a big-endian byte-order mark before the needle,
					// so this matches only a marker preceded by that mark, and the returned
					// position points at the mark, which the decoder then consumes.
					pos = indexOfBytes("BEGIN:VCALENDAR", bytes, fallbackCharset);
					if ( pos >= 0 ) {
						usedCharset = fallbackCharset;
						return new Pair<Charset, Integer>(
							fallbackCharset, pos
						);
					}

					fallbackCharset = Charset.forName("UTF-16BE");
					pos = indexOfBytes("BEGIN:VCALENDAR", bytes, fallbackCharset);
					if ( pos >= 0 ) {
						usedCharset = fallbackCharset;
						return new Pair<Charset, Integer>(
							fallbackCharset, pos
						);
					}

					fallbackCharset = Charset.forName("UTF-16LE");
					pos = indexOfBytes("BEGIN:VCALENDAR", bytes, fallbackCharset);
					if ( pos >= 0 ) {
						usedCharset = fallbackCharset;
						return new Pair<Charset, Integer>(
							fallbackCharset, pos
						);
					}

					fallbackCharset = Charset.forName("UTF-32");
					pos = indexOfBytes("BEGIN:VCALENDAR", bytes, fallbackCharset);
					if ( pos >= 0 ) {
						usedCharset = fallbackCharset;
						return new Pair<Charset, Integer>(
							fallbackCharset, pos
						);
					}

					// Falls through to the UTF-8 default with pos still -1 from the UTF-32 search,
					// so the caller uses offset 0.
					logger.warn("Encoding could not be determined using UTF-8");
				}
				finally {
					long time = System.currentTimeMillis() - start;
					if (usedCharset != null) {
						logger.info("Finding encoding [{}] took {}ms", new Object[]{usedCharset.name(), time});
					}
				}
			}
			catch (Exception e) {
				logger.error("Could not determine encoding. ", e);
			}
		}

		return new Pair<Charset, Integer>(
			utf8, pos
		);
	}

	private static int indexOfBytes(String needle, byte[] haystack, Charset charset) {
		// String.getBytes(Charset) exists only from API level 9; older devices use the name-based
		// overload, and an encoding failure there counts as not found.
		if ( Build.VERSION.SDK_INT > 8 ) {
			return ByteArrays.indexOf(haystack, needle.getBytes(charset));
		}
		else {
			try {
				return ByteArrays.indexOf(haystack, needle.getBytes(charset.name()));
			} catch (Exception e) {
				return -1;
			}
		}
	}

	/**
	 * Turns a parser exception into a more specific one based on its lowercased message, and never
	 * returns normally. The HTML and mail-decoding patterns are narrower cases of the generic
	 * "expected [begin]" pattern, so they must be checked before it. A null or empty message
	 * rethrows the original.
	 */
	private static void handleParseError(ParserException e, ConnectionHandle connectionHandle, BasicInputAdapter input) throws ParserException, EmailClientDecodingException, EmptyFileException, IncompleteFileException, NoIcalendarFileException, ParsingWebsiteException, ProcessingCancelledException {
		logger.error("Loading calendar failed on: {}", input.toString());

		String message = e.getMessage();
		if ( !TextUtils.isEmpty(message) ) {
			String exceptionTxt = message.toLowerCase();
			// A line number of -100 means cancellation, and it is checked before any message
			// pattern.
			if (e.getLineNo() == -100) {
				throw new ProcessingCancelledException();
			}

			// Matches a parse failure on content mentioning doctype or html; remote handles add
			// their resource to the exception.
			if (exceptionTxt.matches(".*error at line [0-9]+:expected \\[begin\\].*(doctype|html).*")) {
				if (connectionHandle instanceof SardineConnectionHandle) {
					logger.warn("Returning website exception with url.");
					throw new ParsingWebsiteException(connectionHandle.getResource().toString(), e);
				}
				else if (connectionHandle instanceof WebdavConnectionHandle) {
					logger.warn("Returning website exception with url.");
					throw new ParsingWebsiteException(connectionHandle.getResource().toString(), e);
				}
				logger.warn("Returning website exception without url.");
				throw new ParsingWebsiteException(e);
			}

			// Matches either the English or the German decoding-error text after the expected
			// [begin] failure.
			if (
				exceptionTxt.matches(
					".*error at line [0-9]+:expected \\[begin\\]("
						+ ".*there was an error while decoding the message.*"
						+ "|"
						+ ".*beim entschl\u00fcsseln der nachricht ist ein fehler aufgetreten.*"
						+ ")"
				)
				) {
				throw new EmailClientDecodingException(e);
			}
			if (exceptionTxt.matches(".*error at line [0-9]+:expected \\[begin\\].*")) {
				if (connectionHandle instanceof SardineConnectionHandle) {
					logger.warn("Returning website exception with url.");
					throw new NoIcalendarFileException(connectionHandle.getResource().toString(), e);
				}
				else if (connectionHandle instanceof WebdavConnectionHandle) {
					logger.warn("Returning website exception with url.");
					throw new NoIcalendarFileException(connectionHandle.getResource().toString(), e);
				}
				logger.warn("Returning default no icalendar exception.");
				throw new NoIcalendarFileException(e);
			}
			if (exceptionTxt.contains("unexpected end of file")) {
				if (e.getLineNo() == 1) {
					// ending already on line 1 means the file was empty
					throw new EmptyFileException(e);
				}
				else {
					throw new IncompleteFileException(e);
				}
			}
		}

		throw e;
	}

	private static void cacheCalendar(Calendar calendar, BasicInputAdapter input, ImportConfiguration configuration) {
		logger.debug("Setting cached calendar.");
		// Uses the same key format that loadCachedCalendar looks up.
		calendarCache.put(input.hashCode() + configuration.getCacheKey(), calendar);
	}

	ImportConfiguration configuration;

	@Override
	protected Calendar doInBackground(CredentialInputAdapter input) {
		progressStep = 0;

		this.setLoadingTextRes(R.string.task_loadcalendar_read);
		// The ImportCallback is passed as the parse listener and receives onFinished when parsing
		// ends.
		final Calendar calendar = loadCachedCalendar(getContext(), input, configuration, new ImportCallback(this, getContext()));

		// cache calendar after successful read operation
		cacheCalendar(calendar, input, configuration);
		return calendar;
	}
}
