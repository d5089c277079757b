package com.soldara.raven.dao;

import com.soldara.raven.RavenComponent;

/**
 * Replaces and counts user names stored in the plug-in's tables, for user anonymization.
 */
@RavenComponent
public interface UnarchivedLinks {

    /**
     * Each update returns the number of rows it changed; zero means the old value was not stored
     * there.
     */
    int updateTestRunUser(String oldUser, String newUser);

    int updateTestRunAssignee(String oldAssignee, String newAssignee);

    int updateActivityAuthor(String oldAuthor, String newAuthor);

    int updateUserPickerNewValue(String oldValue, String newValue);

    int updateUserPickerOldValue(String oldValue, String newValue);

    /**
     * Changes user picker values, old and new alike.
     */
    int updateUserPickerValues(String oldValue, String newValue);

    int updateAttachmentAuthor(String oldAuthor, String newAuthor);

    int updateTestStepUserPickerValue(String oldValue, String newValue);

    /**
     * Each count gives the rows that still hold the value.
     */
    int countTestStepUserPickers(String value);

    int countTestRunUserPickers(String value);

    int countActivityUserPickers(String value);

    int countCustomFieldMementos(String value);

    /**
     * Changes user picker values held by test runs.
     */
    int updateTestRunUserPickerValue(String oldValue, String newValue);

    int updateCustomFieldMementos(String oldValue, String newValue);
}
