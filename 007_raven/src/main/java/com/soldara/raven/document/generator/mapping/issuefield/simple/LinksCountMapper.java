/*
 * Stores the total link count for the issue under the field's name. The total is inward and
 * outward issue links, not counting sub-task links, plus remote links, stored as a long.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * This @link{SimpleFieldMapper} maps Issue links count to the field.
 *
 */
public class LinksCountMapper  extends SimpleFieldMapper implements FieldMapper {

    public LinksCountMapper(Issue issue, MappingField mappingField, MappingManagerService mappingManagerService) {
        super(issue, mappingField, mappingManagerService);
    }

    @Override
    public Map<String, Object> getMapping() {
        final Map<String,Object> mapping = new HashMap<>();

        // Links whose type is the sub-task link type are filtered out, so parent and sub-task
        // relations do not inflate the count. For example, two inward links of which one is a
        // sub-task link count as 1.
        final long inwardIssuesLinks =  this.mappingManagerService.getIssueLinkManager().getInwardLinks(issue.getId())
                .stream()
                .filter(l -> !l.getIssueLinkType().isSubTaskLinkType())
                .count();

        final long outwardIssuesLinks =  this.mappingManagerService.getIssueLinkManager().getOutwardLinks(issue.getId())
                .stream()
                .filter(l -> !l.getIssueLinkType().isSubTaskLinkType())
                .count();

        // A null remote-link list counts as 0.
        final int remoteLinksCount = Optional.ofNullable(this.mappingManagerService.getRemoteIssueLinkManager()
                .getRemoteIssueLinksForIssue(issue))
                .map(List::size)
                .orElse(0);

        // For example, 1 inward, 3 outward and 2 remote links give 6. The int remote count is
        // widened to long.
        final long totalNumberOfLinks  = inwardIssuesLinks + outwardIssuesLinks + remoteLinksCount;

        mapping.put(field.getFieldName(),totalNumberOfLinks);

        return mapping;
    }
}
