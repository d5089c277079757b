// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class URLCodec {
    private URLCodec() {
    }

    public static String encode(String value) {
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String encode(String value, String encoding) throws UnsupportedEncodingException {
        return value == null ? null : URLEncoder.encode(value, encoding);
    }
}
