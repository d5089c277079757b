// Stand-in for the Atlassian security API (com.atlassian.security).
package com.atlassian.security.random;

/**
 * Makes random tokens that cannot be guessed.
 */
public interface SecureTokenGenerator {

    String generateToken();
}
