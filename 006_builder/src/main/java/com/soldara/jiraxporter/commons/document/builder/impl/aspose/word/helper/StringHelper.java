package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper;

import java.security.SecureRandom;

/**
 * String helpers for word templates.
 */
public final class StringHelper {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One shared generator serves every call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringHelper() {
    }

    /**
     * A random letters and digits code as long as the given text, to stand in for it.
     */
    public static String getRandomCode(String text) {
        // The code has at least one character, so null and "" give a one-character code.
        int length = Math.max(1, text == null ? 0 : text.length());
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return sb.toString();
    }
}
