package com.soldara.raven.repository.remotejobstrigger;

import com.soldara.raven.RavenComponent;

import java.util.Map;

/**
 * The parameters (name to value) passed to the CI/CD job of each CI/CD configuration, by the configuration's id.
 */
@RavenComponent
public interface CICDConfigurationParametersRepository {

    /**
     * A null or empty map stores nothing and removes any parameters already stored.
     */
    void createParameters(int configurationId, Map<String, String> parameters);

    /**
     * The configuration's parameters in their order; empty when it has none.
     */
    Map<String, String> getParameters(int configurationId);

    /**
     * Replaces the configuration's parameters by the given ones.
     */
    void updateParameters(int configurationId, Map<String, String> parameters);

    /**
     * Nothing happens when the configuration has no parameters.
     */
    void deleteParameters(int configurationId);
}
