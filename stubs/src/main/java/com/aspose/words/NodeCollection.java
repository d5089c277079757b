// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A live view of the child (or descendant) nodes of one type; a negative index counts from the end. */
public class NodeCollection<T extends Node> implements Iterable<T> {
    private final CompositeNode root;
    private final int nodeType;
    private final boolean deep;

    NodeCollection(CompositeNode root, int nodeType, boolean deep) {
        this.root = root;
        this.nodeType = nodeType;
        this.deep = deep;
    }

    @SuppressWarnings("unchecked")
    private List<T> list() {
        List<T> out = new ArrayList<>();
        collect(root, (List<Node>) out);
        return out;
    }

    private void collect(CompositeNode node, List<Node> out) {
        for (Node child : node.children) {
            if (nodeType == NodeType.ANY || child.getNodeType() == nodeType) {
                out.add(child);
            }
            if (deep && child instanceof CompositeNode) {
                collect((CompositeNode) child, out);
            }
        }
    }

    public T get(int index) {
        List<T> l = list();
        return l.get(index < 0 ? l.size() + index : index);
    }

    public int getCount() {
        return list().size();
    }

    public int indexOf(Node node) {
        return list().indexOf(node);
    }

    public boolean contains(Node node) {
        return indexOf(node) >= 0;
    }

    public Node[] toArray() {
        return list().toArray(new Node[0]);
    }

    public void add(Node node) {
        root.appendChild(node);
    }

    public void remove(Node node) {
        node.remove();
    }

    public void clear() {
        for (T node : list()) {
            node.remove();
        }
    }

    @Override
    public Iterator<T> iterator() {
        return list().iterator();
    }
}
