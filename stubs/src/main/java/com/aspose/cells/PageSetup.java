// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import org.apache.poi.ss.usermodel.HeaderFooter;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/** Page header and footer sections 0 (left), 1 (centre) and 2 (right) of a sheet. */
public class PageSetup {
    private final XSSFSheet sheet;
    private final Picture headerPicture = new Picture(null);

    PageSetup(XSSFSheet sheet) {
        this.sheet = sheet;
    }

    public String getHeader(int section) {
        return get(sheet.getHeader(), section);
    }

    public void setHeader(int section, String value) {
        set(sheet.getHeader(), section, value);
    }

    public String getFooter(int section) {
        return get(sheet.getFooter(), section);
    }

    public void setFooter(int section, String value) {
        set(sheet.getFooter(), section, value);
    }

    /**
     * The section is ignored and one in-memory picture is shared by all, unlike Aspose.Cells's
     * per-section pictures.
     */
    public void setHeaderPicture(int section, byte[] data) {
        headerPicture.setData(data);
    }

    public Picture getPicture(boolean header, int section) {
        return headerPicture;
    }

    private static String get(HeaderFooter hf, int section) {
        String s = section == 0 ? hf.getLeft() : section == 1 ? hf.getCenter() : hf.getRight();
        return s == null || s.isEmpty() ? null : s;
    }

    private static void set(HeaderFooter hf, int section, String value) {
        if (section == 0) {
            hf.setLeft(value);
        } else if (section == 1) {
            hf.setCenter(value);
        } else {
            hf.setRight(value);
        }
    }
}
