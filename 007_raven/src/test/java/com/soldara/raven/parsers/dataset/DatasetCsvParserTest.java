package com.soldara.raven.parsers.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.atlassian.jira.startup.InMemoryI18nHelper;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.util.OperationResult;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

/**
 * A dataset imported from a CSV file: a column per parameter, a line per iteration.
 */
public class DatasetCsvParserTest {

    private final DatasetCsvParser parser = new DatasetCsvParser(new InMemoryI18nHelper(Locale.ENGLISH, new Properties()));

    private OperationResult<DatasetBean> importCsv(String content, String separator) {
        OperationResult<List<List<String>>> lines = parser.parseCsv(content, separator);
        // A parse failure is passed on with its messages. A dataset is only built from lines that
        // parsed.
        return lines.isSuccessful() ? parser.buildDataset(DatasetKey.of(7L, DatasetEntityType.TEST), lines.get())
                : OperationResult.fail(lines.getMessages());
    }

    @Test
    public void importsOneParameterPerColumn() {
        // The leading byte order mark and the blank after the separator are dropped from the
        // header names. The quoted value keeps its separator, and the empty line is skipped. Each
        // parameter becomes one row with one value per line, in column order.
        DatasetBean dataset = importCsv("\uFEFFuser; password\nann;\"a;1\"\n\nbob;b2\n", ";").get();
        assertEquals(2, dataset.getRows().size());
        DatasetRow password = dataset.getRows().get(1);
        assertEquals("password", password.getDefinition().getName());
        assertEquals("a;1", password.getValues().get(0).getValue());
        assertEquals("b2", password.getValues().get(1).getValue());
        assertEquals("user", dataset.getRows().get(0).getDefinition().getName());
    }

    @Test
    public void refusesRepeatedParametersRowsOfAnotherWidthAndBadSeparators() {
        // Each of these is refused: repeated parameter names, a line with fewer values than the
        // header, and a separator of more than one character.
        assertFalse(importCsv("user,user\na,b", ",").isSuccessful());
        assertFalse(importCsv("user,password\nann", ",").isSuccessful());
        OperationResult<DatasetBean> badSeparator = importCsv("user", ";;");
        assertFalse(badSeparator.isSuccessful());
        // The I18n helper has no texts, so the message comes back as its bare key.
        assertEquals("[import-file.error.parsing-csv]", badSeparator.getMessages().toString());
    }
}
