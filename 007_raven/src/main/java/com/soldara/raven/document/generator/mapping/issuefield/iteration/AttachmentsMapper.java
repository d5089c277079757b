/*
 * Maps an issue's attachments into indexed field entries. getMapping copies the issue's
 * attachments into a list. For every attachment index and requested field, it passes getField's
 * map, the index and the total count to handleFirstLastMappings under the attachments field name.
 * getField matches the field's processing name against AttachmentsEnum. The author goes through
 * UserPickerMapper and the creation date through DatePickerMapper. The other cases store one
 * value, with an empty-string or zero fallback, under the field name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.MappingHelper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.AttachmentsEnum;
import com.soldara.raven.document.generator.mapping.picker.DatePickerMapper;
import com.soldara.raven.document.generator.mapping.picker.UserPickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Attachments mapper.
 */
public class AttachmentsMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * Path inserted between the canonical base URL and the attachment id when the download link is
     * built.
     */
    private static final String CONST_ATTACHMENTS_URL_PATH = "/secure/attachment/";

    public AttachmentsMapper(Issue issue, Set<MappingField> fields,
            MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        // Copied into an ArrayList so attachments can be fetched by index. The order is whatever
        // the issue's collection yields, and an issue without attachments gives an empty map.
        List<Attachment> attachments = new ArrayList<>(this.issue.getAttachments());

        return IntStream.range(0, attachments.size()).boxed()
                .flatMap((Integer i) -> {
                    Attachment attachment = attachments.get(i);

                    return fields.stream()
                            .flatMap((field) -> handleFirstLastMappings(IssueFieldEnum.ATTACHMENTS.getName(), i, field,
                                    getField(attachment, field), attachments.size()));
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, Object> getField(Attachment attachment, MappingField field) {
        return AttachmentsEnum.getByName(field.getProcessingFieldName())
                .<Stream<Map.Entry<String, Object>>>map((AttachmentsEnum ae) -> {
                            Object value;

                            switch (ae) {
                                case ID:
                                    // The id is stored as text, while SIZE below stays numeric.
                                    value = Optional.ofNullable(attachment.getId()).map(Object::toString).orElse("");
                                    break;
                                case NAME:
                                    value = Optional.ofNullable(attachment.getFilename()).orElse("");
                                    break;
                                case AUTHOR:
                                    // The author is expanded by UserPickerMapper under the field
                                    // name, and its entries are returned as they are.
                                    return new UserPickerMapper(attachment.getAuthorObject(), field.getFieldName(),
                                            this.mappingManagerService).getMapping().entrySet().stream();
                                case AUTHOR_FULL_NAME:
                                    value = Optional.ofNullable(attachment.getAuthorObject())
                                            .map(ApplicationUser::getDisplayName).orElse("");
                                    break;
                                case CREATED:
                                    return new DatePickerMapper(field.getFieldName(), attachment.getCreated(),
                                            this.mappingManagerService).getMapping().entrySet().stream();
                                case SIZE:
                                    // A missing size maps to 0L, so SIZE is always a Long.
                                    value = Optional.ofNullable(attachment.getFilesize()).orElse(0L);
                                    break;
                                case HUMAN_READABLE_SIZE:
                                    // MappingHelper.bytesToHuman formats the byte count; with no
                                    // size the fallback text is "0 Kb".
                                    value = Optional.ofNullable(attachment.getFilesize())
                                            .map(MappingHelper::bytesToHuman).orElse("0 Kb");
                                    break;
                                case MIME_TYPE:
                                    value = Optional.ofNullable(attachment.getMimetype()).orElse("");
                                    break;
                                case ATTACHMENT:
                                    // The download link is the base URL, /secure/attachment/, the
                                    // id, a slash and the filename. For example, id 10 and file
                                    // a.txt give base/secure/attachment/10/a.txt.
                                    value = this.mappingManagerService.getBaseUrl().getCanonicalBaseUrl()
                                            + CONST_ATTACHMENTS_URL_PATH + attachment.getId() + '/'
                                            + attachment.getFilename();
                                    break;
                                default:
                                    return Stream.empty();
                            }

                            // singletonMap gets a non-null value here because every case reaching
                            // this line has a fallback or builds a string, and toMap rejects null
                            // values.
                            return Collections.singletonMap(field.getFieldName(), value).entrySet().stream();
                        }
                )
                .orElse(Stream.empty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
