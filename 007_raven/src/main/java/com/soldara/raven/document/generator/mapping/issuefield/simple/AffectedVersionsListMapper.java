/*
 * Maps an issue's affected versions to one string of version names joined by commas with no
 * spaces, keyed by the affected-versions-list field name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.SimpleFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public class AffectedVersionsListMapper extends SimpleFieldMapper implements FieldMapper {

    public AffectedVersionsListMapper(Issue issue) {
        super(issue, null, null);
    }

    @Override
    public Map<String, Object> getMapping() {
        // For versions 1.0 and 2.0 the value is "1.0,2.0"; an empty version collection joins to an
        // empty string.
        return Collections.singletonMap(IssueFieldEnum.AFFECTED_VERSIONS_LIST.getName(), issue.getAffectedVersions().stream()
                .map(Version::getName)
                .collect(Collectors.joining(",")));
    }
}
