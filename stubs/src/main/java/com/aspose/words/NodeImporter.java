// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class NodeImporter {
    private final DocumentBase destination;

    /**
     * The source document and the import mode are ignored, unlike Aspose.Words, which maps styles
     * by the mode.
     */
    public NodeImporter(DocumentBase source, DocumentBase destination, int importFormatMode) {
        this.destination = destination;
    }

    public <T extends Node> T importNode(T srcNode, boolean isImportChildren) {
        @SuppressWarnings("unchecked")
        T copy = (T) srcNode.cloneTo(destination, isImportChildren);
        return copy;
    }
}
