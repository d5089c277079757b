package com.soldara.raven.condition;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;

import java.util.Map;
import java.util.Optional;

/**
 * Shared lookup of the project a web fragment refers to, from whichever context key is present.
 */
@RavenComponent
public interface ConditionHelperService {

    /**
     * Determine the related Project from an input map.
     * The related project can be resolved in the following ways, given the following key associations:
     * - If the map contains project - the project value is retrieved from the this key. If the value is of wrong type, an exception will incur. Otherwise the Optional will wrap the found value
     * - If the map contains an issue - the project is retrieved from the issue by calling getProjectObject() on it.
     * - If the map contains an helper, the project is retrieved from it by the getProject() method.
     * - If the map contains a version, the project is retrieved from it by the getProject() method.
     * - If the map contains a component, the project is retrieved from it by getting the projectId, and fetching the project entity from the ProjectManager
     * @param map the map containing the objects
     * @return an Optional of the related project; if the related project can't be found, Optional.empty() is returned.
     */
    Optional<Project> resolveProject(Map<String, Object> map);

}
