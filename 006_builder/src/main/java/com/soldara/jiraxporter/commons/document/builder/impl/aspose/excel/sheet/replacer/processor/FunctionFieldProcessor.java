/*
 * Extends the generic cell processor with a FunctionField. It resolves values straight from the
 * mapping manager by the function's field name, without the mapping processor lookup that the base
 * class uses.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

public class FunctionFieldProcessor extends GenericFieldProcessor {

  /**
   * Describes the function applied to the placeholder; subclasses read it through
   * getFunctionField.
   */
  private FunctionField functionField;

  public FunctionFieldProcessor(String placeholder, Worksheet sheet, Cell cell,
                                ComponentContainer componentContainer, MappingManager mappingManager,
                                MappingProcessorLookup mappingProcessorLookup, FunctionField functionField) {
    super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
    this.functionField = functionField;
  }

  protected FunctionField getFunctionField() {
    return functionField;
  }

  @Override
  protected Object getValue() {
    // A missing mapping yields an empty string, the same fallback the base class uses.
    Object placeHolderValue = getMappingManager().getValue(XporterBuilderUtils.getFieldName(getFunctionField().getFieldName()));
    if (placeHolderValue == null) {
      return "";
    }
    return placeHolderValue;
  }
}
