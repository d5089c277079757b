/*
 * Turns one CI/CD trigger configuration DTO into a flat bean whose fields carry both the fasterxml
 * and codehaus JsonProperty annotations, so a mapper of either Jackson generation reads and writes
 * them. Callers go through buildFrom, which checks the DTO's configuration type and hands it to
 * the one private constructor for that CI system. Each constructor first creates the bean's own
 * XrayObjectMapper, then copies that system's fields and turns the parameter map into a single
 * string with it. The five constructors all fill configurationName, apiUrl, paramMap, username,
 * projectKey and enabled. Fields another system uses stay null.
 */
package com.soldara.raven.cmj.beans.projectsettings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.remotejobstrigger.dto.AzureDevopsConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.BambooConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.CICDConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.GithubConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.GitlabConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.JenkinsConfigurationDTO;
import com.soldara.wrapper.XrayObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

@DoNotObfuscate
public class RemoteJobConfigurationCMJBean {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String configurationName;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String jobName;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String apiToken;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String username;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String apiUrl;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String authenticationToken;
    /**
     * Holds the parameters as the string getJsonFromMap returns, not as a Map, so a mapper copies
     * it as one text value.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String paramMap;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String planKey;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String password;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String repoName;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String workId;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String branchName;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String gitlabProjectId;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String bambooProjectKey;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String pipelineId;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String projectKey;
    /**
     * Every DTO constructor copies this from isActive. A bean built by the no-argument constructor
     * keeps false until a mapper sets it.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private boolean enabled;

    /**
     * Carries no JsonProperty annotation and has no getter. It only serves getJsonFromMap for this
     * instance.
     */
    private final XrayObjectMapper xrayObjectMapper;

    /**
     * A mapper can create the bean with this constructor and then fill the annotated fields. The
     * mapper field still has to be set here because it is final.
     */
    public RemoteJobConfigurationCMJBean()
    {
        xrayObjectMapper = new XrayObjectMapper();
    }

    public static Optional<RemoteJobConfigurationCMJBean> buildFrom(CICDConfigurationDTO config)
    {
        // A null config fails with a NullPointerException on this call. If a DTO's class does not
        // match its reported type, the cast in the chosen case throws ClassCastException.
        switch (config.getCICDConfigurationType())
        {
            case GITHUB:
                return Optional.of(new RemoteJobConfigurationCMJBean((GithubConfigurationDTO) config));
            case GITLAB:
                return Optional.of(new RemoteJobConfigurationCMJBean((GitlabConfigurationDTO) config));
            case JENKINS:
                return Optional.of(new RemoteJobConfigurationCMJBean((JenkinsConfigurationDTO) config));
            case BAMBOO:
                return Optional.of(new RemoteJobConfigurationCMJBean((BambooConfigurationDTO) config));
            case AZUREDEVOPS:
                return Optional.of(new RemoteJobConfigurationCMJBean((AzureDevopsConfigurationDTO) config));
            // Any type not listed above gives an empty Optional instead of a bean.
            default:
                return Optional.empty();
        }
    }

    private RemoteJobConfigurationCMJBean(JenkinsConfigurationDTO jenkinsConfigurationDTO)
    {
        // Must come before the paramMap line. getJsonFromMap uses this mapper, and the field would
        // still be null if the order were swapped. The same holds in every constructor below.
        xrayObjectMapper = new XrayObjectMapper();
        this.jobName = jenkinsConfigurationDTO.getJobName();
        // apiToken is shared with GitLab: here it takes the Jenkins-specific token, while the
        // GitLab constructor stores its own getApiToken value in it.
        this.apiToken = jenkinsConfigurationDTO.getJenkinsApiToken();
        this.configurationName = jenkinsConfigurationDTO.getConfigurationName();
        this.apiUrl = jenkinsConfigurationDTO.getApiUrl();
        this.paramMap = getJsonFromMap(jenkinsConfigurationDTO.getParameters());
        this.username = jenkinsConfigurationDTO.getUserName();
        this.password = jenkinsConfigurationDTO.getPassword();
        this.projectKey = jenkinsConfigurationDTO.getXrayProjectKey();
        this.enabled = jenkinsConfigurationDTO.isActive();
    }

    private RemoteJobConfigurationCMJBean(GithubConfigurationDTO dto)
    {
        xrayObjectMapper = new XrayObjectMapper();
        // GitHub fills repoName, workId, branchName and authenticationToken. apiToken, password
        // and planKey stay null.
        this.repoName = dto.getRepoName();
        this.workId = dto.getWorkId();
        this.branchName = dto.getBranchName();
        this.configurationName = dto.getConfigurationName();
        this.apiUrl = dto.getApiUrl();
        this.paramMap = getJsonFromMap(dto.getParameters());
        this.username = dto.getUserName();
        this.authenticationToken = dto.getAuthenticationToken();
        this.projectKey = dto.getXrayProjectKey();
        this.enabled = dto.isActive();
    }

    private RemoteJobConfigurationCMJBean(GitlabConfigurationDTO dto)
    {
        xrayObjectMapper = new XrayObjectMapper();
        // GitLab shares branchName and authenticationToken with GitHub but uses gitlabProjectId
        // instead of a repository name.
        this.gitlabProjectId = dto.getGitLabProjectId();
        this.apiToken = dto.getApiToken();
        this.branchName = dto.getBranchName();
        this.configurationName = dto.getConfigurationName();
        this.apiUrl = dto.getApiUrl();
        this.paramMap = getJsonFromMap(dto.getParameters());
        this.username = dto.getUserName();
        this.authenticationToken = dto.getAuthenticationToken();
        this.projectKey = dto.getXrayProjectKey();
        this.enabled = dto.isActive();
    }

    private RemoteJobConfigurationCMJBean(BambooConfigurationDTO dto)
    {
        xrayObjectMapper = new XrayObjectMapper();
        // Bamboo is the only system that fills planKey and bambooProjectKey. Like Jenkins, it uses
        // password rather than authenticationToken.
        this.planKey = dto.getBambooPlanKey();
        this.password = dto.getPassword();
        this.configurationName = dto.getConfigurationName();
        this.apiUrl = dto.getApiUrl();
        this.paramMap = getJsonFromMap(dto.getParameters());
        this.username = dto.getUserName();
        this.projectKey = dto.getXrayProjectKey();
        this.bambooProjectKey = dto.getBambooProjectKey();
        this.enabled = dto.isActive();
    }

    private RemoteJobConfigurationCMJBean(AzureDevopsConfigurationDTO dto)
    {
        xrayObjectMapper = new XrayObjectMapper();
        // Azure DevOps fills repoName like GitHub, but pipelineId takes the place of workId.
        this.repoName = dto.getRepoName();
        this.pipelineId = dto.getAzurePipelineID();
        this.branchName = dto.getBranchName();
        this.configurationName = dto.getConfigurationName();
        this.apiUrl = dto.getApiUrl();
        this.paramMap = getJsonFromMap(dto.getParameters());
        this.username = dto.getUserName();
        this.authenticationToken = dto.getAuthenticationToken();
        this.projectKey = dto.getXrayProjectKey();
        this.enabled = dto.isActive();
    }

    /**
     * If writeValueAsString throws an IOException, this returns the empty string. The constructor
     * still finishes, and the bean's paramMap is empty.
     */
    private String getJsonFromMap(Map<String, String> map)
    {
        String json;
        try
        {
            json = xrayObjectMapper.writeValueAsString(map);
        }
        catch (IOException ioe)
        {
            json = "";
        }

        return json;
    }

    public String getConfigurationName()
    {
        return configurationName;
    }

    public String getJobName()
    {
        return jobName;
    }

    public String getApiToken()
    {
        return apiToken;
    }

    public String getUsername()
    {
        return username;
    }

    public String getApiUrl()
    {
        return apiUrl;
    }

    public String getAuthenticationToken()
    {
        return authenticationToken;
    }

    public String getParamMap()
    {
        return paramMap;
    }

    public String getPlanKey()
    {
        return planKey;
    }

    public String getPassword()
    {
        return this.password;
    }

    public String getRepoName()
    {
        return repoName;
    }

    public String getWorkId()
    {
        return workId;
    }

    public String getBranchName()
    {
        return branchName;
    }

    public String getGitlabProjectId()
    {
        return gitlabProjectId;
    }

    public String getBambooProjectKey() { return this.bambooProjectKey; }

    public String getPipelineId() {
        return pipelineId;
    }

    public String getProjectKey()
    {
        return this.projectKey;
    }

    /**
     * Named getEnabled rather than isEnabled. The JsonProperty annotation on the field controls
     * the property name.
     */
    public boolean getEnabled() { return this.enabled; }

}
