package com.soldara.raven.customfield;

import com.soldara.raven.RavenComponent;

/**
 * Makes the plug-in's custom fields in the host.
 */
@RavenComponent
public interface RavenCustomFieldManager {

    /**
     * Creates each field of {@link CustomFieldKey} that does not exist yet and stores its id for the key.
     */
    void createCustomFields();
}
