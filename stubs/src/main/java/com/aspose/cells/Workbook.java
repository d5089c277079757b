// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A workbook held by Apache POI (xlsx, xlsm). Save formats: 1 CSV, 6 XLSX, 7 XLSM, 13 PDF. */
public class Workbook {
    private final XSSFWorkbook wb;
    private final WorksheetCollection worksheets = new WorksheetCollection(this);

    public Workbook() {
        wb = new XSSFWorkbook();
        wb.createSheet("Sheet1");
    }

    /** Reads an xlsx/xlsm package, or else comma-separated text into one sheet. */
    public Workbook(InputStream in) throws Exception {
        InputStream stream = FileMagic.prepareToCheckMagic(in);
        // Anything not an OOXML package, an .xls file included, is read as UTF-8 CSV; Aspose.Cells
        // detects the format.
        if (FileMagic.valueOf(stream) == FileMagic.OOXML) {
            wb = new XSSFWorkbook(stream);
        } else {
            wb = new XSSFWorkbook();
            wb.createSheet("Sheet1");
            readCsv(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public Workbook(String fileName) throws Exception {
        this(new ByteArrayInputStream(Files.readAllBytes(Paths.get(fileName))));
    }

    private void readCsv(String text) {
        Cells cells = getWorksheets().get(0).getCells();
        int row = 0;
        int col = 0;
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted) {
                if (ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                } else if (ch == '"') {
                    quoted = false;
                } else {
                    value.append(ch);
                }
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',' || ch == '\n') {
                if (value.length() > 0) {
                    cells.get(row, col).setValue(value.toString());
                }
                value.setLength(0);
                col = ch == ',' ? col + 1 : 0;
                row = ch == ',' ? row : row + 1;
            } else if (ch != '\r') {
                value.append(ch);
            }
        }
        if (value.length() > 0) {
            cells.get(row, col).setValue(value.toString());
        }
    }

    /** Reads the rows and cells of the HTML tables (or else its lines) into the first sheet. */
    public Workbook(InputStream in, HtmlLoadOptions options) throws Exception {
        this();
        String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Cells cells = getWorksheets().get(0).getCells();
        Matcher rows = Pattern.compile("(?is)<tr[^>]*>(.*?)</tr>").matcher(html);
        int r = 0;
        while (rows.find()) {
            Matcher cols = Pattern.compile("(?is)<t[dh][^>]*>(.*?)</t[dh]>").matcher(rows.group(1));
            for (int c = 0; cols.find(); c++) {
                cells.get(r, c).setHtmlString(cols.group(1));
            }
            r++;
        }
        if (r == 0) {
            cells.get(0, 0).setHtmlString(html);
        }
    }

    XSSFWorkbook getPoiWorkbook() {
        return wb;
    }

    public Style createStyle() {
        return new Style();
    }

    public BuiltInDocumentPropertyCollection getBuiltInDocumentProperties() {
        return new BuiltInDocumentPropertyCollection(wb.getProperties().getCoreProperties());
    }

    public WorksheetCollection getWorksheets() {
        return worksheets;
    }

    public void calculateFormula() {
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
    }

    public void save(String fileName) throws Exception {
        String lower = fileName.toLowerCase();
        try (OutputStream out = new FileOutputStream(fileName)) {
            save(out, lower.endsWith(".pdf") ? 13 : lower.endsWith(".csv") ? 1 : lower.endsWith(".xlsm") ? 7 : 6);
        }
    }

    public void save(OutputStream out, PdfSaveOptions options) throws Exception {
        save(out, 13);
    }

    public void save(OutputStream out, int saveFormat) throws Exception {
        if (saveFormat == 6 || saveFormat == 7) {
            wb.write(out);
        } else if (saveFormat == 1) {
            out.write(toCsv().getBytes(StandardCharsets.UTF_8));
        } else if (saveFormat == 13) {
            // Writes sheet names and cell text as plain lines, where Aspose.Cells renders the
            // laid-out sheets.
            List<String> lines = new ArrayList<>();
            for (Worksheet sheet : worksheets) {
                lines.add(sheet.getName());
                lines.addAll(sheet.getCells().textLines());
                lines.add("");
            }
            com.aspose.pdf.PlainTextPdf.write(lines, out);
        } else {
            // Aspose.Cells saves many more formats; here they throw.
            throw new CellsException("Save format " + saveFormat + " is not supported");
        }
    }

    private String toCsv() {
        StringBuilder sb = new StringBuilder();
        for (String line : worksheets.get(0).getCells().csvLines()) {
            sb.append(line).append("\r\n");
        }
        return sb.toString();
    }
}
