// Stand-in for the Jira host: tokens against cross-site request forgery.
package com.atlassian.jira.startup;

import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;

import java.security.SecureRandom;

/**
 * Generates a random token of 40 hexadecimal digits for each call (the stand-in host keeps no sessions to tie a
 * token to).
 */
public class InMemoryXsrfTokenGenerator implements XsrfTokenGenerator {

    private final SecureRandom random = new SecureRandom();

    @Override
    public String generateToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }
}
