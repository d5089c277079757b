// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

/** A story (body, header or footer): paragraphs and tables. */
public abstract class Story extends CompositeNode {
    protected Story(DocumentBase document) {
        super(document);
    }

    public NodeCollection<Paragraph> getParagraphs() {
        return new NodeCollection<>(this, NodeType.PARAGRAPH, false);
    }

    public NodeCollection<Table> getTables() {
        return new NodeCollection<>(this, NodeType.TABLE, false);
    }

    public Paragraph appendParagraph(String text) {
        Paragraph p = appendChild(new Paragraph(getDocument()));
        p.appendChild(new Run(getDocument(), text));
        return p;
    }

    public Paragraph getFirstParagraph() {
        NodeCollection<Paragraph> p = getParagraphs();
        return p.getCount() == 0 ? null : p.get(0);
    }

    public Paragraph getLastParagraph() {
        NodeCollection<Paragraph> p = getParagraphs();
        return p.getCount() == 0 ? null : p.get(-1);
    }

    /** The last paragraph, made when the story has none. */
    Paragraph lastParagraphOrNew() {
        Paragraph p = getLastParagraph();
        return p != null ? p : appendChild(new Paragraph(getDocument()));
    }
}
