package com.soldara.raven.repository.remotejobstrigger;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.remotejobstrigger.CICDActiveConfig;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class CICDActiveConfigurationRepositoryImpl implements CICDActiveConfigurationRepository {

    private final ActiveObjects activeObjects;

    public CICDActiveConfigurationRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    private CICDActiveConfig[] find(String projectKey) {
        return activeObjects.find(CICDActiveConfig.class, Query.select().where("PROJECT_KEY = ?", projectKey));
    }

    @Override
    public CICDActiveConfig createCICDActiveConfig(String projectKey) {
        return activeObjects.create(CICDActiveConfig.class, new DBParam("PROJECT_KEY", projectKey));
    }

    @Override
    public CICDActiveConfig getCICDActiveConfig(String projectKey) {
        CICDActiveConfig[] configs = find(projectKey);
        // A project with no record gets an empty one stored here, so reading can also write.
        return configs.length > 0 ? configs[0] : createCICDActiveConfig(projectKey);
    }

    @Override
    public void updateCICDActiveConfig(String projectKey, String configuration) {
        // This goes through getCICDActiveConfig, so updating a project with no record creates its
        // record first.
        CICDActiveConfig config = getCICDActiveConfig(projectKey);
        config.setCicdActiveConfig(configuration);
        config.save();
    }

    @Override
    public void deleteCICDActiveConfig(String projectKey) {
        // Deletes every record found for the project key.
        activeObjects.delete(find(projectKey));
    }
}
