/*
 * Writes a placeholder's value into a cell, converting it with the duration manager when the
 * placeholder carries the durationformat function. execute resolves the value through the mapping
 * processor lookup, using the function's field name when a function is present. It then either
 * converts the value and writes it with the inherited setValue, or writes it unchanged with the
 * local override, which stores the object directly as the cell value.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.InvalidFilterException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

public class DurationFormatFieldProcessor extends HtmlWikiFieldProcessor {

  public DurationFormatFieldProcessor(String placeholder, Worksheet sheet, Cell cell,
                                      ComponentContainer componentContainer, MappingManager mappingManager,
                                      MappingProcessorLookup mappingProcessorLookup, FunctionField functionField) {
    super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup, functionField);
  }

  @Override
  public void execute() {
    String newPlaceholder = getPlaceholder();
    Number number;
    String value;
    // With a function present, the field inside the function is resolved instead of the full
    // placeholder.
    if (null != getFunctionField()) {
      newPlaceholder = getFunctionField().getFieldName();
    }
    try {
      value = getMappingProcessorLookup()
              .lookup(newPlaceholder,
                      getMappingManager(),
                      getComponentContainer())
              .resolve()
              .toString();
    } catch (InvalidFilterException e) {
      LOGGER.error("Invalid Filter {}", e.getFilter(), e);
      // An invalid filter is logged and treated as an empty value, which then takes the
      // plain-write branch below.
      value = "";
    }
    if (null != getFunctionField() && !value.isEmpty()) {
      // Functions other than durationformat fall into neither branch, so this method writes
      // nothing to the cell for them.
      if ("durationformat".equals(getFunctionField().getFunctionName())) {
        // The full placeholder, function included, is looked up again, and its processor reformats
        // the value resolved above.
        value = (String) getMappingProcessorLookup()
                .lookup(getPlaceholder(),
                        getMappingManager(),
                        getComponentContainer())
                .process(value);
          // Text containing w, d, h or m is taken as a duration string and converted to a long.
          // Anything else must parse as a number: for example, "3600" becomes 3600.0 and then
          // 3600L before convertToString. A non-numeric value makes Double.valueOf throw
          // NumberFormatException out of execute.
          if (value.contains("w") || value.contains("d") || value.contains("h") || value.contains("m")) {
            super.setValue(getCell(),
                    getComponentContainer().getDurationManager().convertToLong(value));
          } else {
            number = Double.valueOf(value);
            super.setValue(getCell(),
                    getComponentContainer().getDurationManager().convertToString(number.longValue()));
          }
      }
    } else {
      setValue(getCell(), value);
    }
  }

  /**
   * Replaces the inherited handling with a direct write of the object; in this class it is reached
   * from the unformatted branch.
   */
  @Override
  protected void setValue(Cell cell, Object value) {
    cell.setValue(value);
  }
}
