package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Keeps exported values from running as spreadsheet formulas: a text that starts with a formula
 * character and is not a number gets a leading apostrophe.
 */
public final class SecurityUtils {

    /**
     * The characters that make a spreadsheet cell a formula.
     */
    public static final Set<Character> functionCharacters =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList('=', '+', '-', '@', '\t', '\r')));

    private SecurityUtils() {
    }

    /**
     * Whether the text is a number.
     */
    public static boolean isParsable(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Escapes the text for spreadsheet formats (XLSX, XLSM, CSV); other formats get it unchanged.
     * Plain text is escaped as a whole; html has the first character of its text escaped.
     */
    public static String escapeCodeExecutionMarkupFunction(String value, String format, boolean plainText) {
        // The format is compared in upper case, so "xlsx" also escapes. A null value or format
        // returns the value unchanged.
        if (value == null || format == null || !Arrays.asList("XLSX", "XLSM", "CSV").contains(format.toUpperCase())) {
            return value;
        }
        if (plainText) {
            // "=SUM(A1)" becomes "'=SUM(A1)", while "-5" is a number and stays.
            return needsEscape(value) ? "'" + value : value;
        }
        Document document = Jsoup.parseBodyFragment(value);
        document.outputSettings().indentAmount(0).prettyPrint(false);
        // The check uses the whole visible text, so markup such as "<b>=1+</b>" is seen as "=1+".
        if (!needsEscape(document.body().text())) {
            return value;
        }
        TextNode[] first = new TextNode[1];
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(org.jsoup.nodes.Node node, int depth) {
                // Only the first non-blank text node is escaped. Later text that starts with '='
                // is left alone.
                if (first[0] == null && node instanceof TextNode && !((TextNode) node).isBlank()) {
                    first[0] = (TextNode) node;
                }
            }

            @Override
            public void tail(org.jsoup.nodes.Node node, int depth) {
            }
        }, document.body());
        if (first[0] == null) {
            return value;
        }
        String text = first[0].getWholeText();
        // The apostrophe goes after the leading whitespace: in "  =A1", start is 2, giving "
        // '=A1".
        int start = text.length() - text.replaceAll("^\\s+", "").length();
        first[0].text(text.substring(0, start) + "'" + text.substring(start));
        return document.body().html();
    }

    private static boolean needsEscape(String text) {
        String trimmed = text.trim();
        // Only the first non-blank character decides, and numbers such as "+3.5" or "-1e3" are
        // exempt.
        return !trimmed.isEmpty() && functionCharacters.contains(trimmed.charAt(0)) && !isParsable(trimmed);
    }
}
