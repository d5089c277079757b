// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.io.InputStream;

public class License {
    public void setLicense(InputStream stream) {
        // This stub always throws, whatever the stream holds, unlike Aspose.Words, which applies a
        // valid licence read from it.
        throw new IllegalStateException("No Aspose.Words licence is available");
    }
}
