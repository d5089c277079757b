/*
 * Carries an imported test's issue fields together with its requirements, steps, generic and
 * Cucumber definitions, dataset and import type, and decides whether an existing test needs
 * updating. The Builder collects these values, and withTestIssue compares the matched issue and
 * its test version against them: summary, labels, description, steps, Cucumber type, Cucumber
 * scenario and dataset. The first difference found sets the update flag. Those checks read the
 * builder's steps, Cucumber and dataset fields, so these should be set before withTestIssue is
 * called. Once set, the update flag never returns to false, and build passes the collected values
 * into the bean's final fields.
 */
package com.soldara.raven.beans;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.label.Label;
import com.soldara.raven.beans.testdefinition.CucumberDefinitionBean;
import com.soldara.raven.model.TestType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.rest.api.v2.teststep.beans.TestStepValueBean;
import com.soldara.raven.rest.internal.jira.IssueUpdateBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.rest.internal.parameterizedtest.factory.DatasetRestBeanFactory;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.executionresult.converter.model.IssueMatch;
import com.soldara.raven.service.testdefinition.CucumberDefinitionService;
import com.soldara.raven.service.testversion.TestVersionService;
import com.soldara.raven.util.OperationResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class TestUpdateBean extends IssueUpdateBean {
    private final Set<String> requirements;
    private final boolean updateTest;
    @Nullable
    private final Issue testIssue;
    @Nullable
    private final DatasetRestBean datasetRestBean;
    private final String genericDefinition;
    private final String cucumberDefinition;
    private final String cucumberType;
    private final List<TestStepValueBean> testSteps;
    private final TestType importTestType;

    private TestUpdateBean(IssueUpdateBean issueUpdateBean, Set<String> requirements, boolean updateTest,
                           @Nullable Issue testIssue, @Nullable DatasetRestBean datasetRestBean,
                           String genericDefinition, String cucumberDefinition,
                           String cucumberType, List<TestStepValueBean> testSteps, TestType importTestType) {
        super(issueUpdateBean);
        this.requirements = requirements;
        this.updateTest = updateTest;
        this.testIssue = testIssue;
        this.datasetRestBean = datasetRestBean;
        this.genericDefinition = genericDefinition;
        this.cucumberDefinition = cucumberDefinition;
        this.cucumberType = cucumberType;
        this.testSteps = testSteps;
        this.importTestType = importTestType;
    }

    public static Builder builder(IssueUpdateBean issueUpdateBean) {
        return new Builder(issueUpdateBean);
    }

    /**
     * Wraps super.fields(), which the builder's checks also treat as possibly null, so callers get
     * an empty Optional instead of null.
     */
    public Optional<Map<String, Object>> getFields() {
        return Optional.ofNullable(super.fields());
    }

    public Set<String> getRequirements() {
        return this.requirements;
    }

    public boolean isUpdateTest() {
        return this.updateTest;
    }

    /**
     * A test is created only when no issue was matched and no update was flagged, so a matched
     * issue with no differences is neither created nor updated.
     */
    public boolean isCreateTest() {
        return this.testIssue == null && !this.isUpdateTest();
    }

    @Nullable
    public Issue getTestIssue() {
        return this.testIssue;
    }

    @Nullable
    public DatasetRestBean getDatasetRestBean() {
        return datasetRestBean;
    }

    public TestType getImportTestType() {
        return importTestType;
    }

    public String getGenericDefinition() {
        return genericDefinition;
    }

    public String getCucumberDefinition() {
        return cucumberDefinition;
    }

    public String getCucumberType() {
        return cucumberType;
    }

    public List<TestStepValueBean> getTestSteps() {
        return testSteps;
    }

    public static class Builder {
        private final IssueUpdateBean issueUpdateBean;
        private Set<String> requirements;
        private DatasetRestBean datasetRestBean;
        private boolean updateTest;
        private String genericDefinition;
        private String cucumberDefinition;
        private String cucumberType;
        private List<TestStepValueBean> testSteps;
        /**
         * Version of the matched test, taken from the IssueMatch. While it is null, every
         * version-based comparison below reports a change, so the test is flagged for update.
         */
        private Integer testVersionId;
        private TestType importTestType;
        @Nullable
        private Issue testIssue;

        private Builder(IssueUpdateBean issueUpdateBean) {
            this.issueUpdateBean = issueUpdateBean;
            // Starts false, and withDatasetRestBean and withTestIssue can only set it to true, so
            // one detected difference is enough.
            this.updateTest = false;
        }

        public Builder withRequirements(Set<String> requirements) {
            this.requirements = requirements;
            return this;
        }

        public Builder withTestSteps(List<TestStepValueBean> testSteps) {
            this.testSteps = testSteps;
            return this;
        }

        public Builder withGenericDefinition(String genericDefinition) {
            this.genericDefinition = genericDefinition;
            return this;
        }

        /**
         * The pair's key becomes the Cucumber type and its value the scenario text.
         */
        public Builder withCucumberDefinition(Pair<String, String> cucumberDefinition) {
            this.cucumberDefinition = cucumberDefinition.getValue();
            this.cucumberType = cucumberDefinition.getKey();
            return this;
        }

        public Builder withDatasetRestBean(DatasetRestBean datasetRestBean) {
            this.datasetRestBean = datasetRestBean;
            // The dataset is compared here only when an issue is already matched. If withTestIssue
            // runs later, its own check ends with the dataset comparison, so a dataset change is
            // caught in either order.
            if (testIssue != null && datasetHasChanged()) {
                this.updateTest = true;
            }
            return this;
        }

        public Builder withImportTestType(TestType importTestType) {
            this.importTestType = importTestType;
            return this;
        }

        public Builder withTestIssue(@NotNull IssueMatch match) {
            this.testIssue = match.getIssue();
            this.testVersionId = match.getTestVersionId();
            // Runs every comparison against the values set so far. Steps, Cucumber type or
            // scenario supplied after this call are never compared.
            if (issueInfoChanged(this.testIssue, this.issueUpdateBean)) {
                this.updateTest = true;
            }
            return this;
        }

        public TestUpdateBean build() {
            return new TestUpdateBean(
                    issueUpdateBean,
                    requirements,
                    updateTest,
                    testIssue,
                    datasetRestBean,
                    genericDefinition,
                    cucumberDefinition,
                    cucumberType,
                    testSteps,
                    importTestType
            );
        }

        private boolean issueInfoChanged(@NotNull Issue testIssue, IssueUpdateBean issueUpdateBean) {
            // Missing update fields are treated as an empty map, so summary, labels and
            // description then all count as unchanged.
            Map<String, Object> fields = Optional.ofNullable(issueUpdateBean.fields()).orElseGet(Collections::emptyMap);
            // The || chain stops at the first change, so the later checks, which look up OSGi
            // services and stored data, run only when the earlier field comparisons find nothing.
            return summaryChanged(testIssue, fields)
                    || labelsChanged(testIssue, fields)
                    || descriptionChanged(testIssue, fields)
                    || stepsChanged(testIssue)
                    || cucumberScenarioTypeChanged(testIssue)
                    || cucumberScenarioChanged(testIssue)
                    || datasetHasChanged();
        }

        private boolean datasetHasChanged() {
            // Without a matched issue there is nothing to compare against, so no change is
            // reported.
            return Optional.ofNullable(testIssue).map(this::datasetHasChanged).orElse(false);
        }

        private Boolean datasetHasChanged(Issue testIssue) {
            // Without a known test version, the stored dataset cannot be looked up by version, so
            // the dataset counts as changed.
            if (this.testVersionId == null) {
                return true;
            }

            // When no dataset was supplied, the dataset counts as unchanged, even if the test
            // already has one stored.
            if (datasetRestBean == null) {
                return false;
            }

            DatasetService datasetService = ComponentAccessor.getOSGiComponentInstanceOfType(DatasetService.class);
            DatasetRestBeanFactory datasetRestBeanFactory = ComponentAccessor.getOSGiComponentInstanceOfType(DatasetRestBeanFactory.class);
            // Loads the stored dataset for this test and version, converts it to a DatasetRestBean
            // and compares it with equals. If the lookup is invalid or the conversion fails,
            // orElseGet yields true, because datasetRestBean is known to be non-null at this
            // point.
            return Optional.ofNullable(datasetService.getDatasetWithId(
                    testIssue.getId(),
                    DatasetEntityType.TEST,
                    testVersionId.longValue()
                    ))
                    .filter(ServiceResultImpl::isValid)
                    .map(ServiceResultBean::getResult)
                    .map(datasetRestBeanFactory::toDatasetRestBean)
                    .filter(OperationResult::isSuccessful)
                    .map(OperationResult::get)
                    .map(testBean -> !testBean.equals(datasetRestBean))
                    .orElseGet(() -> datasetRestBean != null);
        }

        private boolean summaryChanged(Issue testIssue, Map<String, Object> issueInfo) {
            String summary = StringUtils.trim(testIssue.getSummary());

            // Only a String summary in the update counts. Both sides are trimmed, so " Login "
            // against "Login" is unchanged. A missing or non-String summary is never a change.
            return Optional.ofNullable(issueInfo.get("summary"))
                    .filter(item -> item instanceof String)
                    .map(item -> (String) item)
                    .map(StringUtils::trim)
                    .filter(test -> !test.equals(summary))
                    .isPresent();
        }

        private boolean stepsChanged(Issue testIssue) {
            // Without a test version the stored steps cannot be read, so the steps count as
            // changed.
            if (this.testVersionId == null) {
                return true;
            }
            // When no steps were supplied, the steps count as unchanged.
            if (this.testSteps == null) {
                return false;
            }
            TestVersionService testVersionService = ComponentAccessor.getOSGiComponentInstanceOfType(TestVersionService.class);
            boolean isStepSupported = testVersionService.supportsSteps(this.testVersionId);
            // Test versions that do not support steps are never flagged for step changes.
            if (!isStepSupported) {
                return false;
            }
            RavenFieldService ravenFieldService = ComponentAccessor.getOSGiComponentInstanceOfType(RavenFieldService.class);
            List<?> testStepValueBeans = ravenFieldService.getInternalStepValues(testIssue, this.testVersionId);
            List<?> valueBeans = this.testSteps
                    .stream()
                    .map(TestStepValueBean::convertToInternalBean)
                    .collect(Collectors.toList());
            // List equality is order-sensitive and relies on the internal beans' equals, so the
            // same steps in a different order count as a change.
            return !testStepValueBeans.equals(valueBeans);
        }

        private boolean cucumberScenarioTypeChanged(Issue testIssue) {
            if (this.testVersionId == null) {
                return true;
            }
            if (this.cucumberType == null) {
                return false;
            }
            TestVersionService testVersionService = ComponentAccessor.getOSGiComponentInstanceOfType(TestVersionService.class);
            boolean isCucumberSupported = testVersionService.supportsCucumber(this.testVersionId);
            if (!isCucumberSupported) {
                return false;
            }
            CucumberDefinitionService cucumberDefinitionService = ComponentAccessor.getOSGiComponentInstanceOfType(CucumberDefinitionService.class);
            ServiceResultBean testCucumber = cucumberDefinitionService.findDefinition(testIssue.getId(), this.testVersionId);
            // If no valid stored definition is found, the type is not treated as changed.
            if (!testCucumber.isValid()) {
                return false;
            }
            CucumberDefinitionBean resultBean = (CucumberDefinitionBean) testCucumber.getResult();
            // cucumberType is non-null here because of the check above, so calling equals on it is
            // always possible.
            return !cucumberType.equals(resultBean.getType());
        }

        private boolean cucumberScenarioChanged(Issue testIssue) {
            if (this.testVersionId == null) {
                return true;
            }
            if (this.cucumberDefinition == null) {
                return false;
            }
            TestVersionService testVersionService = ComponentAccessor.getOSGiComponentInstanceOfType(TestVersionService.class);
            boolean isCucumberSupported = testVersionService.supportsCucumber(this.testVersionId);
            if (!isCucumberSupported) {
                return false;
            }
            CucumberDefinitionService cucumberDefinitionService = ComponentAccessor.getOSGiComponentInstanceOfType(CucumberDefinitionService.class);
            ServiceResultBean testCucumber = cucumberDefinitionService.findDefinition(testIssue.getId(), this.testVersionId);
            if (!testCucumber.isValid()) {
                return false;
            }
            CucumberDefinitionBean resultBean = (CucumberDefinitionBean) testCucumber.getResult();
            // Compares the scenario text exactly, with no trimming, unlike the summary and
            // description checks.
            return !this.cucumberDefinition.equals(resultBean.getValue());
        }

        // Only labels that the issue does not have yet count as a change.
        private boolean labelsChanged(Issue testIssue, Map<String, Object> issueInfo) {
            Set<String> labels = testIssue.getLabels().stream().map(Label::getLabel).collect(Collectors.toSet());

            Collection<String> issueInfoLabels = Optional.ofNullable(issueInfo.get("labels"))
                    .filter(item -> item instanceof Collection)
                    .map(item -> (Collection<String>) item)
                    .orElseGet(Collections::emptySet);

            // Example: with issue labels {a, b}, incoming [b] is no change, while incoming [b, c]
            // is a change because c is new. A missing or non-collection labels entry becomes an
            // empty set and is never a change.
            return !labels.containsAll(issueInfoLabels);
        }

        private boolean descriptionChanged(Issue testIssue, Map<String, Object> issueInfo) {
            // StringUtils.trim returns null for a null description, so any incoming String
            // description then counts as changed.
            String description = StringUtils.trim(testIssue.getDescription());

            return Optional.ofNullable(issueInfo.get("description"))
                    .filter(item -> item instanceof String)
                    .map(item -> (String) item)
                    .map(StringUtils::trim)
                    .filter(item -> !item.equals(description))
                    .isPresent();
        }
    }
}
