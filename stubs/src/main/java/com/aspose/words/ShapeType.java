// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public final class ShapeType {
    public static final int IMAGE = 75;
    public static final int OLE_OBJECT = 201;

    private ShapeType() {
    }
}
