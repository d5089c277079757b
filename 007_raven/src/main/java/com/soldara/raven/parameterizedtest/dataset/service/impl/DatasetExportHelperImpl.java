package com.soldara.raven.parameterizedtest.dataset.service.impl;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetExportHelper;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetProjectManager;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValueRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamValuesRestBean;
import com.soldara.raven.util.OperationResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetExportHelperImpl implements DatasetExportHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DatasetExportHelperImpl.class);

    private final DatasetProjectManager datasetProjectManager;

    public DatasetExportHelperImpl(DatasetProjectManager datasetProjectManager) {
        this.datasetProjectManager = datasetProjectManager;
    }

    @Override
    public ServiceResultBean<String> buildCsv(DatasetRestBean restBean) {
        // Null entries are dropped. A parameter without a definition sorts as rank 0. The header
        // and the columns are both built from this one sorted list, which keeps each name above
        // its own values.
        final List<ParamValuesRestBean> params = restBean.getParams().stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(p -> p.getParam() == null ? 0 : p.getParam().getRank()))
                .collect(Collectors.toList());
        final List<List<String>> columns = new ArrayList<>();
        int rows = 0;
        for (ParamValuesRestBean param : params) {
            // A parameter without values gives an empty column. Values are ordered by their own
            // rank, independent of the parameter rank.
            final List<String> values = param.getValues() == null ? new ArrayList<>() : param.getValues().stream()
                    .sorted(Comparator.comparingInt(ParamValueRestBean::getRank))
                    .map(ParamValueRestBean::getValue)
                    .collect(Collectors.toList());
            // The row count is the length of the longest column. For example, columns of 3, 1 and
            // 0 values give 3 rows; the shorter columns are padded with empty cells.
            rows = Math.max(rows, values.size());
            columns.add(values);
        }
        final StringBuilder out = new StringBuilder();
        // CSVFormat.DEFAULT quotes a cell that holds a comma, a quote or a line break, and ends
        // each record with CRLF.
        try (CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT)) {
            printer.printRecord(params.stream()
                    .map(ParamValuesRestBean::getParam)
                    .map(p -> p == null ? "" : StringUtils.defaultString(p.getName()))
                    .collect(Collectors.toList()));
            for (int row = 0; row < rows; row++) {
                final List<String> line = new ArrayList<>();
                for (List<String> column : columns) {
                    // Missing cells and null values are both written as empty strings.
                    line.add(row < column.size() ? StringUtils.defaultString(column.get(row)) : "");
                }
                printer.printRecord(line);
            }
        } catch (IOException e) {
            LOG.error("Could not write the dataset as CSV", e);
            // A write failure is reported as HTTP 500 with the exception message.
            return ServiceResultBean.error(e.getMessage(), Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
        return ServiceResultBean.success(out.toString());
    }

    @Override
    public OperationResult<ByteArrayOutputStream> zip(String csv, String fileName) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Entry names are encoded in UTF-8. Closing the stream at the end of the try block writes
        // the zip directory, so the bytes are complete only after the block, which is why they are
        // returned there.
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            // "ABC-1-dataset.zip" becomes the entry "ABC-1-dataset.csv". A name that does not end
            // in .zip keeps it and gets .csv appended: "a.txt" becomes "a.txt.csv".
            zip.putNextEntry(new ZipEntry(StringUtils.removeEnd(fileName, ".zip") + ".csv"));
            // A null CSV gives an empty entry rather than a failure.
            zip.write(StringUtils.defaultString(csv).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            LOG.error("Could not zip the dataset {}", fileName, e);
            return OperationResult.fail(e.getMessage(), e);
        }
        return OperationResult.success(bytes);
    }

    @Override
    public String getExportFileName(DatasetEntityType entityType, long entityId) {
        // When no issue is found, the numeric id stands in for the key. For example, entity 42
        // gives "42-dataset.zip".
        final String key = datasetProjectManager.findIssue(entityType, entityId)
                .map(Issue::getKey)
                .orElse(String.valueOf(entityId));
        return key + "-dataset.zip";
    }
}
