// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorksheetCollection implements Iterable<Worksheet> {
    private final Workbook workbook;

    WorksheetCollection(Workbook workbook) {
        this.workbook = workbook;
    }

    public int add() {
        int n = getCount();
        String name = "Sheet" + (n + 1);
        while (workbook.getPoiWorkbook().getSheet(name) != null) {
            name = name + "_";
        }
        workbook.getPoiWorkbook().createSheet(name);
        return n;
    }

    public Worksheet get(int index) {
        return new Worksheet(workbook, workbook.getPoiWorkbook().getSheetAt(index));
    }

    public Worksheet get(String name) {
        int i = workbook.getPoiWorkbook().getSheetIndex(name);
        return i < 0 ? null : get(i);
    }

    public int getCount() {
        return workbook.getPoiWorkbook().getNumberOfSheets();
    }

    @Override
    public Iterator<Worksheet> iterator() {
        List<Worksheet> list = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            list.add(get(i));
        }
        return list.iterator();
    }
}
