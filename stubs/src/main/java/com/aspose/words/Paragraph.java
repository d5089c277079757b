// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class Paragraph extends CompositeNode {
    private final ParagraphFormat paragraphFormat = new ParagraphFormat();

    public Paragraph(DocumentBase document) {
        super(document);
    }

    @Override
    public int getNodeType() {
        return NodeType.PARAGRAPH;
    }

    public ParagraphFormat getParagraphFormat() {
        return paragraphFormat;
    }

    public NodeCollection<Run> getRuns() {
        return new NodeCollection<>(this, NodeType.RUN, false);
    }

    public boolean isEndOfSection() {
        return parent instanceof Body && parent.getLastChild() == this;
    }

    /** Text of the children, ended by a paragraph break (a section break at the end of a section but the last). */
    @Override
    public String getText() {
        boolean sectionBreak = isEndOfSection() && parent.getParentNode() != null
                && parent.getParentNode().getNextSibling() != null;
        return super.getText() + (sectionBreak ? ControlChar.SECTION_BREAK : ControlChar.PARAGRAPH_BREAK);
    }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        Paragraph copy = new Paragraph(target);
        // Only the alignment is copied, unlike Aspose.Words, whose clone keeps the whole paragraph
        // format.
        copy.paragraphFormat.setAlignment(paragraphFormat.getAlignment());
        return cloneChildren(copy, target, deep);
    }
}
