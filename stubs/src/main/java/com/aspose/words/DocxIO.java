// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.IRunElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkupRange;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads and writes the node tree: .docx through POI (XWPF), PDF through PDFBox, HTML and plain text. */
final class DocxIO {
    private DocxIO() {
    }

    static void read(com.aspose.words.Document doc, InputStream in) throws Exception {
        try (XWPFDocument x = new XWPFDocument(in)) {
            Section section = doc.appendChild(new Section(doc));
            readProperties(doc.getBuiltInDocumentProperties(), x.getProperties().getCoreProperties());
            readBody(doc, x, section.appendChild(new Body(doc)));
            XWPFHeaderFooterPolicy policy = x.getHeaderFooterPolicy();
            if (policy != null) {
                readHf(doc, section, policy.getDefaultHeader(), com.aspose.words.HeaderFooterType.HEADER_PRIMARY);
                readHf(doc, section, policy.getFirstPageHeader(), com.aspose.words.HeaderFooterType.HEADER_FIRST);
                readHf(doc, section, policy.getEvenPageHeader(), com.aspose.words.HeaderFooterType.HEADER_EVEN);
                readHf(doc, section, policy.getDefaultFooter(), com.aspose.words.HeaderFooterType.FOOTER_PRIMARY);
                readHf(doc, section, policy.getFirstPageFooter(), com.aspose.words.HeaderFooterType.FOOTER_FIRST);
                readHf(doc, section, policy.getEvenPageFooter(), com.aspose.words.HeaderFooterType.FOOTER_EVEN);
            }
            if (section.getBody().getFirstChild() == null) {
                section.getBody().appendChild(new Paragraph(doc));
            }
        }
    }

    private static void readProperties(BuiltInDocumentProperties props, POIXMLProperties.CoreProperties core) {
        props.get("Title").setValue(nonNull(core.getTitle()));
        props.get("Subject").setValue(nonNull(core.getSubject()));
        props.get("Author").setValue(nonNull(core.getCreator()));
        props.get("Keywords").setValue(nonNull(core.getKeywords()));
        props.get("Comments").setValue(nonNull(core.getDescription()));
        props.get("Category").setValue(nonNull(core.getCategory()));
    }

    private static void writeProperties(BuiltInDocumentProperties props, POIXMLProperties.CoreProperties core) {
        core.setTitle(String.valueOf(props.get("Title").getValue()));
        core.setSubjectProperty(String.valueOf(props.get("Subject").getValue()));
        core.setCreator(String.valueOf(props.get("Author").getValue()));
        core.setKeywords(String.valueOf(props.get("Keywords").getValue()));
        core.setDescription(String.valueOf(props.get("Comments").getValue()));
        core.setCategory(String.valueOf(props.get("Category").getValue()));
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static void readHf(DocumentBase doc, Section section, XWPFHeaderFooter hf, int type) {
        if (hf != null) {
            readBody(doc, hf, section.appendChild(new HeaderFooter(doc, type)));
        }
    }

    private static void readBody(DocumentBase doc, IBody body, CompositeNode into) {
        for (IBodyElement e : body.getBodyElements()) {
            if (e instanceof XWPFParagraph) {
                into.appendChild(readParagraph(doc, (XWPFParagraph) e));
            } else if (e instanceof XWPFTable) {
                Table table = into.appendChild(new Table(doc));
                for (XWPFTableRow xr : ((XWPFTable) e).getRows()) {
                    Row row = table.appendChild(new Row(doc));
                    for (XWPFTableCell xc : xr.getTableCells()) {
                        Cell cell = row.appendChild(new Cell(doc));
                        cell.getCellFormat().setWidth(width(xc));
                        readBody(doc, xc, cell);
                        if (!cell.hasChildNodes()) {
                            cell.appendChild(new Paragraph(doc));
                        }
                    }
                }
            } else if (e instanceof XWPFSDT) {
                Paragraph p = into.appendChild(new Paragraph(doc));
                p.appendChild(new Run(doc, ((XWPFSDT) e).getContent().getText()));
            }
        }
    }

    private static double width(XWPFTableCell cell) {
        try {
            return cell.getWidth() / 20.0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Paragraph readParagraph(DocumentBase doc, XWPFParagraph xp) {
        Paragraph p = new Paragraph(doc);
        ParagraphAlignment a = xp.getAlignment();
        p.getParagraphFormat().setAlignment(a == ParagraphAlignment.CENTER ? 1 : a == ParagraphAlignment.RIGHT ? 2
                : a == ParagraphAlignment.BOTH ? 3 : 0);
        for (CTBookmark b : xp.getCTP().getBookmarkStartList()) {
            p.appendChild(new BookmarkStart(doc, b.getName()));
        }
        for (IRunElement e : xp.getIRuns()) {
            if (e instanceof XWPFRun) {
                XWPFRun xr = (XWPFRun) e;
                String text = xr.text().replace('\n', '\u000b');
                if (!text.isEmpty()) {
                    Run run = p.appendChild(new Run(doc, text));
                    run.getFont().setBold(xr.isBold());
                    run.getFont().setItalic(xr.isItalic());
                    run.getFont().setName(xr.getFontFamily());
                    if (xr.getFontSizeAsDouble() != null) {
                        run.getFont().setSize(xr.getFontSizeAsDouble());
                    }
                    run.getFont().setUnderline(xr.getUnderline() == UnderlinePatterns.NONE ? 0 : 1);
                }
                for (XWPFPicture pic : xr.getEmbeddedPictures()) {
                    Shape shape = p.appendChild(new Shape(doc, ShapeType.IMAGE));
                    shape.getImageData().setImageBytes(pic.getPictureData().getData());
                    shape.setWidth(pic.getWidth());
                    shape.setHeight(pic.getDepth());
                }
            } else if (e instanceof XWPFSDT) {
                p.appendChild(new Run(doc, ((XWPFSDT) e).getContent().getText()));
            }
        }
        for (CTMarkupRange b : xp.getCTP().getBookmarkEndList()) {
            for (CTBookmark start : xp.getCTP().getBookmarkStartList()) {
                if (start.getId().equals(b.getId())) {
                    p.appendChild(new BookmarkEnd(doc, start.getName()));
                }
            }
        }
        return p;
    }

    static void write(com.aspose.words.Document doc, OutputStream out, int saveFormat) throws Exception {
        if (saveFormat >= SaveFormat.DOCX && saveFormat <= SaveFormat.DOTM) {
            try (XWPFDocument x = new XWPFDocument()) {
                for (Section section : doc.getSections()) {
                    if (section.getBody() != null) {
                        writeBlocks(x, section.getBody(), x.getParagraphs().isEmpty() && x.getTables().isEmpty()
                                ? null : x.createParagraph());
                    }
                }
                Section first = doc.getFirstSection();
                for (HeaderFooter hf : first == null ? new ArrayList<HeaderFooter>() : first.getHeadersFooters()) {
                    int t = hf.getHeaderFooterType();
                    HeaderFooterType type = t == com.aspose.words.HeaderFooterType.HEADER_FIRST
                            || t == com.aspose.words.HeaderFooterType.FOOTER_FIRST ? HeaderFooterType.FIRST
                            : t == com.aspose.words.HeaderFooterType.HEADER_EVEN
                            || t == com.aspose.words.HeaderFooterType.FOOTER_EVEN ? HeaderFooterType.EVEN
                            : HeaderFooterType.DEFAULT;
                    XWPFHeaderFooter xhf = hf.isHeader() ? x.createHeader(type) : x.createFooter(type);
                    writeBlocks(xhf, hf, null);
                }
                writeProperties(doc.getBuiltInDocumentProperties(), x.getProperties().getCoreProperties());
                x.write(out);
            }
        } else if (saveFormat == SaveFormat.PDF) {
            com.aspose.pdf.PlainTextPdf.write(lines(doc), out);
        } else if (saveFormat == SaveFormat.TEXT) {
            out.write(String.join("\r\n", lines(doc)).getBytes(StandardCharsets.UTF_8));
        } else if (saveFormat == SaveFormat.HTML) {
            StringBuilder sb = new StringBuilder("<html><body>\n");
            for (String line : lines(doc)) {
                sb.append("<p>").append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</p>\n");
            }
            out.write(sb.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            throw new IllegalArgumentException("Save format " + saveFormat + " is not supported");
        }
    }

    /** Writes paragraphs and tables into {@code body}; the first paragraph goes into {@code first} when given. */
    private static void writeBlocks(IBody body, CompositeNode from, XWPFParagraph first) {
        for (Node block : from.children) {
            if (block instanceof Paragraph) {
                XWPFParagraph xp = first != null ? first : body instanceof XWPFDocument
                        ? ((XWPFDocument) body).createParagraph() : body instanceof XWPFHeaderFooter
                        ? ((XWPFHeaderFooter) body).createParagraph() : ((XWPFTableCell) body).addParagraph();
                first = null;
                writeParagraph(xp, (Paragraph) block);
            } else if (block instanceof Table && body instanceof XWPFDocument) {
                writeTable(((XWPFDocument) body).createTable(), (Table) block);
            } else if (block instanceof Table) {
                for (String line : blockLines(block)) {
                    XWPFParagraph xp = body instanceof XWPFHeaderFooter ? ((XWPFHeaderFooter) body).createParagraph()
                            : ((XWPFTableCell) body).addParagraph();
                    xp.createRun().setText(line);
                }
            }
        }
    }

    private static void writeTable(XWPFTable xt, Table table) {
        int r = 0;
        for (Row row : table.getRows()) {
            XWPFTableRow xr = r++ == 0 ? xt.getRow(0) : xt.createRow();
            int c = 0;
            for (Cell cell : row.getCells()) {
                XWPFTableCell xc = c < xr.getTableCells().size() ? xr.getCell(c) : xr.addNewTableCell();
                c++;
                writeBlocks(xc, cell, xc.getParagraphs().isEmpty() ? null : xc.getParagraphs().get(0));
            }
        }
    }

    private static void writeParagraph(XWPFParagraph xp, Paragraph p) {
        int a = p.getParagraphFormat().getAlignment();
        xp.setAlignment(a == 1 ? ParagraphAlignment.CENTER : a == 2 ? ParagraphAlignment.RIGHT
                : a == 3 ? ParagraphAlignment.BOTH : ParagraphAlignment.LEFT);
        for (Node n : p.getChildNodes(NodeType.ANY, true).toArray()) {
            if (n instanceof Run) {
                writeRun(xp.createRun(), (Run) n);
            } else if (n instanceof Shape && ((Shape) n).hasImage()) {
                Shape s = (Shape) n;
                byte[] bytes = s.getImageData().getImageBytes();
                java.awt.image.BufferedImage img = s.getImageData().read();
                double w = s.getWidth() > 0 ? s.getWidth() : img == null ? 100 : img.getWidth() * 0.75;
                double h = s.getHeight() > 0 ? s.getHeight() : img == null ? 100 : img.getHeight() * 0.75;
                boolean jpeg = bytes.length > 1 && (bytes[0] & 255) == 0xFF && (bytes[1] & 255) == 0xD8;
                try {
                    xp.createRun().addPicture(new ByteArrayInputStream(bytes),
                            jpeg ? Document.PICTURE_TYPE_JPEG : Document.PICTURE_TYPE_PNG, "image",
                            Units.toEMU(w), Units.toEMU(h));
                } catch (Exception e) {
                    throw new IllegalStateException("Image could not be written", e);
                }
            }
        }
    }

    private static void writeRun(XWPFRun xr, Run run) {
        Font f = run.getFont();
        xr.setBold(f.getBold());
        xr.setItalic(f.getItalic());
        if (f.getSize() > 0) {
            xr.setFontSize(f.getSize());
        }
        if (f.getName() != null) {
            xr.setFontFamily(f.getName());
        }
        if (f.getColor() != null) {
            xr.setColor(String.format("%06X", f.getColor().getRGB() & 0xFFFFFF));
        }
        if (f.getUnderline() != 0) {
            xr.setUnderline(UnderlinePatterns.SINGLE);
        }
        StringBuilder sb = new StringBuilder();
        for (char ch : run.getText().toCharArray()) {
            if (ch == '\u000b' || ch == '\f' || ch == '\t' || ch == '\r') {
                if (sb.length() > 0) {
                    xr.setText(sb.toString(), xr.getCTR().sizeOfTArray());
                    sb.setLength(0);
                }
                if (ch == '\t') {
                    xr.addTab();
                } else {
                    xr.addBreak(ch == '\f' ? org.apache.poi.xwpf.usermodel.BreakType.PAGE
                            : org.apache.poi.xwpf.usermodel.BreakType.TEXT_WRAPPING);
                }
            } else {
                sb.append(ch);
            }
        }
        if (sb.length() > 0) {
            xr.setText(sb.toString(), xr.getCTR().sizeOfTArray());
        }
    }

    /** The text of the document, a line per paragraph and per table row (cells joined by " | "). */
    static List<String> lines(com.aspose.words.Document doc) {
        List<String> lines = new ArrayList<>();
        for (Section section : doc.getSections()) {
            if (section.getBody() != null) {
                for (Node block : section.getBody().children) {
                    lines.addAll(blockLines(block));
                }
            }
        }
        return lines;
    }

    private static List<String> blockLines(Node block) {
        List<String> lines = new ArrayList<>();
        if (block instanceof Table) {
            for (Node row : ((Table) block).children) {
                List<String> cells = new ArrayList<>();
                for (Node cell : ((Row) row).children) {
                    cells.add(plain(cell.getText()).replace('\n', ' ').trim());
                }
                lines.add(String.join(" | ", cells));
            }
        } else {
            for (String line : plain(block.getText()).split("\n", -1)) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static String plain(String text) {
        return text.replaceAll("[\r\f\u0007]+$", "").replaceAll("[\r\u000b\f]", "\n").replace("\u0007", " ");
    }
}
