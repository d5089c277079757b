/*
 * Flattens the image attachments of an issue into one map of values for document generation.
 * getMapping keeps only attachments whose MIME type starts with "image". For each image and each
 * configured MappingField it passes getField's map, with the image's index and the image count, to
 * handleFirstLastMappings from MultiFieldMapper. getField reads attachment properties through
 * ImagesEnum, delegates the author and creation date to the picker mappers, asks the
 * ThumbnailManager for a thumbnail URL and builds a download URL from the canonical base URL. All
 * entries are merged into one map, so a repeated key makes Collectors.toMap throw
 * IllegalStateException.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.thumbnail.ThumbnailedImage;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.MappingHelper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.ImagesEnum;
import com.soldara.raven.document.generator.mapping.picker.DatePickerMapper;
import com.soldara.raven.document.generator.mapping.picker.UserPickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;

/**
 * A mapper for images
 */
public class ImagesMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * Path segment placed between the base URL and the attachment id in getImageUrl.
     */
    private static final String CONST_IMAGES_URL_PATH = "/secure/attachment/";
    /**
     * Matched with startsWith against the MIME type, so "image/png" and "image/jpeg" pass and
     * "application/pdf" does not.
     */
    private static final String CONST_IMAGE_MIME_TYPE_PREFIX = "image";

    /**
     * Constructor
     *
     * @param issue          - the issue to be mapped
     * @param fields         - the fields of the issue to be mapped
     * @param managerService - the service to use Jira Services
     */
    public ImagesMapper(Issue issue, Set<MappingField> fields, MappingManagerService managerService) {
        // MultiFieldMapper keeps the issue, fields and mappingManagerService read by getMapping
        // and getField.
        super(issue, fields, managerService);
    }

    /**
     * Process the image and returns the resulting image map
     *
     * @return the mapped image
     */
    @Override
    public Map<String, Object> getMapping() {
        // Indexes below count images only: an issue with a PDF followed by a PNG gives the PNG
        // index 0 and a count of 1.
        List<Attachment> images = new ArrayList<>(issue.getAttachments()).stream()
                .filter(attachment -> attachment.getMimetype().startsWith(CONST_IMAGE_MIME_TYPE_PREFIX))
                .collect(Collectors.toList());

        // With no image attachments the range is empty and the result is an empty map.
        return IntStream.range(0, images.size()).boxed()
                .flatMap(i -> {
                    Attachment images1 = images.get(i);
                    return fields.stream()
                            .flatMap(mappingField -> handleFirstLastMappings(IssueFieldEnum.IMAGES.getName(), i,
                                    mappingField, getField(images1, mappingField), images.size()));
                })
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Handles a field from the attachment
     *
     * @param attachment   - the attachment
     * @param mappingField - the mapping field to be processed
     * @return the mapped value for the field
     */
    private Map<String, Object> getField(Attachment attachment, MappingField mappingField) {
        // An unknown processing name or an enum constant without a case yields no entry. Nulls are
        // replaced by "" or 0L because Collectors.toMap rejects null values.
        return ImagesEnum
                .getByName(mappingField.getProcessingFieldName())
                .map(field -> {
                    Object value;
                    switch (field) {
                        case AUTHOR:
                            Map<String, Object> authorMapper = (new UserPickerMapper(attachment.getAuthorObject(),
                                    mappingField.getFieldName(), mappingManagerService)).getMapping();
                            return authorMapper.entrySet().stream();
                        case CREATED:
                            Map<String, Object> createdMapper = (new DatePickerMapper(mappingField.getFieldName(),
                                    attachment.getCreated(), mappingManagerService)).getMapping();
                            return createdMapper.entrySet().stream();
                        case NAME:
                            value = ofNullable(attachment.getFilename()).orElse("");
                            break;
                        case ID:
                            value = ofNullable(attachment.getId()).orElse(0L);
                            break;
                        case MIME_TYPE:
                            value = ofNullable(attachment.getMimetype()).orElse("");
                            break;
                        case THUMBNAIL_URL:
                            // When the thumbnail manager returns no thumbnailed image, the URL is
                            // an empty string.
                            Thumbnail thumb = mappingManagerService.getThumbnailManager().getThumbnail(attachment);
                            value = ofNullable(mappingManagerService.getThumbnailManager().toThumbnailedImage(thumb))
                                    .map(ThumbnailedImage::getImageURL).orElse("");
                            break;
                        case IMAGE:
                            // Builds an absolute link from the instance's canonical base URL via
                            // getImageUrl.
                            value = getImageUrl(attachment, mappingManagerService.getBaseUrl().getCanonicalBaseUrl());
                            break;
                        case SIZE:
                            value = ofNullable(attachment.getFilesize()).orElse(0L);
                            break;
                        case HUMAN_READABLE_SIZE:
                            // A null file size gives "" here but 0L under SIZE, so the two cases
                            // differ in type when the size is missing.
                            value = ofNullable(attachment.getFilesize()).map(MappingHelper::bytesToHuman).orElse("");
                            break;
                        default:
                            return Stream.<Map.Entry<String, Object>>empty();
                    }
                    return Collections.singletonMap(mappingField.getFieldName(), value).entrySet().stream();
                })
                .orElse(Stream.<Map.Entry<String, Object>>empty())
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * This function returns the Url address of the image with the given attachment
     *
     * @param attachment - the attachment
     * @param baseUrl    - the baseUrl of the jira instance
     * @return the Url of the attachment
     */
    private String getImageUrl(Attachment attachment, String baseUrl) {
        // For base URL B, id 10 and filename "a.png" this gives B + "/secure/attachment/10/a.png";
        // the filename is appended as stored.
        return baseUrl + CONST_IMAGES_URL_PATH + attachment.getId() + "/" + attachment.getFilename();
    }
}
