// Stand-in for the Jira host: the secure user tokens of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.SecureUserTokenManager;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Makes a random token (40 hexadecimal digits) for a user; none for no user. Nothing in the stand-in host takes the
 * tokens back, so they are not kept.
 */
public class InMemorySecureUserTokenManager implements SecureUserTokenManager {

    private final SecureRandom random = new SecureRandom();

    @Override
    public String generateToken(ApplicationUser user, TokenType tokenType) {
        if (user == null) {
            return null;
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
