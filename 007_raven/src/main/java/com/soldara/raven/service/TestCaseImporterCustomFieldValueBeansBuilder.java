package com.soldara.raven.service;

import com.atlassian.jira.project.Project;
import com.google.common.collect.BiMap;
import com.google.common.collect.Multimap;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.csvimport.CsvImporter;
import com.soldara.raven.csvimport.DateFormatConfig;
import com.soldara.raven.util.OperationResult;
import java.util.Map;

/**
 * Builds custom field value beans for the test case importer.
 */
@RavenComponent
public interface TestCaseImporterCustomFieldValueBeansBuilder {
    /**
     * A Multimap is returned, so one key can hold several field values; nestedFieldSeparator
     * splits nested values and dateTime governs date parsing.
     */
    OperationResult<Multimap<Object, CustomFieldValueBean>> buildCustomFieldValues(CsvImporter importer, Map<String, String[]> headers, BiMap<String, String> fieldMapping, Project project, DateFormatConfig dateTime, String nestedFieldSeparator);
}
