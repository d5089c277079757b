/*
 * Maps an issue's affected versions to their names joined with newlines, one name per line, keyed
 * by the affected-versions field name.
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

public class AffectedVersionsMapper extends SimpleFieldMapper implements FieldMapper {

    public AffectedVersionsMapper(Issue issue) {
        super(issue, null, null);
    }

    @Override
    public Map<String, Object> getMapping() {
        // For versions 1.0 and 2.0 the value is "1.0" and "2.0" on separate lines; no versions
        // give an empty string.
        return Collections.singletonMap(IssueFieldEnum.AFFECTED_VERSIONS.getName(), issue.getAffectedVersions().stream()
                .map(Version::getName)
                .collect(Collectors.joining("\n")));
    }
}
