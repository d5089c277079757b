/*
 * Turns each version of a test issue into flat template entries. getMapping first checks that the
 * issue is a test, and mapTestFields then walks every version returned by the test version service
 * against every requested field. getFieldFromTestVersion resolves one field for one version in one
 * of three ways: straight from the version bean, through a definition or user lookup, or by
 * delegating to a nested step, run, precondition or count mapper. Each per-field map then goes
 * through the inherited handleFirstLastMappings with the version index and the version count, and
 * all resulting entries are merged into one map.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.testdefinition.CucumberDefinitionBean;
import com.soldara.raven.beans.testdefinition.GenericDefinitionBean;
import com.soldara.raven.beans.testversion.TestVersionBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.PreConditionsHelper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.TestVersionEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.PreConditionsCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestRunCountMapper;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.TestStepsCountMapper;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class TestVersionMapper extends MultiFieldMapper implements FieldMapper {

    public TestVersionMapper(Issue issue, Set<MappingField> fields, MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Non-test issues yield an empty map, and the version service is never queried for them.
        if (mappingManagerService.getRavenIssueTypeService().isTest(issue)) {
            return mapTestFields();
        } else {
            return new HashMap<>();
        }
    }

    private Map<String, Object> mapTestFields() {
        List<TestVersionBean> beans = mappingManagerService.getTestVersionService().getVersionsForIssue(issue);
        // An index range is used instead of streaming the beans directly, so that each version's
        // position and the total count can be passed on. For example, two versions and three
        // fields produce six per-field maps. Collectors.toMap has no merge function here, so it
        // throws IllegalStateException if two resulting entries share a key and
        // NullPointerException on a null value. Keys must therefore stay distinct across versions
        // and fields.
        return IntStream.range(0, beans.size())
                .boxed()
                .flatMap(i -> {
                    TestVersionBean testVersionBean = beans.get(i);
                    return fields.stream()
                            .flatMap(field -> handleFirstLastMappings(
                                    XrayFieldEnum.TEST_VERSIONS.getName(),
                                    i,
                                    field,
                                    getFieldFromTestVersion(issue, testVersionBean, field),
                                    beans.size()
                            ));
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Resolves one field for one version by looking up the field's processing name in
     * TestVersionEnum. A name with no constant, or a constant with no case, yields an empty map.
     * Scalar cases fill the one-entry result map under the field's output name. List-valued cases
     * hand the field's children to a nested mapper and pass its entries through unchanged.
     */
    private Map<String, Object> getFieldFromTestVersion(Issue issue, TestVersionBean testVersionBean, MappingField field) {
        // Shared by the scalar cases. Only one case runs per call, so this map holds at most one
        // entry.
        Map<String, Object> result = new HashMap<>(1);
        return TestVersionEnum.getByName(
                field.getProcessingFieldName())
                .<Stream<Map.Entry<String, Object>>>map(testVersionFieldEnum -> {
                    switch (testVersionFieldEnum) {
                        case TEST_STEPS:
                            // The step, run and precondition mappers receive the field's children,
                            // whereas the count mappers receive the field itself.
                            return new TestStepMapper(
                                    issue,
                                    testVersionBean,
                                    field.getChildren(),
                                    mappingManagerService
                            )
                                    .getMapping()
                                    .entrySet()
                                    .stream();
                        case TEST_STEPS_COUNT:
                            return new TestStepsCountMapper(issue, testVersionBean, field, mappingManagerService)
                                    .getMapping()
                                    .entrySet()
                                    .stream();
                        case PRE_CONDITIONS_COUNT:
                            return new PreConditionsCountMapper(issue, field, mappingManagerService, testVersionBean)
                                    .getMapping()
                                    .entrySet()
                                    .stream();
                        case PRE_CONDITIONS:
                            // Preconditions are fetched by version id and handed to the mapper as
                            // a list, unlike the step and run mappers, which are given the version
                            // bean.
                            List preConditions = PreConditionsHelper.getVersionPreConditions(
                                    mappingManagerService,
                                    issue,
                                    testVersionBean.getId()
                            );
                            return new PreConditionMapper(
                                    issue,
                                    field.getChildren(),
                                    mappingManagerService,
                                    preConditions
                            )
                                    .getMapping()
                                    .entrySet()
                                    .stream();
                        case TEST_RUNS_COUNT:
                            return new TestRunCountMapper(issue, testVersionBean, field, mappingManagerService)
                                    .getMapping()
                                    .entrySet()
                                    .stream();
                        case TEST_RUNS:
                            return new TestRunMapper(issue, testVersionBean, field.getChildren(), mappingManagerService)
                                    .getMapping()
                                    .entrySet()
                                    .stream();
                        case SCENARIO_TYPE:
                            // A lookup result with errors maps to an empty string instead of
                            // failing the document. SCENARIO_TYPE and CUCUMBER_SCENARIO make the
                            // same lookup and differ only in taking the definition's type or its
                            // value.
                            ServiceResultBean scenarioTypeServiceResult = mappingManagerService.getCucumberDefinitionService().findDefinition(
                                    issue.getId(),
                                    Integer.valueOf(testVersionBean.getId()));
                            String cucumberType = scenarioTypeServiceResult.hasErrors() ? "" : ((CucumberDefinitionBean) scenarioTypeServiceResult.getResult()).getType();
                            result.put(field.getFieldName(), cucumberType);
                            return result.entrySet().stream();
                        case CUCUMBER_SCENARIO:
                            ServiceResultBean scenarioServiceResult = mappingManagerService.getCucumberDefinitionService().findDefinition(
                                    issue.getId(),
                                    Integer.valueOf(testVersionBean.getId()));
                            String scenario = scenarioServiceResult.hasErrors() ? "" : ((CucumberDefinitionBean) scenarioServiceResult.getResult()).getValue();
                            result.put(field.getFieldName(), scenario);
                            return result.entrySet().stream();
                        case GENERIC_TEST_DEFINITION:
                            // Same rule as the Cucumber cases, applied to the generic definition
                            // service: an errored result becomes an empty string.
                            ServiceResultBean genericDefinitionServiceResultBean = mappingManagerService.getGenericDefinitionService().getDefinition(issue.getId(), Integer.valueOf(testVersionBean.getId()));
                            String generic = genericDefinitionServiceResultBean.hasErrors() ? "" : ((GenericDefinitionBean) genericDefinitionServiceResultBean.getResult()).getValue();
                            result.put(field.getFieldName(), generic);
                            return result.entrySet().stream();
                        case ID:
                            result.put(field.getFieldName(), testVersionBean.getId());
                            return result.entrySet().stream();
                        case NAME:
                            result.put(field.getFieldName(), testVersionBean.getName());
                            return result.entrySet().stream();
                        case TEST_TYPE:
                            // The test kind is read from the stored version model rather than from
                            // the bean. If no version exists for the id, the test type is an empty
                            // string.
                            Optional<TestVersion> testVersion = mappingManagerService.getTestVersionManager().findVersion(testVersionBean.getId());
                            String testType = testVersion.map(version -> mappingManagerService.getRavenCustomFieldValueProvider().getTestKindOfVersion(version).getName()).orElse("");
                            result.put(field.getFieldName(), testType);
                            return result.entrySet().stream();
                        case RANK:
                            result.put(field.getFieldName(), testVersionBean.getRank());
                            return result.entrySet().stream();
                        case ENTITY_ID:
                            result.put(field.getFieldName(), testVersionBean.getEntityId());
                            return result.entrySet().stream();
                        case AUTHOR:
                            // Only a null name is replaced by an empty string. The creator object
                            // itself is dereferenced directly, so it must be present.
                            result.put(field.getFieldName(), Optional.ofNullable(testVersionBean.getCreator().getName()).orElse(""));
                            return result.entrySet().stream();
                        case AUTHOR_EMAIL:
                            // As with AUTHOR, a null email address becomes an empty string.
                            result.put(field.getFieldName(), Optional.ofNullable(testVersionBean.getCreator().getEmailAddress()).orElse(""));
                            return result.entrySet().stream();
                        case AUTHOR_ID:
                            // getApplicationUser returns null for an unknown or empty user key,
                            // in which case the author id falls back to 0.
                            Long authorId = Optional.ofNullable(getApplicationUser(testVersionBean.getCreator().getKey()))
                                    .map(ApplicationUser::getId).orElse(0L);
                            result.put(field.getFieldName(), authorId);
                            return result.entrySet().stream();
                        case CREATED_DATE:
                            result.put(field.getFieldName(), testVersionBean.getCreatedDate());
                            return result.entrySet().stream();
                        case UPDATED_DATE:
                            result.put(field.getFieldName(), testVersionBean.getUpdateDate());
                            return result.entrySet().stream();
                        case IS_ARCHIVED:
                            result.put(field.getFieldName(), testVersionBean.isArchived());
                            return result.entrySet().stream();
                        case IS_DEFAULT:
                            result.put(field.getFieldName(), testVersionBean.isDefault());
                            return result.entrySet().stream();
                        default:
                            return Stream.empty();
                    }
                })
                .orElse(Stream.empty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * A user found by key but carrying an empty key is treated the same as no user. Callers
     * therefore receive either a user with a non-empty key or null.
     */
    private ApplicationUser getApplicationUser(String authorId) {
        ApplicationUser applicationUser = mappingManagerService.getUserManager().getUserByKeyEvenWhenUnknown(authorId);
        return Objects.nonNull(applicationUser) && !applicationUser.getKey().isEmpty() ? applicationUser : null;
    }


}
