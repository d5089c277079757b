// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A node that holds child nodes. */
public abstract class CompositeNode extends Node implements Iterable<Node> {
    final List<Node> children = new ArrayList<>();

    protected CompositeNode(DocumentBase document) {
        super(document);
    }

    public NodeCollection getChildNodes() {
        return new NodeCollection(this, NodeType.ANY, false);
    }

    public NodeCollection getChildNodes(int nodeType, boolean isDeep) {
        return new NodeCollection(this, nodeType, isDeep);
    }

    public Node getChild(int nodeType, int index, boolean isDeep) {
        NodeCollection nodes = getChildNodes(nodeType, isDeep);
        return index < nodes.getCount() && -index <= nodes.getCount() ? nodes.get(index) : null;
    }

    public boolean hasChildNodes() {
        return !children.isEmpty();
    }

    public Node getFirstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    public Node getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    public int indexOf(Node child) {
        return children.indexOf(child);
    }

    private void adopt(Node node) {
        node.remove();
        node.parent = this;
        // A node of another document moves over here; Aspose.Words throws and needs importNode.
        if (node.getDocument() != getDocument() && getDocument() != null) {
            setDocumentDeep(node, getDocument());
        }
    }

    private static void setDocumentDeep(Node node, DocumentBase doc) {
        node.setDocument(doc);
        if (node instanceof CompositeNode) {
            for (Node child : ((CompositeNode) node).children) {
                setDocumentDeep(child, doc);
            }
        }
    }

    public <T extends Node> T appendChild(T newChild) {
        adopt(newChild);
        children.add(newChild);
        return newChild;
    }

    public <T extends Node> T prependChild(T newChild) {
        adopt(newChild);
        children.add(0, newChild);
        return newChild;
    }

    public <T extends Node> T insertAfter(T newChild, Node refChild) {
        if (refChild == null) {
            return prependChild(newChild);
        }
        adopt(newChild);
        // A refChild not among the children prepends here; Aspose.Words throws.
        children.add(children.indexOf(refChild) + 1, newChild);
        return newChild;
    }

    public <T extends Node> T insertBefore(T newChild, Node refChild) {
        if (refChild == null) {
            return appendChild(newChild);
        }
        adopt(newChild);
        children.add(children.indexOf(refChild), newChild);
        return newChild;
    }

    public int getCount() {
        return children.size();
    }

    @Override
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Node child : children) {
            sb.append(child.getText());
        }
        return sb.toString();
    }

    @Override
    public Iterator<Node> iterator() {
        return new ArrayList<>(children).iterator();
    }

    /** Copies the children into {@code copy} when {@code deep}, and returns it. */
    <T extends CompositeNode> T cloneChildren(T copy, DocumentBase target, boolean deep) {
        if (deep) {
            for (Node child : children) {
                copy.appendChild(child.cloneTo(target, true));
            }
        }
        return copy;
    }
}
