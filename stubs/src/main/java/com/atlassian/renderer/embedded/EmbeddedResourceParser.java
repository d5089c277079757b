// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.embedded;

import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the text between the marks of an embedded resource, e.g. {@code file.png|thumbnail,width=300}:
 * the resource, then after a bar its comma separated properties (a bare name is a flag).
 */
public class EmbeddedResourceParser {

    private final String originalText;
    private final String resource;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public EmbeddedResourceParser(String originalText) {
        this.originalText = originalText == null ? "" : originalText;
        int bar = this.originalText.indexOf('|');
        this.resource = (bar < 0 ? this.originalText : this.originalText.substring(0, bar)).trim();
        if (bar >= 0) {
            for (String property : this.originalText.substring(bar + 1).split(",")) {
                int equals = property.indexOf('=');
                String key = (equals < 0 ? property : property.substring(0, equals)).trim();
                if (!key.isEmpty()) {
                    properties.put(key, equals < 0 ? "" : property.substring(equals + 1).trim());
                }
            }
        }
    }

    public String getOriginalText() {
        return originalText;
    }

    public String getResource() {
        return resource;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /** The media type guessed from the resource's file name, or null. */
    public String getType() {
        String name = resource;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return URLConnection.guessContentTypeFromName(name.toLowerCase());
    }
}
