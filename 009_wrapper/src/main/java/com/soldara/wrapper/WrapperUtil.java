/*
 * Copies entity properties from a REST request onto issue input parameters.
 */
package com.soldara.wrapper;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.rest.json.beans.EntityPropertyBean;
import com.atlassian.jira.issue.fields.rest.json.beans.EntityPropertyBeanHelper;

import java.util.List;

public class WrapperUtil {

    public static void addProcessedRequestProperties(
            final IssueInputParameters issueInput,
            final List<EntityPropertyBean> properties
    ) {
        // EntityPropertyBeanHelper first turns the properties into a key-to-value map, and each
        // entry is then passed to addProperty.
        EntityPropertyBeanHelper.propertiesAsMap(properties).forEach(issueInput::addProperty);
    }

}
