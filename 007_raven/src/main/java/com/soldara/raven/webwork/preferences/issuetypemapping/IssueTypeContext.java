/*
 * Which issue-type mapping sections an action edits: all, defects, or requirements.
 */
package com.soldara.raven.webwork.preferences.issuetypemapping;

public enum IssueTypeContext {
    ALL,
    DEFECT,
    REQUIREMENT
}
