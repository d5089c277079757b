package com.soldara.raven.model.remotejobstrigger;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;

/**
 * A named configuration for triggering jobs on a CI/CD tool from a project; each tool reads only
 * its own columns.
 */
public interface CICDEntity extends Entity {

    /**
     * Indexed for listing a project's configurations by key.
     */
    @Indexed
    String getProjectkey();
    void setProjectkey(String projectkey);

    /**
     * The CICDToolEnum name.
     */
    String getCicdtoolname();
    void setCicdtoolname(String cicdtoolname);

    String getConfigname();
    void setConfigname(String configname);

    /**
     * From here on the columns are per tool; which ones are filled depends on cicdtoolname.
     */
    String getApiUrl();
    void setApiUrl(String apiUrl);

    String getUsername();
    void setUsername(String username);

    String getPassword();
    void setPassword(String password);

    String getApitoken();
    void setApitoken(String apitoken);

    String getAuthenticationToken();
    void setAuthenticationToken(String authenticationToken);

    String getXrayprojectkey();
    void setXrayprojectkey(String xrayprojectkey);

    String getJenkinsjobname();
    void setJenkinsjobname(String jenkinsjobname);

    String getGitlabprojectid();
    void setGitlabprojectid(String gitlabprojectid);

    String getBranchname();
    void setBranchname(String branchname);

    String getReponame();
    void setReponame(String reponame);

    String getPipelineid();
    void setPipelineid(String pipelineid);

    String getWorkid();
    void setWorkid(String workid);

    String getBambooplankey();
    void setBambooplankey(String bambooplankey);

    String getBambooprojectkey();
    void setBambooprojectkey(String bambooprojectkey);

    /**
     * A Boolean wrapper, so a row can read null as well as true or false.
     */
    Boolean getActive();
    void setActive(Boolean active);

    Date getDate();
    void setDate(Date date);
}
