package com.soldara.raven.service.automatedsteps.impl;

import gherkin.ast.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A node of a Gherkin document with the source lines it spans, up to the next node. A step can be
 * given a new text, which replaces its line (and its data table or doc string) in the source.
 */
class NodeWithSource {
    private static final String NEWLINE = "\n";

    private final Node node;
    private String sourceText;

    NodeWithSource(Node node, String sourceText) {
        this.node = node;
        this.sourceText = sourceText;
    }

    Node getNode() {
        return node;
    }

    String sourceText() {
        return sourceText;
    }

    /**
     * Replaces the step line by the given text, kept at the step's indentation. With hasArgument the
     * data table or doc string below the step is replaced too, since the new text brings its own.
     */
    void setPrefix(String text, boolean hasArgument) {
        // Limit -1 keeps trailing empty strings, so trailing blank lines survive: "a\n\n" gives
        // ["a", "", ""].
        final List<String> lines = new ArrayList<>(Arrays.asList(sourceText.split("\\r?\\n", -1)));
        if (lines.isEmpty()) {
            return;
        }
        final String first = lines.remove(0);
        // Indent is the leading whitespace of the old step line: "    Given x" gives four spaces.
        final String indent = first.substring(0, first.length() - first.stripLeading().length());
        if (hasArgument) {
            skipArgument(lines);
        }
        final List<String> result = new ArrayList<>();
        // Every line of the new text gets that indent. Without a limit, trailing empty lines of
        // the text are dropped.
        for (String line : text.split("\\r?\\n")) {
            result.add(indent + line);
        }
        result.addAll(lines);
        // Lines are joined with \n only, so a source with \r\n comes out with \n.
        sourceText = String.join(NEWLINE, result);
    }

    private static void skipArgument(List<String> lines) {
        if (lines.isEmpty()) {
            return;
        }
        final String start = lines.get(0).trim();
        // A doc string is dropped up to and including its closing delimiter; an unclosed one takes
        // the rest of the source with it.
        if (start.startsWith("\"\"\"") || start.startsWith("```")) {
            final String delimiter = start.substring(0, 3);
            lines.remove(0);
            while (!lines.isEmpty()) {
                if (lines.remove(0).trim().startsWith(delimiter)) {
                    return;
                }
            }
            return;
        }
        // A data table is every following line that starts with "|"; the first other line ends it.
        while (!lines.isEmpty() && lines.get(0).trim().startsWith("|")) {
            lines.remove(0);
        }
    }
}
