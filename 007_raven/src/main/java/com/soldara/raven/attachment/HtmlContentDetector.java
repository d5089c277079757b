package com.soldara.raven.attachment;

import java.io.UnsupportedEncodingException;

/**
 * Detects HTML tags at the start of attachment content
 */
public class HtmlContentDetector {
    private final int maxBytes;

    public static final int DEFAULT_MAX_BYTES = 256;
    private static final String CHARSET_NAME = "UTF-8";

    static final byte[][] HTML_TAG_PATTERNS = toByteArrays(new String[]{
            "<html",
            "<head",
            "<body",
            "<script",
            "<table",
            "<img",
            "<plaintext",
            "<pre",
            "<title"
    }, CHARSET_NAME);

    private static final byte UPPER_Z = (byte) 'Z';
    private static final byte UPPER_A = (byte) 'A';
    private static final byte LOWER_A = (byte) 'a';
    private static final int CASE_OFFSET = 'a' - 'A';

    public HtmlContentDetector() {
        this(DEFAULT_MAX_BYTES);
    }

    /**
     * -1 means scan the whole content. Other negative values are rejected, and 0 scans nothing.
     */
    public HtmlContentDetector(int maxBytes) {
        if (maxBytes < -1) {
            throw new IllegalArgumentException("looking for -1 or above for max bytes to check.");
        }
        this.maxBytes = maxBytes;
    }

    /**
     * Check the content to see if it is HTML content or not.  This is done
     * by searching the first {@link #maxBytes} bytes for HTML tags.
     *
     * @param content The content to be tested to see if it is HTML.
     * @return Whether the content is HTML or not.
     */
    public boolean isHtml(byte[] content) {
        int startIndex = 0;
        int endIndex = content.length;

        // Limits the scan, e.g. 1000 bytes with the default limit checks only the first 256.
        if (content.length > maxBytes && maxBytes != -1) {
            endIndex = maxBytes;
        }
        //now copy the front of the original array into a new array, and then
        // convert the new array's contents into lowercase for a case-insensitive
        //searching
        final byte[] searchContents = new byte[endIndex];
        System.arraycopy(content, startIndex, searchContents, 0, endIndex);
        toLowerCase(searchContents);

        //now check the case-modified contents against every pattern that we have
        for (byte[] HTML_TAG_PATTERN : HTML_TAG_PATTERNS) {
            if (containsSequence(searchContents, HTML_TAG_PATTERN)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Convert into lower case.
     *
     * @param content The content to convert.
     */
    static void toLowerCase(byte[] content) {
        for (int i = 0; i < content.length; i++) {
            // Folds only ASCII A-Z, so multibyte UTF-8 bytes stay untouched and the byte patterns
            // can be lowercase.
            if (content[i] <= UPPER_Z && content[i] >= UPPER_A) {
                content[i] += CASE_OFFSET;
            }
        }
    }

    /**
     * See if the needle is contained within the hayStack
     *
     * @param hayStack the Haystack to be searched in (data you want to search).
     * @param needle   The needle (The data you want to see if you can find in the
     *                 hayStack).
     * @return whether the needle was found in the hayStack.
     */
    static boolean containsSequence(final byte[] hayStack, final byte[] needle) {
        // Naive search: O(hayStack x needle). It returns false for an empty needle, because the
        // inner loop never reaches its success check.
        if (hayStack.length < needle.length) {
            //can't be in here
            return false;
        }
        int index = 0;
        int endIndex = hayStack.length - needle.length;
        outer:
        for (; index <= endIndex; index++) {
            for (int i = 0; i < needle.length; i++) {
                if (hayStack[index + i] != needle[i]) {
                    continue outer;
                }
                if (i == needle.length - 1) {
                    //if we got this far then we found a needle in the haystack
                    return true;
                }
            }
        }

        return false;
    }

    private static byte[][] toByteArrays(final String[] strings, final String charsetName) {
        try {
            byte[][] patterns = new byte[strings.length][];
            for (int i = 0; i < strings.length; i++) {
                patterns[i] = strings[i].getBytes(charsetName);
            }
            return patterns;
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this is not expected to occur.
            throw new Error("UTF-8 is required", e);
        }
    }
}
