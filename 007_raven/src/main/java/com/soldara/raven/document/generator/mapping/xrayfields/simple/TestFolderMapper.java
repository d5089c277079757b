/*
 * Resolves a Test's folder path and folder name for a document, using context parameters from the
 * caller to know where the Test sits. getMapping keeps only the selected fields named by
 * TestFolderEnum, resolves each one through getField, and prefixes each key with the FOLDER name
 * and a dot. Both lookups depend on which context key is present. With testRepository, they read
 * the Test's place in the test repository. With testPlan, they read its place inside the Test Plan
 * whose key is stored under entityKey. With neither key, they give an empty string.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.enums.TestFolderEnum;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TestFolderMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * The keys read from this map are testRepository, testPlan, entityKey and folderId. For
     * testRepository and testPlan only whether the value is non-null matters, and testRepository
     * is checked first.
     */
    private Map<String, Object> contextParameters;

    public TestFolderMapper(final Issue issue, final Set<MappingField> fields, final MappingManagerService mappingManagerService, final Map<String, Object> contextParameters) {
        super(issue, fields, mappingManagerService);
        this.contextParameters = contextParameters;
    }

    @Override
    public Map<String, Object> getMapping() {

        // Fields not named by TestFolderEnum are dropped, and each field that is kept yields at
        // most one entry.
        return fields.stream()
                .filter(field -> TestFolderEnum.getByName(field.getSimpleInnerFieldName()).isPresent())
                .collect(Collectors.toSet())
                .stream()
                .flatMap(field -> getField(field).entrySet().stream())
                .collect(Collectors.toMap(entry -> XrayFieldEnum.FOLDER.getName() + '.' + entry.getKey(), Map.Entry::getValue));
    }

    public Map<String, Object> getField(final MappingField field) {

        // Keeps the text after the first dot of the processing name. For example, a.b becomes b,
        // and a name with no dot is kept whole.
        String fieldName = field.getProcessingFieldName().substring(field.getProcessingFieldName().indexOf('.') + 1);
        // Read once, so that FOLDER_NAME can tell whether a folder was selected; its value is
        // compared by its toString form.
        Optional<Object> folderId = Optional.ofNullable(contextParameters.get("folderId"));

        return TestFolderEnum.getByName(fieldName)
                .<Stream<Map.Entry<String, Object>>>map(tfe -> {
                    Object value;

                    switch (tfe) {
                        case FOLDER_PATH: {

                            if(Objects.nonNull(contextParameters.get("testRepository"))){
                                // In repository context the path is the Test's repository-path
                                // custom field, read straight from the issue.
                                value = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_REPOSITORY_PATH).getValue(issue);
                            } else if (Objects.nonNull(contextParameters.get("testPlan"))) {
                                // In plan context the plan issue is loaded by the entityKey
                                // string, and its leaves are scanned for the one whose test ID
                                // matches this issue. The path comes from that leaf's folder; no
                                // matching leaf, or a leaf with no folder, gives an empty string.
                                Issue testPlan = mappingManagerService.getIssueManager().getIssueObject((String)contextParameters.get("entityKey"));
                                value = mappingManagerService.getTestRepositoryManager().getTestPlanLeaves(testPlan.getId()).stream()
                                        .filter(leaf -> leaf.getTestId() == issue.getId())
                                        .findFirst()
                                        .map(leaf -> Optional.ofNullable(leaf.getFolder())
                                                .map(folder -> mappingManagerService.getTestRepositoryManager().getFolderPath(folder.getID()))
                                                .orElse(""))
                                        .orElse("");
                            } else {
                                value = "";
                            }
                            break;
                        }
                        case FOLDER_NAME: {

                            if(folderId.isPresent()){
                                // Two special folder IDs are replaced by translated labels. Any
                                // other ID, and also an absent folderId, gets the name from
                                // getFolderName.
                                switch (folderId.get().toString()) {
                                    case "all-tests":
                                        value = mappingManagerService.getI18nHelper().getText("raven.test-repository.folders.all-tests");
                                        break;
                                    case "all-orphan-tests":
                                        value = mappingManagerService.getI18nHelper().getText("raven.test-repository.folders.all-orphan-tests");
                                        break;
                                    default:
                                       value = getFolderName();
                                }
                            } else {
                                value = getFolderName();
                            }
                            break;
                        }
                        default:
                            // Enum constants other than these two add no entry.
                            return Stream.empty();
                    }

                    // Keyed by the full processing name; getMapping adds the FOLDER prefix on top
                    // of it.
                    return Collections.singletonMap(field.getProcessingFieldName(), value).entrySet().stream();
                })
                .orElse(Stream.empty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Returns the name of the Test's folder for the current context. It returns an empty string
     * when no leaf matches or when neither context key is set.
     */
    public String getFolderName() {
        String folderName;
        if(Objects.nonNull(contextParameters.get("testRepository"))){
            // In repository context the Test is found as a single leaf by its issue ID.
            folderName = mappingManagerService.getFolderRepository()
                    .findLeafByIssueId(issue.getId())
                    .map(leaf -> leaf.getFolder().getName())
                    .orElse("");
        } else if (Objects.nonNull(contextParameters.get("testPlan"))) {
            // A Test can have leaves in several entities, so the list is narrowed to the leaf
            // whose entity ID equals the plan's ID, and the first match is used.
            Issue testPlan = mappingManagerService.getIssueManager().getIssueObject((String)contextParameters.get("entityKey"));
                folderName = mappingManagerService.getFolderRepository()
                        .findLeavesByTestId(issue.getId())
                        .stream()
                        .filter(leaf -> leaf.getEntityId() == testPlan.getId())
                        .findFirst()
                        .map(leaf -> leaf.getFolder()
                                .getName())
                        .orElse("");
        } else {
            folderName = "";
        }
        return folderName;
    }
}
