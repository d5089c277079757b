package com.soldara.raven.beans.customfields.rest;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import java.util.List;

/**
 * Turns a stored custom field bean into its project-level bean; the option variant also carries
 * the field's option values.
 */
@RavenComponent
public interface ProjectCustomFieldBuilder {
    /**
     * Builds the project custom field bean of a field.
     */
    ProjectCustomFieldBean buildProjectCustomFieldBean(CustomFieldBean customField);

    /**
     * Builds the project custom field bean of an option field, with its option values.
     */
    OptionProjectCustomFieldBean buildOptionProjectCustomFieldBean(CustomFieldBean customField, List<String> options);
}
