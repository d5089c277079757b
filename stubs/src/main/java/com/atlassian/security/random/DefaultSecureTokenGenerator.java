// Stand-in for the Atlassian security API (com.atlassian.security).
package com.atlassian.security.random;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Tokens of 20 random bytes from a {@link SecureRandom}, written in hex.
 */
public final class DefaultSecureTokenGenerator implements SecureTokenGenerator {

    private static final DefaultSecureTokenGenerator INSTANCE = new DefaultSecureTokenGenerator();

    private final SecureRandom random = new SecureRandom();

    private DefaultSecureTokenGenerator() {
    }

    public static SecureTokenGenerator getInstance() {
        return INSTANCE;
    }

    @Override
    public String generateToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
