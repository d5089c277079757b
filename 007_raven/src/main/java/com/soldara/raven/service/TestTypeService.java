package com.soldara.raven.service;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.exception.BeanImportException;
import com.soldara.raven.model.TestType;
import java.util.Optional;

/**
 * Test types of projects.
 */
@RavenComponent
public interface TestTypeService {
    /**
     * Wrapped in Optional, while findTestTypeOption returns a plain Option.
     */
    Optional<Options> findTestTypeOptions(long projectId);

    Option findTestTypeOption(Project project, TestType testType);

    /**
     * Declares the checked BeanImportException, unlike the other lookups, so callers must handle
     * it.
     */
    Option findTestTypeOptionByValue(Project project, String valueString, CustomFieldKey testTypeKey) throws BeanImportException;
}
