// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import java.util.ArrayList;

public class ColumnCollection extends ArrayList<Column> {
    ColumnCollection(int count) {
        for (int i = 0; i < count; i++) {
            add(new Column(i));
        }
    }
}
