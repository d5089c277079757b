package com.soldara.raven.service.jira.impl;

import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.service.jira.FieldManagerHelper;

import java.util.Set;

/**
 * Passes straight through to the host's FieldManager; a FieldException from it is not caught here.
 */
public class FieldManagerHelperImpl implements FieldManagerHelper {
    private final FieldManager fieldManager;

    public FieldManagerHelperImpl(FieldManager fieldManager) {
        this.fieldManager = fieldManager;
    }

    @Override
    public Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) throws FieldException {
        return fieldManager.getAvailableNavigableFields(user);
    }

    @Override
    public Set<NavigableField> getAllAvailableNavigableFields() throws FieldException {
        return fieldManager.getAllAvailableNavigableFields();
    }
}
