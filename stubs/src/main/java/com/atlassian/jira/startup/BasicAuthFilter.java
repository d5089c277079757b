// Stand-in for the Jira host's login (Seraph): the user of a request from HTTP basic auth.
package com.atlassian.jira.startup;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

/**
 * Logs in the user named by the request's basic auth header for that request (on the authentication context and as
 * the request's remote user) and logs it out after; a request without the header has no user. The in-memory users
 * have no passwords: an existing, active user is logged in by name, and a name that no active user has is refused
 * with 401.
 */
public class BasicAuthFilter implements Filter {

    private static final String BASIC = "Basic ";

    private final UserManager userManager;
    private final JiraAuthenticationContext authenticationContext;

    public BasicAuthFilter(UserManager userManager, JiraAuthenticationContext authenticationContext) {
        this.userManager = userManager;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
            chain.doFilter(request, response);
            return;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            credentials = "";
        }
        // Only the name before the first colon is used; the password is never checked here, unlike
        // the host's login, which refuses a wrong password with 401.
        ApplicationUser user = userManager.getUserByName(credentials.split(":", 2)[0]);
        if (user == null || !user.isActive()) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"protected-area\"");
            httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "The user name or password is wrong");
            return;
        }
        authenticationContext.setLoggedInUser(user);
        try {
            chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override
                public String getRemoteUser() {
                    return user.getName();
                }

                @Override
                public Principal getUserPrincipal() {
                    return user::getName;
                }

                @Override
                public String getAuthType() {
                    return BASIC_AUTH;
                }
            }, response);
        } finally {
            authenticationContext.setLoggedInUser(null);
        }
    }

    @Override
    public void destroy() {
    }
}
