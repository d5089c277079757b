/*
 * Reads an uploaded CSV file, checks it, and turns its rows into grouped field values for creating
 * tests with steps. validate reports the first problem it finds as a translated message.
 * parseHeaders loads trimmed headers, one IssueFieldValues per data row, and the set of distinct
 * values in each column. applyMappings must run after parseHeaders: it groups rows by the column
 * mapped to "Test Case Identifier" and gives each row a map of step values, converting dates and
 * numbers through the config set by setDateFormatConfig. Until applyMappings runs, groupsByKey is
 * null and getRowGroups returns the plain rows.
 */
package com.soldara.raven.csvimport;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.customfield.CustomFieldKeys;
import com.soldara.raven.customfield.DateFormatHelper;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.service.NumberValueFormatter;
import com.soldara.raven.util.ImportCSVFileUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import static java.util.stream.Collectors.toMap;

public class CsvImporter {
  private static final Logger LOG = LoggerFactory.getLogger(CsvImporter.class);
  /**
   * Records are indexed from 0: the header is at 0 and data starts at 1.
   */
  private static final int HEADER_ROW_INDEX = 0;
  private static final int FIRST_DATA_ROW_INDEX = 1;
  private static final int SECOND_DATA_ROW_INDEX = 1;

  private final NumberValueFormatter numberFormatter;
  private final TimeZoneService timeZoneService;
  private final JiraAuthenticationContext authenticationContext;
  private final I18nHelper i18nHelper;

  /**
   * Null until applyMappings runs; then it holds groups keyed by test case identifier, in order of
   * first appearance.
   */
  private Map<String, IssueFieldValues> groupsByKey = null;
  private List<IssueFieldValues> rows = new ArrayList<>();
  /**
   * For each header, the distinct trimmed values of its column, with "" included for empty cells;
   * rebuilt by parseHeaders.
   */
  private Map<String, HashSet<String>> valuesByHeader = new HashMap<>();
  private List<String> headers;
  private DateFormatConfig dateFormatConfig;

  public CsvImporter(
      I18nHelper i18nHelper,
      TimeZoneService timeZoneService,
      JiraAuthenticationContext authenticationContext,
      NumberValueFormatter numberFormatter
  ) {
    this.i18nHelper = i18nHelper;
    this.timeZoneService = timeZoneService;
    this.authenticationContext = authenticationContext;
    this.numberFormatter = numberFormatter;
  }

  /**
   * Returns a message for the first problem found, or empty when the file passes all checks.
   */
  public Optional<String> validate(String filePath, String fieldDelimiter, String encoding) {
    try {
      List<CSVRecord> lines = readCsvRecords(filePath, fieldDelimiter, encoding);

      // A file with no records and a file with a header but no data lines get separate messages.
      if (CollectionUtils.isEmpty(lines)) {
        return Optional.of(i18nHelper.getText("jira-importer-plugin.csv.second.line.empty"));
      }
      // Exactly one record means only the header row was read.
      if (lines.size() == FIRST_DATA_ROW_INDEX) {
        return Optional
            .of(i18nHelper.getText("jira-importer-plugin.csv.could.not.parse.second.line"));
      }
      // Each data record must have as many cells as the header. With a 4-column header, a record
      // of 3 cells yields the message with that record's character position, 4 and 3.
      int columns = lines.get(HEADER_ROW_INDEX).size();
      Optional<CSVRecord> missedColumnsLine = lines.stream().skip(1)
          .filter((line -> columns != line.size())).findFirst();
      if (missedColumnsLine.isPresent()) {
        return Optional.of(i18nHelper.getText(
            "xray.csvimport.setup.error.csvline", missedColumnsLine.get().getCharacterPosition(),
            columns, missedColumnsLine.get().size()));
      }
    } catch (UnsupportedEncodingException e) {
      // An unknown encoding name makes the reader constructor throw this; the exception text
      // follows a translated prefix.
      LOG.error("Error while decoding file", e);
      return Optional.of(
          i18nHelper.getText("jira-importer-plugin.csv.file.invalid.encoding") + ": " + e
              .getMessage());
    } catch (Exception e) {
      LOG.error("Error while validating fields", e);
      // Any other failure, including I/O and parse errors, becomes the message.
      return Optional.of(e.getMessage());
    }
    return Optional.empty();
  }


  public List<String> parseHeaders(
      String filePath, String fieldDelimiter, String encoding) {
    // Re-reads the whole file and replaces the headers, the rows and the per-column value sets;
    // groupsByKey is left as it was.
    try {
      this.rows = Lists.newArrayList();
      List<CSVRecord> csvRecords = readCsvRecords(filePath, fieldDelimiter, encoding);
      List<String> headers = Lists.newArrayList();
      for (String fieldName : csvRecords.get(HEADER_ROW_INDEX)) {
        // Header names and cell values are trimmed, so " Summary " and "Summary" name the same
        // column.
        headers.add(StringUtils.trim(fieldName));
      }
      this.headers = Lists.newArrayList();
      this.headers.addAll(headers);
      this.rows = new ArrayList<>();
      this.valuesByHeader = new HashMap<>();
      for (int i = FIRST_DATA_ROW_INDEX; i < csvRecords.size(); i++) {
        List<String> values = Lists.newArrayList();
        for (String value : csvRecords.get(i)) {
          values.add(StringUtils.trim(value));
        }
        addRow(headers, values);
      }
    } catch (IOException e) {
      // I/O errors are rethrown unchecked, so callers handle no checked exception.
      throw new RuntimeException(e);
    }
    return this.headers;
  }

  public List<String> getHeaders() {
    return this.headers;
  }

  public List<IssueFieldValues> getRowGroups() {
    // Both branches return a copy, so callers cannot change the stored groups or the rows list.
    if (groupsByKey != null) {
      return Lists.newArrayList(groupsByKey.values());
    }
    return Lists.newArrayList(rows);
  }


  public IssueFieldValues getGroup(String externalId) {
    // Only valid after applyMappings; before that, groupsByKey is null.
    return groupsByKey.get(externalId);
  }

  public boolean hasGroup(String externalId) {
    return groupsByKey.containsKey(externalId);
  }

  @Nonnull
  public List<IssueFieldValues> getRows() {
    return Lists.newArrayList(rows);
  }

  public Set<String> getValuesFor(Collection<String> fieldNames) {
    // Returns the union of the distinct values of the named columns, skipping names that are not
    // headers. For example, columns A {x,""} and B {x,y} give {x,y,""}.
    return fieldNames.stream().map(fieldName -> valuesByHeader.get(fieldName))
        .filter(Objects::nonNull)
        .flatMap(HashSet::stream).collect(Collectors.toSet());
  }

  /**
   * Pairs headers and values by position, so values needs at least headers.size() entries, which
   * validate checks. Values are already trimmed, so a blank cell arrives as "" and is stored as
   * "".
   */
  private void collectValues(List<String> headers, List<String> values) {
    for (int i = 0; i < headers.size(); i++) {
      if (valuesByHeader.containsKey(headers.get(i))) {
        if (values.get(i).length() > 0) {
          valuesByHeader.get(headers.get(i)).add(values.get(i));
        } else if (org.apache.commons.lang.StringUtils.isBlank(values.get(i))) {
          valuesByHeader.get(headers.get(i)).add("");
        }
      } else {
        // The first value seen for a column creates that column's set.
        valuesByHeader.put(headers.get(i), new HashSet<>());
        if (values.get(i).length() > 0) {
          valuesByHeader.get(headers.get(i)).add(values.get(i));
        } else if (org.apache.commons.lang.StringUtils.isBlank(values.get(i))) {
          valuesByHeader.get(headers.get(i)).add("");
        }
      }
    }
  }


  private int addRow(List<String> columnNames, List<String> values) {
    collectValues(columnNames, values);

    this.rows.add(new IssueFieldValues(columnNames, values));
    return 1;
  }

  // Groups the parsed rows by their test case identifier; further rows of the same test become steps.
  public Map<String, String[]> applyMappings(
      Map<String, String[]> fieldMappings, List<CustomFieldBean> tabularCustomFields) {
    // Header mapped to "Test Case Identifier", or "" when no header is.
    String testCaseKey = findTestCaseIdentifier(fieldMappings);
    this.groupsByKey = new LinkedHashMap<>();

    Map<String, String> mappings = mapFieldNames(fieldMappings, tabularCustomFields);
    // Maps each step field name to its header. The identifier entry is dropped so it does not
    // become a step value.
    mappings.remove("Test Case Identifier");

    for (IssueFieldValues row : rows) {
      // The first value in the identifier column is the group key, and rows with equal keys share
      // a group. With keys T1, T1, T2 the result is two groups: T1 with two step maps and T2 with
      // one.
      String externalId = Iterables.getFirst(row.getValuesMap().get(testCaseKey), "");
      Map<String, Object> rowValues = buildRowValues(mappings, row);
      // Converts each step value in place according to the type of its field.
      rowValues.entrySet().forEach(
          e -> convertValue(
              CustomFieldKeys.getFieldType(String.valueOf(e.getKey()), tabularCustomFields), e));


      // The first row for a key creates the group; later rows only add step values.
      if (isGroupKnown(externalId)) {
        addValuesToGroup(externalId, rowValues);
      } else {
        createGroup(row, externalId, rowValues);
      }
    }
    // Returns the argument unchanged.
    return fieldMappings;
  }

  private void convertValue(CustomFieldType2 cft, Map.Entry<String, Object> e) {
    // DATE values are reformatted from the configured date pattern, and DATE_TIME values become a
    // UTC date read with the date-time pattern. NUMBER values are normalised, and the text
    // "INVALID_VALUE" is stored when the formatter returns nothing. Other types keep the raw text,
    // and date fields need setDateFormatConfig to have run first.
    if (cft == CustomFieldType2.DATE) {
      e.setValue(DateFormatHelper.convertDateFormat(this.dateFormatConfig.getDatePattern(), e.getValue().toString()));
    } else if (cft == CustomFieldType2.DATE_TIME) {
      e.setValue(DateFormatHelper.convertToUtcDate(this.dateFormatConfig.getDateTimePattern(), e.getValue().toString()));
    } else if(cft == CustomFieldType2.NUMBER) {
      e.setValue(numberFormatter.formatNumber(e.getValue().toString()).orElse(
              "INVALID_VALUE"));
    }
  }

  private boolean isGroupKnown(String externalId) {
    return groupsByKey.containsKey(externalId);
  }

  private String findTestCaseIdentifier(Map<String, String[]> fieldMappings) {
    // Reads only the first element of each mapping array, so every array must be non-empty.
    return fieldMappings.entrySet().stream()
        .filter(v -> v.getValue()[0].equals("Test Case Identifier"))
        .map(Entry::getKey)
        .findFirst().orElse("");
  }

  private Map<String, Object> buildRowValues(Map<String, String> fieldMappings, IssueFieldValues row) {
    return fieldMappings.entrySet().stream()
        .collect(toMap(Entry::getKey, e -> resolveValue(fieldMappings, row, e)));
  }

  private String resolveValue(
      Map<String, String> fieldMappings, IssueFieldValues row, Entry<String, String> e) {
    // Finds the header mapped to the field and takes the first value of that column, or "" when
    // the row has none.
    Collection<String> values = row.getValuesMap().get(fieldMappings.get(e.getKey()));


    return Iterables.getFirst(values,"");
  }

  private Map<String, String> mapFieldNames(
        Map<String, String[]> fieldMappings, List<CustomFieldBean> tabularCustomFields) {

    // Only step-level fields, meaning tabular custom fields by untranslated name plus "Step
    // Attachments", become step values.
    Set<String> validFields = tabularCustomFields.stream().map(
            v -> v.getUntranslatedName()).collect(Collectors.toSet());
    validFields.add("Step Attachments");
    // Inverts the mapping to field name -> header. If two headers map to the same field, toMap
    // throws IllegalStateException.
    return fieldMappings.entrySet().stream().filter(v -> validFields.contains(v.getValue()[0]))
                .collect(toMap(c -> c.getValue()[0], Entry::getKey));
  }

  private void createGroup(IssueFieldValues row, String externalId, Map<String, Object> row1) {
    // The group's issue-level values come from its first row only; later rows add step maps.
    IssueFieldValues issueFieldValues = new IssueFieldValues(row.getValuesMap());
    issueFieldValues.setExternalId(externalId);
    this.groupsByKey.put(externalId, issueFieldValues);
    this.groupsByKey.get(externalId).addStepValue(row1);
  }

  private void addValuesToGroup(String externalId, Map<String, Object> row) {
    this.groupsByKey.get(externalId).addStepValue(row);
  }

  private List<CSVRecord> readCsvRecords(String filePath, String fieldDelimiter,
      String encoding) throws IOException {
    // The reader is closed when parsing ends, whether or not parsing fails.
    try (BufferedReader bufferedReader = new BufferedReader(
        new InputStreamReader(new FileInputStream(filePath), encoding))) {
      return ImportCSVFileUtil.getLinesFromCSV(bufferedReader, fieldDelimiter);
    }
  }


  public void setDateFormatConfig(DateFormatConfig dateFormatConfig) {
    this.dateFormatConfig = dateFormatConfig;
  }

  public DateFormatConfig createDateFormatConfig() {
    // Returns a fresh config with the default patterns; it is not attached to this importer.
    return new DateFormatConfig(this.timeZoneService, this.authenticationContext);
  }

}
