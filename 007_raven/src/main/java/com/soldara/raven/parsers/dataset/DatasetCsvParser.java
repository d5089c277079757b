package com.soldara.raven.parsers.dataset;

import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRow;
import com.soldara.raven.parameterizedtest.dataset.bean.IssueLinkHelper;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamValue;
import com.soldara.raven.util.OperationResult;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a dataset from CSV text: the first line names the parameters, every further line is one
 * row of values. All parameters are text parameters.
 */
@RavenComponent
public class DatasetCsvParser {
    private static final Logger logger = LoggerFactory.getLogger(DatasetCsvParser.class);
    private static final String PARSE_ERROR = "import-file.error.parsing-csv";

    private final I18nHelper i18nHelper;

    public DatasetCsvParser(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    /**
     * The lines of the text as lists of cells; blank lines are skipped.
     */
    public OperationResult<List<List<String>>> parseCsv(String content, String separator) {
        // Null or blank content fails, and so does a separator of any length other than exactly
        // one character.
        if (StringUtils.isBlank(content) || StringUtils.length(separator) != 1) {
            return OperationResult.fail(i18nHelper.getText(PARSE_ERROR));
        }
        CSVFormat format = CSVFormat.DEFAULT.builder()
                .setDelimiter(separator.charAt(0))
                .setIgnoreEmptyLines(true)
                .build();
        List<List<String>> lines = new ArrayList<>();
        // The leading byte order mark is stripped; otherwise it would become part of the first
        // parameter name.
        try (CSVParser parser = CSVParser.parse(new StringReader(StringUtils.removeStart(content, "\uFEFF")), format)) {
            for (CSVRecord record : parser) {
                List<String> cells = new ArrayList<>();
                record.forEach(cells::add);
                lines.add(cells);
            }
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            logger.debug("Dataset CSV could not be parsed", e);
            return OperationResult.fail(i18nHelper.getText(PARSE_ERROR));
        }
        return OperationResult.success(lines);
    }

    /**
     * Builds the dataset of the key from the parsed lines: one parameter per column of the first
     * line, with the values of the column in the following lines.
     */
    public OperationResult<DatasetBean> buildDataset(DatasetKey key, List<List<String>> lines) {
        if (lines.isEmpty()) {
            return OperationResult.fail(i18nHelper.getText(PARSE_ERROR));
        }
        List<String> header = lines.get(0);
        Set<String> names = new HashSet<>();
        for (String name : header) {
            // Names are compared after trimming and with case, so "a" and " a" clash but "A" and
            // "a" do not.
            if (StringUtils.isBlank(name) || !names.add(StringUtils.trim(name))) {
                return OperationResult.fail(i18nHelper.getText(PARSE_ERROR));
            }
        }
        // A file with only the header line gives parameters without values.
        List<List<String>> body = lines.subList(1, lines.size());
        for (List<String> line : body) {
            // Every row must have as many cells as the header; a 2-cell row under a 3-cell header
            // fails the whole file.
            if (line.size() != header.size()) {
                return OperationResult.fail(i18nHelper.getText(PARSE_ERROR));
            }
        }
        List<DatasetRow> rows = new ArrayList<>();
        // The lines are turned into columns: one DatasetRow per parameter, with its rank set to
        // the column index. Values keep their spaces, unlike names, and are indexed from 0 by
        // line.
        for (int column = 0; column < header.size(); column++) {
            ParamDefinition definition = new ParamDefinition(StringUtils.trim(header.get(column)), column, false,
                    new IssueLinkHelper(ParamType.TEXT));
            List<ParamValue> values = new ArrayList<>();
            for (int index = 0; index < body.size(); index++) {
                values.add(new ParamValue(body.get(index).get(column), index));
            }
            rows.add(new DatasetRow(definition, values));
        }
        return OperationResult.success(new DatasetBean(rows, key));
    }
}
