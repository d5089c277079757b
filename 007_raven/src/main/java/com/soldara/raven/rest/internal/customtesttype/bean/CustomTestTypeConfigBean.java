package com.soldara.raven.rest.internal.customtesttype.bean;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.RavenProjectBean;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * The projects a context can take: all projects, those no context covers yet, and whether the
 * field already has a global context.
 */
@DoNotObfuscate
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CustomTestTypeConfigBean {

    /**
     * Serialized straight from the fields. The sets are held as passed in, so later changes the
     * caller makes to them show in the response.
     */
    private final Set<RavenProjectBean> allProjects;
    private final Set<RavenProjectBean> unassociatedProjects;
    private final boolean globalContextAvailable;

    public CustomTestTypeConfigBean(Set<RavenProjectBean> allProjects, Set<RavenProjectBean> unassociatedProjects,
                                    boolean globalContextAvailable) {
        this.allProjects = allProjects;
        this.unassociatedProjects = unassociatedProjects;
        this.globalContextAvailable = globalContextAvailable;
    }

    public Set<RavenProjectBean> getAllProjects() {
        return allProjects;
    }

    public Set<RavenProjectBean> getUnassociatedProjects() {
        return unassociatedProjects;
    }

    public boolean isGlobalContextAvailable() {
        return globalContextAvailable;
    }
}
