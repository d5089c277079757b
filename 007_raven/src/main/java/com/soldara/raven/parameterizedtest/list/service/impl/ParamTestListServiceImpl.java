/*
 * Validates and carries out create, update, read and delete requests for parameter lists. A list
 * is a named set of option values scoped either globally or to one project. Each public write path
 * first builds an ErrorCollection through a private validate method, which checks in turn
 * existence or scope, permission, name and options and stops at the first structural or permission
 * failure. Only when that collection is empty does it call ParamTestListManager and
 * ParamTestListOptManager to persist. Read paths check admin or global permission before querying
 * the manager, and the create, update and standalone name and option checks share one length test,
 * isOptionTooLong.
 */
package com.soldara.raven.parameterizedtest.list.service.impl;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ListProjectLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;
import com.soldara.raven.parameterizedtest.list.bean.ParamListInfoBean;
import com.soldara.raven.parameterizedtest.list.bean.ParamListOptionBean;
import com.soldara.raven.parameterizedtest.list.bean.ParamTestListBean;
import com.soldara.raven.parameterizedtest.list.helper.ParamListValidatorHelper;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListManager;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListOptManager;
import com.soldara.raven.parameterizedtest.list.service.ParamTestListService;
import com.soldara.raven.repository.parameterizedtests.ParamTestListLinkRepository;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.util.RavenRegexUtil;
import com.soldara.raven.util.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ParamTestListService.
 */
public class ParamTestListServiceImpl implements ParamTestListService {

  /**
   * Upper bound on options per list, checked in validateOptions against the submitted count before
   * blanks and duplicates are dropped; 100 passes, 101 fails.
   */
  private static final int MAX_OPTIONS = 100;
  /**
   * Limit handed to the same length check as option values and applied to the trimmed name, so
   * surrounding spaces do not count toward it.
   */
  public static final int MAX_LIST_NAME_LENGTH = 64;

  private static final Logger LOG = LoggerFactory.getLogger(ParamTestListServiceImpl.class);

  private final ParamTestListManager listManager;
  private final ParamTestListOptManager optManager;
  private final PermissionService permissionService;
  private final ProjectManager projectManager;
  private final I18nHelper i18nHelper;
  private final ParamListValidatorHelper validatorHelper;
  private final ParamTestListLinkRepository linkRepository;
  private final RavenConfigurationService configurationService;

  /**
   * Creates the instance with provided dependencies.
   *
   * @param listManager       The ParamTestListManager instance.
   * @param optManager        The ParamTestListOptManager instance.
   * @param permissionService The PermissionService instance.
   * @param projectManager    The ProjectManager instance.
   * @param i18nHelper        The I18nHelper instance.
   */
  public ParamTestListServiceImpl(ParamTestListManager listManager,
                                  ParamTestListOptManager optManager,
                                  PermissionService permissionService,
                                  ProjectManager projectManager,
                                  final I18nHelper i18nHelper,
                                  final ParamListValidatorHelper validatorHelper,
                                  final ParamTestListLinkRepository linkRepository,
                                  final RavenConfigurationService configurationService) {
    this.listManager = listManager;
    this.optManager = optManager;
    this.permissionService = permissionService;
    this.projectManager = projectManager;
    this.i18nHelper = i18nHelper;
    this.validatorHelper = validatorHelper;
    this.linkRepository = linkRepository;
    this.configurationService = configurationService;
  }

  /**
   * Validates first and persists only when no error was collected. The list row is created before
   * its options because the options are attached to the new list's id. An empty manager result
   * becomes a PRECONDITION_FAILED error, and no options are written in that case.
   */
  @Override
  public ServiceResultBean<ParamTestListBean> createList(final ParamTestListBean listBean) {
    final ErrorCollection errorCollection = validateCreate(listBean);

    if (errorCollection.hasAnyErrors()) {
      return ServiceResultBean.error(errorCollection);
    }

    final Optional<ParamTestListBean> optional = listManager.createList(
        listBean.getName(), listBean.getProjectId(), listBean.getScope());

    // Options are stored as their distinct non-blank values; distinctness is exact and
    // case-sensitive with no trimming, so ["a", "a", "A"] yields ["a", "A"].
    final List<String> options = listBean
        .getOptions()
        .stream()
        .map(ParamListOptionBean::getValue)
        .filter(StringUtils::isNotBlank)
        .distinct()
        .collect(Collectors.toList());

    if (optional.isPresent()) {
      final ParamTestListBean list = optional.get();

      // The logged count is the submitted option count, which can exceed the number actually
      // created after de-duplication.
      LOG.debug("Creating {} Options for List with ID {}", listBean.getOptions().size(), list.getId());
      final List<ParamListOptionBean> result = optManager.createOptions(options, list.getId());

      return ServiceResultBean.success(new ParamTestListBean(list, result));
    }

    LOG.debug("Couldn't create list; scope may be wrong");
    return ServiceResultBean.error("Couldn't create list; scope may be wrong", ErrorCollection.Reason.PRECONDITION_FAILED);
  }

  /**
   * Checks on scope, project id, permission and name stop at the first failure. A duplicate-name
   * error and option errors are gathered together, so a caller can receive several messages at
   * once.
   */
  private ErrorCollection validateCreate(final ParamTestListBean listBean) {
    final ErrorCollection errorCollection = new SimpleErrorCollection();

    // Must run before hasEditPermission, whose switch on the scope would throw
    // NullPointerException for a null enum.
    if (listBean.getScope() == null) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.empty-list-scope-error"),
          ErrorCollection.Reason.VALIDATION_FAILED);

      return errorCollection;
    }

    // A project id of -1 marks a request with no project; it is accepted only for GLOBAL scope,
    // where the permission check does not use the id.
    if (listBean.getProjectId() == -1L && listBean.getScope() != CreationScope.GLOBAL) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.empty-entity-error"),
          ErrorCollection.Reason.VALIDATION_FAILED);

      return errorCollection;
    }

    // GLOBAL requires global permission; PROJECT resolves the project id and requires project edit
    // permission.
    if (!hasEditPermission(listBean.getScope(), listBean.getProjectId())) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("common.label.missing-permission"),
          ErrorCollection.Reason.FORBIDDEN);

      return errorCollection;
    }

    final ErrorCollection nameErrorCollection = validateListName(listBean.getName());

    if (nameErrorCollection.hasAnyErrors()) {
      errorCollection.addErrorCollection(nameErrorCollection);
      return errorCollection;
    }

    // Compares only within the requested scope's lists: global lists for GLOBAL, the project's
    // lists for PROJECT.
    if (hasDuplicateName(listBean)) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.duplicated-list-name-error"),
          ErrorCollection.Reason.VALIDATION_FAILED);
    }

    errorCollection.addErrorCollection(validateOptions(listBean));
    return errorCollection;
  }

  /**
   * Updates the list row, then replaces its options only when updateOptions is true; otherwise the
   * returned bean is built with null options. A list that the manager cannot update is reported as
   * NOT_FOUND.
   */
  @Override
  public ServiceResultBean<ParamTestListBean> updateList(final ParamTestListBean listBean, final boolean updateOptions) {
    final ErrorCollection errorCollection = validateUpdate(listBean, updateOptions);

    if (errorCollection.hasAnyErrors()) {
      return ServiceResultBean.error(errorCollection);
    }

    final Optional<ParamTestListBean> optional = listManager.updateList(listBean);
    if ( !optional.isPresent() ) {
      return ServiceResultBean.error(i18nHelper.getText("raven-parameterized-tests.api.unable-find-list-id-error",
              listBean.getId()), ErrorCollection.Reason.NOT_FOUND);
    }

    List<ParamListOptionBean> list = null;
    if (updateOptions) {
      LOG.debug("Updating {} Options for List with ID {}", listBean.getOptions().size(), optional.get().getId());
      // Unlike createList, values are passed as submitted, without dropping blanks or duplicates.
      // The stored list's id and scope are used here, not those in the request.
      final List<String> options = listBean.getOptions().stream().map(ParamListOptionBean::getValue).collect(Collectors.toList());
      list = optManager.updateOptions(optional.get().getId(), optional.get().getScope(), options);
    }

    return ServiceResultBean.success(new ParamTestListBean(optional.get(), list));
  }

  /**
   * Permission is judged from the stored list's scope, while the duplicate-name checks use the
   * scope carried in the request bean.
   */
  private ErrorCollection validateUpdate(final ParamTestListBean listBean, final boolean updateOptions) {
    final ErrorCollection errorCollection = new SimpleErrorCollection();

    final Optional<ParamTestListDBBean> listDBBeanOptional = listManager.getListById(listBean.getId());

    if (!listDBBeanOptional.isPresent()) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.unable-find-list-id-error", listBean.getId()),
          ErrorCollection.Reason.NOT_FOUND);
      return errorCollection;

    }

    final ParamTestListDBBean listDBBean = listDBBeanOptional.get();

    // A stored PROJECT list must appear among the request project's lists, and for either scope
    // the caller needs edit permission with that project id. Both failures share one FORBIDDEN
    // message.
    if ((listDBBean.getCreationScope() == CreationScope.PROJECT
        && !isListOfProject(listBean.getId(), listBean.getProjectId()))
        || !hasEditPermission(listDBBean.getCreationScope(), listBean.getProjectId())) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("common.label.missing-permission"),
          ErrorCollection.Reason.FORBIDDEN);

      return errorCollection;
    }

    final ErrorCollection nameErrorCollection = validateListName(listBean.getName());

    if (nameErrorCollection.hasAnyErrors()) {
      errorCollection.addErrorCollection(nameErrorCollection);
      return errorCollection;
    }

    // isDuplicateName skips the list whose id matches the request, so keeping the current name is
    // not a duplicate.
    if (isDuplicateName(listBean.getName(), listBean)) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.duplicated-list-name-error"),
          ErrorCollection.Reason.VALIDATION_FAILED);
    }

    // Applies only to a global list. Each project linked to it is checked for another list with
    // the same name, and the names of the clashing projects are joined with ", " into one message,
    // e.g. "Alpha, Beta".
    final List<String> linkedDuplicatedProjects = getLinkedDuplicateProjects(listBean.getName(), listBean);
    if (!linkedDuplicatedProjects.isEmpty()) {
      errorCollection.addErrorMessage(
        i18nHelper.getText("raven-parameterized-tests.api.duplicated-list-name-in-linked-projects-error", StringUtils.join(linkedDuplicatedProjects, ", ")),
        ErrorCollection.Reason.VALIDATION_FAILED);
    }

    // When options are left untouched, the stored list must already hold at least one option, so
    // an update cannot leave a list empty.
    if (!updateOptions && optManager.countOptions(listDBBean.getID()) == 0) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.empty-list-options-error"),
          ErrorCollection.Reason.VALIDATION_FAILED);
    }

    if (updateOptions) {
      errorCollection.addErrorCollection(validateOptions(listBean));
    }

    return errorCollection;
  }

  /**
   * Listing a project's lists goes through checkViewPermission, which requires project admin
   * permission and a project that resolves.
   */
  @Override
  public ServiceResultBean<List<ParamTestListBean>> getListsByProject(final long projectId) {
    final ErrorCollection errorCollection = checkViewPermission(projectId, CreationScope.PROJECT);

    if (errorCollection.hasAnyErrors()) {
      return ServiceResultBean.error(errorCollection);
    }

    LOG.debug("Getting Lists for context {} - {}", projectId, CreationScope.PROJECT);
    final List<ParamTestListBean> list = listManager.getListsByProject(projectId);
    return ServiceResultBean.success(list);
  }

  /**
   * Dispatches on scope. GLOBAL ignores entityId; PROJECT requires it and returns 400 when it is
   * null. Any other scope also returns 400.
   */
  @Override
  public ServiceResultBean<List<ParamTestListBean>> getListsByScope(final CreationScope scope, @Nullable final Long entityId) {
    if (scope == CreationScope.GLOBAL) {
      return getGlobalLists();
    }

    if (scope == CreationScope.PROJECT) {
      if (entityId == null) {
        return ServiceResultBean.error("Entity Id not defined for project list.", Response.Status.BAD_REQUEST.getStatusCode());
      }

      return getListsByProject(entityId);
    }

    return ServiceResultBean.error("Scope " + scope.name() + " not supported", Response.Status.BAD_REQUEST.getStatusCode());
  }

  /**
   * Requires global permission; the -1 id is not read on the GLOBAL path.
   */
  @Override
  public ServiceResultBean<List<ParamTestListBean>> getGlobalLists() {
    if (!hasAdminPermission(CreationScope.GLOBAL, -1L)) {
      return ServiceResultBean.error(
          new SimpleErrorCollection(i18nHelper.getText("common.label.missing-permission"),
              ErrorCollection.Reason.FORBIDDEN));
    }

    final List<ParamTestListBean> list = listManager.getGlobalLists();
    return ServiceResultBean.success(list);
  }

  /**
   * Returns an empty collection when the caller has admin permission for the scope and entity,
   * otherwise a single FORBIDDEN message.
   */
  private ErrorCollection checkViewPermission(final long entityId, final CreationScope scope) {
    final ErrorCollection errorCollection = new SimpleErrorCollection();

    if (!hasAdminPermission(scope, entityId)) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("common.label.missing-permission"),
          ErrorCollection.Reason.FORBIDDEN);

      return errorCollection;
    }

    return errorCollection;
  }

  /**
   * Deletes only after getValidatedList has confirmed the list, its scope, its project ownership
   * and the caller's edit permission. Success is signalled by an empty error collection.
   */
  @Override
  public ErrorCollection deleteList(final int id, final CreationScope scope, final Long entityId) {
    final ServiceResultBean<ParamTestListDBBean> listBeanOptional = getValidatedList(id, scope, entityId);
    if (listBeanOptional.hasErrors()) {
      return listBeanOptional.getErrorCollection();
    }

    LOG.debug("Deleting List with ID {}", id);
    listManager.deleteList(listBeanOptional.getResult());
    return new SimpleErrorCollection();
  }

  /**
   * The validator helper checks access to the list in its scope. The result pairs the list's
   * parameters for that scope and entity with all of the list's options.
   */
  @Override
  public ServiceResultBean<ParamListInfoBean> getListInfo(
      final Integer listId,
      final CreationScope creationScope,
      final Long entityId) {

    final ErrorCollection errorCollection = this.validatorHelper.validateListInfoAccess(creationScope, entityId, listId);

    if (errorCollection.hasAnyErrors()) {
      return ServiceResultBean.error(errorCollection);
    }

    final List<ParamDBBean> parameters = this.listManager.getListParameters(listId, entityId, creationScope);
    final List options = this.listManager.getListOptions(listId);

    return ServiceResultBean.success(new ParamListInfoBean(parameters, options));
  }

  /**
   * Collects parameters linked to several lists at once after a scope-level access check. Null ids
   * are dropped first, and the result always carries an empty options list.
   */
  @Override
  public ServiceResultBean<ParamListInfoBean> getListInfoByIds(
      final List<Long> listIds,
      final Long entityId,
      final CreationScope creationScope
  ) {
    final ErrorCollection errorCollection = this.validatorHelper.validateScopeAccess(creationScope, entityId);

    if (errorCollection.hasAnyErrors()) {
      return ServiceResultBean.error(errorCollection);
    }

    final List<Long> validIds = listIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
    final List<ParamDBBean> parameters = this.listManager.getParametersByListIds(validIds, entityId, creationScope);

    return ServiceResultBean.success(new ParamListInfoBean(parameters, Collections.emptyList()));
  }

  /**
   * The list's existence is checked before the scope, and the scope is checked for null before
   * hasEditPermission switches on it. A scope mismatch, or a project that does not contain the
   * list, gets the same not-found message as a missing list rather than a permission error.
   * Example: deleting global list 7 with scope PROJECT fails here even for an administrator.
   */
  private ServiceResultBean<ParamTestListDBBean> getValidatedList(final int id, final CreationScope scope, final Long entityId) {
    final ErrorCollection errorCollection = new SimpleErrorCollection();
    final Optional<ParamTestListDBBean> listBeanOptional = listManager.getListById(id);

    if (!listBeanOptional.isPresent()) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.unable-find-list-id-error"),
          ErrorCollection.Reason.VALIDATION_FAILED);

      return ServiceResultBean.error(errorCollection);
    }

    if (scope == null) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.empty-list-scope-error"),
          ErrorCollection.Reason.VALIDATION_FAILED);

      return ServiceResultBean.error(errorCollection);
    }

    if (entityId == null && scope != CreationScope.GLOBAL) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.empty-entity-error"),
          ErrorCollection.Reason.VALIDATION_FAILED);

      return ServiceResultBean.error(errorCollection);
    }

    final ParamTestListDBBean listDBBean = listBeanOptional.get();
    if (listDBBean.getCreationScope() != scope
        || (scope == CreationScope.PROJECT && !isListOfProject(id, entityId))) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.unable-find-list-id-error"),
          ErrorCollection.Reason.VALIDATION_FAILED);

      return ServiceResultBean.error(errorCollection);
    }

    if (!hasEditPermission(scope, entityId)) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("common.label.missing-permission"),
          ErrorCollection.Reason.FORBIDDEN);

      return ServiceResultBean.error(errorCollection);
    }

    if (errorCollection.hasAnyErrors()) {
      return ServiceResultBean.error(errorCollection);
    }

    return ServiceResultBean.success(listBeanOptional.get());
  }

  /**
   * Linear scan of every list the manager returns for the project; true when any of them has the
   * given id.
   */
  private boolean isListOfProject(final int id, final Long projectId) {
    return listManager.getListsByProject(projectId)
        .stream()
        .anyMatch(list -> list.getId() == id);
  }

  private boolean hasDuplicateName(final ParamTestListBean listBean) {
    return isDuplicateName(listBean.getName(), listBean);
  }

  /**
   * Returns false for any scope other than GLOBAL or PROJECT, including null.
   */
  private boolean isDuplicateName(final String listName, final ParamTestListBean listBean) {
    if (listBean.getScope() == CreationScope.GLOBAL) {
      return hasGlobalDuplicateName(listName, listBean);
    } else if (listBean.getScope() == CreationScope.PROJECT) {
      return hasProjectDuplicateName(listName, listBean);
    }

    return false;
  }

  private List<String> getLinkedDuplicateProjects(final String listName, final ParamTestListBean listBean) {
    if (listBean.getScope() == CreationScope.GLOBAL) {
      final List<Long> projects = this.linkRepository.getProjectLinksByListId(listBean.getId())
        .stream()
        .map(ListProjectLinkDBBean::getProjectId)
        .collect(Collectors.toList());
      // Each linked project id is resolved to a Project, and that project's lists are scanned,
      // skipping this list's own id.
      return projects.stream()
        .map(this.projectManager::getProjectObj)
        .filter(project -> hasDuplicateInCollection(this.listManager.getListsByProject(project.getId()), listBean.getId(), listName))
        .map(Project::getName)
        .collect(Collectors.toList());
    }

    return Collections.emptyList();
  }

  private boolean hasProjectDuplicateName(final String listName, final ParamTestListBean listBean) {
    final long projectId = listBean.getProjectId();
    final List<ParamTestListBean> listsByProject = listManager.getListsByProject(projectId);

    return hasDuplicateInCollection(listsByProject, listBean.getId(), listName);
  }

  private boolean hasGlobalDuplicateName(final String listName, final ParamTestListBean listBean) {
    final List<ParamTestListBean> globalLists = listManager.getGlobalLists();

    return hasDuplicateInCollection(globalLists, listBean.getId(), listName);
  }

  /**
   * The candidate name is trimmed, but stored names are compared as they are, case-insensitively.
   * "Browsers " matches a stored "browsers", while "Browsers" does not match a stored "browsers ".
   */
  private boolean hasDuplicateInCollection(final Collection<ParamTestListBean> listBeans, final int id, final String listName) {
    final String trimmedOptionValue = StringUtils.trim(listName);
    return listBeans
        .stream()
        .filter(list -> list.getId() != id)
        .map(ParamTestListBean::getName)
        .anyMatch(listName1 -> StringUtils.equalsIgnoreCase(trimmedOptionValue, listName1));
  }

  /**
   * Edit permission means global permission for GLOBAL and project edit permission for PROJECT;
   * unrecognised scopes are logged and denied.
   */
  private boolean hasEditPermission(final CreationScope scope, final Long entityId) {
    switch (scope) {
      case GLOBAL:
        return permissionService.hasGlobalPermission();
      case PROJECT:
        final Project projectObject = projectManager.getProjectObj(entityId);
        return permissionService.hasProjectEditPermission(projectObject);
      default:
        LOG.error("Scope '{}' is not recognized", scope);
        return false;
    }
  }

  /**
   * Like hasEditPermission, but asks for project admin permission, and a project id that resolves
   * to no project is denied.
   */
  private boolean hasAdminPermission(final CreationScope scope, final Long entityId) {
    switch (scope) {
      case GLOBAL:
        return permissionService.hasGlobalPermission();
      case PROJECT:
        final Project projectObject = projectManager.getProjectObj(entityId);
        return projectObject != null && permissionService.hasProjectAdminPermission(projectObject);
      default:
        LOG.error("Scope '{}' is not recognized", scope);
        return false;
    }
  }

  /**
   * An empty or null option list yields one error. Otherwise the blank, too-long and too-many
   * checks are independent, so up to three messages can be added together.
   */
  private ErrorCollection validateOptions(final ParamTestListBean listBean) {
    final ErrorCollection errorCollection = new SimpleErrorCollection();

    if (CollectionUtils.isEmpty(listBean.getOptions())) {
      errorCollection.addErrorMessage(
          i18nHelper.getText("raven-parameterized-tests.api.empty-list-options-error"),
          ErrorCollection.Reason.VALIDATION_FAILED);
    } else {
      if (listBean.getOptions().stream().map(ParamListOptionBean::getValue).anyMatch(StringUtils::isBlank)) {
        errorCollection.addErrorMessage(
            i18nHelper.getText("raven-parameterized-tests.api.blank-option-error"),
            ErrorCollection.Reason.VALIDATION_FAILED);
      }

      // The per-value limit is read from configuration on each call.
      final int charLimit = configurationService.getParamValueCharLimit();
      if (listBean.getOptions().stream()
        .map(ParamListOptionBean::getValue)
        .anyMatch(opt -> isOptionTooLong(opt, charLimit))) {

        errorCollection.addErrorMessage(
          i18nHelper.getText(
            "raven-parameterized-tests.api.list-option-value-too-long-error",
            charLimit
          ),
          ErrorCollection.Reason.VALIDATION_FAILED
        );
      }

      // Counts every submitted option, including duplicates and blanks: 101 entries produce a
      // message carrying "100" and "101".
      if (listBean.getOptions().size() > MAX_OPTIONS) {
        errorCollection.addErrorMessage(
            i18nHelper.getText(
                "raven-parameterized-tests.api.too-many-list-options-error",
                Integer.toString(MAX_OPTIONS),
                Integer.toString(listBean.getOptions().size())),
            ErrorCollection.Reason.VALIDATION_FAILED);
      }
    }

    return errorCollection;
  }

  /**
   * Values are trimmed before measuring, so surrounding whitespace never makes a value too long.
   */
  private boolean isOptionTooLong(final String optionValue, final int charLimit) {
    return TextUtils.isAboveCharLimitOrColumnSizeUtf8(StringUtils.trim(optionValue), charLimit);
  }

  /**
   * Returns at most one error. The checks run in the order blank, too long, then rejected by the
   * name pattern, and stop at the first that applies.
   */
  @Override
  public ErrorCollection validateListName(final String listName) {
    final ErrorCollection errorCollection = new SimpleErrorCollection();

    if (StringUtils.isBlank(listName)) {
      errorCollection.addErrorMessage(
              i18nHelper.getText("raven-parameterized-tests.api.empty-list-name-error"),
              ErrorCollection.Reason.VALIDATION_FAILED);

      return errorCollection;
    }

    if (isOptionTooLong(listName, MAX_LIST_NAME_LENGTH)) {
      errorCollection.addErrorMessage(
              i18nHelper.getText(
                      "raven-parameterized-tests.api.list-name-too-long-error",
                      listName,
                      Integer.toString(MAX_LIST_NAME_LENGTH)),
              ErrorCollection.Reason.VALIDATION_FAILED);

      return errorCollection;
    }

    // An error is added when this check returns true, so true here means the name is not
    // acceptable.
    if (RavenRegexUtil.validateDatasetParameterName(listName)) {
      errorCollection.addErrorMessage(
              i18nHelper.getText(
                      "raven-parameterized-tests.api.list-name-invalid",
                      listName),
              ErrorCollection.Reason.VALIDATION_FAILED);

      return errorCollection;
    }

    return errorCollection;
  }

  /**
   * Checks only the configured length limit, measured on the trimmed value.
   */
  @Override
  public ErrorCollection validateOptionValue(final String optionValue) {
    final ErrorCollection errorCollection = new SimpleErrorCollection();

    final int charLimit = configurationService.getParamValueCharLimit();
    if (isOptionTooLong(optionValue, charLimit)) {
      errorCollection.addErrorMessage(
              i18nHelper.getText(
                      "raven-parameterized-tests.api.param-value-too-long-error",
                      optionValue,
                      Integer.toString(charLimit)),
              ErrorCollection.Reason.VALIDATION_FAILED);

      return errorCollection;
    }

    return errorCollection;
  }
}
