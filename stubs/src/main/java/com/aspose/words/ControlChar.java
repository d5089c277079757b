// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public final class ControlChar {
    public static final String PARAGRAPH_BREAK = "\r";
    public static final String LINE_BREAK = "\u000b";
    public static final String PAGE_BREAK = "\f";
    public static final String SECTION_BREAK = "\f";
    public static final String CELL = "\u0007";
    public static final String TAB = "\t";

    private ControlChar() {
    }
}
