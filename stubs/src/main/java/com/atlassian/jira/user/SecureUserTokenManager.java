// Stand-in for the Jira host API (com.atlassian.jira.user).
package com.atlassian.jira.user;

/**
 * Makes tokens that stand for a user.
 */
public interface SecureUserTokenManager {
    String generateToken(ApplicationUser user, TokenType tokenType);

    enum TokenType {
        SCREENSHOT
    }
}
