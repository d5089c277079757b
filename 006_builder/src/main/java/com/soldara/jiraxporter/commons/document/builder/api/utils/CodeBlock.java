package com.soldara.jiraxporter.commons.document.builder.api.utils;

/**
 * A kind of block a sheet template can open: the text its opening cell starts with and the text of
 * the cell that ends it.
 */
public class CodeBlock {

    private final String start;
    private final String end;

    /**
     * start is matched as a prefix of the cell text, and end against the whole cell text.
     */
    public CodeBlock(String start, String end) {
        this.start = start;
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
