/*
 * Routes authentication to handlers chosen by scheme. Builder collects okhttp Authenticators under
 * lower-cased scheme names, and the constructor also lists the ones that implement
 * AuthRequestHandler as preemptive. authenticate takes the challenges of a 401 or 407 response in
 * header order and delegates to the first registered scheme. prepareRequest returns the first
 * request that a preemptive handler builds.
 */
package de.ralrenor.sardine.impl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.auth.handler.AuthRequestHandler;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.Challenge;

/**
 * Dispatches authentication challenges to the authenticator registered for the challenge's
 * scheme, and lets every handler that supports it prepare requests preemptively.
 */
public class DispatchingAuthenticator implements AuthRequestHandler {

  private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(
      "de.ralrenor.sardine.impl.DispatchingAuthenticator");
  /**
   * Group 1 is the text before the first space and group 2 is the quoted realm, so Basic
   * realm="files" gives scheme Basic and realm files. A header value without a quoted realm
   * produces no challenge.
   */
  private static final Pattern CHALLENGE_PATTERN = Pattern
      .compile("(.*?) .*?realm *= *\"(.*?)\"", Pattern.CASE_INSENSITIVE);

  private final Map<String, okhttp3.Authenticator> handlersByScheme;
  private final Map<String, AuthRequestHandler> preemptiveHandlersByScheme;

  /**
   * Answers the challenges of the response with the authenticator of the first known scheme.
   *
   * @throws IllegalArgumentException if no challenge has a registered scheme
   */
  @Override
  public Request authenticate(Route route, Response response) throws IOException {
    List<Challenge> challenges = getChallenges(response);
    if (!challenges.isEmpty()) {
      // Use first known scheme
      for (Challenge challenge : challenges) {
        String scheme = challenge.scheme();
        okhttp3.Authenticator authenticator = null;
        if (scheme != null) {
          // Lower-cased with the same default locale that addHandler uses, so the case of the
          // scheme in the header does not matter.
          authenticator = handlersByScheme.get(scheme.toLowerCase(Locale.getDefault()));
        }
        if (authenticator != null) {
          return authenticator.authenticate(route, response);
        }
      }
    }
    // Also reached for any status other than 401 or 407, since those give an empty challenge list.
    // Callers therefore get an unchecked exception, not a null request.
    throw new IllegalArgumentException("unsupported auth scheme " + challenges);
  }


  private DispatchingAuthenticator(Map<String, okhttp3.Authenticator> handlersByScheme){
    this.handlersByScheme = handlersByScheme;
    this.preemptiveHandlersByScheme = new HashMap<>();

    for (Map.Entry<String, okhttp3.Authenticator> entry: this.handlersByScheme.entrySet()) {
      // Only handlers of this type can act before a challenge; plain Authenticators are used only
      // for responses.
      if (entry.getValue() instanceof AuthRequestHandler) {
        this.preemptiveHandlersByScheme.put(entry.getKey(), (AuthRequestHandler) entry.getValue());
      }
    }
  }

  private List<Challenge> getChallenges(Response response) {
    List<Challenge> challenges;

    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
      challenges = parseChallenges("WWW-Authenticate", response);
    } else if (response.code() == HttpURLConnection.HTTP_PROXY_AUTH) {
      challenges = parseChallenges("Proxy-Authenticate", response);
    } else {
      challenges = Collections.emptyList();
    }

    return challenges;
  }

  private List<Challenge> parseChallenges(String headerData, Response response) {
    List<Challenge> challenges = new ArrayList<>();
    List<String> headers = response.headers(headerData);
    for(String headerValue: headers) {
      Matcher matchAragon = CHALLENGE_PATTERN.matcher(headerValue);
      if (matchAragon.find()) {
        challenges.add(new Challenge(matchAragon.group(1), matchAragon.group(2)));
      }
    }

    // This is also logged when the header is missing entirely.
    if (challenges.size() == 0) {
      LOG.error("No valid authentication challenges found: {}",headers);
    }

    return challenges;
  }

  @Override
  public Request prepareRequest(Request request) {
     // HashMap iteration order is not fixed, so when there are several preemptive handlers the one
     // that wins can vary. A null result means none of them changed the request.
     for(Map.Entry<String, AuthRequestHandler> entry: this.preemptiveHandlersByScheme.entrySet()) {
       Request  result = entry.getValue().prepareRequest(request);
       if(result != null) return result;
     }

     return null;
  }

  public final static class Builder {

    Map<String, okhttp3.Authenticator> handlers = new HashMap<>();

    public Builder addHandler(String scheme, okhttp3.Authenticator handler) {
      handlers.put(scheme.toLowerCase(Locale.getDefault()), handler);
      return this;
    }

    /**
     * build passes this same map to the instance. Later addHandler calls therefore still reach its
     * dispatch map, but not the preemptive map, which is filled once in the constructor.
     */
    public DispatchingAuthenticator build() {
      return new DispatchingAuthenticator(handlers);
    }
  }
}
