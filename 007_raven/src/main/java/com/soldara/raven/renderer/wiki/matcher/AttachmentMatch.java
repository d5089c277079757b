package com.soldara.raven.renderer.wiki.matcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The first attachment link of a wiki text, such as "[^report.txt]", with the text before and
 * after it.
 */
public class AttachmentMatch {

    /**
     * One or more characters that are neither "]" nor a line break, so "[^]" and links spanning
     * lines do not match.
     */
    private static final Pattern ATTACHMENT = Pattern.compile("\\[\\^([^\\]\\r\\n]+)\\]");

    private final String prefix;
    private final String originalText;
    private final String resourceDetails;
    private final String remainder;

    /**
     * The text must hold a match; see {@link #hasMatch(String)}.
     */
    public AttachmentMatch(String text) {
        // A null text throws here, while hasMatch accepts null.
        Matcher matcher = ATTACHMENT.matcher(text);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No attachment link in the text");
        }
        this.prefix = text.substring(0, matcher.start());
        this.originalText = matcher.group();
        // Trimmed, so "[^ a.txt ]" gives "a.txt" while the original text keeps the spaces.
        this.resourceDetails = matcher.group(1).trim();
        this.remainder = text.substring(matcher.end());
    }

    public static boolean hasMatch(String text) {
        return text != null && ATTACHMENT.matcher(text).find();
    }

    public String getPrefix() {
        return prefix;
    }

    public String getOriginalText() {
        return originalText;
    }

    /**
     * The file name between "[^" and "]".
     */
    public String getResourceDetails() {
        return resourceDetails;
    }

    public String getRemainder() {
        return remainder;
    }
}
