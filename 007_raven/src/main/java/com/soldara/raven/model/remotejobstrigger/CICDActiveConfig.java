package com.soldara.raven.model.remotejobstrigger;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;

/**
 * The CI/CD configuration that is active in a project.
 */
public interface CICDActiveConfig extends Entity {

    /**
     * Indexed for lookups by project key; the schema does not make it unique.
     */
    @Indexed
    String getProjectKey();
    void setProjectKey(String projectKey);

    String getCicdActiveConfig();
    void setCicdActiveConfig(String cicdActiveConfig);
}
