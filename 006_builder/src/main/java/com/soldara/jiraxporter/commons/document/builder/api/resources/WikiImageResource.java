package com.soldara.jiraxporter.commons.document.builder.api.resources;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An image of wiki markup, "!name.png|width=200,height=100!" or "!name.png|thumbnail!": the image
 * name or URL and its attributes.
 */
public class WikiImageResource {

    private static final String THUMBNAIL = "thumbnail";

    private final String resource;
    private final Map<String, String> attributes;
    private final boolean thumbnail;

    private WikiImageResource(String resource, Map<String, String> attributes, boolean thumbnail) {
        this.resource = resource;
        // The map is held as built, so changes made through getAttributes show in this object.
        this.attributes = attributes;
        this.thumbnail = thumbnail;
    }

    /**
     * Reads the markup of one image, with or without the enclosing exclamation marks.
     */
    public static WikiImageResource build(String markup) {
        String text = markup.trim();
        // At most one mark is removed at each end, so markup with or without the marks gives the
        // same result.
        if (text.startsWith("!")) {
            text = text.substring(1);
        }
        if (text.endsWith("!")) {
            text = text.substring(0, text.length() - 1);
        }
        // Only the first bar splits the text; any later bars stay inside the attributes.
        int bar = text.indexOf('|');
        String resource = (bar >= 0 ? text.substring(0, bar) : text).trim();
        // Keeps attributes in their written order. A repeated key keeps its first position with
        // the last value.
        Map<String, String> attributes = new LinkedHashMap<>();
        boolean thumbnail = false;
        if (bar >= 0) {
            // "!a.png|width=200, thumbnail!" gives resource "a.png", attribute width=200 and
            // thumbnail true.
            for (String attribute : text.substring(bar + 1).split(",")) {
                String trimmed = attribute.trim();
                int equals = trimmed.indexOf('=');
                // A leading "=" gives no key, so "=x" is kept whole as a flag with empty value.
                if (equals > 0) {
                    attributes.put(trimmed.substring(0, equals).trim(), trimmed.substring(equals + 1).trim());
                } else if (THUMBNAIL.equalsIgnoreCase(trimmed)) {
                    thumbnail = true;
                } else if (!trimmed.isEmpty()) {
                    attributes.put(trimmed, "");
                }
            }
        }
        return new WikiImageResource(resource, attributes, thumbnail);
    }

    public String getResource() {
        return resource;
    }

    /**
     * The attributes, which callers may change.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public boolean isThumbnail() {
        return thumbnail;
    }
}
