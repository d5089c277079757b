// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

/** The save formats; the builder passes these numbers bare. */
public final class SaveFormat {
    public static final int DOCX = 20;
    public static final int DOCM = 21;
    public static final int DOTX = 22;
    public static final int DOTM = 23;
    public static final int RTF = 30;
    public static final int PDF = 40;
    public static final int SVG = 44;
    public static final int HTML = 50;
    public static final int ODT = 60;
    public static final int TEXT = 70;
    public static final int PNG = 101;

    private SaveFormat() {
    }
}
