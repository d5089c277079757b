// Stand-in for the Jira host API (com.atlassian.jira.notification).
package com.atlassian.jira.notification;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;

import java.util.List;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * The notification schemes of projects and their entries per event type.
 */
public interface NotificationSchemeManager
{
    Scheme getSchemeFor(Project project);

    GenericValue getScheme(Long id);

    List<GenericValue> getEntities(GenericValue scheme, Long eventTypeId) throws GenericEntityException;

    GenericValue createSchemeEntity(GenericValue scheme, SchemeEntity schemeEntity) throws GenericEntityException;

    void removeEntities(GenericValue scheme, Long eventTypeId) throws RemoveException;
}
