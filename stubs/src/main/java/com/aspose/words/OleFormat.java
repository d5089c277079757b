// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.io.IOException;
import java.io.OutputStream;

/** The embedded object of an OLE shape. */
public class OleFormat {
    private final byte[] data;
    private final String progId;

    OleFormat(byte[] data, String progId) {
        this.data = data;
        this.progId = progId;
    }

    public String getProgId() { return progId; }

    public void save(OutputStream out) throws IOException {
        out.write(data);
    }
}
