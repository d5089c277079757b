// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;

public class HyperlinkCollection {
    private final Worksheet sheet;

    HyperlinkCollection(Worksheet sheet) {
        this.sheet = sheet;
    }

    /** Links the cell named {@code cellName} (rows and columns beyond the first are not spanned). */
    public int add(String cellName, int totalRows, int totalColumns, String address) {
        XSSFHyperlink link = sheet.getWorkbook().getPoiWorkbook().getCreationHelper()
                .createHyperlink(HyperlinkType.URL);
        link.setAddress(address);
        sheet.getCells().get(cellName).getPoiCell().setHyperlink(link);
        return sheet.getPoiSheet().getHyperlinkList().size() - 1;
    }
}
