// Stand-in for the Jira host: the secure user tokens of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.SecureUserTokenManager;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes random tokens and keeps, for each, the key of the user it stands for and its type.
 */
public class InMemorySecureUserTokenManager implements SecureUserTokenManager {

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> users = new ConcurrentHashMap<>();

    @Override
    public String generateToken(ApplicationUser user, TokenType tokenType) {
        if (user == null) {
            return null;
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        users.put(token, tokenType + ":" + user.getKey());
        return token;
    }
}
