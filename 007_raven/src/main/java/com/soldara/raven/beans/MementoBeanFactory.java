package com.soldara.raven.beans;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.testdefinition.CucumberDefinitionBean;
import com.soldara.raven.beans.testdefinition.GenericDefinitionBean;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.service.testdefinition.GenericDefinitionManager;

import java.util.Optional;

/**
 * Builds the memento beans that freeze a test, its preconditions and its run custom fields at
 * execution time.
 */
public final class MementoBeanFactory {

    /**
     * Static methods only; no instances.
     */
    private MementoBeanFactory() {
    }

    /**
     * A precondition with no type option stores null as its type.
     */
    public static PreConditionMementoBean createPreConditionMementoBean(Issue issue) {
        RavenCustomFieldValueProvider valueProvider = valueProvider();
        Option typeOption = valueProvider.getPreconditionTypeOption(issue);
        return new PreConditionMementoBean(issue.getKey(), issue.getSummary(), valueProvider.getPreconditionKind(issue),
                typeOption == null ? null : typeOption.getValue(), valueProvider.getPreconditionConditions(issue));
    }

    public static TestMementoBean createTestMementoBean(Issue issue, TestVersion testVersion, TestRun testRun) {
        RavenCustomFieldValueProvider valueProvider = valueProvider();
        // The stored test type is looked up as an option id; a missing type or an option that is
        // not found leaves typeValue null.
        String typeValue = Optional.ofNullable(testVersion.getTestType())
                .map(Long::valueOf)
                .flatMap(valueProvider::findOptionById)
                .map(Option::getValue)
                .orElse(null);
        TestType kind = valueProvider.getTestKindOfVersion(testVersion);
        // Manual tests keep only type, key and summary; no definition is read.
        if (kind == TestType.MANUAL) {
            return new TestMementoBean(typeValue, issue.getKey(), issue.getSummary());
        }
        if (kind == TestType.CUCUMBER) {
            // With no definition stored, the memento falls back to SCENARIO and empty text.
            Optional<CucumberDefinitionBean> definition = ComponentAccessor
                    .getOSGiComponentInstanceOfType(CucumberDefinitionManager.class)
                    .getDefinitionOrDefault(issue.getId(), testVersion.getID());
            return new TestMementoBean(typeValue, issue.getKey(), issue.getSummary(),
                    definition.map(bean -> ScenarioType.forName(bean.getType())).orElse(ScenarioType.SCENARIO),
                    definition.map(CucumberDefinitionBean::getValue).orElse(""));
        }
        // Every other kind, a null kind included, keeps the generic definition path, or null when
        // there is none.
        String path = ComponentAccessor.getOSGiComponentInstanceOfType(GenericDefinitionManager.class)
                .findDefinition(issue, testVersion.getID())
                .map(GenericDefinitionBean::getValue)
                .orElse(null);
        return new TestMementoBean(typeValue, kind, issue.getKey(), issue.getSummary(), path);
    }

    /**
     * Copies id, name, rank, required flag and type, so the run keeps them as they were at
     * execution time.
     */
    public static TestRunCfMementoBean createCustomFieldMementoBean(TestRun testRun, CustomFieldBean field) {
        return TestRunCfMementoBean.builder()
                .withTestRun(testRun)
                .withFieldId(field.getId())
                .withName(field.getName())
                .withRank(field.getRank())
                .withRequired(field.getRequired())
                .withType(field.getType())
                .build();
    }

    /**
     * Looked up on each call because the factory is static and has nothing injected.
     */
    private static RavenCustomFieldValueProvider valueProvider() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(RavenCustomFieldValueProvider.class);
    }
}
