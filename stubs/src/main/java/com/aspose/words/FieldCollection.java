// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.util.ArrayList;

/** The fields of a range; the stand-in reads no fields from templates, so it holds those made in memory. */
public class FieldCollection extends ArrayList<Field> {
}
