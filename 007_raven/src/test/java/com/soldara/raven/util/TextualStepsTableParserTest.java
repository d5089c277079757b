package com.soldara.raven.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.soldara.raven.beans.customfields.StepsTableBean;

import org.junit.Test;

/**
 * Manual test steps pasted from a spreadsheet into the steps import.
 */
public class TextualStepsTableParserTest {

    private final TextualStepsTableParser parser = new TextualStepsTableParser();

    @Test
    public void readsOneStepARowSkippingBlankRows() {
        // The quoted cell keeps its tab and newline. The row "\t " is blank and skipped, and
        // "Close\t" gives an empty second cell, so 3 rows remain.
        StepsTableBean table = parser.parseStepsTable('\t',
                "Open\tpage opens\n\"Type\ta\nname\"\tshown\n\t \nClose\t\n").get();
        assertEquals(3, table.getRowSize());
        assertArrayEquals(new String[] {"Type\ta\nname", "shown"}, table.getRows().get(1));
        assertArrayEquals(new String[] {"Close", ""}, table.getRows().get(2));
    }

    @Test
    public void refusesAnUnclosedQuote() {
        // An unclosed quote fails the whole table instead of giving partial rows.
        assertFalse(parser.parseStepsTable(',', "Open,\"page\nClose,done").isSuccessful());
    }
}
