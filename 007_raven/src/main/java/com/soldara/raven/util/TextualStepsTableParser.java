package com.soldara.raven.util;

import com.soldara.raven.beans.customfields.StepsTableBean;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads steps pasted as text, one step a row with the cells split by a delimiter (a tab when copied from a
 * spreadsheet); quoted cells may hold the delimiter and line breaks. Blank rows are skipped.
 */
public class TextualStepsTableParser
{
    public OperationResult<StepsTableBean> parseStepsTable(char delimiter, String text)
    {
        // The default CSV quote character applies, so quoted cells may hold the delimiter and line
        // breaks. Rows may differ in cell count.
        CSVFormat format = CSVFormat.DEFAULT.builder().setDelimiter(delimiter).setIgnoreEmptyLines(true).build();
        try (CSVParser parser = CSVParser.parse(new StringReader(text), format)) {
            List<String[]> rows = new ArrayList<>();
            for (CSVRecord record : parser) {
                String[] cells = new String[record.size()];
                boolean blank = true;
                for (int i = 0; i < record.size(); i++) {
                    cells[i] = record.get(i);
                    // A row counts as blank only when every cell is empty or whitespace.
                    blank &= cells[i].trim().isEmpty();
                }
                if (!blank) {
                    rows.add(cells);
                }
            }
            // Empty text succeeds with no rows.
            return OperationResult.success(new StepsTableBean(rows));
        } catch (IOException | UncheckedIOException | IllegalStateException e) {
            return OperationResult.fail("The steps could not be read: " + e.getMessage());
        }
    }
}
