/*
 * Carries the settings of a remote job trigger request, bound from XML by JAXB. The settings are
 * connection details such as the API URL, user name, password and tokens, job and configuration
 * names, repository, branch, project and pipeline identifiers, a parameter string and an active
 * flag. The empty constructor lets the binding create the object and then fill it. The full
 * constructor sets all nineteen values in a fixed positional order. Every field is a nullable
 * reference type and no method validates or converts anything, so whoever reads the object decides
 * which fields a request needs.
 */
package com.soldara.raven.rest.internal.remotejobstrigger;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * No name is given, so the root element name is derived from the class name by the JAXB default
 * rule.
 */
@XmlRootElement
@DoNotObfuscate
public class RemoteJobsTriggerRequestDTO
{

    @XmlElement
    private String configurationName;

    @XmlElement
    private String jobName;

    @XmlElement
    private String apiToken;

    @XmlElement
    private String username;

    @XmlElement
    private String apiurl;

    @XmlElement
    private String authenticationToken;

    /**
     * A single string, not a map; any splitting into parameters happens outside this class.
     */
    @XmlElement
    private String paramMap;
    
    @XmlElement
    private String planKey;

    @XmlElement
    private String password;

    @XmlElement
    private String repoName;

    @XmlElement
    private String workId;

    @XmlElement
    private String branchName;

    @XmlElement
    private String gitlabProjectId;

    @XmlElement
    private String bambooProjectKey;

    @XmlElement
    private String pipelineId;

    @XmlElement
    private String projectKey;

    /**
     * Stored independently of configurationName; nothing here ties the three names together or
     * checks that they differ.
     */
    @XmlElement
    private String oldConfigName;

    @XmlElement
    private String newConfigName;

    /**
     * A Boolean rather than a boolean, so an absent value stays null instead of false, and callers
     * that unbox it must handle null.
     */
    @XmlElement
    private Boolean isActive;

    /**
     * Needed so the binding can create an instance before it sets values; it leaves every field
     * null.
     */
    public RemoteJobsTriggerRequestDTO()
    {
    }

    /**
     * Every parameter but the last is a String, so two swapped arguments still compile; keep the
     * argument order in step with the assignments below when adding or moving fields.
     */
    public RemoteJobsTriggerRequestDTO(String configurationName, String jobName, String apiToken, String username,
                                       String apiurl, String authenticationToken, String paramMap, String planKey,
                                       String password, String repoName, String workId, String branchName,
                                       String gitlabProjectId, String bambooProjectKey, String pipelineId,
                                       String projectKey, String oldConfigName, String newConfigName, Boolean isActive)
    {
        this.configurationName = configurationName;
        this.jobName = jobName;
        this.apiToken = apiToken;
        this.username = username;
        this.apiurl = apiurl;
        this.authenticationToken = authenticationToken;
        this.paramMap = paramMap;
        this.planKey = planKey;
        this.password = password;
        this.repoName = repoName;
        this.workId = workId;
        this.branchName = branchName;
        this.gitlabProjectId = gitlabProjectId;
        this.bambooProjectKey = bambooProjectKey;
        this.pipelineId = pipelineId;
        this.projectKey = projectKey;
        this.oldConfigName = oldConfigName;
        this.newConfigName = newConfigName;
        this.isActive = isActive;
    }

    public String getConfigurationName()
    {
        return configurationName;
    }

    public void setConfigurationName(String configurationName)
    {
        this.configurationName = configurationName;
    }

    public String getJobName()
    {
        return jobName;
    }

    public void setJobName(String jobName)
    {
        this.jobName = jobName;
    }

    public String getApiToken()
    {
        return apiToken;
    }

    public void setApiToken(String apiToken)
    {
        this.apiToken = apiToken;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getApiurl()
    {
        return apiurl;
    }

    public void setApiurl(String apiurl)
    {
        this.apiurl = apiurl;
    }

    public String getAuthenticationToken()
    {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken)
    {
        this.authenticationToken = authenticationToken;
    }

    public String getParamMap()
    {
        return paramMap;
    }

    public void setParamMap(String paramMap)
    {
        this.paramMap = paramMap;
    }

    public String getPlanKey()
    {
        return planKey;
    }

    public void setPlanKey(String planKey)
    {
        this.planKey = planKey;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getRepoName()
    {
        return repoName;
    }

    public void setRepoName(String repoName)
    {
        this.repoName = repoName;
    }

    public String getWorkId()
    {
        return workId;
    }

    public void setWorkId(String workId)
    {
        this.workId = workId;
    }

    public String getBranchName()
    {
        return branchName;
    }

    public void setBranchName(String branchName)
    {
        this.branchName = branchName;
    }

    public String getGitlabProjectId()
    {
        return gitlabProjectId;
    }

    public void setGitlabProjectId(String gitlabProjectId)
    {
        this.gitlabProjectId = gitlabProjectId;
    }

    public String getBambooProjectKey()
    {
        return bambooProjectKey;
    }

    public void setBambooProjectKey(String bambooProjectKey)
    {
        this.bambooProjectKey = bambooProjectKey;
    }

    public String getPipelineId()
    {
        return pipelineId;
    }

    public void setPipelineId(String pipelineId)
    {
        this.pipelineId = pipelineId;
    }

    public String getProjectKey()
    {
        return projectKey;
    }

    public void setProjectKey(String projectKey)
    {
        this.projectKey = projectKey;
    }

    public String getOldConfigName()
    {
        return oldConfigName;
    }

    public void setOldConfigName(String oldConfigName)
    {
        this.oldConfigName = oldConfigName;
    }

    public String getNewConfigName()
    {
        return newConfigName;
    }

    public void setNewConfigName(String newConfigName)
    {
        this.newConfigName = newConfigName;
    }

    /**
     * The accessor names drop the is prefix of the field, so bean-based tools see this flag as a
     * property named active.
     */
    public Boolean getActive()
    {
        return isActive;
    }

    public void setActive(Boolean active)
    {
        isActive = active;
    }
}
