package com.soldara.raven.stepimport;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.rest.api.v2.teststep.beans.TestStepValueBean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads test steps from a JSON file holding an array of steps in the form of the REST API
 * ({@link TestStepValueBean}): each step has its values in "fields", keyed by field name, and may have
 * "attachments" (data, filename, contentType). Ids and indexes in the file are dropped, so the steps
 * are added as new steps after the existing ones, in file order.
 */
class JsonTestStepParser {

    private static final Logger LOG = LoggerFactory.getLogger(JsonTestStepParser.class);

    /**
     * Shared by all imports. Jackson's ObjectMapper may be used from several threads once
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Keeps the element type, so the array items become TestStepValueBean instances rather than
     * maps.
     */
    private static final TypeReference<List<TestStepValueBean>> STEP_LIST_TYPE = new TypeReference<List<TestStepValueBean>>() { };
    /**
     * Removed from the start of the text; left in, a leading byte order mark fails the JSON parse.
     */
    private static final String BYTE_ORDER_MARK = "\uFEFF";

    TestStepImportResult.Outcome parse(TestStepImporterParserBean bean) {
        final I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        final TestStepImportResult result = new TestStepImportResult();

        // Checked before the file is read, so bad patterns and file problems are reported
        // together.
        validatePattern(bean.getDateFormat(), result, i18n);
        validatePattern(bean.getDateTimeFormat(), result, i18n);

        // Empty on any file problem, so the loop below adds nothing.
        final List<TestStepValueBean> fileSteps = readSteps(bean.getFile(), result, i18n);
        final List<InternalTestStepValueBean> steps = new ArrayList<>();
        for (int i = 0; i < fileSteps.size(); i++) {
            final TestStepValueBean fileStep = fileSteps.get(i);
            // A JSON null in the array counts as an empty step.
            final Map<String, Object> fields = fileStep == null ? Collections.emptyMap() : withoutEmptyValues(fileStep.getFields());
            if (fields.isEmpty()) {
                // The step number is its 1-based place in the file, so the third element gives 3.
                // The loop goes on, so every empty step is reported.
                result.addErrorMessage(i18n.getText("import-steps.error.empty-step", i + 1));
                continue;
            }
            final InternalTestStepValueBean step = fileStep.convertToInternalBean();
            // Only the cleaned fields and the attachments come from the file step; the test
            // version comes from the bean.
            steps.add(new InternalTestStepValueBean(fields, step.getAttachments(), null, null, bean.getTestVersionId()));
        }

        if (!result.hasErrors()) {
            LOG.debug("Read {} steps to import into test {}", steps.size(), bean.getIssue() == null ? null : bean.getIssue().getKey());
        }
        return new TestStepImportResult.Outcome(result, steps);
    }

    /**
     * The steps of the file; an unreadable file, one that is not a JSON array of steps, or one without
     * steps gives an error and no steps.
     */
    private List<TestStepValueBean> readSteps(File file, TestStepImportResult result, I18nHelper i18n) {
        // A missing path and a directory both count as not found.
        if (file == null || !file.isFile()) {
            result.addErrorMessage(i18n.getText("import-tests.error.file-not-found"));
            return Collections.emptyList();
        }
        final List<TestStepValueBean> steps;
        try {
            final String content = StringUtils.removeStart(FileUtils.readFileToString(file, StandardCharsets.UTF_8), BYTE_ORDER_MARK);
            // Blank content gives null, so it is reported as no steps rather than as a parse
            // error.
            steps = StringUtils.isBlank(content) ? null : MAPPER.readValue(content, STEP_LIST_TYPE);
        } catch (IOException | RuntimeException e) {
            LOG.debug("The step import file {} is not a JSON list of steps", file.getName(), e);
            result.addErrorMessage(i18n.getText("import-steps.error.parsing-json"));
            return Collections.emptyList();
        }
        if (steps == null || steps.isEmpty()) {
            result.addErrorMessage(i18n.getText("import-steps.error.no-steps"));
            return Collections.emptyList();
        }
        return steps;
    }

    /**
     * The field values that hold something, in file order; a field without a value is not set.
     */
    private Map<String, Object> withoutEmptyValues(Map<String, Object> fields) {
        // Keeps the order of the fields in the file.
        final Map<String, Object> values = new LinkedHashMap<>();
        if (fields != null) {
            // Only strings are checked for blank text; numbers, lists and empty lists are kept.
            fields.entrySet().stream()
                    .filter(entry -> StringUtils.isNotBlank(entry.getKey()))
                    .filter(entry -> Objects.nonNull(entry.getValue()))
                    .filter(entry -> !(entry.getValue() instanceof String) || StringUtils.isNotBlank((String) entry.getValue()))
                    .forEach(entry -> values.put(entry.getKey(), entry.getValue()));
        }
        return values;
    }

    /**
     * A blank pattern is left to the default; any other must be a valid date pattern.
     */
    private void validatePattern(String pattern, TestStepImportResult result, I18nHelper i18n) {
        if (StringUtils.isBlank(pattern)) {
            return;
        }
        try {
            // The constructor throws IllegalArgumentException for a bad pattern; the instance
            // itself is not used.
            new SimpleDateFormat(pattern);
        } catch (IllegalArgumentException e) {
            LOG.debug("Date format not valid: {}", pattern, e);
            result.addErrorMessage(i18n.getText("import-steps.error.invalid-date-format", pattern));
        }
    }
}
