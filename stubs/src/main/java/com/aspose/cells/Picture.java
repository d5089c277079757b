// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFPicture;

public class Picture extends Shape {
    private final XSSFPicture picture;
    private byte[] data;

    Picture(XSSFPicture picture) {
        this.picture = picture;
    }

    public byte[] getData() {
        return data != null ? data : picture == null ? null : picture.getPictureData().getData();
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
