/*
 * Null-tolerant wrappers over Java regex replacement. Each method returns its input text unchanged
 * when any argument is null, and the remove variants delegate to the matching replace variant with
 * an empty replacement. The String-regex versions compile the expression on every call, while the
 * Pattern versions reuse an already compiled one.
 */
package com.soldara.raven.util;

import java.util.regex.Pattern;

public class RegExUtils {
    
    /**
    * <p>Removes all patterns of a String that match a regex pattern.</p>
    * 
    * @param source text from where the matches will be removed
    * @param regex regular expression pattern to match
    * 
    * @return text clean of the existing matches 
    */
    public static String removeAll(final String source, final Pattern regex) {
        // Example: removeAll("a1b22", Pattern.compile("\\d")) gives "ab".
        return replaceAll(source, regex, "");
    }
    
    public static String removeAll(final String source, final String regex) {
        return replaceAll(source, regex, "");        
    }
    
    public static String removeFirst(final String source, final Pattern regex) {
        return replaceFirst(source, regex, "");
    }
    
    public static String removeFirst(final String source, final String regex) {
        return replaceFirst(source, regex, "");
    }
 
    public static String removePattern(final String text, final String regex) {
        return replacePattern(text, regex, "");
    }
    
    /**
     * The replacement is read by Matcher, so "$n" refers to a group and a backslash escapes; pass
     * text through Matcher.quoteReplacement to insert it literally.
     */
    public static String replaceAll(final String source, final Pattern regex, final String replacement) {        
        if (source == null || regex == null || replacement == null) {
            return source;
        }        
        return regex.matcher(source).replaceAll(replacement);
    }
    
    public static String replaceAll(final String source, final String regex, final String replacement) {        
        if (source == null || regex == null || replacement == null) {
            return source;
        }
        return source.replaceAll(regex, replacement);
    }
    
    /**
     * Only the leftmost match changes; for example, "a1b2" with "\\d" and "" gives "ab2".
     */
    public static String replaceFirst(final String source, final Pattern regex, final String replacement) {        
        if (source == null || regex == null || replacement == null) {
            return source;
        }        
        return regex.matcher(source).replaceFirst(replacement);
    }
    
    public static String replaceFirst(final String source, final String regex, final String replacement) {        
        if (source == null || regex == null || replacement == null) {
            return source;
        }
        return source.replaceFirst(regex, replacement);
    }
    
    /**
     * DOTALL lets "." match line terminators: replacePattern("a\nb", "a.b", "x") gives "x", while
     * replaceAll with the same regex leaves the text unchanged.
     */
    public static String replacePattern(final String text, final String regex, final String replacement) {        
        if (text == null || regex == null || replacement == null) {
            return text;
        }
        return Pattern.compile(regex, Pattern.DOTALL).matcher(text).replaceAll(replacement);
    }
}
