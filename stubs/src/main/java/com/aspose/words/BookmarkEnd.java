// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class BookmarkEnd extends Node {
    private String name;

    public BookmarkEnd(DocumentBase document, String name) {
        super(document);
        this.name = name;
    }

    @Override
    public int getNodeType() {
        return NodeType.BOOKMARK_END;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        return new BookmarkEnd(target, name);
    }
}
