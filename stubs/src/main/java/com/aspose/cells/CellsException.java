// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class CellsException extends RuntimeException {
    public CellsException(String message) { super(message); }
    public CellsException(String message, Throwable cause) { super(message, cause); }
}
