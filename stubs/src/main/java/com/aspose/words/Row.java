// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class Row extends CompositeNode {
    public Row(DocumentBase document) {
        super(document);
    }

    @Override
    public int getNodeType() {
        return NodeType.ROW;
    }

    public NodeCollection<Cell> getCells() {
        return new NodeCollection<>(this, NodeType.CELL, false);
    }

    @Override
    public String getText() {
        return super.getText() + ControlChar.CELL;
    }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        return cloneChildren(new Row(target), target, deep);
    }
}
