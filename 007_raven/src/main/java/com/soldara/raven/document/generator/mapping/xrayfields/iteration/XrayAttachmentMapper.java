/*
 * Maps a list of attachments to template entries in one of two modes. When fields are requested,
 * each attachment is resolved field by field in getField. The results pass through the inherited
 * handleFirstLastMappings under the given prefix, together with the attachment's index and the
 * list size. When no fields are requested, the image attachments are converted to AttachmentDto
 * objects instead and returned as one JSON string under imagesPrefix.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.issue.Issue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDto;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.XrayAttachmentMapperEnum;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class XrayAttachmentMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * Any Date values inside the serialized DTOs are written with this pattern.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create();
    /**
     * Joined with the canonical base URL, the attachment id and the file name to form the
     * ATTACHMENT link.
     */
    private static final String CONST_XRAY_ATTACHMENTS_URL_PATH = "/plugins/servlet/raven/attachment/";
    private final String prefix;
    private final List<AttachmentBean> attachmentBeanList;
    private final String imagesPrefix;

    public XrayAttachmentMapper(Issue issue, MappingManagerService mappingManagerService, Set<MappingField> fields, List<AttachmentBean> otherAttachments, String prefix, String imagesPrefix) {
        super(issue, fields, mappingManagerService);
        this.attachmentBeanList = otherAttachments;
        this.prefix = prefix;
        this.imagesPrefix = imagesPrefix;
    }

    @Override
    public Map<String, Object> getMapping() {
        // An empty field set selects image-export mode rather than meaning that nothing is mapped.
        // With fields present, toMap throws IllegalStateException if two attachments or fields
        // produce the same key.
        if(!fields.isEmpty()) {
            return IntStream.range(0, attachmentBeanList.size())
                    .boxed()
                    .flatMap(i -> {
                        AttachmentBean testVersionBean = attachmentBeanList.get(i);
                        return fields.stream()
                                .flatMap(field -> handleFirstLastMappings(
                                        prefix,
                                        i,
                                        field,
                                        getField(testVersionBean, field),
                                        attachmentBeanList.size()
                                ));
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } else {
            return getImageAttachments();
        }
    }

    /**
     * Looks up the field's processing name in XrayAttachmentMapperEnum. An unknown name, or a
     * constant with no case, yields an empty map; any other yields one entry under the field's
     * output name. ID and Id give the same string id, and EVIDENCE and FILE_URL both give the file
     * URL.
     */
    private Map<String, Object> getField(AttachmentBean attachmentBean, MappingField field) {
        return XrayAttachmentMapperEnum.getByName(
                field.getProcessingFieldName())
                .<Stream<Map.Entry<String, Object>>>map(XrayAttachmentMapperEnum -> {
                    Object value;
                    switch (XrayAttachmentMapperEnum) {
                        case NAME:
                            value = Optional.ofNullable(attachmentBean.getFileName()).orElse("");
                            break;
                        case ID:
                            value = Optional.of(Integer.toString(attachmentBean.getId())).orElse("");
                            break;
                        case Id:
                            value = Optional.of(Integer.toString(attachmentBean.getId())).orElse("");
                            break;
                        case EVIDENCE:
                            value = Optional.ofNullable(attachmentBean.getFileURL()).orElse("");
                            break;
                        case AUTHOR:
                            value = Optional.ofNullable(attachmentBean.getAuthor()).orElse("");
                            break;
                        case CREATED:
                            value = Optional.ofNullable(attachmentBean.getCreated()).orElse("");
                            break;
                        case FILE_URL:
                            value = Optional.ofNullable(attachmentBean.getFileURL()).orElse("");
                            break;
                        case SIZE:
                            // The numerical file size is rendered as a decimal string, unlike
                            // HUMAN_READABLE_SIZE, which takes the bean's formatted size as it is.
                            value = Optional.of(Long.toString(attachmentBean.getNumericalFileSize())).orElse("");
                            break;
                        case MIME_TYPE:
                            value = Optional.ofNullable(attachmentBean.getMimeType()).orElse("");
                            break;
                        case HUMAN_READABLE_SIZE:
                            value = Optional.ofNullable(attachmentBean.getFileSize()).orElse("");
                            break;
                        case ATTACHMENT:
                            // For id 42 and file name a.png, this yields the canonical base URL
                            // followed by /plugins/servlet/raven/attachment/42/a.png.
                            value = mappingManagerService.getBaseUrl().getCanonicalBaseUrl() + CONST_XRAY_ATTACHMENTS_URL_PATH
                                    + attachmentBean.getId() + '/' + attachmentBean.getFileName();
                            break;
                        default:
                            return Stream.empty();
                    }
                    return Collections.singletonMap(field.getFieldName(), value).entrySet().stream();
                })
                .orElse(Stream.empty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Keeps only attachments whose MIME type starts with "image", so image/png passes but
     * application/pdf does not, and it preserves list order. The MIME type must be non-null for
     * the filter. If nothing matches, the value is the JSON of an empty list, "[]".
     */
    private Map<String, Object> getImageAttachments() {
        List<AttachmentDto> attachents = attachmentBeanList.stream()
                .filter(attachmentBean -> attachmentBean.getMimeType().startsWith("image"))
                .collect(Collectors.toList()).stream()
                .map(attachmentBean -> new AttachmentDto(
                                attachmentBean.getId(),
                                attachmentBean.getFileName(),
                                attachmentBean.getFileURL(),
                                "",
                                attachmentBean.getFilePath(),
                                "",
                                "",
                                attachmentBean.getCreatedDate(),
                                attachmentBean.getMIMEType(),
                                attachmentBean.getNumericalFileSize()
                        )
                ).collect(Collectors.toList());
        return Collections.singletonMap(imagesPrefix, GSON.toJson(attachents));
    }
}
