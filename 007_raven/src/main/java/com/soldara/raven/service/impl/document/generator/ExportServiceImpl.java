/*
 * Handles document export requests from logged-in users in three ways: a synchronous export that
 * generates and returns the document bytes, an asynchronous export that registers a process and
 * queues the work, and the export dialog data that lists usable templates per sub-context. Both
 * export paths check login first, load the template detail by ID, and run the same template
 * validator before any process is created. Each export registers a process through the process
 * service, and its ID links the progress info, the converter, the queue item and the stored
 * document. Dialog building filters the found issues through the export permission service to
 * choose templates and warnings.
 */
package com.soldara.raven.service.impl.document.generator;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.ProcessNotFoundException;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.UnknownFormatException;
import com.soldara.jiraxporter.commons.document.builder.api.format.AppSource;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.commons.document.builder.api.format.XporterBreakPageType;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.XporterExecutionContext;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfoImpl;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;
import com.soldara.jiraxporter.commons.document.builder.api.settings.Settings;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.DocumentSaveException;
import com.soldara.raven.exception.PermissionException2;
import com.soldara.raven.exception.document.generator.ExportFailedException;
import com.soldara.raven.exception.document.generator.ExportLockedException;
import com.soldara.raven.exception.document.generator.ExportValidationException;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.document.generator.engine.DocumentGeneratorEngine;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.queue.ExportItemBean;
import com.soldara.raven.queue.ExportQueue;
import com.soldara.raven.rest.internal.document.generator.beans.DialogRequestBean;
import com.soldara.raven.rest.internal.document.generator.beans.DocumentBean;
import com.soldara.raven.rest.internal.document.generator.beans.ExportDialogBean;
import com.soldara.raven.rest.internal.document.generator.beans.ExportPermissionBean;
import com.soldara.raven.rest.internal.document.generator.beans.ExportRequestBean;
import com.soldara.raven.rest.internal.document.generator.beans.ProcessCreateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.ProgressBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateDetailBean;
import com.soldara.raven.service.RavenIssueSearchService;
import com.soldara.raven.service.document.generator.DocumentStore;
import com.soldara.raven.service.document.generator.ExportPermissionService;
import com.soldara.raven.service.document.generator.ExportService;
import com.soldara.raven.service.document.generator.ProcessDeletionService;
import com.soldara.raven.service.document.generator.ProjectDeletionService;
import com.soldara.raven.service.document.generator.validation.DialogValidatorFactory;
import com.soldara.raven.service.document.generator.validation.SubContextValidatorFactory;
import com.soldara.raven.service.document.generator.validation.TemplateValidatorFactory;
import com.soldara.raven.service.document.generator.validation.ValidationResult;
import com.soldara.raven.service.document.generator.validation.ValidatorBuilder;
import com.soldara.raven.util.document.generator.TemplateScope;
import com.soldara.wrapper.IssueSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class ExportServiceImpl implements ExportService {
    
    private static final Logger logger = LoggerFactory.getLogger(ExportServiceImpl.class);
    
    private final JiraAuthenticationContext authenticationContext;
    private final RavenIssueSearchService issueSearchService;
    private final IssueSearcher issueSearcher;
    private final ProjectDeletionService templateService;
    private final DocumentFormatManager documentFormatManager;
    private final ApplicationProperties applicationProperties;
    private final DocumentGeneratorEngine documentGeneratorEngine;
    private final I18nResolver i18nResolver;
    private final LicenseService licenseService;
    /**
     * Registers export processes and returns them by ID; both the synchronous and the asynchronous
     * path create their process through it.
     */
    private final ProcessDeletionService exportProcessService;
    private final DocumentStore documentStore;
    private final ExportQueue exportQueue;
    private final ExportPermissionService exportPermissionService;
    private static final String ALL_ISSUES = "AllIssues";
    private static final String BACKLOG = "Backlog";
    private RavenConfigurationService configurationService;
    
    public ExportServiceImpl(
            JiraAuthenticationContext authenticationContext,
            RavenIssueSearchService issueSearchService,
            ProjectDeletionService projectTemplateService,
            DocumentFormatManager documentFormatManager,
            ApplicationProperties applicationProperties,
            DocumentGeneratorEngine documentGeneratorEngine,
            I18nResolver i18nResolver,
            LicenseService licenseService,
            IssueSearcher issueSearcher,
            ProcessDeletionService exportProgressService,
            DocumentStore documentStore,
            ExportQueue exportQueue,
            ExportPermissionService exportPermissionService,
            RavenConfigurationService configurationService) {
        this.authenticationContext = authenticationContext;
        this.issueSearchService = issueSearchService;
        this.templateService = projectTemplateService;
        this.documentFormatManager = documentFormatManager;
        this.applicationProperties = applicationProperties;
        this.documentGeneratorEngine = documentGeneratorEngine;
        this.i18nResolver = i18nResolver;
        this.licenseService = licenseService;
        this.issueSearcher = issueSearcher;
        this.exportProcessService = exportProgressService;
        this.documentStore = documentStore;
        this.exportQueue = exportQueue;
        this.exportPermissionService = exportPermissionService;
        this.configurationService = configurationService;
    }
    
    /**
     * Throws PermissionException2 for anonymous callers and ExportValidationException carrying the
     * validator's error list when the request does not fit the template; only a valid request
     * reaches generation, which runs on the calling thread.
     */
    @Override
    public DocumentBean export(ExportRequestBean exportRequestBean, List<Cookie> cookies)
            throws ExportFailedException, PermissionException2, ExportLockedException,
            UnknownFormatException, ProcessException, SearchException,
            ExportValidationException, IOException, DocumentSaveException {
        
        // Login is checked before the template lookup, so anonymous callers trigger no service
        // calls.
        if (!authenticationContext.isLoggedInUser()) {
            throw new PermissionException2("Only logged in users can export");
        }
        final ApplicationUser user = authenticationContext.getLoggedInUser();
    
        // The same template detail serves both validation and generation.
        final TemplateDetailBean templateBean = templateService.getTemplateDetail(exportRequestBean.getTemplateID());
        final ValidationResult validator = buildValidator(templateBean, exportRequestBean, configurationService);
        if (!validator.isValid()) {
            throw new ExportValidationException(
                    "Export parameters are invalid. Please check the validation report.",
                    validator.getErrors());
        }
        
        return exportDocument(exportRequestBean, user, templateBean, cookies);
    }
    
    /**
     * Makes the same checks as export, but returns at once with a progress bean instead of the
     * document; the user is read again inside startAsyncExport and is not passed in.
     */
    @Override
    public ProgressBean startExport(ExportRequestBean exportRequestBean, List<Cookie> cookies)
            throws PermissionException2, ExportFailedException,
            ExportValidationException {
        if (!authenticationContext.isLoggedInUser()) {
            throw new PermissionException2("Only logged in users can export");
        }
        
        final TemplateDetailBean templateBean = templateService.getTemplateDetail(exportRequestBean.getTemplateID());
        final ValidationResult validator = buildValidator(templateBean, exportRequestBean, configurationService);
        if (!validator.isValid()) {
            throw new ExportValidationException(
                    "Export parameters are invalid. Please check the validation report.",
                    validator.getErrors());
        }
        
        return startAsyncExport(exportRequestBean, templateBean, cookies);
    }
    
    /**
     * Content type is derived from the output format, the template extension and the application
     * encoding. The process form gets the output format lower-cased with the default locale, while
     * the queue item keeps it as sent. A non-empty process ID means the process exists: the work
     * item is queued and a PROCESSING bean with that ID is returned. A null or empty ID yields an
     * ABORTED bean with the generic internal error text, and nothing is queued.
     */
    private ProgressBean startAsyncExport(ExportRequestBean exportRequestBean,
            TemplateDetailBean templateBean,
            List<Cookie> cookies) throws PermissionException2 {
        final String templateFormat = templateBean.getTemplateExtension();
        final String contentType = documentFormatManager.getContentType(
                exportRequestBean.getOutputFormat(),
                templateFormat,
                applicationProperties.getEncoding());
        
        final ProcessCreateFormBean processCreateFormBean = new ProcessCreateFormBean(
                templateBean.getID(),
                exportRequestBean.getOutputFormat().toLowerCase(Locale.getDefault()),
                exportRequestBean.getDocumentName(),
                contentType,
                exportRequestBean.getJql(),
                exportRequestBean.getFilterName(),
                exportRequestBean.getScopeID(),
                exportRequestBean.getBreakPageType());

        // The process is created before anything is queued, as the user currently logged in.
        String processId = exportProcessService.createProcess(processCreateFormBean, this.authenticationContext.getLoggedInUser());
        if(StringUtils.isNotEmpty(processId)) {
            // The queued item carries what the background run needs to rebuild the request,
            // including the caller's cookies and context parameter.
            exportQueue.add(ExportItemBean.Builder.create()
                    .processId(processId)
                    .jql(exportRequestBean.getJql())
                    .outputFormat(exportRequestBean.getOutputFormat())
                    .templateId(templateBean.getID())
                    .cookies(cookies)
                    .contextParameter(exportRequestBean.getContextParameter())
                    .build());
            
            // The caller gets the process ID with status PROCESSING as soon as the item is queued.
            return ProgressBean.builder()
                    .withProcessId(processId)
                    .withStatus(ExportProgressStatus.PROCESSING.toString())
                    .build();
        }
    
        return ProgressBean.builder()
                .withStatus(ExportProgressStatus.ABORTED.toString())
                .withMessage(i18nResolver.getText("raven.docgen.generic.internal.error.message"))
                .build();
    }
    
    /**
     * Wraps a single template-specific validator built from the i18n resolver, license service,
     * issue search service, template detail and configuration, then applies it to the request.
     */
    private ValidationResult buildValidator(TemplateDetailBean templateDetailBean,
            ExportRequestBean exportRequestBean, RavenConfigurationService configurationService) {
        return ValidatorBuilder.of(
                TemplateValidatorFactory.create(i18nResolver,
                        licenseService,
                        issueSearchService,
                        templateDetailBean,
                        configurationService))
                .validate(exportRequestBean);
    }
    
    /**
     * Runs generation synchronously: it creates the process, builds the parameters, converts, and
     * stores the bytes under the process ID before returning them.
     */
    private DocumentBean exportDocument(ExportRequestBean exportRequestBean,
            ApplicationUser user,
            TemplateDetailBean templateBean,
            List<Cookie> cookies)
            throws ExportLockedException,
            UnknownFormatException, ProcessException,
            IOException, ProcessNotFoundException, PermissionException2,
            DocumentSaveException, ExportFailedException {
        
        final String templateFormat = templateBean.getTemplateExtension();
        
        final String contentType = documentFormatManager.getContentType(exportRequestBean.getOutputFormat(),
                templateFormat,
                applicationProperties.getEncoding());
        
        // Unlike the async path, this path passes the output format exactly as requested.
        final ProcessCreateFormBean processCreateFormBean = new ProcessCreateFormBean(
                templateBean.getID(),
                exportRequestBean.getOutputFormat(),
                exportRequestBean.getDocumentName(),
                contentType,
                exportRequestBean.getJql(),
                exportRequestBean.getFilterName(),
                exportRequestBean.getScopeID(),
                exportRequestBean.getBreakPageType());
        
        // The process is created as the user from the authentication context; the user parameter
        // goes to the converter.
        String processId = exportProcessService.createProcess(processCreateFormBean, this.authenticationContext.getLoggedInUser());
        
        // Execution context comes from the template scope that matches the request's scope ID, and
        // an unknown ID falls back to SINGLE_ISSUE. The progress info is keyed by the new process
        // ID, and the issue limit comes from configuration.
        ProcessParameters processParameters =
                new ProcessParameters(false,
                        AppSource.XRAY,
                        TemplateScope.getScopeById(exportRequestBean.getScopeID())
                                .map(TemplateScope::getExecutionContext)
                                .orElse(XporterExecutionContext.SINGLE_ISSUE),
                        XporterBreakPageType.get(exportRequestBean.getBreakPageType()),
                        templateBean.isIncludeAttachments(),
                        new ExportProgressInfoImpl(processId), new Settings.Builder()
                                .withMaxNumberIssues(configurationService.getMaxNumberOfExportIssues())
                                .build());
        
        // The converter is built for the process just created, looked up again by its ID, together
        // with the user, cookies and context parameter; convert returns the finished document
        // bytes.
        final byte[] document = documentGeneratorEngine.getConverter(user,
                exportProcessService.getProcess(processId),
                false,
                cookies,
                exportRequestBean.getContextParameter())
                .convert(processParameters);

        // The lower-cased format serves as both the file extension and the storage key, e.g.
        // output format "PDF" and name "Report" give "Report.pdf".
        final String extension = exportRequestBean.getOutputFormat().toLowerCase();
        DocumentBean documentBean = new DocumentBean(
                contentType,
                document,
                exportRequestBean.getDocumentName() + "." + extension);
        
        //storing the generated document
        documentStore.storeDocument(extension, document, processId, contentType);
        
        return documentBean;
    }
    
    /**
     * Validates the whole dialog request with the dialog validator first and throws on failure.
     * After that, every sub-context yields exactly one dialog bean, in request order: either an
     * error or a valid entry with templates. Each bean's title is the sub-context filter name
     * passed through the i18n resolver, or an empty string if that returns null.
     */
    @Override
    public List<ExportDialogBean> getExportDialogs(DialogRequestBean dialogBeans)
            throws ExportValidationException, PermissionException2 {
        if (!authenticationContext.isLoggedInUser()) {
            throw new PermissionException2("Only logged in users can export");
        }
        
        final ValidationResult validator = ValidatorBuilder.of(
                DialogValidatorFactory.create(i18nResolver, licenseService))
                .validate(dialogBeans);
    
        if (!validator.isValid()) {
            throw new ExportValidationException(validator.getErrors());
        }
    
        // Sub-contexts are handled one at a time in a sequential stream, each running its own
        // searches.
        return dialogBeans.getSubContexts().stream()
                .map(subContext -> {
                    // Each sub-context has its own validator using the issue search service and
                    // configuration; on failure only the first error is shown.
                    final ValidationResult subValidator =
                            ValidatorBuilder.of(
                                    SubContextValidatorFactory.create(i18nResolver, issueSearchService, configurationService))
                                    .validate(subContext);
    
                    if (!subValidator.isValid()) {
                        return new ExportDialogBean(subContext.getID(),
                                Optional.ofNullable(i18nResolver.getText(subContext.getFilterName())).orElse(""),
                                ExportPermissionBean.error(subValidator.getErrors().get(0)));
                    } else {
                        List<Issue> notAllowedIssues = new ArrayList<>();
                        List<Issue> issues = new ArrayList<>();
                        try {
                            // The search runs as the logged-in user with no page limit. On
                            // SearchException the error is logged and issues stays empty, so no
                            // issue is marked invalid and the template lookup below gets an empty
                            // issue type set.
                            issues = issueSearcher.search(subContext.getClause(),
                                    authenticationContext.getLoggedInUser(),
                                    PagerFilter.getUnlimitedFilter()).getResults();
                            long foundIssues = issueSearchService.countIssuesByJql(subContext.getClause());

                            if (!notAllowedIssues.isEmpty() && notAllowedIssues.size() == foundIssues) {
                                return new ExportDialogBean(subContext.getID(),
                                        Optional.ofNullable(i18nResolver.getText(subContext.getFilterName())).orElse(""),
                                        ExportPermissionBean.error(i18nResolver
                                                .getText("raven.docgen.export.modal.warning.invalid.issues.not.allowed")));
                            }
                        } catch (SearchException e) {
                            logger.error("Unable to get the issues that are not allowed to be exported: {}", e.getMessage(), e);
                        }
                        // Keys of issues the permission service rejects are sorted so the warning
                        // lists them in a stable order; each issue is checked again for the type
                        // set below.
                        List<String> invalidIssues = issues.stream()
                                .filter(i -> !exportPermissionService.isExportable(i))
                                .map(Issue::getKey)
                                .sorted()
                                .collect(Collectors.toList());
    
                        // Holds the deduplicated issue type IDs of exportable issues only; these
                        // narrow the templates offered.
                        Set<String> validIssueTypesIds = issues.stream()
                                .filter(i -> exportPermissionService.isExportable(i))
                                .map(Issue::getIssueTypeId)
                                .collect(Collectors.toSet());
    
                        // Issue detail, test plan and test repository scopes never get this error.
                        // For any other scope it appears only when at least one issue was found
                        // and every found issue is invalid, e.g. 3 found and 3 invalid; with 3
                        // found and 2 invalid the dialog still offers templates.
                        if (!subContext.getID().equals(Long.toString(TemplateScope.ISSUE_DETAIL.getId()))
                                && !subContext.getID().equals(Long.toString(TemplateScope.TEST_PLAN.getId()))
                                && !subContext.getID().equals(Long.toString(TemplateScope.TEST_REPOSITORY.getId()))
                                && !invalidIssues.isEmpty()
                                && (invalidIssues.size() == issues.size())) {
                            return new ExportDialogBean(subContext.getID(),
                                    Optional.ofNullable(i18nResolver.getText(subContext.getFilterName())).orElse(""),
                                    ExportPermissionBean.error(i18nResolver
                                            .getText("raven.docgen.export.modal.warning.invalid.issues.not.allowed")));
                        } else {
                            // Templates are looked up by the request-level scope ID, the issue IDs
                            // that match the sub-context clause and the exportable issue type IDs.
                            Map templates = templateService
                                    .getTemplatesForExport(dialogBeans.getScopeID(), issueSearchService.getIdsForQuery(subContext.getClause()), validIssueTypesIds);
                            // An empty map means no template fits the scope and issue types, and
                            // it is reported as an error, not as an empty choice.
                            if (templates.isEmpty()) {
                                return new ExportDialogBean(subContext.getID(),
                                        Optional.ofNullable(i18nResolver.getText(subContext.getFilterName())).orElse(""),
                                        ExportPermissionBean.error(i18nResolver.getText("raven.docgen.export.no.templates")));
                            } else {
                                // A valid entry carries the templates and the invalid keys joined
                                // by commas without spaces, e.g. "A-1,A-7", or an empty string
                                // when none are invalid.
                                return new ExportDialogBean(subContext.getID(),
                                        Optional.ofNullable(i18nResolver.getText(subContext.getFilterName())).orElse(""),
                                        ExportPermissionBean.valid(templates,
                                                invalidIssues.stream().collect(Collectors.joining(","))));
                            }
                        }
                    }
                }).collect(Collectors.toList());
    }
}
