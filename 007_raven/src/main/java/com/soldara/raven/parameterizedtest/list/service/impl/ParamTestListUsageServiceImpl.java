/*
 * Links an existing parameter list to a project and removes that link, after validating scope,
 * project, edit permission and list id through one shared check. Linking also rejects a list whose
 * name is already found in the target project, then asks ParamTestListLinkManager to create the
 * link and returns the linked list. Unlinking first finds the parameters in that project which
 * draw their values from the list. It drops those parameters' options, turns them back into TEXT
 * parameters and removes their list links, and only then deletes the project link itself.
 */
package com.soldara.raven.parameterizedtest.list.service.impl;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ListProjectLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.model.parameterizedtests.ParamListLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetProjectManager;
import com.soldara.raven.parameterizedtest.list.bean.ParamTestListBean;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListLinkManager;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListManager;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListUsageService;
import com.soldara.raven.repository.parameterizedtests.ParamListLinkRepository;
import com.soldara.raven.repository.parameterizedtests.ParamRepository;
import com.soldara.raven.repository.parameterizedtests.ParamTestListOptRepository;
import com.soldara.raven.service.PermissionService;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.Entity;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implementation of ParamTestListUsageService.
 */
public class ParamTestListUsageServiceImpl implements ParamTestListUsageService {

  private final ParamTestListLinkManager linkManager;
  private final ParamTestListManager listManager;
  private final ProjectManager projectManager;
  private final PermissionService permissionService;
  private final I18nHelper i18nHelper;

  private final ParamRepository paramRepository;
  private final ParamListLinkRepository paramListLinkRepository;
  private final DatasetProjectManager datasetProjectManager;
  private final ParamTestListOptRepository optRepository;

  /**
   * Creates the instance with provided dependencies.
   *
   * @param linkManager       The ParamTestListLinkManager instance.
   * @param listManager       The ParamTestListManager instance.
   * @param projectManager    The ProjectManager instance.
   * @param permissionService The PermissionService instance.
   * @param i18nHelper        The I18nHelper instance.
   */
  public ParamTestListUsageServiceImpl(ParamTestListLinkManager linkManager,
                                       ParamTestListManager listManager,
                                       ProjectManager projectManager,
                                       PermissionService permissionService,
                                       I18nHelper i18nHelper,
                                       final ParamRepository paramRepository,
                                       final ParamListLinkRepository paramListLinkRepository,
                                       final DatasetProjectManager datasetProjectManager,
                                       final ParamTestListOptRepository optRepository) {
    this.linkManager = linkManager;
    this.listManager = listManager;
    this.projectManager = projectManager;
    this.permissionService = permissionService;
    this.i18nHelper = i18nHelper;
    this.paramRepository = paramRepository;
    this.paramListLinkRepository = paramListLinkRepository;
    this.datasetProjectManager = datasetProjectManager;
    this.optRepository = optRepository;
  }

  /**
   * Creates a project link for the list and returns the linked list. A link that cannot be
   * created, or one that carries no list, gives a SERVER_ERROR.
   */
  @Override
  public ServiceResultBean<ParamTestListBean> getListUsage(final CreationScope scope, final Long entityId, final Integer listId) {
    final ErrorCollection errorCollection = validateNameNotDuplicated(scope, entityId, listId);

    if (errorCollection.hasAnyErrors()) {
      return ServiceResultBean.error(errorCollection);
    }

    final Optional<ListProjectLinkDBBean> optional = linkManager.createLink(entityId, listId);
    if (!optional.isPresent()) {
      return ServiceResultBean.error(
          i18nHelper.getText("raven-parameterized-tests.api.failed-creation-list-usage"),
          ErrorCollection.Reason.SERVER_ERROR);
    }
    // Optional.map yields empty when getList returns null, which leads to the unable-find error
    // below.
    Optional<ParamTestListBean> listBeanOptional = optional
        .map(ListProjectLinkDBBean::getList)
        .map(ParamTestListBean::new);
    if (!listBeanOptional.isPresent()) {
      return ServiceResultBean.error(
          i18nHelper.getText("raven-parameterized-tests.api.unable-find-list-error"),
          ErrorCollection.Reason.SERVER_ERROR);
    }

    return ServiceResultBean.success(listBeanOptional.get());
  }

  /**
   * Runs the shared usage checks first, then looks up the list's name among the target project's
   * lists; any list found under that name counts as a duplicate. If the list id does not resolve,
   * no name check is made.
   */
  private ErrorCollection validateNameNotDuplicated(final CreationScope scope, final Long entityId, final Integer listId) {
    final ErrorCollection errorCollection = validateListUsage(scope, entityId, listId);
    if (errorCollection.hasAnyErrors()) {
      return errorCollection;
    }

    Optional<ParamTestListDBBean> paramTestListDBBeanOptional = listManager.getListById(listId);
    if ( paramTestListDBBeanOptional.isPresent() && listManager.getListByName(paramTestListDBBeanOptional.get().getName(), entityId).isPresent() ) {
      errorCollection.addErrorMessage(
              i18nHelper.getText("raven-parameterized-tests.api.duplicated-list-name-error"),
              ErrorCollection.Reason.VALIDATION_FAILED);
    }

    return errorCollection;
  }

  /**
   * Only PROJECT scope passes; a null scope and every other scope, GLOBAL included, get the
   * empty-scope message, and entityId is required before the scope is examined. For PROJECT the
   * project must exist, the caller needs edit permission and listId must name an existing list,
   * failing respectively with VALIDATION_FAILED, FORBIDDEN or NOT_FOUND.
   */
  private ErrorCollection validateListUsage(final CreationScope scope, final Long entityId, final Integer listId) {
    final ErrorCollection errorCollection = new SimpleErrorCollection();

    if (scope == null) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.empty-list-scope-error"),
          ErrorCollection.Reason.VALIDATION_FAILED);

      return errorCollection;
    }

    if (entityId == null) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.empty-entity-error"),
          ErrorCollection.Reason.VALIDATION_FAILED);

      return errorCollection;
    }

    if (scope == CreationScope.PROJECT) {
      final Project project = projectManager.getProjectObj(entityId);
      if (project == null) {
        errorCollection.addErrorMessage(
            i18nHelper.getText("raven-admin-config.project.xray-automated-steps-import.errors.project-not-found", entityId),
            ErrorCollection.Reason.VALIDATION_FAILED);

        return errorCollection;
      }

      if (!permissionService.hasProjectEditPermission(project)) {
        errorCollection.addErrorMessage(
            i18nHelper.getText("common.label.missing-permission"),
            ErrorCollection.Reason.FORBIDDEN);

        return errorCollection;
      }

      if (listId == null || !listManager.listExists(listId)) {
        errorCollection.addErrorMessage(
            i18nHelper.getText("raven-parameterized-tests.api.delete-invalid-id-error"),
            ErrorCollection.Reason.NOT_FOUND);

        return errorCollection;
      }

      return errorCollection;
    }

    errorCollection.addErrorMessage(
        i18nHelper.getText("raven-parameterized-tests.api.empty-list-scope-error"),
        ErrorCollection.Reason.VALIDATION_FAILED);

    return errorCollection;
  }

  /**
   * Validation is the same as for linking, without the duplicate-name check.
   */
  @Override
  public ErrorCollection deleteListUsage(final CreationScope scope, final Long entityId, final Integer listId) {
    final ErrorCollection errorCollection = validateDeletion(scope, entityId, listId);

    if (errorCollection.hasAnyErrors()) {
      return errorCollection;
    }

    // Only parameters whose owning entity resolves to this project are reset; links from other
    // projects' parameters to the same list are left alone. Collecting into a set removes repeated
    // ids.
    final Set<Integer> parameterIds = paramListLinkRepository.getLinksByListId(listId).stream()
      .map(ParamListLinkDBBean::getParam)
      .filter(param -> belongsToProject(param, entityId))
      .map(Entity::getID)
      .collect(Collectors.toSet());

    // The three writes target the same parameter ids: their stored options, their type, which
    // becomes TEXT, and their list links. Nothing is written when no parameter matches.
    if (CollectionUtils.isNotEmpty(parameterIds)) {
      optRepository.deleteByParamIds(parameterIds);
      paramRepository.updateParamType(parameterIds, ParamType.TEXT);
      paramListLinkRepository.deleteByParamIds(parameterIds);
    }

    // The project link is removed even when no parameter in the project used the list.
    linkManager.deleteLink(entityId, listId);

    return new SimpleErrorCollection();
  }

  /**
   * Resolves the parameter's project through its entity type. An entity with no resolvable project
   * counts as not belonging, and Objects.equals makes a null projectId never match a present id.
   */
  private boolean belongsToProject(final ParamDBBean param, final Long projectId) {
    return param.getParamEntityType()
      .getProject(this.datasetProjectManager, param.getEntityId())
      .map(Project::getId)
      .map(pId -> Objects.equals(pId, projectId))
      .orElse(false);
  }

  private ErrorCollection validateDeletion(final CreationScope scope, final Long entityId, final Integer listId) {
    return validateListUsage(scope, entityId, listId);
  }
}
