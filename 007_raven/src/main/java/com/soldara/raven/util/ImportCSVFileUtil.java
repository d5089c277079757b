/*
 * Reads a whole CSV input into records, using Excel quoting rules and a delimiter given by the
 * caller.
 */
package com.soldara.raven.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImportCSVFileUtil {

  private static final Logger LOG = LoggerFactory.getLogger(ImportCSVFileUtil.class);

  public static List<CSVRecord> getLinesFromCSV(final Reader aFIleReader, final String delimiterStr) {
    // The delimiter text is unescaped first, so a typed backslash-t becomes a tab, and then its
    // first character is taken. An empty string makes toChar throw IllegalArgumentException.
    final char delimiter = CharUtils.toChar(StringEscapeUtils.unescapeJava(delimiterStr));
    // Closing the parser also closes the reader. A read failure returns an empty list rather than
    // throwing.
    try (final CSVParser csvParser = new CSVParser(aFIleReader, CSVFormat.EXCEL.withDelimiter(delimiter))) {
      return csvParser.getRecords();
    } catch (IOException e) {
      LOG.error("Issue getting values from CSV, bad format or wrong delimiter chosen. ", e.getMessage());
      return Collections.emptyList();
    }
  }
}
