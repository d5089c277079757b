// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps content already rendered out of the way of the later rendering steps, behind tokens.
 */
public class RenderedContentStore {

    private static final String TOKEN_MARK = "\u0001";

    private final Map<String, Object> store = new HashMap<>();

    /** Keeps the content and gives the token standing for it in the text. */
    public String addInline(Object content) {
        String token = TOKEN_MARK + "inline" + store.size() + TOKEN_MARK;
        store.put(token, content);
        return token;
    }
}
