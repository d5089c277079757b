// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public final class ImportFormatMode {
    public static final int USE_DESTINATION_STYLES = 0;
    public static final int KEEP_SOURCE_FORMATTING = 1;
    public static final int KEEP_DIFFERENT_STYLES = 2;

    private ImportFormatMode() {
    }
}
