/*
 * Setter and loader contract for an action's defect issue-type list.
 */
package com.soldara.raven.webwork.preferences.issuetypemapping;

public interface DefectMappingConfig {

    void initMappedDefectIssueTypes();

    void setDefectIssueTypeIds(final String ids);

}
