// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public interface IWarningCallback {
    void warning(WarningInfo info);
}
