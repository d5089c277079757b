package com.soldara.raven.customfield.bean;

import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.RequirementStatusCount;

/**
 * Builds the status beans of the requirement status custom field from the stored status counts.
 */
public class RequirementStatusBeanFactory {

    /** Uses the overall status and counts of the requirement, sub-requirements included. */
    public RequirementStatusBean createBean(RequirementStatusCount count) {
        // The overall values are used, so sub-requirements count. The scope name becomes the
        // version, which toString puts before the label unless it is empty.
        final RequirementStatus status = count.getOverallStatus();
        return new RequirementStatusBean(count.getScopeName(), status.name(), status.getLabel(), status.getColor(),
                count.getOverallOk(), count.getOverallNok(), count.getOverallNotRun(), count.getOverallUnknown());
    }
}
