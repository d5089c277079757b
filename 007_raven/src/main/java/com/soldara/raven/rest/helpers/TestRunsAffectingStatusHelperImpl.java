/*
 * Finds the test runs behind a requirement issue's status within a scope. It reads the issue's
 * test status custom field value and picks the status bundle whose group matches the scope. It
 * then keeps the status results for the scope's environment and asks the bean factory for one bean
 * per kept result. Configuration decides whether the latest run id or the latest final run id is
 * used. Any missing piece along the way yields an empty list.
 */
package com.soldara.raven.rest.helpers;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.TestRunAffectingStatusBean;
import com.soldara.raven.beans.factory.TestRunAffectingStatusBeanFactory;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.bean.StatusResult;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.scope.RequirementScope;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TestRunsAffectingStatusHelperImpl implements TestRunsAffectingStatusHelper {

    private final RavenConfiguration configuration;
    private final TestRunAffectingStatusBeanFactory beanFactory;
    private final TestRunStatusCustomFieldService statusFieldService;

    public TestRunsAffectingStatusHelperImpl(RavenConfiguration configuration,
                                             TestRunAffectingStatusBeanFactory beanFactory, TestRunStatusCustomFieldService statusFieldService) {
        this.configuration = configuration;
        this.beanFactory = beanFactory;
        this.statusFieldService = statusFieldService;
    }

    @Override
    public List<TestRunAffectingStatusBean> findAffectingStatuses(Issue issue, RequirementScope scope) {
        // The scope filter runs before scope.getGroup and scope.getEnvironment, so a null scope,
        // like a null issue, returns an empty list instead of throwing. An issue with no status
        // value, or with no bundle for the group, also gives an empty list.
        return Optional
                .ofNullable(issue).filter(i -> scope != null)
                .flatMap(this.statusFieldService::findStatusValue)
                .flatMap(value -> findBundleForGroup(value, scope.getGroup()))
                .map(bundle -> createAffectingBeans(bundle, scope.getEnvironment(), issue.getKey()))
                .orElseGet(Collections::emptyList);
    }

    private List<TestRunAffectingStatusBean> createAffectingBeans(StatusResultBundle bundle, TestEnvironment environment, String requirementKey) {
        final List<StatusResult> filteredStatuses = filterStatusResults(bundle, environment);

        // when enabled, the latest final test run decides the status instead of the latest one
        if (this.configuration.useLatestFinalStatus())
        {
            // Drops results for which the factory returns an empty Optional, so the returned list
            // can be shorter than filteredStatuses.
            return filteredStatuses.stream()
                    .map(result ->
                            this.beanFactory.createTestRunAffectingStatusBean(result.getLatestFinalId(), result.getEnvironment(), requirementKey))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        }
        else
        {
            return filteredStatuses.stream()
                    .map(result ->
                            this.beanFactory.createTestRunAffectingStatusBean(result.getLatestId(), result.getEnvironment(), requirementKey))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        }
    }

    /**
     * StringUtils.equals is null-safe, so a null scope group matches only a bundle whose group is
     * also null. If several bundles share the group, the first in array order wins.
     */
    private Optional<StatusResultBundle> findBundleForGroup(TestStatusCustomFieldValue value, String group) {
        return Arrays.stream(value.getStatuses())
                .filter(bundle -> StringUtils.equals(bundle.getGroup(), group))
                .findFirst();
    }

    private List<StatusResult> filterStatusResults(StatusResultBundle statusBundle, TestEnvironment testEnvironment) {
        // With all environments every result is kept. Otherwise only results whose environment
        // equals the scope's environment name exactly are kept: scope "QA" keeps "QA" but not
        // "qa".
        return statusBundle.getStatusResults().stream()
                .filter(result -> testEnvironment.isAllEnvironments() || Objects.equals(result.getEnvironment(), testEnvironment.getName()))
                .collect(Collectors.toList());
    }
}
