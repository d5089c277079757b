// Stand-in for the Aspose.PDF API (com.aspose.pdf).
package com.aspose.pdf;

import java.io.InputStream;

public class License {
    public void setLicense(InputStream stream) {
        // Always throws here; Aspose.PDF applies the licence.
        throw new IllegalStateException("No Aspose.PDF licence is available");
    }
}
