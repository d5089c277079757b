// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

/** A node of the in-memory document tree. */
public abstract class Node {
    private DocumentBase document;
    CompositeNode parent;

    protected Node(DocumentBase document) {
        this.document = document;
    }

    public abstract int getNodeType();

    public DocumentBase getDocument() {
        return document;
    }

    void setDocument(DocumentBase document) {
        this.document = document;
    }

    public CompositeNode getParentNode() {
        return parent;
    }

    public Node getNextSibling() {
        if (parent == null) {
            return null;
        }
        int i = parent.children.indexOf(this);
        return i + 1 < parent.children.size() ? parent.children.get(i + 1) : null;
    }

    public Node getPreviousSibling() {
        if (parent == null) {
            return null;
        }
        int i = parent.children.indexOf(this);
        return i > 0 ? parent.children.get(i - 1) : null;
    }

    public void remove() {
        if (parent != null) {
            parent.children.remove(this);
            parent = null;
        }
    }

    public String getText() {
        return "";
    }

    public Range getRange() {
        return new Range(this);
    }

    public CompositeNode getAncestor(int nodeType) {
        CompositeNode p = parent;
        while (p != null && p.getNodeType() != nodeType) {
            p = p.parent;
        }
        return p;
    }

    /** The next node in document order within {@code root}, or null. */
    public Node nextPreOrder(Node root) {
        if (this instanceof CompositeNode && ((CompositeNode) this).hasChildNodes()) {
            return ((CompositeNode) this).getFirstChild();
        }
        for (Node n = this; n != null && n != root; n = n.parent) {
            if (n.getNextSibling() != null) {
                return n.getNextSibling();
            }
        }
        return null;
    }

    public Node deepClone(boolean isCloneChildren) {
        return cloneTo(document, isCloneChildren);
    }

    /** A copy of this node (and its children when asked) that belongs to {@code target}. */
    abstract Node cloneTo(DocumentBase target, boolean deep);

    public String toString(int saveFormat) {
        return getText();
    }
}
