// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class Table extends CompositeNode {
    public Table(DocumentBase document) {
        super(document);
    }

    @Override
    public int getNodeType() {
        return NodeType.TABLE;
    }

    private boolean allowAutoFit = true;

    public boolean getAllowAutoFit() { return allowAutoFit; }
    public void setAllowAutoFit(boolean allowAutoFit) { this.allowAutoFit = allowAutoFit; }

    public NodeCollection<Row> getRows() {
        return new NodeCollection<>(this, NodeType.ROW, false);
    }

    public Row getFirstRow() {
        return (Row) getFirstChild();
    }

    public Row getLastRow() {
        return (Row) getLastChild();
    }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        return cloneChildren(new Table(target), target, deep);
    }
}
