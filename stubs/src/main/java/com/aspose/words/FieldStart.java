// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class FieldStart extends Node {
    private final Font font = new Font();
    private final int fieldType;

    public FieldStart(DocumentBase document, int fieldType) {
        super(document);
        this.fieldType = fieldType;
    }

    @Override
    public int getNodeType() {
        return 22;
    }

    public int getFieldType() { return fieldType; }
    public Font getFont() { return font; }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        // The copy keeps the field type but not the font, unlike Aspose.Words, whose clone keeps
        // the formatting.
        return new FieldStart(target, fieldType);
    }
}
