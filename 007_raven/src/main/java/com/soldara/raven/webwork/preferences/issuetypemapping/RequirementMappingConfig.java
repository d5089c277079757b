/*
 * Contract for actions that edit requirement issue types and sub-requirement settings: the setters
 * receive submitted values, and the two init methods fill what the page renders.
 */
package com.soldara.raven.webwork.preferences.issuetypemapping;

public interface RequirementMappingConfig {
    void setRequirementIssueTypeIds(final String ids);

    void setSubRequirementsLinkDirection(final String direction);

    void setSubRequirementsLinkType(final String linkType);

    void setSubRequirementsAsIssueSubTasksEnabledOption(final String enabledOption);

    void setEpicStoryRelationOption(final String epicStoryOption);

    void initSubRequirementSection();

    void initMappedRequirementIssueTypes();
}
