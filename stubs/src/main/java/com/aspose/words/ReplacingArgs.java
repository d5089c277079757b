// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.util.regex.Matcher;

public class ReplacingArgs {
    private final Matcher match;
    private final Node matchNode;
    private final int matchOffset;
    private String replacement;

    ReplacingArgs(Matcher match, Node matchNode, int matchOffset, String replacement) {
        this.match = match;
        this.matchNode = matchNode;
        this.matchOffset = matchOffset;
        this.replacement = replacement;
    }

    public Matcher getMatch() { return match; }
    public Node getMatchNode() { return matchNode; }
    public int getMatchOffset() { return matchOffset; }
    public String getReplacement() { return replacement; }
    public void setReplacement(String replacement) { this.replacement = replacement; }
}
