/*
 * Rewrites text cells of a worksheet over the rectangle given by a Zone, and holds a
 * MappingManager that callers can read or replace. One replaceAll overload swaps each cell whose
 * text matches a pattern for a mapped value. The other runs a regular-expression substitution over
 * every text cell. Both walk the cells row by row and write each one in place.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.callback;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.Zone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsSingleFieldBaseReplaceCallback {

  private MappingManager mappingManager;

  /**
   * Constructor using the mapping manager, to be used to get values to replace into document
   *
   * @param mappingManager
   */
  public AsSingleFieldBaseReplaceCallback(MappingManager mappingManager) {
    this.mappingManager = mappingManager;
  }

  /**
   * Iterates through the document and replaces all placeholders with their correspondent value, if available.
   */
  protected void replaceAll(final Worksheet sheet, final Zone zone, MappingManager mappingManager,
                            final Pattern pattern) {

    // Rows run from Yi up to but not including Yf, and columns from Xi up to but not including Xf,
    // so a zone with Yi=2 and Yf=5 visits rows 2, 3 and 4.
    for (int i = zone.getYi(); i < zone.getYf(); i++) {
      for (int j = zone.getXi(); j < zone.getXf(); j++) {
        Cell cell = sheet.getCells().get(i, j);

        if (cell.getValue() != null && cell.getValue() instanceof String) {
          String cellsValue = (String) cell.getValue();
          Matcher matcher = pattern.matcher(cellsValue);

          // Values come from the manager passed as an argument, not from the field. The key is cut
          // from the whole cell text rather than from the match, so the cell is expected to hold
          // only the placeholder. A missing mapping writes an empty string.
          if (matcher.find()) {

            // Strips the two-character prefix and the closing brace to get the field name
            Object value = mappingManager.getValue(cellsValue.substring(2, cellsValue.length() - 1)) != null
                    ? mappingManager.getValue(cellsValue.substring(2, cellsValue.length() - 1)) : "";
            cell.setValue(value);
          }
        }
      }
    }
  }

  protected void replaceAll(Worksheet sheet, Zone zone, String oldValue, String newValue) {
    // Unlike the pattern overload, this walks from the row above Yi through Yf inclusive, and
    // columns Xi through Xf inclusive; with Yi=2 and Yf=5 it visits rows 1 to 5.
    for (int i = zone.getYi() - 1; i <= zone.getYf(); i++) {
      for (int j = zone.getXi(); j <= zone.getXf(); j++) {
        Cell cell = sheet.getCells().get(i, j);

        if (cell.getValue() != null && cell.getValue() instanceof String) {
          String cellsValue = (String) cell.getValue();

          // String.replaceAll treats oldValue as a regular expression and newValue as a
          // replacement template, so characters such as '.', '$' or '\' in them act as regex
          // syntax.
          cell.setValue(cellsValue.replaceAll(oldValue, newValue));
        }
      }
    }
  }

  public MappingManager getMappingManager() {
    return mappingManager;
  }

  public void setMappingManager(final MappingManager mappingManager) {
    this.mappingManager = mappingManager;
  }
}
