package com.soldara.raven.parameterizedtest.list.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ListProjectLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.model.parameterizedtests.ParamListLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListOptDBBean;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetProjectManager;
import com.soldara.raven.parameterizedtest.list.bean.ParamListOptionBean;
import com.soldara.raven.parameterizedtest.list.bean.ParamTestListBean;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListManager;
import com.soldara.raven.repository.parameterizedtests.ParamListLinkRepository;
import com.soldara.raven.repository.parameterizedtests.ParamRepository;
import com.soldara.raven.repository.parameterizedtests.ParamTestListLinkRepository;
import com.soldara.raven.repository.parameterizedtests.ParamTestListOptRepository;
import com.soldara.raven.repository.parameterizedtests.ParamTestListRepository;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamTestListManagerImpl implements ParamTestListManager {

    private static final Logger LOG = LoggerFactory.getLogger(ParamTestListManagerImpl.class);

    private final ActiveObjects activeObjects;
    private final ParamTestListRepository listRepository;
    private final ParamTestListOptRepository optRepository;
    private final ParamTestListLinkRepository linkRepository;
    private final ParamListLinkRepository paramListLinkRepository;
    private final ParamRepository paramRepository;
    private final DatasetProjectManager datasetProjectManager;

    public ParamTestListManagerImpl(ActiveObjects activeObjects,
                                    ParamTestListRepository listRepository,
                                    ParamTestListOptRepository optRepository,
                                    ParamTestListLinkRepository linkRepository,
                                    ParamListLinkRepository paramListLinkRepository,
                                    ParamRepository paramRepository,
                                    DatasetProjectManager datasetProjectManager) {
        this.activeObjects = activeObjects;
        this.listRepository = listRepository;
        this.optRepository = optRepository;
        this.linkRepository = linkRepository;
        this.paramListLinkRepository = paramListLinkRepository;
        this.paramRepository = paramRepository;
        this.datasetProjectManager = datasetProjectManager;
    }

    /**
     * Any scope other than GLOBAL or PROJECT returns before anything is stored.
     */
    @Override
    public Optional<ParamTestListBean> createList(String name, long projectId, CreationScope scope) {
        if (scope != CreationScope.GLOBAL && scope != CreationScope.PROJECT) {
            return Optional.empty();
        }
        // Only surrounding spaces are trimmed; the name is not checked here for clashes with other
        // lists.
        ParamTestListDBBean list = listRepository.createList(StringUtils.trim(name), scope);
        // Only project lists are linked at creation; a global list gets a link when a project
        // references it.
        if (scope == CreationScope.PROJECT) {
            linkRepository.linkToProject(projectId, list.getID());
        }
        // A global list reports -1 as its project. Options are null because the new list has none
        // yet.
        return Optional.of(new ParamTestListBean(list.getID(), list.getName(),
                scope == CreationScope.PROJECT ? projectId : -1L, scope, null));
    }

    @Override
    public Optional<ParamTestListBean> updateList(ParamTestListBean listBean) {
        // toBean reloads the options, so the result shows the stored options as well as the new
        // name.
        return getListById(listBean.getId()).map(list -> {
            list.setName(StringUtils.trim(listBean.getName()));
            list.save();
            return toBean(list);
        });
    }

    @Override
    public Optional<ParamTestListDBBean> getListById(int id) {
        return listRepository.findById(id);
    }

    @Override
    public Optional<ParamTestListBean> getListByName(String name, Long projectId) {
        // The name must match a list linked to the project, ignoring case and surrounding spaces:
        // " Colors " finds "colors". A null name matches only a list whose name is null.
        final String trimmed = StringUtils.trim(name);
        return getListsByProject(projectId).stream()
                .filter(list -> StringUtils.equalsIgnoreCase(trimmed, list.getName()))
                .findFirst();
    }

    @Override
    public boolean listExists(int id) {
        return getListById(id).isPresent();
    }

    @Override
    public List<ParamTestListBean> getListsByProject(long projectId) {
        // distinct drops repeated entries, so a list linked twice to the project is returned once.
        return findLists(projectId)
                .map(ListProjectLinkDBBean::getList)
                .filter(Objects::nonNull)
                .distinct()
                .map(this::toBean)
                .collect(Collectors.toList());
    }

    @Override
    public List<ParamTestListBean> findByProjectId(long projectId) {
        return findByScope(projectId, CreationScope.PROJECT)
                .map(ListProjectLinkDBBean::getList)
                .map(this::toBean)
                .collect(Collectors.toList());
    }

    @Override
    public List<ParamTestListBean> getGlobalLists() {
        // The scope is stored as the enum name, so the query compares text.
        return Arrays.stream(activeObjects.find(ParamTestListDBBean.class,
                        Query.select().where("CREATION_SCOPE = ?", CreationScope.GLOBAL.name())))
                .map(this::toBean)
                .collect(Collectors.toList());
    }

    @Override
    public List<ParamListOptionBean> getListOptions(int listId) {
        return optRepository.findByListId(listId).stream()
                .map(ParamListOptionBean::new)
                .collect(Collectors.toList());
    }

    @Override
    public List<ParamDBBean> getListParameters(Integer listId, Long entityId, CreationScope scope) {
        // A null id gives an empty list without a query.
        if (listId == null) {
            return List.of();
        }
        // Scopes other than PROJECT keep every parameter of the list. For PROJECT, only parameters
        // whose entity resolves to the project are kept.
        return paramListLinkRepository.getLinksByListId(listId).stream()
                .map(ParamListLinkDBBean::getParam)
                .filter(Objects::nonNull)
                .filter(param -> scope != CreationScope.PROJECT || belongsToProject(param, entityId))
                .collect(Collectors.toList());
    }

    @Override
    public List<ParamDBBean> getParametersByListIds(List<Long> listIds, Long entityId, CreationScope scope) {
        // A null listIds throws. Each list is read once, but a parameter linked to two of the
        // lists appears twice.
        return listIds.stream()
                .filter(Objects::nonNull)
                .map(Math::toIntExact)
                .distinct()
                .flatMap(listId -> getListParameters(listId, entityId, scope).stream())
                .collect(Collectors.toList());
    }

    @Override
    public List<Long> getProjectIds(int listId) {
        return linkRepository.getProjectLinksByListId(listId).stream()
                .map(ListProjectLinkDBBean::getProjectId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public boolean isAvailableInProject(int listId, long projectId) {
        // projectId is boxed to a Long, so contains compares it with the stored Long ids by value.
        return getProjectIds(listId).contains(projectId);
    }

    @Override
    public Stream<ListProjectLinkDBBean> findByScope(long projectId, CreationScope scope) {
        // Links whose list is gone are skipped before the scope is read.
        return findLists(projectId)
                .filter(link -> link.getList() != null && link.getList().getCreationScope() == scope);
    }

    @Override
    public Stream<ListProjectLinkDBBean> findLists(long projectId) {
        return Arrays.stream(activeObjects.find(ListProjectLinkDBBean.class,
                Query.select().where(ListProjectLinkDBBean.PROJECT_ID + " = ?", projectId)));
    }

    @Override
    public Optional<ParamTestListDBBean> getEntity(ListProjectLinkDBBean link) {
        return Optional.ofNullable(link).map(ListProjectLinkDBBean::getList);
    }

    @Override
    public void deleteList(ParamTestListDBBean list) {
        final int listId = list.getID();
        // The parameter ids are read before any link is deleted, since the links are the only way
        // to find them here.
        final Set<Integer> parameterIds = paramListLinkRepository.getLinksByListId(listId).stream()
                .map(ParamListLinkDBBean::getParam)
                .filter(Objects::nonNull)
                .map(ParamDBBean::getID)
                .collect(Collectors.toSet());
        // The bulk calls are skipped when no parameter uses the list. The parameters turn to TEXT
        // before their links to the list go.
        if (!parameterIds.isEmpty()) {
            optRepository.deleteByParamIds(parameterIds);
            paramRepository.updateParamType(parameterIds, ParamType.TEXT);
            paramListLinkRepository.deleteByParamIds(parameterIds);
        }
        // The options and the project links go before the list itself, so no row is left pointing
        // at a deleted list.
        activeObjects.delete(optRepository.findByListId(listId).toArray(new ParamTestListOptDBBean[0]));
        activeObjects.delete(linkRepository.getProjectLinksByListId(listId).toArray(new ListProjectLinkDBBean[0]));
        LOG.debug("Deleting list {} used by {} parameters", listId, parameterIds.size());
        activeObjects.delete(list);
    }

    @Override
    public void deleteByIds(List<Integer> listIds) {
        listIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .map(this::getListById)
                .flatMap(Optional::stream)
                .forEach(this::deleteList);
    }

    /**
     * False when the parameter has no entity type or its project cannot be resolved. A null
     * projectId never matches.
     */
    private boolean belongsToProject(ParamDBBean param, Long projectId) {
        return param.getParamEntityType() != null && param.getParamEntityType()
                .getProject(datasetProjectManager, param.getEntityId())
                .map(Project::getId)
                .map(id -> Objects.equals(id, projectId))
                .orElse(false);
    }

    /**
     * Reads the options with one query per list.
     */
    private ParamTestListBean toBean(ParamTestListDBBean list) {
        return new ParamTestListBean(list, getListOptions(list.getID()));
    }
}
