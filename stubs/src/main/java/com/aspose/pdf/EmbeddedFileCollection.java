// Stand-in for the Aspose.PDF API (com.aspose.pdf).
package com.aspose.pdf;

import java.util.ArrayList;

public class EmbeddedFileCollection extends ArrayList<FileSpecification> {
}
