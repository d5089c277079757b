package com.soldara.raven.renderer.wiki.matcher;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The first embedded resource of a wiki text, such as "!image.png|thumbnail!", with the text before
 * and after it.
 */
public class ResourceMatch {

    /**
     * The first character may not be whitespace, "!" or "|", so "Hello! World!" and "!!" do not
     * match. The lazy part stops at the nearest "!", and no line break may fall between the marks.
     */
    private static final Pattern RESOURCE = Pattern.compile("!([^\\s!|][^!\\r\\n]*?)!");

    private final String prefix;
    private final String originalText;
    private final String resourceDetails;
    private final String remainder;

    /**
     * The text must hold a match; see {@link #hasMatch(String)}.
     */
    public ResourceMatch(String text) {
        Matcher matcher = RESOURCE.matcher(text);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No embedded resource in the text");
        }
        this.prefix = text.substring(0, matcher.start());
        this.originalText = matcher.group();
        // Not trimmed, unlike in AttachmentMatch; getFileName trims.
        this.resourceDetails = matcher.group(1);
        this.remainder = text.substring(matcher.end());
    }

    public static boolean hasMatch(String text) {
        return text != null && RESOURCE.matcher(text).find();
    }

    public String getPrefix() {
        return prefix;
    }

    public String getOriginalText() {
        return originalText;
    }

    /**
     * The part between the "!" marks: the file name and its properties.
     */
    public String getResourceDetails() {
        return resourceDetails;
    }

    public String getRemainder() {
        return remainder;
    }

    public String getFileName() {
        int separator = resourceDetails.indexOf('|');
        // For "image.png | thumbnail" this gives "image.png".
        return (separator < 0 ? resourceDetails : resourceDetails.substring(0, separator)).trim();
    }

    public boolean isThumbnail() {
        return properties().anyMatch(property -> property.equalsIgnoreCase("thumbnail"));
    }

    /**
     * True when an alternative text ("alt=...") is given for the image.
     */
    public boolean hasImgAliasSet() {
        return properties().anyMatch(property -> property.toLowerCase().startsWith("alt="));
    }

    private Stream<String> properties() {
        int separator = resourceDetails.indexOf('|');
        if (separator < 0) {
            return Stream.empty();
        }
        // For "a.png|thumbnail, alt=Logo" the properties are "thumbnail" and "alt=Logo". A "|"
        // with nothing after it gives one empty property.
        return Arrays.stream(resourceDetails.substring(separator + 1).split(",")).map(String::trim);
    }
}
