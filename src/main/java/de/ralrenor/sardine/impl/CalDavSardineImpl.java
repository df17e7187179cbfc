/*
 * Sends CalDAV requests over OkHttp to discover a user's principal, calendar homes and calendars,
 * list and sync events, fetch event bodies, and create, update or delete events. Each public
 * method builds a fixed XML or iCalendar body and passes it through a build helper that sets the
 * HTTP method, Depth, Accept and Content-Type headers. It then hands the builder to the inherited
 * execute, either with a handler that parses the reply or raw into handleResponse. handleResponse
 * stores the ETag and DAV headers of each response it sees in instance fields, so getEtag and
 * hasEtag reflect only the most recent such call.
 */
package de.ralrenor.sardine.impl;

import android.text.TextUtils;
import android.util.Pair;

import de.ralrenor.sardine.impl.handler.caldav.CalendarEventsHandler;
import de.ralrenor.sardine.impl.handler.caldav.CalendarHomeHandler;
import de.ralrenor.sardine.impl.handler.caldav.CalendarListHandler;
import de.ralrenor.sardine.impl.handler.caldav.CalendarPropertiesHandler;
import de.ralrenor.sardine.impl.handler.caldav.EventBodyHandler;
import de.ralrenor.sardine.impl.handler.caldav.PrincipalHandler;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;
import de.ralrenor.sardine.model.caldav.CalDavPrincipal;
import de.ralrenor.sardine.model.caldav.CalendarHomeAndProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CalDavSardineImpl extends SardineImpl {

  private static final Logger log = LoggerFactory.getLogger(CalDavSardineImpl.class);
  /**
   * Holds the DAV response header from the last handleResponse call, or null when that response
   * had none or an empty one.
   */
  private String davHeader;
  /**
   * Holds the ETag from the last response that went through handleResponse, or null. Only
   * createEvent2, updateEvent2, deleteEvent2 and getEventBodyFallback2 reach that path, so
   * whichever of them ran last decides this value.
   */
  private String etag;

  public CalDavSardineImpl() {
    super();
  }

  public CalDavSardineImpl(String username, String password, AuthCache authCache) {
    super(username, password, authCache);
  }

  /**
   * These MIME types serve both as Accept values and as request body types; when used for a body,
   * the builders append "; charset=utf-8".
   */
  enum CONTENT_TYPE {
    TEXTXML("application/xml"), TEXTCALENDAR("text/calendar");

    String contentType;

    CONTENT_TYPE(String contentType) {
      this.contentType = contentType;
    }

    public String getContentType() {
      return contentType;
    }
  }

  /**
   * These are the WebDAV Depth header values: ZERO addresses only the target resource, while ONE
   * also covers its direct members.
   */
  enum DEPTH {
    ZERO("0"), ONE("1"), INFINITY("infinity");

    String depth;

    DEPTH(String depth) {
      this.depth = depth;
    }

    public String getDepth() {
      return depth;
    }
  }

  /**
   * These conditional header names are paired with an ETag or "*" to guard PUT and DELETE against
   * concurrent changes.
   */
  enum ETAG_MATCH_HEADER {
    IF_MATCH("If-Match"), IF_NONE_MATCH("If-None-Match");
    String headerKey;

    ETAG_MATCH_HEADER(String headerKey) {
      this.headerKey = headerKey;
    }

    public String getHeaderKey() {
      return headerKey;
    }
  }

  /**
   * A null acceptType adds no headers at all, and buildPutRequest relies on this by passing null.
   */
  protected void addContentHeaders(Request.Builder builder, CONTENT_TYPE acceptType) {
    if (acceptType != null) {
      builder.addHeader("Accept", acceptType.getContentType());
      builder.addHeader("Accept-Charset", "UTF-8");
    }
  }

  /**
   * With a known ETag, the server refuses the delete if the event changed since then; "*" deletes
   * whatever version is present.
   */
  protected Request.Builder buildDeleteRequest(URI url, String etag) {
    Request.Builder builder = new Request.Builder();
    // OkHttp rejects null header values, so a missing ETag matches any version.
    builder.addHeader(ETAG_MATCH_HEADER.IF_MATCH.getHeaderKey(), etag != null ? etag : "*");
    builder.url(url.toASCIIString());
    builder.delete();
    return builder;
  }

  /**
   * createEvent2 passes IF_NONE_MATCH with "*", so the PUT succeeds only if nothing exists at url;
   * updateEvent2 passes IF_MATCH with the known ETag. A null etag falls back to "*", and
   * toASCIIString percent-encodes any non-ASCII characters in the URI.
   */
  protected Request.Builder buildEtagRequest(URI url, CONTENT_TYPE acceptType,
      CONTENT_TYPE mediaType, String data, ETAG_MATCH_HEADER etagMatchHeader, String etag) {
    Request.Builder builder = new Request.Builder();
    builder.url(url.toASCIIString());
    RequestBody body = RequestBody.create(MediaType.parse(mediaType.getContentType() + "; charset=utf-8"), data);
    builder.put(body);
    builder.addHeader(etagMatchHeader.getHeaderKey(), etag != null ? etag : "*");
    addContentHeaders(builder, acceptType);
    return builder;
  }

  /**
   * Fetches one event's iCalendar text with a plain GET, encoding "@" in the href as "%40". With
   * failOnNotFound false and no explicit states, a 404 throws FileNotFoundException and any other
   * non-success code throws SardineException. An unreadable body on success leaves the vevent
   * null, and the call also replaces the stored etag.
   */
  public void getEventBodyFallback2(CalDavEvent event) throws IOException {
    log.debug("[getEventBodyFallback()] get {}", event.getAbsoluteHref());
    final Request.Builder post = calendarRequest(event.getAbsoluteHref().replace("@", "%40"));
    event.setVevent(handleResponse("getEventBodyFallback()", execute(post), false));
  }

  /**
   * Sends a Depth 0 PROPFIND for current-user-principal and principal-URL on the given URL and
   * lets PrincipalHandler turn the multistatus reply into a principal.
   */
  public CalDavPrincipal getUserPrincipal2(String fullUserhomeName) throws SardineException, FileNotFoundException {
    final String entity =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d:propfind xmlns:d=\"DAV:\">"
            + "<d:prop><d:current-user-principal /><d:principal-URL /></d:prop></d:propfind>";
    log.debug("[getUserPrincipal()] Propfind: {}, entity: {}", fullUserhomeName, entity);
    final Request.Builder post =
        buildPropfindXmlRequest(fullUserhomeName, DEPTH.ZERO, entity);
    return execute(post, new PrincipalHandler());
  }

  public String getEtag() {
    return etag;
  }

  public boolean hasEtag() {
    return this.etag != null;
  }

  /**
   * Sends a Depth 1 PROPFIND on the calendar home so that each child reports its resource type and
   * supported components; CalendarListHandler builds the list from these, given userhome and the
   * getHomeAndProxy flag.
   */
  public List<CalDavCalendar> getCalendars2(String userhome, boolean getHomeAndProxy) throws SardineException, FileNotFoundException {
    String entity =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\">"
            + "<d:prop><d:resourcetype /><c:supported-calendar-component-set /></d:prop></d:propfind>";
    log.debug("[getCalendars()] Propfind: {}, entity: {}", userhome, entity);
    final Request.Builder post = buildPropfindXmlRequest(userhome, DEPTH.ONE, entity);
    return execute(post, new CalendarListHandler(userhome, getHomeAndProxy));
  }

  /**
   * Sends a Depth 0 PROPFIND whose result fills the passed calendar in place through
   * CalendarPropertiesHandler: display name, timezone, color, sync token, privileges and ctag.
   */
  public void getCalendarInfo2(CalDavCalendar calendar) throws SardineException, FileNotFoundException {
    String entity =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\">"
            + "<d:prop><d:displayname /><c:calendar-timezone/><ic:calendar-color /><d:sync-token/><d:current-user-privilege-set/><cs:getctag /></d:prop></d:propfind>";
    log.debug("[getCalendarInfo()] Propfind: {}, entity: {}", calendar.getFullUrl(), entity);
    final Request.Builder post =
        buildPropfindXmlRequest(calendar.getFullUrl(), DEPTH.ZERO, entity);
    execute(post, new CalendarPropertiesHandler(calendar));
  }

  /**
   * Create-only, because If-None-Match "*" fails if the resource already exists. Since explicit
   * states bypass the default mapping, any code other than 200, 201 or 204, including 404, throws
   * SardineException.
   */
  public void createEvent2(URI url, String data) throws IOException {
    log.debug("[createEvent()] Put: {}, entity: VEVENT", url);
    final Request.Builder post =
        buildPutRequest(url, data, ETAG_MATCH_HEADER.IF_NONE_MATCH, "*");
    handleResponse("createEvent()", execute(post), true, 200, 201, 204);
  }

  /**
   * With a real etag, a server-side change since that version makes the PUT fail, and the error
   * surfaces as SardineException because only 200, 201 and 204 are accepted. A null etag
   * overwrites whatever is there.
   */
  public void updateEvent2(URI url, String data, String etag) throws IOException {
    log.debug("[updateEvent()] put: {}, entity: VEVENT", url);
    final Request.Builder post =
        buildPutRequest(url, data, ETAG_MATCH_HEADER.IF_MATCH, etag);
    handleResponse("updateEvent()", execute(post), true, 200, 201, 204);
  }

  /**
   * 404 and 412 are listed as success, so an event already removed on the server, or changed since
   * the given ETag, does not raise an error.
   */
  public void deleteEvent2(URI url, String etag) throws IOException {
    log.debug("[deleteEvent()] delete: {}", url);
    final Request.Builder post = buildDeleteRequest(url, etag);
    handleResponse("deleteEvent()", execute(post), true, 202, 204, 404, 200, 412);
  }

  /**
   * Requests only getetag at Depth 1, so the calendar's members come back as hrefs with ETags and
   * no bodies. The handler yields a pair, and only its first element, the event list, is kept.
   */
  public List<CalDavEvent> getEvents2(CalDavCalendar calendar) {
    final String entity =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getetag/></D:prop></D:propfind>";
    log.debug("[getEvents()] Propfind: {}, entity: {}", calendar.getFullUrl(), entity);
    final Request.Builder post =
        buildPropfindXmlRequest(calendar.getFullUrl(), DEPTH.ONE, entity);
    return execute(post, new CalendarEventsHandler(calendar)).first;
  }

  /**
   * Sends a sync-collection REPORT at sync-level 1, asking for the members changed since
   * syncToken. The token is placed into the body with String.format, and the handler's whole pair
   * of event list and String is returned.
   */
  public Pair<List<CalDavEvent>, String> getEventsWithSyncToken2(CalDavCalendar calendarCalDavObject,
                                                                String syncToken) {
    String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<D:sync-collection xmlns:D=\"DAV:\">"
            + "<D:sync-token>%s</D:sync-token><D:sync-level>1</D:sync-level><D:prop><D:getetag/></D:prop></D:sync-collection>";
    log.debug("[getEventsWithSyncToken()] Report: {}, entity: {}, sync_token: {}",
            new Object[]{calendarCalDavObject.getFullUrl(), entity, syncToken});
    final Request.Builder post =
            buildTextXmlRequest(calendarCalDavObject.getFullUrl(), DEPTH.ONE, String.format(entity, syncToken));
    return execute(post, new CalendarEventsHandler(calendarCalDavObject));
  }

  /**
   * Uses the same ETag-only PROPFIND as getEvents2 but aims it at a single event href, parsed with
   * the owning calendar.
   */
  public List<CalDavEvent> getEvent2(CalDavCalendar calendar, String absoluteEventHref) {
    final String entity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getetag/></D:prop></D:propfind>";
    log.debug("[getEvent()] Propfind: {}, entity: {}", absoluteEventHref, entity);
    final Request.Builder post =
        buildPropfindXmlRequest(absoluteEventHref, DEPTH.ONE, entity);
    return execute(post, new CalendarEventsHandler(calendar)).first;
  }

  /**
   * Adds one D:href line per event, taken from its relative href with "@" encoded. For example,
   * two events give two href lines, which are inserted at the %s just before the closing tag. An
   * empty list still sends a multiget with no hrefs.
   */
  public void getMultiEventBodies2(CalDavCalendar calendar, List<CalDavEvent> events) {
    StringBuilder sb = new StringBuilder();
    for (CalDavEvent event : events) {
      sb.append("<D:href>").append(event.getRelativeHref().replaceAll("@", "%40"))
          .append("</D:href>\n");
    }
    // VEVENT data is limited to the listed properties plus its VALARMs, while VTIMEZONE and the
    // VCALENDAR properties come back in full.
    String entity =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<C:calendar-multiget xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">\n"
            + "<D:prop>\n<D:getetag/>\n"
            + "<C:calendar-data>\n<C:comp name=\"VCALENDAR\">\n<C:allprop/><C:comp name=\"VEVENT\">\n<C:prop name=\"UID\"/>\n<C:prop name=\"DTSTART\"/>\n"
            + "<C:prop name=\"DTEND\"/>\n<C:prop name=\"DURATION\"/>\n<C:prop name=\"EXDATE\"/>\n<C:prop name=\"EXRULE\"/>\n<C:prop name=\"RDATE\"/>\n"
            + "<C:prop name=\"RRULE\"/>\n<C:prop name=\"LOCATION\"/>\n<C:prop name=\"SUMMARY\"/>\n<C:prop name=\"RECURRENCE-ID\"/>\n<C:prop name=\"DESCRIPTION\"/>\n"
            + "<C:comp name=\"VALARM\"><C:allprop/><C:allcomp/></C:comp>\n<C:prop name=\"ATTENDEE\"/>\n<C:prop name=\"URL\"/>\n</C:comp>\n"
            + "<C:comp name=\"VTIMEZONE\">\n<C:allprop/><C:allcomp/></C:comp>\n</C:comp>\n"
            + "</C:calendar-data>\n</D:prop>\n%s</C:calendar-multiget>";
    entity = String.format(entity, sb.toString());
    log.debug("[getMultiEventBodies()] Report: {}, body: {}", calendar.getFullUrl(), entity);
    final Request.Builder post = buildTextXmlRequest(calendar.getFullUrl(), DEPTH.ONE, entity);
    // EventBodyHandler receives the same events list that produced the hrefs, and this method
    // returns nothing.
    execute(post, new EventBodyHandler(events));
  }

  /**
   * The url string is used exactly as given, unlike the URI-based PUT and DELETE builders, which
   * call toASCIIString.
   */
  protected Request.Builder buildPropfindRequest(String url, DEPTH depth, CONTENT_TYPE acceptType,
                                               CONTENT_TYPE mediaType, String data) {
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.addHeader("Depth", depth.getDepth());
    addContentHeaders(builder, acceptType);
    RequestBody body = RequestBody.create(MediaType.parse(mediaType.getContentType() + "; charset=utf-8"), data);
    builder.method("PROPFIND", body);
    return builder;
  }

  /**
   * Differs from buildPropfindRequest only in the HTTP method name.
   */
  protected Request.Builder buildReportRequest(String url, DEPTH depth, CONTENT_TYPE acceptType,
                                               CONTENT_TYPE mediaType, String data) {
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.addHeader("Depth", depth.getDepth());
    addContentHeaders(builder, acceptType);
    RequestBody body = RequestBody.create(MediaType.parse(mediaType.getContentType() + "; charset=utf-8"), data);
    builder.method("REPORT", body);
    return builder;
  }

  /**
   * Builds a body-less GET; the Accept headers are the only extra headers it adds.
   */
  protected Request.Builder buildRequest(String url, CONTENT_TYPE acceptType) {
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    addContentHeaders(builder, acceptType);
    builder.get();
    return builder;
  }

  /**
   * Uses application/xml for both Accept and the body, which every PROPFIND in this class relies
   * on.
   */
  protected Request.Builder buildPropfindXmlRequest(String url, DEPTH depth, String data) {
    return buildPropfindRequest(url, depth, CONTENT_TYPE.TEXTXML, CONTENT_TYPE.TEXTXML, data);
  }

  /**
   * Despite its name, this builds a REPORT request, with application/xml for both Accept and the
   * body.
   */
  protected Request.Builder buildTextXmlRequest(String url, DEPTH depth, String data) {
    return buildReportRequest(url, depth, CONTENT_TYPE.TEXTXML, CONTENT_TYPE.TEXTXML, data);
  }

  protected Request.Builder buildPutRequest(URI url, String data,
      ETAG_MATCH_HEADER etagMatchHeader, String etag) {
    // Passes a null Accept type, so PUT requests carry a text/calendar body but no Accept headers.
    return buildEtagRequest(url, null, CONTENT_TYPE.TEXTCALENDAR, data, etagMatchHeader, etag);
  }

  protected Request.Builder calendarRequest(String url) {
    return buildRequest(url, CONTENT_TYPE.TEXTCALENDAR);
  }

  /**
   * Sends a Depth 0 PROPFIND on the principal URL for the calendar home set, the user address set,
   * and the calendars this user may proxy-read or proxy-write.
   */
  public CalendarHomeAndProxy getCalendarHomes2(CalDavPrincipal userPrincipal) throws SardineException, FileNotFoundException {
    String entity =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:b=\"http://calendarserver.org/ns/\">"
            + "<d:prop><c:calendar-home-set/><b:calendar-proxy-write-for /><c:calendar-user-address-set /><b:calendar-proxy-read-for /></d:prop></d:propfind>";
    log.debug("[getCalendarHomes()] Propfind: {}, entity: {}", userPrincipal.getFullPrincipalName(),
        entity);
    final Request.Builder post =
        buildPropfindXmlRequest(userPrincipal.getFullPrincipalName(), DEPTH.ZERO, entity);
    return execute(post, new CalendarHomeHandler(userPrincipal));
  }

  /**
   * Reads the entire body into a String, which with OkHttp also closes it. A null response, or a
   * read failure when failOnNotFound is false, yields null instead of an exception.
   */
  private String consumeResponse(final Response response, boolean failOnNotFound)
      throws IOException {
    if (response != null) {
      try {
        // Make sure the content is fully consumed
        final ResponseBody resentity = response.body();
        String string = resentity.string();
        log.trace("Consumed: {}", string);
        return string;
      } catch (IOException e) {
        if (failOnNotFound) {
          throw e;
        }
      }
    }
    return null;
  }

  /**
   * Headers are captured first, the body is read next, and the status is checked last, so etag and
   * davHeader are updated even when this method then throws. Without explicit states, 200, 201,
   * 204 and 207 return the body, 404 throws FileNotFoundException, and anything else throws
   * SardineException.
   */
  private String handleResponse(final String action, final Response response,
      boolean failOnNotFound, int... successStates)
      throws IOException {
    final int statusCode = response.code();
    // A missing or empty ETag clears the field, so an earlier request's value is never reported
    // for this response.
    if (!TextUtils.isEmpty(response.header("ETag"))) {
      etag = response.header("ETag");
      if (TextUtils.isEmpty(etag)) {
        etag = null;
      } else {
        log.trace("Retrieved ETag: {}", etag);
      }
    } else {
      etag = null;
    }
    if (!TextUtils.isEmpty(response.header("DAV"))) {
     davHeader = response.header("DAV");
      if (TextUtils.isEmpty(davHeader)) {
        davHeader = null;
      } else {
        log.trace("Retrieved DAV: {}", davHeader);
      }
    } else {
      davHeader = null;
    }
    log.debug("{} Statuscode: {}", action, Integer.valueOf(statusCode));

    // The body is read before the status check so that a failure can carry it inside the
    // SardineException.
    String consumed = consumeResponse(response, failOnNotFound);
    // explicitly given status codes replace the default set of successful ones
    if(successStates != null && successStates.length > 0) {
      // Example: deleteEvent2 passes 202, 204, 404, 200 and 412, so a 412 returns the body, while
      // a 500 matches nothing and throws.
      for (int state : successStates) {
        if(statusCode == state) {
          return consumed;
        }
      }
      throw new SardineException(action, statusCode, consumed);
    }

    if (statusCode == 200 || statusCode == 201 || statusCode == 204 || statusCode == 207) {
      return consumed;
    } else if (statusCode == 404) {
      throw new FileNotFoundException();
    } else {
      throw new SardineException(action, statusCode, consumed);
    }
  }
}
