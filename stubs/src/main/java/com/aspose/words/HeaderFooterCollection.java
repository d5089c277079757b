// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class HeaderFooterCollection extends NodeCollection<HeaderFooter> {
    HeaderFooterCollection(Section section) {
        super(section, NodeType.HEADER_FOOTER, false);
    }

    public HeaderFooter getByHeaderFooterType(int headerFooterType) {
        for (HeaderFooter hf : this) {
            if (hf.getHeaderFooterType() == headerFooterType) {
                return hf;
            }
        }
        return null;
    }
}
