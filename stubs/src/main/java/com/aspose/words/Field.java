// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

/** A field of the document, from its start node to its end node. */
public class Field {
    private final FieldStart start;
    private final Node end;

    Field(FieldStart start, Node end) {
        this.start = start;
        this.end = end;
    }

    public int getType() { return start.getFieldType(); }
    public FieldStart getStart() { return start; }
    public Node getEnd() { return end; }
}
