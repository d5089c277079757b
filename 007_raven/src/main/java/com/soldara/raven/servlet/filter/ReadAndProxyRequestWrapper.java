package com.soldara.raven.servlet.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Reads the whole request body at once, so a filter can look at it, and hands the same body on
 * to the rest of the chain.
 */
public class ReadAndProxyRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;
    private Map<String, String[]> parameters;

    public ReadAndProxyRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // The whole body is read here, before the chain runs, and held in memory. The container's
        // stream is left at its end.
        this.body = IOUtils.toByteArray(request.getInputStream());
    }

    /**
     * The body in the request's encoding.
     */
    public String getBody() {
        return new String(body, charset());
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call returns a fresh stream over the same bytes, so the body can be read again from
        // the start.
        final ByteArrayInputStream stream = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return stream.read();
            }

            @Override
            public boolean isFinished() {
                return stream.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // The body is already in memory. Asynchronous reading is not supported and fails
                // at once.
                throw new IllegalStateException("The body has already been read");
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Built once and cached, so the encoding at the first call decides how form fields are
        // decoded.
        if (parameters == null) {
            Map<String, List<String>> merged = new LinkedHashMap<>();
            for (Map.Entry<String, String[]> entry : super.getParameterMap().entrySet()) {
                merged.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(Arrays.asList(entry.getValue()));
            }
            String contentType = getContentType();
            // Only POST form bodies are parsed. Their fields follow the container's values for the
            // same name, in body order.
            if ("POST".equalsIgnoreCase(getMethod()) && contentType != null
                    && contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                for (String pair : getBody().split("&")) {
                    // Skips empty pairs, as in "a=1&&b=2". A pair without '=' gives an empty
                    // value.
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    merged.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                }
            }
            Map<String, String[]> result = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : merged.entrySet()) {
                result.put(entry.getKey(), entry.getValue().toArray(new String[0]));
            }
            parameters = Collections.unmodifiableMap(result);
        }
        return parameters;
    }

    @Override
    public String getParameter(String name) {
        String[] values = getParameterMap().get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = getParameterMap().get(name);
        // Returns a copy, so callers cannot change the cached arrays.
        return values == null ? null : values.clone();
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    private String decode(String value) {
        try {
            // URLDecoder turns '+' into a space and throws IllegalArgumentException on a broken %
            // sequence. An unknown encoding already fails in charset().
            return URLDecoder.decode(value, charset().name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Charset charset() {
        String encoding = getCharacterEncoding();
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }
}
