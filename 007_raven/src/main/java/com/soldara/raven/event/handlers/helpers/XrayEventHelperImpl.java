/*
 * Reads an issue event's change log to find out what a move changed. Each lookup takes the first
 * change item for the named field and returns its old side only when that differs from the new
 * side. The project change yields the old project id, resolved through ProjectManager. The Key
 * change yields the old key text when it is not blank. A missing change log, a missing or
 * unchanged item, or a failed read of the change items gives an empty Optional.
 */
package com.soldara.raven.event.handlers.helpers;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XrayEventHelperImpl implements XrayEventHelper {

    private final Logger log = LoggerFactory.getLogger(XrayEventHelperImpl.class);

    private final ProjectManager projectManager;

    public XrayEventHelperImpl(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    @Override
    public Optional<Project> getSourceProjectFromEvent(IssueEvent event) {
        return Optional.ofNullable(event.getChangeLog())
                .flatMap(changeLog -> getChangeLogValue(changeLog, "project", "oldvalue", "newvalue"))
                .map(Long::parseLong)
                .map(projectManager::getProjectObj);
    }

    @Override
    public Optional<String> getSourceIssueKeyFromEvent(IssueEvent event) {
        return Optional.ofNullable(event.getChangeLog())
                .flatMap(changeLog -> getChangeLogValue(changeLog, "Key", "oldstring", "newstring"))
                .filter(StringUtils::isNotBlank);
    }

    private Optional<String> getChangeLogValue(GenericValue changeLog, String fieldName, String oldValueKey,
                                               String newValueKey) {
        try {
            return changeLog.getRelated("ChildChangeItem").stream()
                    .filter(changeItem -> fieldName.equals(changeItem.getString("field")))
                    .findFirst()
                    .flatMap(changeItem -> getOldValue(changeItem, oldValueKey, newValueKey));
        } catch (GenericEntityException e) {
            log.error("Error checking ChangeLog for Project changes", e);
            return Optional.empty();
        }

    }

    private Optional<String> getOldValue(GenericValue changeItem, String valueKey, String otherValueKey) {
        String currentValue = changeItem.getString(valueKey);
        // StringUtils.equals treats two nulls as equal, so an item whose two sides are both null
        // or identical counts as no change.
        return StringUtils.equals(currentValue, changeItem.getString(otherValueKey)) ? Optional.empty() :
                Optional.ofNullable(currentValue);
    }
}
