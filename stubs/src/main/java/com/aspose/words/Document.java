// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A document: sections, each with a body and headers/footers. Loads .docx text, paragraphs and tables through POI;
 * saves .docx (20-23), PDF (40) with the document's text, HTML (50) and plain text (70).
 */
public class Document extends DocumentBase {
    private IResourceLoadingCallback resourceLoadingCallback;
    private IWarningCallback warningCallback;
    private final BuiltInDocumentProperties builtInDocumentProperties = new BuiltInDocumentProperties();

    public Document() {
        Section section = appendChild(new Section(this));
        section.appendChild(new Body(this)).appendChild(new Paragraph(this));
    }

    public Document(InputStream stream) throws Exception {
        DocxIO.read(this, stream);
    }

    public Document(String fileName) throws Exception {
        try (InputStream in = new FileInputStream(fileName)) {
            DocxIO.read(this, in);
        }
    }

    private Document(boolean empty) {
    }

    @Override
    public int getNodeType() {
        return NodeType.DOCUMENT;
    }

    public NodeCollection<Section> getSections() {
        return new NodeCollection<>(this, NodeType.SECTION, false);
    }

    public Section getFirstSection() {
        return (Section) getChild(NodeType.SECTION, 0, false);
    }

    public Section getLastSection() {
        return (Section) getChild(NodeType.SECTION, -1, false);
    }

    public void appendDocument(Document source, int importFormatMode) {
        for (Section section : source.getSections()) {
            appendChild(importNode(section, true, importFormatMode));
        }
    }

    /** The stand-in keeps no styles, so there are none to copy. */
    public void copyStylesFromTemplate(Document template) {
    }

    /** The stand-in reads no fields and lays out no pages; nothing is to be updated. */
    public void updateFields() {
    }

    /**
     * Does nothing here; Aspose.Words rebuilds the page layout.
     */
    public void updatePageLayout() {
    }

    public BuiltInDocumentProperties getBuiltInDocumentProperties() {
        return builtInDocumentProperties;
    }

    public IResourceLoadingCallback getResourceLoadingCallback() { return resourceLoadingCallback; }
    public void setResourceLoadingCallback(IResourceLoadingCallback callback) { this.resourceLoadingCallback = callback; }
    public IWarningCallback getWarningCallback() { return warningCallback; }
    public void setWarningCallback(IWarningCallback callback) { this.warningCallback = callback; }

    @Override
    public Document deepClone(boolean isCloneChildren) {
        return (Document) cloneTo(null, isCloneChildren);
    }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        Document copy = new Document(true);
        copy.resourceLoadingCallback = resourceLoadingCallback;
        copy.warningCallback = warningCallback;
        return cloneChildren(copy, copy, deep);
    }

    public void save(String fileName) throws Exception {
        String f = fileName.toLowerCase();
        int format = f.endsWith(".pdf") ? SaveFormat.PDF : f.endsWith(".html") || f.endsWith(".htm") ? SaveFormat.HTML
                : f.endsWith(".txt") ? SaveFormat.TEXT : SaveFormat.DOCX;
        try (OutputStream out = new FileOutputStream(fileName)) {
            save(out, format);
        }
    }

    public void save(OutputStream out, PdfSaveOptions options) throws Exception {
        save(out, SaveFormat.PDF);
    }

    public void save(OutputStream out, SvgSaveOptions options) throws Exception {
        save(out, SaveFormat.SVG);
    }

    public void save(OutputStream out, HtmlSaveOptions options) throws Exception {
        save(out, SaveFormat.HTML);
    }

    public void save(OutputStream out, int saveFormat) throws Exception {
        DocxIO.write(this, out, saveFormat);
    }
}
