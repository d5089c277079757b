/*
 * Flattens the comments on an issue into one map of values for document generation. getMapping
 * fetches the comments visible to the logged-in user. For each comment and each configured
 * MappingField it calls getField to read one property, then hands that result, with the comment's
 * index and the total count, to handleFirstLastMappings from MultiFieldMapper. All resulting
 * entries are gathered into a single map, so keys must not repeat across comments and fields.
 * getField picks the property through CommentsEnum and delegates the author and the created date
 * to the picker mappers.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.security.roles.ProjectRole;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.CommentsEnum;
import com.soldara.raven.document.generator.mapping.picker.DatePickerMapper;
import com.soldara.raven.document.generator.mapping.picker.UserPickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;

/**
 * A mapper for comments
 */
public class CommentsMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * Constructor
     *
     * @param issue          - the issue to be mapped
     * @param fields         - the fields of the issue to be mapped
     * @param managerService - the service to use Jira Services
     */
    public CommentsMapper(Issue issue, Set<MappingField> fields, MappingManagerService managerService) {
        // MultiFieldMapper keeps the issue, the requested fields and mappingManagerService, which
        // getMapping and getField read.
        super(issue, fields, managerService);
    }

    /**
     * Process the comments and returns the resulting comment map
     *
     * @return the mapped comment
     */
    @Override
    public Map<String, Object> getMapping() {
        // Jira's CommentManager filters by the given user, so comments the logged-in user may not
        // see never reach the document.
        List<Comment> comments = mappingManagerService.getCommentManager().getCommentsForUser(issue,
                mappingManagerService.getJiraAuthenticationContext().getLoggedInUser());
        // Walks by index rather than over the list so each comment's position and the list size
        // can go to handleFirstLastMappings; an issue with no comments yields an empty map.
        return IntStream.range(0, comments.size()).boxed()
                .flatMap(i -> {
                    Comment comment = comments.get(i);
                    return fields.stream()
                            .flatMap(mappingField -> handleFirstLastMappings(IssueFieldEnum.COMMENTS.getName(), i,
                                    mappingField, getField(comment, mappingField), comments.size()));
                })
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Handles a field from the comment
     *
     * @param comment      - the comment
     * @param mappingField - the mapping field to be processed
     * @return the mapped value for the field
     */
    private Map<String, Object> getField(Comment comment, MappingField mappingField) {
        // An unknown processing name gives an empty Optional and so an empty map. Values below
        // default to "" because Collectors.toMap throws NullPointerException on a null value.
        return CommentsEnum
                .getByName(mappingField.getProcessingFieldName())
                .map(field -> {
                    Object value;
                    switch (field) {
                        case AUTHOR_FULL_NAME:
                            value = ofNullable(comment.getAuthorFullName()).orElse("");
                            break;
                        case GROUP_LEVEL:
                            // A comment restricted to a project role gives that role's name; an
                            // unrestricted one, where getRoleLevel is null, gives an empty string.
                            value = ofNullable(comment.getRoleLevel()).map(ProjectRole::getName).orElse("");
                            break;
                        case AUTHOR:
                            Map<String, Object> authorMapper = (new UserPickerMapper(comment.getAuthorApplicationUser(),
                                    mappingField.getFieldName(), mappingManagerService)).getMapping();
                            // Returns the picker mapper's entries directly instead of one
                            // singleton entry keyed by the field name.
                            return authorMapper.entrySet().stream();
                        case BODY:
                            value = ofNullable(comment.getBody()).orElse("");
                            break;
                        case CREATED:
                            Map<String, Object> createdMapper = (new DatePickerMapper(mappingField.getFieldName(),
                                    comment.getCreated(), mappingManagerService)).getMapping();
                            return createdMapper.entrySet().stream();
                        default:
                            return Stream.<Map.Entry<String, Object>>empty();
                    }
                    return Collections.singletonMap(mappingField.getFieldName(), value).entrySet().stream();
                })
                .orElse(Stream.<Map.Entry<String, Object>>empty())
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
