package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterProcessingException;

/**
 * Execute the processing of the placeholder in the workbook
 */
public interface FieldProcessor {
        /**
         * Writes the resolved placeholder value into the target.
         */
        void execute() throws XporterProcessingException;

        /**
         * Returns the value of the placeholder without writing it.
         */
        Object resolve();

}
