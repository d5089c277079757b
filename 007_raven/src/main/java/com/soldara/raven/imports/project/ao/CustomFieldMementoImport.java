/*
 * Imports custom field mementos. Each row's VALUE is unescaped, parsed into a FieldValuesBean,
 * rewritten so its IDs point at the target, serialized back, and inserted with the attachment hash
 * and the translated test step memento ID. Rows whose test step memento has no mapping from
 * TestStepMementoImport are dropped. The rewrite maps the step entity ID through TestStepImport
 * and the parent issue through its key. It also maps each field's project and field ID, and the
 * option IDs of option-type fields. A failed mapping keeps the old ID, and a failed parse keeps
 * the unescaped original.
 */
package com.soldara.raven.imports.project.ao;

import org.apache.commons.lang.StringEscapeUtils;
import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.repository.CustomFieldInserter;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.CustomFieldDecodedParts;
import com.soldara.raven.util.RavenCustomFieldUtil;
import com.soldara.raven.util.StepFieldEncoderDecoder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
@RavenTargetClass(CustomFieldMemento.class)
public class CustomFieldMementoImport extends AbstractEntityImport {
    private static final Logger logger = LoggerFactory.getLogger(CustomFieldMementoImport.class);
    private final CustomFieldInserter customFieldInserter;
    private final IssueManager issueManager;

    public CustomFieldMementoImport(
        final CustomFieldInserter customFieldInserter,
        final IssueManager issueManager
    ) {
        super(CustomFieldMemento.class);
        this.customFieldInserter = customFieldInserter;
        this.issueManager = issueManager;
    }

    @Override
    public void handleEntity(String tableName, Map<String, Object> row) throws ParseException, AbortImportException {

        if (!handlesEntity(tableName)) {
            return;
        }

        final Optional<Long> oldIdOpt = ClassUtil.safeCast(row.get("ID"), Long.class);
        final Optional<String> valueOpt = ClassUtil.safeCast(row.get("VALUE"), String.class);
        final Optional<Long> mementoHashOpt = ClassUtil.safeCast(row.get("ATTACHMENT_HASH"), Long.class);
        final Optional<Long> testStepMementoIdOpt = ClassUtil.safeCast(row.get("TEST_STEP_MEMENTO_ID"), Long.class);

        final Long oldId = oldIdOpt.orElse(null);
        final String value = valueOpt.orElse(null);
        final Long attachmentHash = mementoHashOpt.orElse(null);
        final Long testStepMementoId = testStepMementoIdOpt.orElse(null);

        // All four columns are required; here, unlike DataFieldValueImport, a missing VALUE also
        // rejects the row.
        if (
            Stream.of(oldId, value, attachmentHash, testStepMementoId).anyMatch(Objects::isNull)
        ) {
            logger.error("Incorrect entry: {}, {}, {}, {}", oldIdOpt.orElse(null), valueOpt.orElse(null), mementoHashOpt.orElse(null), testStepMementoIdOpt.orElse(null));
            return;
        }

        // Mementos whose test step memento has no saved mapping are dropped without logging.
        Optional<Long> mappedTestStepMementoIdOpt = findNewId(TestStepMementoImport.MEMENTO_KEY, testStepMementoId);
        // VALUE goes through unescapeJava before parsing; for example, a backslash followed by a
        // quote becomes a plain quote. The hash and memento ID are narrowed to int for the
        // inserter.
        mappedTestStepMementoIdOpt.ifPresent(mappedTestStepMementoId -> saveMemento(
            oldId,
            StringEscapeUtils.unescapeJava(value),
            attachmentHash.intValue(),
            mappedTestStepMementoId.intValue()
        ));
    }

    private void saveMemento(
        final long oldId,
        final String value,
        final int mementoHash,
        final int testStepMementoId
    ) {
        String updatedValue = updateMementoValue(oldId, value);
        customFieldInserter.insertMemento(updatedValue, mementoHash,
            testStepMementoId
        );
    }

    /**
     * If parsing or serializing yields nothing, the unescaped value is returned unchanged. The
     * memento is still inserted, but it keeps the backup IDs.
     */
    private String updateMementoValue(Long oldId, String mementoValue) {
        return RavenCustomFieldUtil
            .mapToFieldValuesBean(mementoValue)
            .map(this::mapFieldValues)
            .flatMap(RavenCustomFieldUtil::map)
            .orElseGet(() -> {
                logger.error("Failed to update memento value for cf memento id={}. Creating with default value. A Merge/Reset message may appear on the Test Run", oldId);
                return mementoValue;
            });
    }

    private FieldValuesBean mapFieldValues(FieldValuesBean fieldValuesBean) {
        // The step entity ID is translated first because every field value below is stamped with
        // it.
        int entityId = mapEntityId(fieldValuesBean.getEntityId());
        // The backup parent ID is turned into an issue key, and the target issue with that key
        // supplies the new parent ID. If no issue is found, the backup ID is kept.
        String mappedParentId = backupSystemInformation.getIssueKeyForId(String.valueOf(fieldValuesBean.getParentEntityId()));

        long parentEntityId = Optional.ofNullable(issueManager.getIssueObject(mappedParentId))
            .map(Issue::getId)
            .orElseGet(() -> {
                logger.error("Could not get mapped id for parent id {}", fieldValuesBean.getParentEntityId());
                return fieldValuesBean.getParentEntityId();
            });

        // Each field value bean is changed in place by mapCustomFieldValue before being collected.
        List<CustomFieldValueBean> customFieldValueBeans =
            fieldValuesBean.getFields()
                .stream()
                .map(fieldValue -> mapCustomFieldValue(fieldValue, entityId))
                .collect(Collectors.toList());

        // Rank, attachments and test version ID are copied into the new bean as they are.
        return new FieldValuesBean(
            entityId,
            fieldValuesBean.getRank(),
            parentEntityId,
            customFieldValueBeans,
            fieldValuesBean.getAttachments(),
            fieldValuesBean.getTestVersionId()
        );
    }

    /**
     * Uses the mapping saved by TestStepImport. When none exists, the old ID is cast to int and
     * kept; for example, 12345L stays 12345.
     */
    private int mapEntityId(long oldEntityId) {
        Optional<Long> mappedEntityIdOpt = findNewId(
            TestStepImport.TEST_STEP_KEY,
            oldEntityId
        );
        return mappedEntityIdOpt
            .map(Long::intValue)
            .orElseGet(() -> {
                logger.error("Could not get mapped id for entity id {}", oldEntityId);
                return (int) oldEntityId;
            });
    }

    /**
     * Mutates and returns the same bean. If the mapped project ID does not parse as a number, the
     * project, field ID and options are all left untouched; a null mapped ID also throws
     * NumberFormatException in parseLong.
     */
    private CustomFieldValueBean mapCustomFieldValue(CustomFieldValueBean customFieldValueBean, int entityId) {
        customFieldValueBean.setEntityId(entityId);
        CustomFieldBean customFieldBean = customFieldValueBean.getCustomField();
        String mappedProjectId = projectImportMapper.getProjectMapper().getMappedId(String.valueOf(customFieldBean.getProjectId()));
        try {
            long projectId = Long.parseLong(mappedProjectId);
            customFieldBean.setProjectId(projectId);

            // A NATIVE field's encoded ID is rebuilt with the new project ID. Other fields use the
            // mapping saved under FieldImport.fieldKey.
            if (customFieldBean.getType() == CustomFieldType2.NATIVE) {
                mapNativeFieldId(customFieldBean, projectId);
            } else {
                mapFieldId(customFieldBean);
            }

            // Only fields in the option category have their selected option IDs remapped.
            if (customFieldBean.getType().getCategory() == CustomFieldCategory.OPTION) {
                mapOptions(customFieldValueBean);
            }
        } catch (NumberFormatException e) {
            logger.error("Failed parsing project id {}", customFieldBean.getId());
        }
        return customFieldValueBean;
    }

    /**
     * Field IDs are numeric strings. A non-numeric ID is logged and left as is, and so is an ID
     * with no saved mapping.
     */
    private void mapFieldId(CustomFieldBean customFieldBean) {
        try {
            Optional<String> mappedFieldId = findNewId(FieldImport.fieldKey, Long.parseLong(customFieldBean.getId())).map(String::valueOf);

            if (!mappedFieldId.isPresent()) {
                logger.error("No mapped id found for field in custom field memento value. A Merge/Reset message may appear on the Test Run");
            }
            mappedFieldId.ifPresent(customFieldBean::setId);
        } catch (NumberFormatException e) {
            logger.error("Failed parsing custom field id {}", customFieldBean.getId());
        }
    }

    /**
     * A value bean that is not an OptionsValueBean is logged and treated as having no options, so
     * nothing changes.
     */
    private void mapOptions(CustomFieldValueBean customFieldValueBean) {
        List<FieldOptionValueBean> options =
            Optional
                .ofNullable(customFieldValueBean)
                .filter(cf -> cf instanceof OptionsValueBean)
                .map(OptionsValueBean.class::cast)
                .map(OptionsValueBean::getOptions)
                .orElseGet(() -> {
                        logger.error("Cast error: customFieldValueBean is not an optionValueBean");
                        return Collections.emptyList();
                    }
                );
        options.forEach(this::mapOption);
    }

    /**
     * Option IDs without a mapping keep their backup value; mapped ones are narrowed to int.
     */
    private void mapOption(FieldOptionValueBean fieldOptionValueBean) {
        findNewId(
            OptionFieldOptImport.customFieldOptionTableName,
            Long.valueOf(fieldOptionValueBean.getId())
        ).ifPresent(id ->
            fieldOptionValueBean.setId(id.intValue())
        );
    }

    /**
     * When decode yields nothing, the ID stays as it was. Otherwise its ID and field-type parts
     * are encoded again with the target project ID.
     */
    private void mapNativeFieldId(CustomFieldBean customFieldBean, long projectId) {
        Optional<CustomFieldDecodedParts> decodedParts =
            StepFieldEncoderDecoder.decode(
                customFieldBean.getId()
            );

        decodedParts
            .map(parts -> StepFieldEncoderDecoder.customEncode(parts.getId(), parts.getFieldType(), projectId))
            .ifPresent(customFieldBean::setId);
    }

}
