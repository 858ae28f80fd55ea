/*
 * Converts a raw cookie header into the cookie objects the CometD HTTP client transport takes,
 * parsing the header once in the constructor and converting the result on every getCookies call.
 */
package com.draritra.glide.amb;

import java.net.HttpCookie;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.cometd.client.transport.HttpClientTransport;

public class AMBClientCookieParser {

    private List<HttpCookie> fCookies;

    public AMBClientCookieParser(String cookieHeader) {
        try {
            fCookies = HttpCookie.parse(cookieHeader);
        } catch (IllegalArgumentException e) {
            // A header that cannot be parsed yields no cookies.
            fCookies = Collections.emptyList();
        }
    }

    /**
     * Each call builds a new list holding one transport cookie per parsed cookie, in the order
     * they were parsed.
     */
    public List<HttpClientTransport.Cookie> getCookies() {
        return fCookies.stream()
                       .map((currCookie) -> parseCookie(currCookie))
                       .collect(Collectors.toList());
    }

    private HttpClientTransport.Cookie parseCookie(HttpCookie cookie) {
        // HttpCookie keeps max age as a long, so it is narrowed to int for the transport cookie.
        return new HttpClientTransport.Cookie(cookie.getName(), cookie.getValue(),
                                              cookie.getDomain(), cookie.getPath(),
                                              (int) cookie.getMaxAge(), cookie.getSecure(),
                                              cookie.getVersion(), cookie.getComment());
    }

}
