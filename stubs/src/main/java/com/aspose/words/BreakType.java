// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public final class BreakType {
    public static final int PAGE_BREAK = 1;
    public static final int SECTION_BREAK_CONTINUOUS = 3;
    public static final int LINE_BREAK = 6;

    private BreakType() {
    }
}
