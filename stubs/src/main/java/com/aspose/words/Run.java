// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class Run extends Node {
    private final Font font = new Font();
    private String text;

    public Run(DocumentBase document) {
        this(document, "");
    }

    public Run(DocumentBase document, String text) {
        super(document);
        this.text = text;
    }

    @Override
    public int getNodeType() {
        return NodeType.RUN;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public Font getFont() {
        return font;
    }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        Run copy = new Run(target, text);
        copy.font.copyFrom(font);
        return copy;
    }
}
