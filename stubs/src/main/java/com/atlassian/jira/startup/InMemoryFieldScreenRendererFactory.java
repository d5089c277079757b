// Stand-in for the Jira host: the screen renderers of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Renders the screen of an issue's project and issue type for the operation (through the issue type screen scheme
 * of the project): its required items are the fields on the screen's tabs that the issue's field layout requires.
 */
public class InMemoryFieldScreenRendererFactory implements FieldScreenRendererFactory {

    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final FieldLayoutManager fieldLayoutManager;

    public InMemoryFieldScreenRendererFactory(IssueTypeScreenSchemeManager issueTypeScreenSchemeManager,
            FieldLayoutManager fieldLayoutManager) {
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
        this.fieldLayoutManager = fieldLayoutManager;
    }

    @Override
    public FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation issueOperation) {
        FieldScreenScheme scheme = issueTypeScreenSchemeManager.getFieldScreenScheme(issue);
        FieldScreen screen = scheme == null ? null : scheme.getFieldScreen(issueOperation);
        Set<String> required = fieldLayoutManager.getFieldLayout(issue)
                .getRequiredFieldLayoutItems(issue.getProjectObject(), List.of(issue.getIssueTypeId())).stream()
                .map(FieldLayoutItem::getOrderableField).map(field -> field.getId()).collect(Collectors.toSet());
        List<FieldScreenRenderLayoutItem> items = new ArrayList<>();
        if (screen != null) {
            for (FieldScreenTab tab : screen.getTabs()) {
                tab.getFieldScreenLayoutItems().stream().filter(item -> required.contains(item.getFieldId()))
                        .forEach(item -> items.add(() -> item));
            }
        }
        return new FieldScreenRenderer() {
            @Override
            public Collection<FieldScreenRenderLayoutItem> getRequiredFieldScreenRenderItems() {
                return new ArrayList<>(items);
            }
        };
    }

    /** Users see the same screens: the stand-in host has no field security. */
    @Override
    public FieldScreenRenderer getFieldScreenRenderer(ApplicationUser user, Issue issue, IssueOperation issueOperation,
            boolean onlyShownCustomFields) {
        // The user and onlyShownCustomFields are ignored in this stub, unlike Jira, which can drop
        // custom fields not shown.
        return getFieldScreenRenderer(issue, issueOperation);
    }
}
