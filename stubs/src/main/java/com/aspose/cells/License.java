// Stand-in for the Aspose.Cells API (com.aspose.cells).
package com.aspose.cells;

public class License {
    /** No licence file ships with the stand-in, so none is ever set. */
    public static boolean isLicenseSet() { return false; }

    public void setLicense(java.io.InputStream stream) {
        // Throws for any stream, unlike Aspose.Cells, which applies the licence it reads.
        throw new IllegalStateException("No Aspose.Cells licence is available");
    }
}
