package com.soldara.raven.parameterizedtest.list.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.ListProjectLinkDBBean;

import java.util.Optional;

/**
 * Links value lists to the projects that use them.
 */
@RavenComponent
public interface ParamTestListLinkManager {

    /** The link of the list to the project, created when missing; empty when the list does not exist. */
    Optional<ListProjectLinkDBBean> createLink(Long projectId, Integer listId);

    /**
     * Removes the link between the project and the list; nothing happens when either id is null.
     */
    void deleteLink(Long projectId, Integer listId);

    default void deleteLinks(Long projectId, Integer listId) {
        deleteLink(projectId, listId);
    }
}
