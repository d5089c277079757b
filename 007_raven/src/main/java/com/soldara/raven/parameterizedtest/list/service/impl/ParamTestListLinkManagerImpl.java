package com.soldara.raven.parameterizedtest.list.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.parameterizedtests.ListProjectLinkDBBean;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListLinkManager;
import com.soldara.raven.repository.parameterizedtests.ParamTestListLinkRepository;
import com.soldara.raven.repository.parameterizedtests.ParamTestListRepository;

import java.util.Optional;

import net.java.ao.Query;

public class ParamTestListLinkManagerImpl implements ParamTestListLinkManager {

    private final ActiveObjects activeObjects;
    private final ParamTestListRepository listRepository;
    private final ParamTestListLinkRepository linkRepository;

    public ParamTestListLinkManagerImpl(ActiveObjects activeObjects, ParamTestListRepository listRepository,
                                        ParamTestListLinkRepository linkRepository) {
        this.activeObjects = activeObjects;
        this.listRepository = listRepository;
        this.linkRepository = linkRepository;
    }

    /**
     * Null ids give empty without reading the store.
     */
    @Override
    public Optional<ListProjectLinkDBBean> createLink(Long projectId, Integer listId) {
        if (projectId == null || listId == null) {
            return Optional.empty();
        }
        // Empty when no list has the id, so no link is made to a missing list.
        return listRepository.findById(listId)
                .map(list -> linkRepository.linkToProject(projectId, list.getID()));
    }

    @Override
    public void deleteLink(Long projectId, Integer listId) {
        if (projectId == null || listId == null) {
            return;
        }
        // Removes every link of the pair at once, so repeated links go together; nothing happens
        // when there is none.
        activeObjects.delete(activeObjects.find(ListProjectLinkDBBean.class,
                Query.select().where(ListProjectLinkDBBean.PROJECT_ID + " = ? AND " + ListProjectLinkDBBean.LIST_ID
                        + " = ?", projectId, listId)));
    }
}
