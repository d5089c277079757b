// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public final class FieldType {
    public static final int FIELD_HYPERLINK = 88;

    private FieldType() {
    }
}
