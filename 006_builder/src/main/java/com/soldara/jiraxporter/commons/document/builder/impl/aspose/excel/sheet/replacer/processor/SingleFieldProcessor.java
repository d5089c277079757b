/*
 * Writes a resolved value into its cell as spreadsheet text. setValue turns CRLF into LF, prefixes
 * formula-like text with an apostrophe, and spreads values too long for one cell over new rows
 * inserted below it. The extra rows and the single-field flag are recorded in the ZoneProcessed
 * shared with the caller.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterEngineConstants;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.ZoneProcessed;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SecurityUtils;

import java.util.List;

public class SingleFieldProcessor extends GenericFieldProcessor {

    /**
     * May be null, as ProcessorLookup passes for cells that contain a QR code placeholder.
     */
    private ZoneProcessed processedZone;

    public SingleFieldProcessor(String placeholder, Worksheet sheet, Cell cell, ComponentContainer componentContainer, MappingManager mappingManager, MappingProcessorLookup mappingProcessorLookup, ZoneProcessed processedZone) {
        super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
        this.processedZone = processedZone;
    }

    @Override
    public void execute() {
        setValue(getCell(), resolve());
    }

    @Override
    protected void setValue(Cell cell, Object value) {
        Object newValue = value;

        if (value instanceof String) {
            //Transform \r\n into \n
            newValue = ((String) value).replaceAll("\r\n", "\n");
        }

        String stringValue = newValue.toString();

        // Text whose trimmed first character is in SecurityUtils.functionCharacters and which
        // isParsable rejects gets a leading apostrophe, which spreadsheets read as a mark to keep
        // the content as text.
        if (!stringValue.trim().isEmpty() && SecurityUtils.functionCharacters.contains(stringValue.trim().charAt(0)) && !SecurityUtils.isParsable(stringValue)) {
            newValue = "'" + stringValue;
        }

        // The length check and the chunks use stringValue, taken before any apostrophe was added.
        // A value of exactly CELL_MAX_CHARS still takes this branch, yielding one chunk, no new
        // rows and singleField false.
        if (stringValue.length() >= XporterEngineConstants.CELL_MAX_CHARS) {

            //split the content into chunks that fit in a cell
            List<Object> values = Lists.newArrayList(Splitter.fixedLength(XporterEngineConstants.CELL_MAX_CHARS).split(stringValue));

            //set first split in the actual cell
            cell.setValue(values.get(0));

            //remove the first split as it is already used
            values.remove(0);

            int count = 0;
            for (Object v : values) {

                //1 - Insert new row corresponding to split number
                count++;
                // Rows inserted below the original cell leave its own row in place, so row + count
                // moves one row down per chunk: a value of three chunks inserts rows at row + 1
                // and row + 2 and adds 2 to totalRows.
                getSheet().getCells().insertRow(getSheet().getCells().get(cell.getName()).getRow() + count);

                //2 - set the split inside of the new cell
                getSheet().getCells().get(getSheet().getCells().get(cell.getName()).getRow() + count, cell.getColumn()).setValue(v);
                processedZone.setTotalRows(processedZone.getTotalRows() + 1);

            }
            processedZone.setSingleField(false);
        } else {
            //update current processed zone
            cell.setValue(newValue);
            if (processedZone != null) {
                processedZone.setSingleField(true);
            }
            // For CSV output, a value starting with an apostrophe is written again with an extra
            // one when the stored string no longer begins with it.
            if (getComponentContainer().isOutputCsv() && newValue.toString().startsWith("'") && !cell.getStringValue().startsWith("'")) {
                cell.setValue("'" + newValue);
            }
        }

    }


}
