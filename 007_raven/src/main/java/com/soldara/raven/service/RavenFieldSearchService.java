package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;

import java.util.Set;

/**
 * Values of Jira fields offered by the issue search.
 */
@RavenComponent
public interface RavenFieldSearchService {
    /**
     * The components of the projects.
     */
    ServiceResultBean findComponentsByProjectIds(Set<Long> projectIds);
}
