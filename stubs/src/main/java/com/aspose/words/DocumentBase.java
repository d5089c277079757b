// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

/** Base of documents: imports nodes from other documents. */
public abstract class DocumentBase extends CompositeNode {
    protected DocumentBase() {
        super(null);
    }

    @Override
    public DocumentBase getDocument() {
        return this;
    }

    public Node importNode(Node srcNode, boolean isImportChildren) {
        return srcNode.cloneTo(this, isImportChildren);
    }

    public Node importNode(Node srcNode, boolean isImportChildren, int importFormatMode) {
        // The import format mode is ignored here, unlike in Aspose.Words.
        return importNode(srcNode, isImportChildren);
    }
}
