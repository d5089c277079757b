/*
 * Shows a fragment only when the render context carries an Issue under the 'issue' key that the
 * export permission service reports as exportable. Nothing is read from the init parameters.
 */
package com.soldara.raven.condition.document.generator;

import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.service.document.generator.ExportPermissionService;

import java.util.Map;
import java.util.Optional;

@RavenComponent
public class SingleExportCondition implements Condition {

    private final ExportPermissionService exportPermissionService;

    private static final String ISSUE = "issue";

    public SingleExportCondition(final ExportPermissionService exportPermissionService) {
        this.exportPermissionService = exportPermissionService;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // Any step can empty the Optional: a null context, no 'issue' entry, a value of another
        // type or a non-exportable issue all give false, and isExportable only ever receives a
        // real Issue.
        return Optional.ofNullable(context)
                .map(params -> params.get(ISSUE))
                .filter(Issue.class::isInstance)
                .map(Issue.class::cast)
                .filter(exportPermissionService::isExportable)
                .isPresent();
    }
}
