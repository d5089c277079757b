// Stand-in for the Aspose.PDF API (com.aspose.pdf).
package com.aspose.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Writes lines of text to A4 pages with PDFBox (Helvetica 10pt, long lines wrapped). */
public final class PlainTextPdf {
    private static final int PER_LINE = 95;

    private PlainTextPdf() {
    }

    public static void write(List<String> lines, OutputStream out) throws IOException {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            String clean = encodable(font, line.replace("\t", "    "));
            do {
                wrapped.add(clean.substring(0, Math.min(PER_LINE, clean.length())));
                clean = clean.substring(Math.min(PER_LINE, clean.length()));
            } while (!clean.isEmpty());
        }
        try (PDDocument doc = new PDDocument()) {
            int perPage = 60;
            for (int start = 0; start < wrapped.size() || start == 0; start += perPage) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(font, 10);
                    cs.setLeading(12.5f);
                    cs.newLineAtOffset(50, PDRectangle.A4.getHeight() - 60);
                    for (int i = start; i < Math.min(start + perPage, wrapped.size()); i++) {
                        cs.showText(wrapped.get(i));
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            doc.save(out);
        }
    }

    private static String encodable(PDType1Font font, String text) {
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            try {
                font.encode(String.valueOf(ch));
                sb.append(ch);
            } catch (IllegalArgumentException | IOException e) {
                sb.append(Character.isWhitespace(ch) ? ' ' : '?');
            }
        }
        return sb.toString();
    }
}
