/*
 * Manages document generation templates in Jira, where each template is a repository record plus a
 * stored file named from the record id and the uploaded file's extension. The create, update and
 * store paths check project permission, run a validator and set the XLS break type default, then
 * write the record and the file inside one Jira transaction and close the upload stream at the
 * end. Deletion holds a per-template cluster lock while it removes the template's export
 * processes, their output documents, the record and the template file. Read paths turn templates
 * into beans carrying scopes, author and entities. The export dialog list filters templates by
 * issue types and groups them under project headers.
 */
package com.soldara.raven.service.impl.document.generator;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.TransactionSupport;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.StorageException;
import com.soldara.raven.exception.document.generator.FileDeletionException;
import com.soldara.raven.exception.document.generator.ProjectTemplateException;
import com.soldara.raven.exception.document.generator.TemplateCreationException;
import com.soldara.raven.exception.document.generator.TemplateInUseException;
import com.soldara.raven.exception.document.generator.TemplateNotFoundException;
import com.soldara.raven.exception.document.generator.TemplateStoreException;
import com.soldara.raven.exception.document.generator.TemplateUpdateException;
import com.soldara.raven.exception.document.generator.TemplateValidationException;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.document.generator.Template;
import com.soldara.raven.model.document.generator.TemplateEntity;
import com.soldara.raven.model.document.generator.TemplateScope;
import com.soldara.raven.model.document.generator.issuetype.IssueTypeMapping;
import com.soldara.raven.repository.document.generator.ExportProcessRepository;
import com.soldara.raven.repository.document.generator.TemplateRepository;
import com.soldara.raven.rest.internal.document.generator.beans.AuthorBean;
import com.soldara.raven.rest.internal.document.generator.beans.BaseFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateCreateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateDetailBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateDialogBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateMigrationBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateScopeBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreUpdateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateUpdateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.config.TemplateEntityBean;
import com.soldara.raven.rest.internal.document.generator.support.TemplateBeanFactory;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.document.generator.DocumentStorageService;
import com.soldara.raven.service.document.generator.ProjectDeletionService;
import com.soldara.raven.service.settings.project.ProjectSettingsService;
import com.soldara.raven.service.document.generator.TemplateEntityService;
import com.soldara.raven.service.document.generator.TemplateExtensionRegistry;
import com.soldara.raven.service.document.generator.TemplateFormSupport;
import com.soldara.raven.service.document.generator.TemplateScopeService;
import com.soldara.raven.service.document.generator.TemplateStorageService;
import com.soldara.raven.service.document.generator.UnarchivedLinks;
import com.soldara.raven.service.document.generator.validation.TemplateCreateValidator;
import com.soldara.raven.service.document.generator.validation.TemplateStoreUpdateValidator;
import com.soldara.raven.service.document.generator.validation.TemplateStoreValidator;
import com.soldara.raven.service.document.generator.validation.TemplateUpdateValidator;
import com.soldara.raven.service.document.generator.validation.ValidationResult;
import com.soldara.raven.service.document.generator.validation.ValidatorBuilder;
import com.soldara.raven.util.document.generator.BreakType;
import com.soldara.raven.util.document.generator.FormatBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link ProjectDeletionService} interface.
 */
@RavenComponent
public class TemplateServiceImpl implements ProjectDeletionService {

    private static final Logger logger = LoggerFactory.getLogger(TemplateServiceImpl.class);
    /**
     * Prefix shared by every stored template file name, so the name depends only on the id and the
     * extension.
     */
    private static final String templatePrefix = "template-";
    /**
     * Case-insensitive name order used by every sorted listing here, so "alpha" sorts before
     * "Beta".
     */
    private static final Comparator<Template> nameComparator = (t1, t2) -> t1.getName().compareToIgnoreCase(t2.getName());
    private final TemplateRepository templateRepository;
    private final TemplateScopeService scopeService;
    /**
     * Holds the template files, while documentStorage holds the generated output documents removed
     * when a template is deleted.
     */
    private final TemplateStorageService fileStorage;
    private final TemplateFormSupport formSupport;
    private final TemplateExtensionRegistry extensionRegistry;
    private final UnarchivedLinks templateHelper;
    private final ClusterLockService clusterLockService;
    private final JiraAuthenticationContext authenticationContext;
    private final I18nResolver i18nResolver;
    private final ProjectManager projectManager;
    private final PermissionService permissionService;
    private final ExportProcessRepository exportProcessRepository;
    private final DocumentStorageService documentStorage;
    private final LicenseService licenseService;
    private final UserManager userManager;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final TemplateEntityService entityService;
    /**
     * Filters issue ids by whether document generation is enabled for them, and is handed on to
     * every validator.
     */
    private final ProjectSettingsService projectFilter;

    /**
     * Only stores the collaborators and calls none of them, so construction has no side effects.
     */
    public TemplateServiceImpl(final TemplateRepository templateRepository, final TemplateScopeService scopeService,
                               final TemplateStorageService fileStorage, final ClusterLockService clusterLockService,
                               final JiraAuthenticationContext authenticationContext, final I18nResolver i18nResolver,
                               final TemplateFormSupport formSupport, final TemplateExtensionRegistry extensionRegistry,
                               final UnarchivedLinks templateHelper,
                               final ProjectManager projectManager, final ExportProcessRepository exportProcessRepository,
                               final DocumentStorageService documentStorage, final PermissionService permissionService,
                               final LicenseService licenseService, final UserManager userManager,
                               final IssueTypeMappingManager issueTypeMappingManager, final TemplateEntityService entityService,
                               final ProjectSettingsService projectFilter) {
        this.templateRepository = templateRepository;
        this.scopeService = scopeService;
        this.fileStorage = fileStorage;
        this.clusterLockService = clusterLockService;
        this.authenticationContext = authenticationContext;
        this.i18nResolver = i18nResolver;
        this.formSupport = formSupport;
        this.extensionRegistry = extensionRegistry;
        this.templateHelper = templateHelper;
        this.projectManager = projectManager;
        this.exportProcessRepository = exportProcessRepository;
        this.documentStorage = documentStorage;
        this.permissionService = permissionService;
        this.licenseService = licenseService;
        this.userManager = userManager;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.entityService = entityService;
        this.projectFilter = projectFilter;
    }


    /**
     * For example, id 12 with extension "docx" gives "template-12.docx"; the extension is used as
     * given, without its dot.
     */
    public static String templateFileName(int id, String extension) {
        return templatePrefix + id + '.' + extension;
    }

    @Override
    public List<TemplateBean> getTemplates() {
        // Delegates with project id 0, the same id that getTemplatesForExport always adds to its
        // lookup array.
        return getTemplates(0L);
    }

    @Override
    public List<TemplateBean> getTemplates(long projectId) {
        // The permission check runs before the repository is queried, so no template data is read
        // first.
        permissionService.forProject(projectId).check();
        return templateRepository.findByProject(projectId)
                .stream()
                .sorted(nameComparator)
                .map(this::toBean)
                .collect(Collectors.toList());
    }

    private Template getTemplate(int id) throws TemplateNotFoundException {
        // A missing id becomes TemplateNotFoundException. Callers look the template up before
        // checking permission because the project id to check comes from the stored template.
        return templateRepository.findById(id).orElseThrow(TemplateNotFoundException::new);
    }

    @Override
    public TemplateBean getTemplateBean(int id) throws TemplateNotFoundException {
        Template template = getTemplate(id);
        permissionService.forProject(template.getProjectID()).check();
        return toBean(template);
    }

    @Override
    public TemplateDetailBean getTemplateDetail(int id) throws TemplateNotFoundException {
        Template template = getTemplate(id);
        permissionService.forProject(template.getProjectID()).check();
        return toDetailBean(template);
    }

    @Override
    public TemplateDetailBean getTemplateDetailUnchecked(int id) throws TemplateNotFoundException {
        // Same result as getTemplateDetail but with no project permission check.
        return toDetailBean(getTemplate(id));
    }

    @Override
    public TemplateDetailBean createTemplate(TemplateCreateFormBean formBeanCreate) throws TemplateValidationException, TemplateCreationException {
        // Permission and validation both come before the transaction opens, so a rejected form
        // writes nothing.
        permissionService.forProject(formBeanCreate.getProjectID()).check();
        final ValidationResult validator = ValidatorBuilder.of(TemplateCreateValidator.create(i18nResolver, licenseService,
                templateRepository,
                scopeService,
                formSupport, extensionRegistry,
                templateHelper,
                projectManager,
                entityService,
                projectFilter,
                permissionService)).validate(formBeanCreate);
        if (!validator.isValid()) {
            // The message joins the errors with commas, for example "A,B", and the full list is
            // passed along as well.
            throw new TemplateValidationException(String.join(",", validator.getErrors()), validator.getErrors());
        }
        // Here the XLS break type default is applied only after validation, so the validator sees
        // the form as submitted.
        applyDefaultBreakType(formBeanCreate);
        final Transaction transaction = ComponentAccessor.getComponent(TransactionSupport.class).begin();
        try {
            // The record is created first because its generated id is needed to name the file.
            final Template template = templateRepository.create(formBeanCreate,
                    authenticationContext.getLoggedInUser().getKey());
            final String fileName = templateFileName(template.getID(),
                    FilenameUtils.getExtension(formBeanCreate.getFilename()));
            // The whole stream is read into memory. The file is saved before commit, so a storage
            // failure rolls back the new record.
            fileStorage.saveFile(fileName, IOUtils.toByteArray(formBeanCreate.getInputStream()));
            transaction.commit();
            return toDetailBean(template);
        } catch (Exception e) {
            // Any failure, including a storage or stream read error, rolls back and is rethrown
            // wrapped as a creation failure.
            transaction.rollback();
            throw new TemplateCreationException("Unable to create a new template.", e);
        } finally {
            // The upload stream is closed on success and on failure; an error while closing is
            // only logged.
            if (Objects.nonNull(formBeanCreate.getInputStream())) {
                try {
                    formBeanCreate.getInputStream().close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void deleteTemplate(int id) throws TemplateNotFoundException, ProjectTemplateException {
        final Template template = getTemplate(id);
        permissionService.forProject(template.getProjectID()).check();
        // Passing true makes running exports block the deletion instead of being removed with the
        // template.
        deleteTemplate(template, true);
    }

    @Override
    public void updateTemplate(TemplateUpdateFormBean formBean) throws TemplateValidationException, TemplateUpdateException, TemplateNotFoundException {
        // Unlike createTemplate, the break type default is applied before validation, so the
        // validator sees Never for XLS-based files.
        applyDefaultBreakType(formBean);
        final ValidationResult validator = ValidatorBuilder.of(TemplateUpdateValidator.create(i18nResolver, licenseService,
                templateRepository, scopeService, formSupport, extensionRegistry, templateHelper, projectManager,
                entityService, projectFilter, permissionService)).validate(formBean);
        if (!validator.isValid()) {
            throw new TemplateValidationException(validator.getErrors());
        }
        // The stored template is loaded after validation, and permission is checked against its
        // stored project rather than a project id taken from the form.
        final Template template = getTemplate(formBean.getID());
        permissionService.forProject(template.getProjectID()).check();
        final Transaction transaction = ComponentAccessor.getComponent(TransactionSupport.class).begin();
        try {
            templateRepository.update(template, formBean, authenticationContext.getLoggedInUser().getKey());
            // The file is rewritten only when a new upload is present, so an update of the
            // metadata alone keeps the existing file.
            if (formBean.getInputStream() != null) {
                final String fileName = templateFileName(formBean.getID(), FilenameUtils.getExtension(formBean.getFilename()));
                fileStorage.saveFile(fileName, IOUtils.toByteArray(formBean.getInputStream()));
            }
            transaction.commit();
        } catch (Exception e) {
            transaction.rollback();
            throw new TemplateUpdateException("Unable to update the template with ID: " + template.getID(), e);
        } finally {
            if (Objects.nonNull(formBean.getInputStream())) {
                try {
                    formBean.getInputStream().close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public File getTemplateFile(int id, String extension) throws TemplateNotFoundException, FileNotFoundException {
        final Template template = getTemplate(id);
        permissionService.forProject(template.getProjectID()).check();
        // The caller's extension picks the file, so id 7 with "xlsx" reads "template-7.xlsx";
        // permission is checked before the file is touched.
        return fileStorage.getFile(templateFileName(id, extension));
    }

    @Override
    public TemplateDetailBean installFromStore(TemplateStoreFormBean templateStoreFormBean) throws TemplateValidationException, TemplateStoreException {
        permissionService.forProject(templateStoreFormBean.getProjectID()).check();
        // The break type default is set before the store validator runs, as in updateTemplate.
        applyDefaultBreakType(templateStoreFormBean);
        final ValidationResult validator = ValidatorBuilder.of(TemplateStoreValidator.create(i18nResolver, licenseService,
                templateRepository, scopeService, formSupport, extensionRegistry, templateHelper, projectManager,
                entityService, projectFilter, permissionService)).validate(templateStoreFormBean);

        if (!validator.isValid()) {
            throw new TemplateValidationException(validator.getErrors());
        }
        final Transaction transaction = ComponentAccessor.getComponent(TransactionSupport.class).begin();
        try {
            // The store record is created first so its id can name the file written next.
            final Template template = templateRepository.createFromStore(templateStoreFormBean, authenticationContext.getLoggedInUser().getKey());
            final String fileName = templateFileName(template.getID(), FilenameUtils.getExtension(templateStoreFormBean.getFilename()));
            fileStorage.saveFile(fileName, IOUtils.toByteArray(templateStoreFormBean.getInputStream()));
            transaction.commit();
            return toDetailBean(template);
        } catch (Exception e) {
            // Rollback undoes the new record if saving the file or reading the stream fails.
            transaction.rollback();
            throw new TemplateStoreException("Xray was unable to create template " + templateStoreFormBean.getTemplateStoreID() + " from the Store", e);
        } finally {
            if (Objects.nonNull(templateStoreFormBean.getInputStream())) {
                try {
                    templateStoreFormBean.getInputStream().close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void validateTemplateName(String name, Long projectID) throws TemplateValidationException {
        // Any existing template with this name in the project gives a validation error with a
        // single message; no project permission is checked here.
        int numberOfTemplates = templateRepository.countByName(name, projectID);
        if (numberOfTemplates > 0) {
            List<String> messages = new ArrayList<>();
            messages.add("Name already used");
            throw new TemplateValidationException(messages);
        }
    }

    @Override
    public TemplateDetailBean updateFromStore(TemplateStoreUpdateFormBean templateStoreUpdateBean, long id) throws TemplateValidationException, TemplateStoreException {
        // Permission is checked against the project id carried by the form, not against a stored
        // template.
        permissionService.forProject(templateStoreUpdateBean.getProjectID()).check();
        applyDefaultBreakType(templateStoreUpdateBean);
        final ValidationResult validator = ValidatorBuilder.of(TemplateStoreUpdateValidator.create(i18nResolver, licenseService,
                templateRepository, scopeService, formSupport, extensionRegistry, templateHelper, projectManager,
                entityService, projectFilter, permissionService))
                .validate(templateStoreUpdateBean);

        if (!validator.isValid()) {
            throw new TemplateValidationException(validator.getErrors());
        }
        final Transaction transaction = ComponentAccessor.getComponent(TransactionSupport.class).begin();
        try {
            // The existing id goes to the repository together with the form; the file name then
            // comes from the returned template's id.
            final Template template = templateRepository.createFromStore(templateStoreUpdateBean, id, authenticationContext.getLoggedInUser().getKey());
            final String fileName = templateFileName(template.getID(),
                    FilenameUtils.getExtension(templateStoreUpdateBean.getFilename()));
            fileStorage.saveFile(fileName, IOUtils.toByteArray(templateStoreUpdateBean.getInputStream()));
            transaction.commit();
            return toDetailBean(template);
        } catch (Exception e) {
            transaction.rollback();
            throw new TemplateStoreException("Xray was unable to create template " + templateStoreUpdateBean.getTemplateStoreID() + " from the Store", e);
        } finally {
            if (Objects.nonNull(templateStoreUpdateBean.getInputStream())) {
                try {
                    templateStoreUpdateBean.getInputStream().close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

    }

    @Override
    public void deleteProjectTemplates(long projectId) throws ProjectTemplateException {
        // Permission is checked for project 0, not for the project being removed. Passing false
        // lets templates with running exports be deleted too. Each deletion commits its own
        // transaction, so a failure stops the loop but leaves earlier deletions in place.
        permissionService.forProject(0L).check();
        for (Template t : templateRepository.findByProject(projectId)) {
            deleteTemplate(t, false);
        }
    }

    @Override
    public Map<String, List<TemplateDialogBean>> getTemplatesForExport(long projectId, Set<Long> issuesIds,
                                                                       Set<String> issueTypesIds) {
        // Requested ids pass through the same group expansion as the template entities, so the two
        // lists can be compared directly.
        List<String> issuesTypes = resolveIssueTypeIds(issueTypesIds);
        List<Template> templates;
        // Only issue ids that pass the doc-gen filter count. Exactly one such id is added to the
        // lookup; zero or several leave only 0.
        final Set<Long> docGenIssueIds = issuesIds.stream().filter(projectFilter::isDocGenEnabled).collect(Collectors.toSet());
        if (docGenIssueIds.size() == 1) {
            // The array holds the chosen issue id together with 0, so global templates stay
            // available next to the project ones. The id taken is the one that passed the filter.
            templates = templateRepository.findAvailable(
                    projectId, new long[]{docGenIssueIds.iterator().next(), 0});
        } else {
            templates = templateRepository.findAvailable(projectId, new long[]{0});
        }
        // Templates are filtered by issue type, sorted by name, turned into dialog beans, then
        // grouped, and the grouping keeps the sorted order inside each group.
        return groupByProject(filterTemplates(templates, issuesTypes)
                .stream()
                .sorted(nameComparator)
                .map(Template -> TemplateBeanFactory.toTemplateDialogBean(Template, i18nResolver))
                .collect(Collectors.toList()));
    }

    private List<Template> filterTemplates(List<Template> templates, List<String> issuesTypes) {
        return templates.stream()
                .filter(t -> matchesEntities(t, issuesTypes))
                .collect(Collectors.toList());
    }

    private boolean matchesEntities(Template template, List<String> issuesTypes) {
        // The template's own entity ids are expanded the same way as the requested ones.
        List<String> entities = resolveIssueTypeIds(Arrays.asList(template.getEntities()).stream()
                .map(TemplateEntity::getEntityId).collect(Collectors.toSet()));
        // True only when every requested id is among the template's entities. For example,
        // requested ["10001","10002"] against entities ["10001"] counts 1 of 2 and fails. An empty
        // request always matches.
        return issuesTypes.stream().filter(entities::contains).count() == issuesTypes.size();
    }

    /**
     * Keeps ids that are not issue type groups and expands the coverable and defect groups
     * into their configured issue type ids.
     */
    private List<String> resolveIssueTypeIds(Set<String> issueTypesIds) {
        List<String> entities = new ArrayList<>();
        // Ids that are not a mapping group are kept exactly as given.
        entities.addAll(issueTypesIds.stream().filter(e -> !IssueTypeMapping.getByID(e).isPresent())
                .collect(Collectors.toList()));
        // Only the COVERABLE and DEFECTS groups add issue type ids; any other mapping adds
        // nothing. The result may hold duplicates, which the count in matchesEntities tolerates
        // because it counts per entry.
        issueTypesIds.stream().map(IssueTypeMapping::getByID).filter(Optional::isPresent).map(Optional::get)
                .forEach(mapping -> {
                    if (mapping == IssueTypeMapping.COVERABLE) {
                        entities.addAll(issueTypeMappingManager.getCoverableIssueTypes().stream().map(IssueConstant::getId)
                                .collect(Collectors.toList()));
                    }
                    if (mapping == IssueTypeMapping.DEFECTS) {
                        entities.addAll(issueTypeMappingManager.getDefectIssueTypes().stream().map(IssueConstant::getId)
                                .collect(Collectors.toList()));
                    }
                });
        return entities;
    }

    @Override
    public List<TemplateStoreBean> markInstalledTemplates(List<TemplateStoreBean> beanList, long projectId) {
        // The given beans are changed in place and the same list is returned. A bean is marked
        // when its id equals a project template's store id; if several templates share a store id,
        // the last one visited sets templateInstalledID.
        templateRepository.findByProject(projectId).forEach(Template -> beanList.stream()
                .filter(b -> b.getId().equals(Template.getTemplateStoreId()))
                .forEach(b -> {
                    b.setInstalled(true);
                    b.setTemplateInstalledID(Template.getID());
                }));
        return beanList;
    }

    @Override
    public List<TemplateMigrationBean> getMigrationTemplates() {
        return getMigrationTemplates(0L);
    }

    @Override
    public List<TemplateMigrationBean> getMigrationTemplates(final long projectID) {
        // Unlike getTemplates, no permission check runs, and entity ids are reduced to those the
        // entity service reports as available for the template's project.
        return templateRepository.findByProject(projectID)
                .stream()
                .sorted(nameComparator)
                .map(this::toMigrationBean)
                .collect(Collectors.toList());
    }


    private void deleteTemplate(Template template, boolean throwOnFaill) throws ProjectTemplateException {
        // The lock name includes the template id, for example the class name followed by
        // "42.atomicityLock", so only deletions of the same template exclude each other.
        final ClusterLock atomicityLock = clusterLockService.getLockForName(
                TemplateServiceImpl.class.getName() + template.getID() + ".atomicityLock");
        // The lock is taken before the transaction opens and released in finally, on success and
        // on failure alike.
        atomicityLock.lock();
        final Transaction transaction = ComponentAccessor.getComponent(TransactionSupport.class).begin();
        try {
            // Counts this template's export processes whose status is in the running set.
            final int runningProcessesCount =
                    exportProcessRepository.countByTemplateAndStatus(template.getID(), ExportProgressStatus.running().toArray(new ExportProgressStatus[0]));
            // The rollback happens before the throw, which is why the TemplateInUseException
            // handler below rethrows without rolling back again.
            if (throwOnFaill && runningProcessesCount > 0) {
                transaction.rollback();
                throw new TemplateInUseException("This template can not be deleted "
                        + " because " + "it has " + runningProcessesCount + " export(s) processes on going.");
            }
            // Processes are read before deleteByTemplate removes them, because their ids and
            // output formats are needed to name the output files afterwards.
            List<com.soldara.raven.model.document.generator.Process> processes = exportProcessRepository.findByTemplate(template.getID());
            exportProcessRepository.deleteByTemplate(template.getID());
            processes.forEach(p -> {
                try {
                    // A missing or undeletable output document is only logged, so the remaining
                    // processes and the template itself are still deleted.
                    documentStorage.deleteFile(DocumentServiceImpl.documentFileName(p.getProcessID(), p.getOutputFormat()));
                } catch (FileNotFoundException e) {
                    logger.error(e.getMessage(), e);
                } catch (FileDeletionException e) {
                    logger.error(e.getMessage(), e);
                }
            });
            // The record is deleted before the file; a missing template file is logged and the
            // transaction still commits.
            templateRepository.delete(template);
            try {
                final String fileName = templateFileName(template.getID(), FilenameUtils.getExtension(template.getFilename()));
                fileStorage.deleteFile(fileName);
            } catch (FileNotFoundException e) {
                logger.error("Template file: {} not found.", template.getFilename(), e);
            }
            transaction.commit();
        } catch (TemplateInUseException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure rolls back the database work and is wrapped; files already deleted
            // on disk stay deleted.
            transaction.rollback();
            throw new ProjectTemplateException("Unable to delete template with id: " + template.getID(), e);
        } finally {
            atomicityLock.unlock();
        }
    }

    private void applyDefaultBreakType(final BaseFormBean formBean) {
        // Only an extension registered with an XLS format base sets the Never break type; an
        // unknown or other extension leaves the form unchanged.
        extensionRegistry.findByExtension(FilenameUtils.getExtension(formBean.getFilename()))
                .filter(extension -> extension.getFormatBase() == FormatBase.XLS)
                .ifPresent(__ -> formBean.setDefaultBreakType(BreakType.Never.getName()));
    }

    private TemplateBean toBean(final Template template) {
        final AuthorBean author = getAuthor(template.getLastEditor());
        return TemplateBeanFactory.toTemplateBean(template, getScopeBeans(template), author, getEntityBeans(template));
    }

    private TemplateMigrationBean toMigrationBean(final Template template) {
        return TemplateBeanFactory.toTemplateMigrationBean(template, getScopeBeans(template), template.getLastEditor(),
                getAvailableEntityIds(template));
    }

    private List<TemplateEntityBean> getEntityBeans(final Template template) {
        // The entity catalogue is filtered by the template's ids, so the catalogue order is kept
        // and ids missing from it are dropped.
        List<String> entityIds = Arrays.asList(template.getEntities()).stream()
                .map(TemplateEntity::getEntityId).collect(Collectors.toList());
        return entityService.getEntities().stream()
                .filter(entity -> entityIds.contains(entity.getId()))
                .collect(Collectors.toList());
    }

    private List<String> getAvailableEntityIds(final Template template) {
        List<String> entityIds = Arrays.asList(template.getEntities()).stream()
                .map(TemplateEntity::getEntityId).collect(Collectors.toList());
        return entityService.getAvailableEntityIds(template.getProjectID(), entityIds);
    }

    private AuthorBean getAuthor(final String userKey) {
        // An unknown user key gives an author with empty display name and username instead of
        // failing.
        return Optional.ofNullable(userManager.getUserByKey(userKey))
                .map(user -> new AuthorBean(user.getDisplayName(), user.getUsername()))
                .orElse(new AuthorBean("", ""));
    }

    private TemplateDetailBean toDetailBean(final Template template) {
        return TemplateBeanFactory.toTemplateDetailBean(template, getScopeBeans(template),
                getAuthor(template.getLastEditor()), i18nResolver, getEntityBeans(template));
    }

    private List<TemplateScopeBean> getScopeBeans(Template template) {
        // The stored scope ids are passed to the scope service, which builds the beans.
        return scopeService.toScopeBeans(Arrays.stream(template.getScopes()).map(TemplateScope::getScopeId).collect(Collectors.toList()));
    }

    /**
     * Groups the templates by project header, sorted by name with the global templates header last.
     */
    private Map<String, List<TemplateDialogBean>> groupByProject(final List<TemplateDialogBean> templates) {
        // Templates whose project cannot be found are grouped under this global header.
        final String globalHeader = i18nResolver.getText("raven.docgen.export.template.admin.header");
        return templates.stream().collect(Collectors.groupingBy(
                template -> Optional.ofNullable(projectManager.getProjectObj(template.getProjectID()))
                        .map(p -> i18nResolver.getText("raven.docgen.export.template.project.header", p.getKey()))
                        .orElse(globalHeader),
                () -> new TreeMap<>((a, b) -> {
                    if (a.equals(b)) {
                        return 0;
                    }
                    if (globalHeader.equals(b)) {
                        return Integer.MIN_VALUE;
                    }
                    if (globalHeader.equals(a)) {
                        return Integer.MAX_VALUE;
                    }
                    return a.compareToIgnoreCase(b);
                }), Collectors.toList()));
    }

    @Override
    public void createTemplates(final List<TemplateCreateFormBean> templatesData) {
        // Each template gets its own transaction, so a failed one is logged and the rest are still
        // created.
        templatesData.forEach(templateData -> {
            final Transaction transaction = ComponentAccessor.getComponent(TransactionSupport.class).begin();
            try {
                // With no logged-in user, nothing is created for that entry and only an error is
                // logged.
                if (Objects.nonNull(authenticationContext.getLoggedInUser())) {
                    final Template template = templateRepository.create(templateData,
                            authenticationContext.getLoggedInUser().getKey());
                    final String fileName = templateFileName(template.getID(),
                            FilenameUtils.getExtension(templateData.getFilename()));
                    fileStorage.saveFile(fileName, IOUtils.toByteArray(templateData.getInputStream()));
                    transaction.commit();
                } else {
                    logger.error("Error retrieving current user.");
                }
            } catch (final StorageException | IOException e) {
                transaction.rollback();
                logger.error(e.getMessage(), e);
            } finally {
                // Each upload stream is closed whether or not its template was created.
                if (Objects.nonNull(templateData.getInputStream())) {
                    try {
                        templateData.getInputStream().close();
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        });
    }
}
