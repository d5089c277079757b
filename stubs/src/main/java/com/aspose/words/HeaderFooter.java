// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class HeaderFooter extends Story {
    private final int headerFooterType;

    public HeaderFooter(DocumentBase document, int headerFooterType) {
        super(document);
        this.headerFooterType = headerFooterType;
    }

    public int getHeaderFooterType() {
        return headerFooterType;
    }

    public boolean isHeader() {
        return headerFooterType == HeaderFooterType.HEADER_PRIMARY || headerFooterType == HeaderFooterType.HEADER_FIRST
                || headerFooterType == HeaderFooterType.HEADER_EVEN;
    }

    @Override
    public int getNodeType() {
        return NodeType.HEADER_FOOTER;
    }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        return cloneChildren(new HeaderFooter(target, headerFooterType), target, deep);
    }
}
