// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public final class NodeType {
    public static final int ANY = 0;
    public static final int DOCUMENT = 1;
    public static final int SECTION = 2;
    public static final int BODY = 3;
    public static final int HEADER_FOOTER = 4;
    public static final int TABLE = 5;
    public static final int ROW = 6;
    public static final int CELL = 7;
    public static final int PARAGRAPH = 8;
    public static final int BOOKMARK_START = 9;
    public static final int BOOKMARK_END = 10;
    public static final int GROUP_SHAPE = 17;
    public static final int SHAPE = 18;
    public static final int RUN = 21;

    private static final String[] NAMES = { "Any", "Document", "Section", "Body", "HeaderFooter", "Table", "Row",
        "Cell", "Paragraph", "BookmarkStart", "BookmarkEnd" };

    private NodeType() {
    }

    public static String getName(int nodeType) {
        return nodeType < NAMES.length ? NAMES[nodeType]
                : nodeType == GROUP_SHAPE ? "GroupShape" : nodeType == SHAPE ? "Shape" : nodeType == RUN ? "Run"
                : String.valueOf(nodeType);
    }
}
