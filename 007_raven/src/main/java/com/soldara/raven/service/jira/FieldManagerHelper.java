package com.soldara.raven.service.jira;

import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;

import java.util.Set;

/**
 * The issue fields that can be shown as columns.
 */
@RavenComponent
public interface FieldManagerHelper {
    /**
     * The fields the user can see.
     */
    Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) throws FieldException;

    /**
     * Takes no user, so no user's view of the fields is applied.
     */
    Set<NavigableField> getAllAvailableNavigableFields() throws FieldException;
}
