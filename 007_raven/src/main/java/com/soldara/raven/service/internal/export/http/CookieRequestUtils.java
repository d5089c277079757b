package com.soldara.raven.service.internal.export.http;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.apache.http.HttpRequest;

/**
 * Passes the cookies of the user's request on to a request the plug-in makes to the host, so it
 * runs in the user's session.
 */
public final class CookieRequestUtils {
    private static final String COOKIE_HEADER = "Cookie";

    private CookieRequestUtils() {
    }

    public static void addCookies(HttpRequest request, List<Cookie> cookies) {
        // A null or empty list leaves the request untouched.
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        // Null cookies are skipped. Cookies a=1 and b=2 give the single header "a=1; b=2".
        final String header = cookies.stream()
                .filter(Objects::nonNull)
                .map(cookie -> cookie.getName() + "=" + cookie.getValue())
                .collect(Collectors.joining("; "));
        // When every entry is null the header is empty, and none is added.
        if (!header.isEmpty()) {
            request.addHeader(COOKIE_HEADER, header);
        }
    }
}
