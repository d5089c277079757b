// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public final class HeaderFooterType {
    public static final int HEADER_EVEN = 0;
    public static final int HEADER_PRIMARY = 1;
    public static final int FOOTER_EVEN = 2;
    public static final int FOOTER_PRIMARY = 3;
    public static final int HEADER_FIRST = 4;
    public static final int FOOTER_FIRST = 5;

    private HeaderFooterType() {
    }
}
