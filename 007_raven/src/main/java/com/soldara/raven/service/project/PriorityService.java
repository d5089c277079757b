package com.soldara.raven.service.project;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.project.beans.PriorityBean;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Optional;

/**
 * Priorities available in a project. The host's priority schemes are reached through reflection,
 * since older hosts have none; the exceptions say which reflective step failed.
 */
@RavenComponent
public interface PriorityService {
    /**
     * An unknown project key gives an empty list. A host without priority schemes throws
     * ClassNotFoundException rather than returning empty.
     */
    List<PriorityBean> getPriorities(String projectKey)
            throws ClassNotFoundException, InvocationTargetException, IllegalAccessException, NoSuchMethodException;

    /**
     * Name of the default priority of the project's scheme; empty when the host has no priority schemes.
     */
    Optional<String> getDefaultPriority(String projectKey);
}
