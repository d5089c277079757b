/*
 * Selects which project-level Test Run custom fields apply to a test run, based on the test type
 * option on the run's test issue. Project fields come from RavenFieldManager for the TEST_RUN
 * entity. The type is read by loading the test issue and taking its test type option value.
 * isApplicable always keeps fields of other entities and keeps Test Run fields only when their
 * type list contains the type. A run, issue or type that cannot be resolved gives a null type,
 * which yields an empty list.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.project.Project;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.TestRunCustomFieldConfigurationService;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class TestRunCustomFieldConfigurationServiceImpl implements TestRunCustomFieldConfigurationService {

    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final IssueManager issueManager;
    private final RavenFieldManager fieldManager;

    public TestRunCustomFieldConfigurationServiceImpl(final RavenCustomFieldValueProvider customFieldValueProvider,
                                                      final IssueManager issueManager,
                                                      final RavenFieldManager fieldManager) {
        this.customFieldValueProvider = customFieldValueProvider;
        this.issueManager = issueManager;
        this.fieldManager = fieldManager;
    }

    @Nonnull
    @Override
    public List<CustomFieldBean> getCustomFields(final Project project, final TestRun testRun) {
        // A null run, or a test issue that is not created, gives a null type, and
        // getCustomFieldsForType then returns an empty list.
        final String type = getTestRunType(testRun);
        return getCustomFieldsForType(project, type);
    }

    @Nonnull
    @Override
    public List<CustomFieldBean> getCustomFieldsForType(final Project project, final String type) {
        final List<CustomFieldBean> customFieldBeans = fieldManager
                .listProjectFields(project, FieldEntity.TEST_RUN);

        return filterForType(customFieldBeans, type);
    }

    @Override
    public boolean isApplicable(final CustomFieldBean bean, final String typeName) {
        // A null bean or blank type is rejected even for fields of other entities, which are
        // otherwise always kept.
        if (bean == null || StringUtils.isBlank(typeName)) {
            return false;
        }
        if (bean.getEntity() != FieldEntity.TEST_RUN) {
            return true;
        }
        // Exact string match against the stored type names. Example: types {"Manual"} keep the
        // field for "Manual" but not for "manual".
        return bean.getFieldTestTypes().contains(typeName);
    }

    @Override
    public List<CustomFieldBean> filterForRun(final TestRun testRun, final List<CustomFieldBean> customFields) {
        final String testRunType = getTestRunType(testRun);
        // Unlike filterForType, this returns a modifiable list and has no empty-input shortcut; a
        // blank type still empties it through isApplicable.
        return customFields.stream()
                .filter(e -> isApplicable(e, testRunType))
                .collect(Collectors.toList());
    }

    /**
     * Return a filtered list of {@link CustomFieldBean} which apply to the informed {@link String testType}
     */
    @Nonnull
    @Override
    public List<CustomFieldBean> filterForType(final List<CustomFieldBean> customFieldBeans, final String testType) {
        if (CollectionUtils.isEmpty(customFieldBeans)
                || StringUtils.isBlank(testType)) {
            // Both empty cases return the shared immutable empty list, and the filtered result is
            // also unmodifiable, so callers cannot add to either.
            return Collections.emptyList();
        }
        return customFieldBeans.stream()
                .filter(e -> isApplicable(e, testType))
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    /**
     * Return the test type value of the test issue of the informed {@link TestRun}.
     */
    @Override
    @Nullable
    public String getTestRunType(final TestRun run) {
        if (run == null) {
            return null;
        }
        // The issue lookup may find nothing for the stored id; getIssueTypeValue turns that null
        // into a null type.
        return getIssueTypeValue(issueManager.getIssueObject(run.getTestIssueId()));
    }

    /**
     * Returns the test type value for the informed {@link Issue}. The issue can be {@code null} or
     * an unsaved new {@link com.atlassian.jira.issue.MutableIssue}, in which case we simply return {@code null}.
     */
    @Nullable
    @Override
    public String getIssueTypeValue(final Issue issue) {
        return Optional.ofNullable(issue)
                .filter(Issue::isCreated)
                .map(customFieldValueProvider::getTestTypeOption)
                .map(Option::getValue)
                .filter(StringUtils::isNotBlank)
                .orElse(null);
    }


}
