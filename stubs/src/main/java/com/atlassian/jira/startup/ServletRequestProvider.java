// Stand-in for the host's servlet container: the servlet request of a REST call served by the launcher.
package com.atlassian.jira.startup;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.HttpRequestContext;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives resources their {@code @Context HttpServletRequest}: the launcher serves REST without a servlet container,
 * so the request is read from the call Jersey serves. It answers the request line, headers, cookies, parameters
 * (query and form), body, locale and request attributes, with no user logged in; the members of a servlet container
 * that a bare HTTP server lacks (sessions, dispatchers, connection addresses) are refused.
 */
@Provider
public class ServletRequestProvider implements InjectableProvider<Context, Type> {

    @Override
    public ComponentScope getScope() {
        return ComponentScope.PerRequest;
    }

    @Override
    public Injectable<HttpServletRequest> getInjectable(ComponentContext componentContext, Context context, Type type) {
        if (type != HttpServletRequest.class) {
            return null;
        }
        return new AbstractHttpContextInjectable<HttpServletRequest>() {
            @Override
            public HttpServletRequest getValue(HttpContext httpContext) {
                return of(httpContext.getRequest());
            }
        };
    }

    static HttpServletRequest of(HttpRequestContext request) {
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter":
                            List<String> values = parameters(request).get((String) args[0]);
                            return values == null || values.isEmpty() ? null : values.get(0);
                        case "getParameterValues":
                            List<String> all = parameters(request).get((String) args[0]);
                            return all == null ? null : all.toArray(new String[0]);
                        case "getParameterMap":
                            Map<String, String[]> map = new LinkedHashMap<>();
                            parameters(request).forEach((k, v) -> map.put(k, v.toArray(new String[0])));
                            return map;
                        case "getParameterNames":
                            return Collections.enumeration(parameters(request).keySet());
                        case "getHeader":
                            return request.getHeaderValue((String) args[0]);
                        case "getHeaders":
                            List<String> headers = request.getRequestHeader((String) args[0]);
                            return Collections.enumeration(headers == null ? Collections.emptyList() : headers);
                        case "getHeaderNames":
                            return Collections.enumeration(request.getRequestHeaders().keySet());
                        case "getMethod":
                            return request.getMethod();
                        case "getRequestURI":
                            return request.getRequestUri().getRawPath();
                        case "getRequestURL":
                            return new StringBuffer(request.getRequestUri().toString().split("\\?", 2)[0]);
                        case "getQueryString":
                            return request.getRequestUri().getRawQuery();
                        case "getContextPath":
                            return request.getBaseUri().getRawPath().replaceAll("/$", "");
                        case "getPathInfo":
                            return "/" + request.getPath(true);
                        case "getScheme":
                            return request.getRequestUri().getScheme();
                        case "getServerName":
                            return request.getRequestUri().getHost();
                        case "getServerPort":
                            return request.getRequestUri().getPort();
                        case "isSecure":
                            return request.isSecure();
                        case "getContentType":
                            MediaType mediaType = request.getMediaType();
                            return mediaType == null ? null : mediaType.toString();
                        case "getCharacterEncoding":
                            MediaType type = request.getMediaType();
                            return type == null ? null : type.getParameters().get("charset");
                        case "getLocale":
                            List<java.util.Locale> locales = request.getAcceptableLanguages();
                            return locales.isEmpty() || "*".equals(locales.get(0).getLanguage()) ? java.util.Locale.getDefault() : locales.get(0);
                        case "getRemoteUser":
                        case "getUserPrincipal":
                        case "getAuthType":
                            return null;
                        case "isUserInRole":
                            return false;
                        case "getSession":
                            if (args == null || Boolean.TRUE.equals(args[0])) {
                                throw new UnsupportedOperationException("The launcher keeps no HTTP sessions");
                            }
                            return null;
                        case "getCookies":
                            return request.getCookies().values().stream()
                                    .map(c -> new javax.servlet.http.Cookie(c.getName(), c.getValue())).toArray(javax.servlet.http.Cookie[]::new);
                        case "getInputStream":
                            return inputStream(request.getEntity(InputStream.class));
                        case "getReader":
                            String charset = request.getMediaType() == null ? null : request.getMediaType().getParameters().get("charset");
                            return new BufferedReader(new InputStreamReader(request.getEntity(InputStream.class),
                                    charset == null ? StandardCharsets.ISO_8859_1 : Charset.forName(charset)));
                        case "getAttribute":
                            return attributes.get((String) args[0]);
                        case "setAttribute":
                            attributes.put((String) args[0], args[1]);
                            return null;
                        case "removeAttribute":
                            attributes.remove((String) args[0]);
                            return null;
                        case "getAttributeNames":
                            return Collections.enumeration(new ArrayList<>(attributes.keySet()));
                        case "toString":
                            return request.getMethod() + " " + request.getRequestUri();
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            throw new UnsupportedOperationException("The launcher serves REST without a servlet container: "
                                    + "HttpServletRequest." + method.getName() + " is not served");
                    }
                });
    }

    private static ServletInputStream inputStream(InputStream entity) {
        return new ServletInputStream() {
            private boolean finished;

            @Override
            public int read() throws IOException {
                int read = entity.read();
                finished = read < 0;
                return read;
            }

            @Override
            public boolean isFinished() {
                return finished;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException("The launcher reads request bodies blocking only");
            }
        };
    }

    /** The query parameters, then the form parameters of a form body. */
    private static Map<String, List<String>> parameters(HttpRequestContext request) {
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        request.getQueryParameters().forEach((k, v) -> parameters.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
        if (MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(request.getMediaType())) {
            MultivaluedMap<String, String> form = request.getFormParameters();
            form.forEach((k, v) -> parameters.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
        }
        return parameters;
    }
}
