// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** One cell of a sheet, read and written through POI (the POI cell is made when written). */
public class Cell {
    private final Worksheet sheet;
    private final int row;
    private final int column;

    Cell(Worksheet sheet, int row, int column) {
        this.sheet = sheet;
        this.row = row;
        this.column = column;
    }

    public int getRow() { return row; }
    public int getColumn() { return column; }

    public String getName() {
        return new CellReference(row, column).formatAsString(false);
    }

    private XSSFCell peek() {
        XSSFRow r = sheet.getPoiSheet().getRow(row);
        return r == null ? null : r.getCell(column);
    }

    XSSFCell getPoiCell() {
        XSSFSheet poi = sheet.getPoiSheet();
        XSSFRow r = poi.getRow(row) == null ? poi.createRow(row) : poi.getRow(row);
        return r.getCell(column) == null ? r.createCell(column) : r.getCell(column);
    }

    public Object getValue() {
        XSSFCell c = peek();
        if (c == null) {
            return null;
        }
        CellType type = c.getCellType() == CellType.FORMULA ? c.getCachedFormulaResultType() : c.getCellType();
        switch (type) {
            case STRING: return c.getStringCellValue();
            case BOOLEAN: return c.getBooleanCellValue();
            case NUMERIC:
                double d = c.getNumericCellValue();
                return DateUtil.isCellDateFormatted(c) ? c.getDateCellValue()
                        : d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE ? (Object) (int) d : (Object) d;
            case ERROR: return c.getErrorCellString();
            default: return null;
        }
    }

    public String getStringValue() {
        XSSFCell c = peek();
        if (c == null) {
            return "";
        }
        if (c.getCellType() != CellType.FORMULA) {
            return new DataFormatter().formatCellValue(c);
        }
        XSSFCellStyle cs = c.getCellStyle();
        Object v = getValue();
        return v instanceof Double ? new DataFormatter().formatRawCellContents((Double) v, cs.getDataFormat(),
                cs.getDataFormatString()) : v == null ? "" : v.toString();
    }

    public void setValue(Object value) {
        XSSFCell c = getPoiCell();
        if (value == null) {
            c.setBlank();
        } else if (value instanceof Number) {
            c.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            c.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            c.setCellValue((Date) value);
        } else {
            c.setCellValue(value.toString());
        }
    }

    public void setValue(String value) {
        setValue((Object) value);
    }

    public void putValue(String value) {
        setValue((Object) value);
    }

    public boolean isFormula() {
        XSSFCell c = peek();
        return c != null && c.getCellType() == CellType.FORMULA;
    }

    public String getFormula() {
        return isFormula() ? "=" + peek().getCellFormula() : null;
    }

    public void setFormula(String formula) {
        getPoiCell().setCellFormula(formula.startsWith("=") ? formula.substring(1) : formula);
    }

    public boolean isErrorValue() {
        XSSFCell c = peek();
        return c != null && (c.getCellType() == CellType.ERROR
                || c.getCellType() == CellType.FORMULA && c.getCachedFormulaResultType() == CellType.ERROR);
    }

    /** Keeps the text of the HTML: line breaks for br and block ends, tags dropped, entities decoded. */
    public void setHtmlString(String html) {
        // Formatting in the tags is lost, whereas Aspose.Cells keeps it as rich text.
        String text = html.replaceAll("(?i)<br\\s*/?>|</(p|div|li|h[1-6]|tr)>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        setValue(text.replaceAll("\n+$", ""));
    }

    /**
     * Estimated at 20 per line, not measured from the font as Aspose.Cells does; "a\nb" gives 40.
     */
    public int getHeightOfValue() {
        return 20 * getStringValue().split("\n", -1).length;
    }

    /**
     * Seven per character of the longest line, not measured from the font.
     */
    public int getWidthOfValue() {
        int max = 0;
        for (String line : getStringValue().split("\n")) {
            max = Math.max(max, line.length());
        }
        return max * 7;
    }

    private CellRangeAddress mergedRegion() {
        XSSFSheet poi = sheet.getPoiSheet();
        for (int i = 0; i < poi.getNumMergedRegions(); i++) {
            if (poi.getMergedRegion(i).isInRange(row, column)) {
                return poi.getMergedRegion(i);
            }
        }
        return null;
    }

    public boolean isMerged() {
        return mergedRegion() != null;
    }

    public Range getMergedRange() {
        CellRangeAddress m = mergedRegion();
        return m == null ? null : new Range(sheet, m.getFirstRow(), m.getFirstColumn(),
                m.getLastRow() - m.getFirstRow() + 1, m.getLastColumn() - m.getFirstColumn() + 1);
    }

    public Style getStyle() {
        Style style = new Style();
        XSSFCell c = peek();
        if (c != null) {
            XSSFCellStyle cs = c.getCellStyle();
            XSSFFont f = cs.getFont();
            style.getFont().setBold(f.getBold());
            style.getFont().setName(f.getFontName());
            style.getFont().setDoubleSize(f.getFontHeightInPoints());
            byte[] rgb = f.getXSSFColor() == null ? null : f.getXSSFColor().getRGB();
            if (rgb != null) {
                style.getFont().setColor(Color.fromArgb(rgb[0] & 255, rgb[1] & 255, rgb[2] & 255));
            }
            style.setTextWrapped(cs.getWrapText());
            HorizontalAlignment a = cs.getAlignment();
            style.setHorizontalAlignment(a == HorizontalAlignment.CENTER ? 1 : a == HorizontalAlignment.LEFT ? 7
                    : a == HorizontalAlignment.RIGHT ? 8 : 0);
        }
        return style;
    }

    /**
     * Only wrapping, font and horizontal alignment are applied; Aspose.Cells applies the whole
     * style, including borders, fill and number format.
     */
    public void setStyle(Style style) {
        Map<String, Object> props = new HashMap<>();
        props.put(CellUtil.WRAP_TEXT, style.isTextWrapped());
        props.put(CellUtil.FONT, font(style.getFont()).getIndex());
        props.put(CellUtil.ALIGNMENT, alignment(style.getHorizontalAlignment()));
        CellUtil.setCellStyleProperties(getPoiCell(), props);
    }

    void applyAlignment(int alignment) {
        CellUtil.setCellStyleProperty(getPoiCell(), CellUtil.ALIGNMENT, alignment(alignment));
    }

    private static HorizontalAlignment alignment(int value) {
        return value == 1 ? HorizontalAlignment.CENTER : value == 7 ? HorizontalAlignment.LEFT
                : value == 8 ? HorizontalAlignment.RIGHT : HorizontalAlignment.GENERAL;
    }

    private XSSFFont font(Font font) {
        XSSFWorkbook wb = sheet.getWorkbook().getPoiWorkbook();
        XSSFFont base = getPoiCell().getCellStyle().getFont();
        String name = font.getName() != null ? font.getName() : base.getFontName();
        double size = font.getDoubleSize() > 0 ? font.getDoubleSize() : base.getFontHeightInPoints();
        XSSFColor color = font.getColor() == null ? base.getXSSFColor() : new XSSFColor(new byte[] {
            (byte) font.getColor().getR(), (byte) font.getColor().getG(), (byte) font.getColor().getB() }, null);
        for (int i = 0; i < wb.getNumberOfFonts(); i++) {
            XSSFFont f = wb.getFontAt(i);
            if (f.getBold() == font.isBold() && name.equals(f.getFontName()) && f.getFontHeightInPoints() == (short) size
                    && java.util.Objects.equals(color, f.getXSSFColor()) && !f.getItalic()) {
                return f;
            }
        }
        XSSFFont f = wb.createFont();
        f.setBold(font.isBold());
        f.setFontName(name);
        f.setFontHeightInPoints((short) size);
        if (color != null) {
            f.setColor(color);
        }
        return f;
    }

    void copyFrom(Cell from, boolean sameBook) {
        if (from.isFormula()) {
            setFormula(from.getFormula());
        } else {
            setValue(from.getValue());
        }
        if (sameBook && from.peek() != null) {
            getPoiCell().setCellStyle(from.peek().getCellStyle());
        } else if (from.peek() != null) {
            setStyle(from.getStyle());
        }
    }
}
