// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class Cell extends CompositeNode {
    private final CellFormat cellFormat = new CellFormat();

    public Cell(DocumentBase document) {
        super(document);
    }

    @Override
    public int getNodeType() {
        return NodeType.CELL;
    }

    public CellFormat getCellFormat() {
        return cellFormat;
    }

    public NodeCollection<Paragraph> getParagraphs() {
        return new NodeCollection<>(this, NodeType.PARAGRAPH, false);
    }

    public Paragraph getFirstParagraph() {
        return (Paragraph) getChild(NodeType.PARAGRAPH, 0, false);
    }

    /** Text of the paragraphs, the last break turned into a cell end. */
    @Override
    public String getText() {
        String text = super.getText();
        return (text.endsWith(ControlChar.PARAGRAPH_BREAK) ? text.substring(0, text.length() - 1) : text)
                + ControlChar.CELL;
    }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        Cell copy = new Cell(target);
        // Copies only the width, where Aspose.Words copies all cell formatting.
        copy.cellFormat.setWidth(cellFormat.getWidth());
        return cloneChildren(copy, target, deep);
    }
}
