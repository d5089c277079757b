// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The pictures of a sheet, read from and added to its POI drawing. */
public class PictureCollection extends ArrayList<Picture> {
    private final Worksheet sheet;

    PictureCollection(Worksheet sheet) {
        this.sheet = sheet;
        XSSFDrawing drawing = sheet.getPoiSheet().getDrawingPatriarch();
        if (drawing != null) {
            for (XSSFShape shape : drawing.getShapes()) {
                if (shape instanceof XSSFPicture) {
                    super.add(new Picture((XSSFPicture) shape));
                }
            }
        }
    }

    public int add(int upperLeftRow, int upperLeftColumn, int lowerRightRow, int lowerRightColumn,
            InputStream stream) throws IOException {
        byte[] bytes = stream.readAllBytes();
        // Any data without the PNG signature is stored as JPEG; Aspose.Cells also detects other
        // formats.
        boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        int index = sheet.getWorkbook().getPoiWorkbook().addPicture(bytes,
                png ? Workbook.PICTURE_TYPE_PNG : Workbook.PICTURE_TYPE_JPEG);
        XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, upperLeftColumn, upperLeftRow,
                lowerRightColumn, lowerRightRow);
        XSSFPicture picture = sheet.getPoiSheet().createDrawingPatriarch().createPicture(anchor, index);
        super.add(new Picture(picture));
        return size() - 1;
    }
}
