// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public final class FindReplaceDirection {
    public static final int FORWARD = 0;
    public static final int BACKWARD = 1;

    private FindReplaceDirection() {
    }
}
