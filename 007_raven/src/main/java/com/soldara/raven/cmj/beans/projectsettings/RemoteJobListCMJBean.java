/*
 * Groups remote-job configuration beans into lists under string keys, and names the active
 * configuration beside them. Both values can be set through the constructor or replaced through
 * setters, and the no-argument constructor leaves both null for a mapper to fill.
 */
package com.soldara.raven.cmj.beans.projectsettings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;
import java.util.Map;

@DoNotObfuscate
public class RemoteJobListCMJBean
{

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String activeConfig;
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Map<String, List<RemoteJobConfigurationCMJBean>> remoteJobConfigurations;

    public RemoteJobListCMJBean()
    {
    }

    /**
     * The map is stored as the same reference the caller passes, so later changes to it show
     * through getRemoteJobConfigurations.
     */
    public RemoteJobListCMJBean(String activeConfig, Map<String, List<RemoteJobConfigurationCMJBean>> remoteJobConfigurations)
    {
        this.activeConfig = activeConfig;
        this.remoteJobConfigurations = remoteJobConfigurations;
    }

    public String getActiveConfig()
    {
        return activeConfig;
    }

    public void setActiveConfig(String activeConfig)
    {
        this.activeConfig = activeConfig;
    }

    public Map<String, List<RemoteJobConfigurationCMJBean>> getRemoteJobConfigurations()
    {
        return remoteJobConfigurations;
    }

    public void setRemoteJobConfigurations(Map<String, List<RemoteJobConfigurationCMJBean>> remoteJobConfigurations)
    {
        this.remoteJobConfigurations = remoteJobConfigurations;
    }
}
