// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

import java.util.ArrayList;

public class PivotTableCollection extends ArrayList<PivotTable> {
}
