// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Writes into a document at a cursor: a paragraph and the node the cursor stands before (null: its end). */
public class DocumentBuilder {
    private final Document document;
    private final Font font = new Font();
    private Paragraph paragraph;
    private Node before;

    public DocumentBuilder() {
        this(new Document());
    }

    public DocumentBuilder(Document document) {
        this.document = document;
        Section first = document.getFirstSection();
        if (first == null) {
            first = document.appendChild(new Section(document));
        }
        if (first.getBody() == null) {
            first.appendChild(new Body(document));
        }
        paragraph = first.getBody().getFirstParagraph();
        if (paragraph == null) {
            paragraph = first.getBody().appendChild(new Paragraph(document));
        }
        before = paragraph.getFirstChild();
    }

    public Document getDocument() { return document; }
    public Font getFont() { return font; }
    public ParagraphFormat getParagraphFormat() { return paragraph.getParagraphFormat(); }
    public Paragraph getCurrentParagraph() { return paragraph; }
    public boolean getBold() { return font.getBold(); }
    public void setBold(boolean bold) { font.setBold(bold); }

    public Section getCurrentSection() {
        return (Section) paragraph.getAncestor(NodeType.SECTION);
    }

    public void moveTo(Node node) {
        if (node instanceof Paragraph) {
            paragraph = (Paragraph) node;
            before = null;
        } else if (node instanceof Document) {
            moveToDocumentEnd();
        } else if (node instanceof Section) {
            moveTo(((Section) node).getBody());
        } else if (node instanceof Story) {
            moveTo(((Story) node).lastParagraphOrNew());
        } else if (node instanceof CompositeNode && !(node.getParentNode() instanceof Paragraph)) {
            NodeCollection<?> paragraphs = ((CompositeNode) node).getChildNodes(NodeType.PARAGRAPH, true);
            if (paragraphs.getCount() > 0) {
                moveTo(paragraphs.get(-1));
            }
        } else if (node != null && node.getParentNode() instanceof Paragraph) {
            paragraph = (Paragraph) node.getParentNode();
            before = node;
        }
    }

    public void moveToDocumentEnd() {
        Section last = document.getLastSection();
        moveTo(last.getBody() != null ? last.getBody() : last.appendChild(new Body(document)));
    }

    public void moveToHeaderFooter(int headerFooterType) {
        Section section = getCurrentSection();
        HeaderFooter hf = section.getHeadersFooters().getByHeaderFooterType(headerFooterType);
        if (hf == null) {
            hf = section.appendChild(new HeaderFooter(document, headerFooterType));
        }
        moveTo(hf);
    }

    private <T extends Node> T insertInline(T node) {
        return before == null ? paragraph.appendChild(node) : paragraph.insertBefore(node, before);
    }

    public Node insertNode(Node node) {
        if (node instanceof Paragraph || node instanceof Table) {
            return paragraph.getParentNode().insertAfter(node, paragraph);
        }
        return insertInline(node);
    }

    /** Puts copies of the body content of {@code source} after the current paragraph; returns the last node put. */
    public Node insertDocument(Document source, int importFormatMode) {
        // Copies go after the current paragraph, not at the cursor inside it as in Aspose.Words,
        // and the cursor stays put.
        Node ref = paragraph;
        for (Section section : source.getSections()) {
            for (Node block : section.getBody() == null ? new java.util.ArrayList<Node>() : section.getBody().children) {
                ref = ref.getParentNode().insertAfter(document.importNode(block, true, importFormatMode), ref);
            }
        }
        return ref;
    }

    public void write(String text) {
        String[] parts = text.replace("\r\n", "\r").replace('\n', '\r').split("\r", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                insertParagraph();
            }
            if (!parts[i].isEmpty()) {
                Run run = new Run(document, parts[i]);
                run.getFont().copyFrom(font);
                insertInline(run);
            }
        }
    }

    /** Puts a hyperlink field showing {@code displayText} at the cursor. */
    public Field insertHyperlink(String displayText, String urlOrBookmarkName, boolean isBookmark) {
        // Only a start and the display run are written, and the address and isBookmark are
        // ignored; Aspose.Words writes the whole field.
        FieldStart start = insertInline(new FieldStart(document, FieldType.FIELD_HYPERLINK));
        Run run = new Run(document, displayText);
        run.getFont().copyFrom(font);
        insertInline(run);
        return new FieldHyperlink(start, run, displayText);
    }

    public void writeln(String text) {
        write(text);
        insertParagraph();
    }

    public void writeln() {
        insertParagraph();
    }

    /** Ends the current paragraph at the cursor; the cursor goes to the start of the new one. */
    public Paragraph insertParagraph() {
        Paragraph next = new Paragraph(document);
        // Only the alignment carries over here, while Aspose.Words copies the whole paragraph
        // format.
        next.getParagraphFormat().setAlignment(paragraph.getParagraphFormat().getAlignment());
        paragraph.getParentNode().insertAfter(next, paragraph);
        moveTail(paragraph, next);
        paragraph = next;
        before = next.getFirstChild();
        return next;
    }

    private void moveTail(Paragraph from, Paragraph to) {
        if (before != null && before.getParentNode() == from) {
            int at = from.indexOf(before);
            while (from.children.size() > at) {
                to.appendChild(from.children.get(at));
            }
        }
    }

    public void insertBreak(int breakType) {
        if (breakType == BreakType.SECTION_BREAK_CONTINUOUS) {
            Section section = getCurrentSection();
            Section next = new Section(document);
            next.getPageSetup().copyFrom(section.getPageSetup());
            Body body = next.appendChild(new Body(document));
            section.getParentNode().insertAfter(next, section);
            Node block = paragraph;
            while (block.getParentNode() != section.getBody()) {
                block = block.getParentNode();
            }
            Paragraph first = body.appendChild(new Paragraph(document));
            if (block == paragraph) {
                moveTail(paragraph, first);
            }
            while (block.getNextSibling() != null) {
                body.appendChild(block.getNextSibling());
            }
            paragraph = first;
            before = first.getFirstChild();
        } else {
            // Other break types become a line break here, while Aspose.Words inserts the break
            // asked for.
            write(breakType == BreakType.PAGE_BREAK ? ControlChar.PAGE_BREAK : ControlChar.LINE_BREAK);
        }
    }

    /** Writes the text of the HTML: block ends become paragraphs, br line breaks, cells tabs; tags are dropped. */
    public void insertHtml(String html) {
        String text = html.replaceAll("(?s)<!--.*?-->|<(script|style)[^>]*>.*?</\\1>", "")
                .replaceAll("\\s+", " ")
                .replaceAll("(?i)<br\\s*/?>", ControlChar.LINE_BREAK)
                .replaceAll("(?i)</(p|div|li|h[1-6]|tr|table|pre|blockquote)>", "\r")
                .replaceAll("(?i)</t[dh]>", "\t")
                .replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&")
                .replaceAll(" *\r *", "\r").replaceAll("\t\r", "\r").replaceAll("\r+$", "");
        write(text.trim());
    }

    public void insertHtml(String html, boolean useBuilderFormatting) {
        // useBuilderFormatting is ignored here, while Aspose.Words honours it.
        insertHtml(html);
    }

    public Shape insertImage(BufferedImage image) throws Exception {
        Shape shape = new Shape(document, ShapeType.IMAGE);
        shape.getImageData().setImage(image);
        shape.setWidth(image.getWidth() * 0.75);
        shape.setHeight(image.getHeight() * 0.75);
        return insertInline(shape);
    }

    public Shape insertImage(String fileName) throws Exception {
        return insertImage(javax.imageio.ImageIO.read(new File(fileName)));
    }

    public Shape insertImage(byte[] imageBytes) throws Exception {
        return insertImage(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(imageBytes)));
    }

    public Shape insertOleObject(InputStream stream, String progId, boolean asIcon, InputStream presentation)
            throws Exception {
        Shape shape = new Shape(document, ShapeType.OLE_OBJECT);
        // asIcon and presentation are ignored here, unlike in Aspose.Words.
        shape.setOleFormat(new OleFormat(stream.readAllBytes(), progId));
        return insertInline(shape);
    }

    public Shape insertOleObjectAsIcon(String fileName, boolean isLinked, String iconFile, String iconCaption)
            throws Exception {
        Shape shape = new Shape(document, ShapeType.OLE_OBJECT);
        shape.setOleFormat(new OleFormat(Files.readAllBytes(new File(fileName).toPath()), "Package"));
        insertInline(shape);
        if (iconCaption != null) {
            write(iconCaption);
        }
        return shape;
    }
}
