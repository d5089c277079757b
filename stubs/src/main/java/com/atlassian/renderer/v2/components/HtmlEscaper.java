// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.v2.components;

import java.util.regex.Pattern;

public final class HtmlEscaper {

    private static final Pattern ENTITY = Pattern.compile("&(#\\d+|#x[0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

    private HtmlEscaper() {
    }

    /** Escapes the HTML special characters; entities already in the text stay if asked to. */
    public static String escapeAll(String text, boolean preserveExistingEntities) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    if (preserveExistingEntities && ENTITY.matcher(text).region(i, text.length()).lookingAt()) {
                        result.append(c);
                    } else {
                        result.append("&amp;");
                    }
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\'':
                    result.append("&#39;");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }
}
