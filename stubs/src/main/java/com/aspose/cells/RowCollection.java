// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The rows that exist in the sheet. */
public class RowCollection implements Iterable<Row> {
    private final Cells cells;

    RowCollection(Cells cells) {
        this.cells = cells;
    }

    public Row get(int index) {
        return new Row(cells, index);
    }

    public int getCount() {
        return cells.getMaxRow() + 1;
    }

    @Override
    public Iterator<Row> iterator() {
        List<Row> rows = new ArrayList<>();
        for (org.apache.poi.ss.usermodel.Row row : cells.getSheet().getPoiSheet()) {
            rows.add(get(row.getRowNum()));
        }
        return rows.iterator();
    }
}
