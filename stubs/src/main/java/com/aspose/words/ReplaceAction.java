// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public final class ReplaceAction {
    public static final int REPLACE = 0;
    public static final int SKIP = 1;
    public static final int STOP = 2;

    private ReplaceAction() {
    }
}
