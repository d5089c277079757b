/*
 * Cleans up plugin data when Jira deletes a project. On each ProjectDeletedEvent it passes the
 * deleted project's id first to the settings service's deleteProject and then to the deletion
 * service's deleteProjectTemplates. The listener registers itself with the event publisher once
 * Spring has set its properties and unregisters when the bean is destroyed, so it only receives
 * events between those two callbacks.
 */
package com.soldara.raven.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.PermissionException2;
import com.soldara.raven.exception.document.generator.ProjectTemplateException;
import com.soldara.raven.service.document.generator.ProjectDeletionService;
import com.soldara.raven.service.settings.project.ProjectSettingsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@RavenComponent
public class GenericProjectListener implements DisposableBean, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(GenericProjectListener.class);

    private final EventPublisher eventPublisher;
    private final ProjectDeletionService projectDeletionService;
    /**
     * Despite its name this is the project settings service, and its deleteProject call runs first
     * in onProjectDeleted.
     */
    private final ProjectSettingsService templateDeletionService;

    public GenericProjectListener(EventPublisher eventPublisher,
                                  ProjectDeletionService projectDeletionService,
                                  ProjectSettingsService templateDeletionService) {
        this.eventPublisher = eventPublisher;
        this.projectDeletionService = projectDeletionService;
        this.templateDeletionService = templateDeletionService;
    }

    @Override
    public void destroy() throws Exception {
        this.eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        this.eventPublisher.register(this);
    }

    @EventListener
    public void onProjectDeleted(ProjectDeletedEvent event) {

        long projectId = event.getProject().getId();
        try {
            // This call runs before the template deletion, so if it throws, the next line is
            // skipped and the templates stay in place.
            templateDeletionService.deleteProject(projectId);
            projectDeletionService.deleteProjectTemplates(projectId);
        } catch (PermissionException2 err) {
            logger.error("The logged in user doesn't have permission to delete templates", err);
        } catch (ProjectTemplateException err) {
            logger.error("An unexpected error occurred while deleting project templates", err);
        }
    }
}
