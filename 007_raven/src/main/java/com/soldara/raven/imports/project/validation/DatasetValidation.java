/*
 * Raises an error when the destination Jira already has a project with the backup's key and that
 * project owns parameter value lists. The lookup goes from project key to project to ID to lists
 * and stops at the first missing value, yielding an empty list. So a null key, or a project not
 * yet in Jira, produces no message. Unlike the warning-based validators, this one adds an error.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.imports.project.ao.handler.PluggableValidator;
import com.atlassian.jira.imports.project.core.BackupProject;
import com.atlassian.jira.imports.project.core.ValidationMessage;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListManager;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;

@RavenComponent
public class DatasetValidation implements PluggableValidator {

    private final ProjectManager projectManager;
    private final ParamTestListManager paramTestListManager;

    public DatasetValidation(final ProjectManager projectManager, final ParamTestListManager paramTestListManager) {
        this.projectManager = projectManager;
        this.paramTestListManager = paramTestListManager;
    }

    @Override
    public ValidationMessage validate(BackupProject backupProject, I18nHelper i18nHelper) {
        MessageSet messages = new MessageSetImpl();
        ValidationMessage validationMessage = new ValidationMessage(i18nHelper.getText("raven-import-validation-parameter-value-lists-title"), messages);
        // Each map step turns a null result into an empty Optional. For example, if
        // getProjectObjByKey returns null for a new project, the list lookup is skipped and
        // orElseGet gives an empty list.
        List<?> paramTestLists = Optional.ofNullable(backupProject.getProject().getKey())
                .map(projectManager::getProjectObjByKey)
                .map(Project::getId)
                .map(paramTestListManager::findByProjectId)
                .orElseGet(Collections::emptyList);
        if(CollectionUtils.isNotEmpty(paramTestLists)) {
            // The count becomes the message argument; for example, three existing lists give the
            // text built with 3.
            messages.addErrorMessage(i18nHelper.getText("raven-import-validation-parameter-value-lists", paramTestLists.size()));
        }
        return validationMessage;
    }
}
