// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class Section extends CompositeNode {
    private final PageSetup pageSetup = new PageSetup();

    public Section(DocumentBase document) {
        super(document);
    }

    @Override
    public int getNodeType() {
        return NodeType.SECTION;
    }

    public Body getBody() {
        for (Node child : children) {
            if (child instanceof Body) {
                return (Body) child;
            }
        }
        return null;
    }

    public HeaderFooterCollection getHeadersFooters() {
        return new HeaderFooterCollection(this);
    }

    public PageSetup getPageSetup() {
        return pageSetup;
    }

    /** Body text only, as the section is read. */
    @Override
    public String getText() {
        Body body = getBody();
        return body == null ? "" : body.getText();
    }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        Section copy = new Section(target);
        copy.pageSetup.copyFrom(pageSetup);
        return cloneChildren(copy, target, deep);
    }
}
