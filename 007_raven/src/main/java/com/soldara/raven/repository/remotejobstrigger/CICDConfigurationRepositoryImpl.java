package com.soldara.raven.repository.remotejobstrigger;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.remotejobstrigger.CICDEntity;
import com.soldara.raven.remotejobstrigger.dto.AzureDevopsConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.BambooConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.CICDConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.GithubConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.GitlabConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.JenkinsConfigurationDTO;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class CICDConfigurationRepositoryImpl implements CICDConfigurationRepository {

    private final ActiveObjects activeObjects;

    public CICDConfigurationRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public CICDEntity createCICDConfiguration(CICDConfigurationDTO configuration) {
        // The three lookup columns are set at creation. write then fills the common and
        // tool-specific fields and saves.
        CICDEntity entity = activeObjects.create(CICDEntity.class,
                new DBParam("XRAYPROJECTKEY", configuration.getXrayProjectKey()),
                new DBParam("CICDTOOLNAME", configuration.getCICDConfigurationType().getName()),
                new DBParam("CONFIGNAME", configuration.getConfigurationName()));
        write(entity, configuration);
        return entity;
    }

    @Override
    public Optional<CICDEntity> getCICDConfiguration(String projectKey, String cicdToolName, String configurationName) {
        // If several records match, the first one found is returned.
        return Arrays.stream(activeObjects.find(CICDEntity.class, Query.select()
                .where("XRAYPROJECTKEY = ? AND CICDTOOLNAME = ? AND CONFIGNAME = ?", projectKey, cicdToolName,
                        configurationName))).findFirst();
    }

    @Override
    public Optional<List<CICDEntity>> getCICDConfigurationList(String projectKey, String cicdToolName) {
        CICDEntity[] entities = activeObjects.find(CICDEntity.class, Query.select()
                .where("XRAYPROJECTKEY = ? AND CICDTOOLNAME = ?", projectKey, cicdToolName));
        // No match gives Optional.empty, never an empty list.
        return entities.length == 0 ? Optional.empty() : Optional.of(Arrays.asList(entities));
    }

    @Override
    public void updateCICDConfiguration(CICDConfigurationDTO configuration, String configurationName) {
        // The record is looked up by the given name, not the DTO's name. write then stores the
        // DTO's name, so an update can rename a configuration.
        getCICDConfiguration(configuration.getXrayProjectKey(), configuration.getCICDConfigurationType().getName(),
                configurationName).ifPresent(entity -> write(entity, configuration));
    }

    @Override
    public void deleteCICDConfiguration(CICDConfigurationDTO configuration) {
        // Nothing is deleted when no record matches.
        getCICDConfiguration(configuration.getXrayProjectKey(), configuration.getCICDConfigurationType().getName(),
                configuration.getConfigurationName()).ifPresent(activeObjects::delete);
    }

    /**
     * The common fields are written first, then the fields of the DTO's tool. A DTO of any other
     * type sets only the common fields. Fields that belong to other tools are left as they were.
     */
    private void write(CICDEntity entity, CICDConfigurationDTO configuration) {
        // Projectkey takes getProjectKey, while the lookups use XRAYPROJECTKEY from
        // getXrayProjectKey. These are two separate values.
        entity.setProjectkey(configuration.getProjectKey());
        entity.setConfigname(configuration.getConfigurationName());
        entity.setApiUrl(configuration.getApiUrl());
        entity.setUsername(configuration.getUserName());
        entity.setActive(configuration.isActive());
        entity.setDate(configuration.getDate());
        if (configuration instanceof JenkinsConfigurationDTO) {
            JenkinsConfigurationDTO jenkins = (JenkinsConfigurationDTO) configuration;
            entity.setJenkinsjobname(jenkins.getJobName());
            entity.setApitoken(jenkins.getJenkinsApiToken());
            entity.setPassword(jenkins.getPassword());
        } else if (configuration instanceof GitlabConfigurationDTO) {
            GitlabConfigurationDTO gitlab = (GitlabConfigurationDTO) configuration;
            entity.setGitlabprojectid(gitlab.getGitLabProjectId());
            entity.setBranchname(gitlab.getBranchName());
            entity.setApitoken(gitlab.getApiToken());
            entity.setAuthenticationToken(gitlab.getAuthenticationToken());
        } else if (configuration instanceof AzureDevopsConfigurationDTO) {
            AzureDevopsConfigurationDTO azure = (AzureDevopsConfigurationDTO) configuration;
            entity.setReponame(azure.getRepoName());
            entity.setPipelineid(azure.getAzurePipelineID());
            entity.setBranchname(azure.getBranchName());
            entity.setAuthenticationToken(azure.getAuthenticationToken());
        } else if (configuration instanceof BambooConfigurationDTO) {
            BambooConfigurationDTO bamboo = (BambooConfigurationDTO) configuration;
            entity.setBambooplankey(bamboo.getBambooPlanKey());
            entity.setBambooprojectkey(bamboo.getBambooProjectKey());
            entity.setPassword(bamboo.getPassword());
        } else if (configuration instanceof GithubConfigurationDTO) {
            GithubConfigurationDTO github = (GithubConfigurationDTO) configuration;
            entity.setReponame(github.getRepoName());
            entity.setWorkid(github.getWorkId());
            entity.setBranchname(github.getBranchName());
            entity.setAuthenticationToken(github.getAuthenticationToken());
        }
        // The setters above reach the database only through this save.
        entity.save();
    }
}
