// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public final class Orientation {
    public static final int PORTRAIT = 1;
    public static final int LANDSCAPE = 2;

    private Orientation() {
    }
}
