package com.soldara.raven.document.generator.engine.impl;

import com.aspose.cells.Workbook;
import com.aspose.words.Document;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BaseUrl;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.sal.api.message.I18nResolver;
import com.soldara.jiraxporter.commons.document.builder.api.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.duration.manager.DurationManager;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.UnknownFormatException;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.commons.document.builder.api.format.InputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.format.OutputFormatType;
import com.soldara.jiraxporter.commons.document.builder.api.javascript.JavaScriptExecutorService;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterMacroPatternConstants;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressManager;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.AsposeExcelConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.AsposeWordConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.WordIterationHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.document.generator.engine.DocumentGeneratorEngine;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.helper.TemplateHelper;
import com.soldara.raven.exception.document.generator.TemplateNotFoundException;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.document.generator.beans.ProcessDetailBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateDetailBean;
import com.soldara.raven.service.document.generator.IssueFetcher;
import com.soldara.raven.service.document.generator.ProjectDeletionService;
import com.soldara.wrapper.IssueSearcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the process's template, reads the mappings it uses, maps the issues of the process for
 * them and hands everything to the Word or Excel converter of the document builder.
 */
@RavenComponent
public class DocumentGeneratorEngineImpl implements DocumentGeneratorEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentGeneratorEngineImpl.class);
    private static final String ISSUES = "Issues";
    private static final String MAXIMUM_EXCEEDED = "jiraexporter.user.automatedreports.message.maximumexceeded";
    /**
     * Group 1 is the text inside a mapping of the template.
     */
    private static final Pattern MAPPING = Pattern.compile(XporterMacroPatternConstants.INNER_FIELD_PATTERN);
    /**
     * Group 1 is the iteration name and group 2 the count field given after "=". "#{for
     * tests=TestCount}" gives "tests" and "TestCount", while "#{for comments}" gives only
     * "comments".
     */
    private static final Pattern FOR_CLAUSE = Pattern.compile("#\\{for\\s+([^}=\\s|]+)\\s*(?:=\\s*([^}\\s|]+))?");

    private final DocumentFormatManager documentFormatManager;
    private final ProjectDeletionService templateService;
    private final IssueFetcher issueFetcher;
    private final TemplateHelper templateHelper;
    private final IssueSearcher issueSearcher;
    private final SearchService searchService;
    private final SearchRequestManager searchRequestManager;
    private final JiraThreadLocalUtil threadLocalUtil;
    private final JiraHome jiraHome;
    private final BaseUrl baseUrl;
    private final UserManager userManager;
    private final JiraAuthenticationContext authenticationContext;
    private final ExportProgressManager exportProgressManager;
    private final LicenseService licenseService;
    private final I18nResolver i18nResolver;

    public DocumentGeneratorEngineImpl(DocumentFormatManager documentFormatManager, ProjectDeletionService templateService,
            IssueFetcher issueFetcher, TemplateHelper templateHelper, IssueSearcher issueSearcher,
            SearchService searchService, SearchRequestManager searchRequestManager, JiraThreadLocalUtil threadLocalUtil,
            JiraHome jiraHome, BaseUrl baseUrl, UserManager userManager, JiraAuthenticationContext authenticationContext,
            ExportProgressManager exportProgressManager, LicenseService licenseService, I18nResolver i18nResolver) {
        this.documentFormatManager = documentFormatManager;
        this.templateService = templateService;
        this.issueFetcher = issueFetcher;
        this.templateHelper = templateHelper;
        this.issueSearcher = issueSearcher;
        this.searchService = searchService;
        this.searchRequestManager = searchRequestManager;
        this.threadLocalUtil = threadLocalUtil;
        this.jiraHome = jiraHome;
        this.baseUrl = baseUrl;
        this.userManager = userManager;
        this.authenticationContext = authenticationContext;
        this.exportProgressManager = exportProgressManager;
        this.licenseService = licenseService;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public DocumentBuilder getConverter(ApplicationUser user, ProcessDetailBean process, boolean isAsync,
            List<Cookie> cookies, Map<String, Object> contextParameter) throws IOException, UnknownFormatException {
        // The formats and the template file are resolved first, so an unknown format or a missing
        // template fails before any issue is fetched.
        final TemplateDetailBean template = process.getTemplate();
        final InputFormatType inputFormat = toInputFormat(template.getTemplateExtension());
        final OutputFormatType outputFormat = toOutputFormat(process.getOutputFormat());
        final File templateFile = getTemplateFile(template);
        // Null cookies or context become empty, immutable defaults, so later steps need no null
        // checks.
        final List<Cookie> requestCookies = cookies == null ? Collections.emptyList() : cookies;
        final Map<String, Object> scopeParameters = contextParameter == null ? Collections.emptyMap() : contextParameter;
        final boolean isTrialVersion = licenseService.getLicenseInfo().isEvaluation();
        // The same map goes to the container and to the converter, so what one puts there the
        // other sees.
        final Map<String, Object> properties = new HashMap<>();

        // Export type 0 opens the template as a Word document and 1 as an Excel workbook; any
        // other type ends in UnknownFormatException.
        if (inputFormat.getExportType() == 0) {
            final Document document = openDocument(templateFile);
            // The mappings are read from the whole document text. The same normalized set drives
            // both the issue mapping and the JQL resolver.
            final Set<MappingField> fields = templateHelper.normalizeFields(usedMappings(document.getText()));
            return new AsposeWordConverter(document,
                    createContainer(user, fields, requestCookies, properties),
                    mapIssues(user, process, fields, isAsync, scopeParameters),
                    documentFormatManager, inputFormat, outputFormat, isTrialVersion, properties);
        } else if (inputFormat.getExportType() == 1) {
            final Workbook workbook = openWorkbook(templateFile);
            // The workbook's mappings are joined with spaces so the same pattern scan as for Word
            // runs on them.
            final Set<MappingField> fields = templateHelper.normalizeFields(
                    usedMappings(String.join(" ", AsposeExcelUtils.getUsedMappings(workbook, true))));
            return new AsposeExcelConverter(workbook,
                    createContainer(user, fields, requestCookies, properties),
                    mapIssues(user, process, fields, isAsync, scopeParameters),
                    documentFormatManager, inputFormat, outputFormat, isTrialVersion, properties);
        }
        throw new UnknownFormatException("No document builder for templates of format " + inputFormat.getName());
    }

    private File getTemplateFile(TemplateDetailBean template) throws FileNotFoundException {
        try {
            return templateService.getTemplateFile(template.getID(), template.getTemplateExtension());
        } catch (TemplateNotFoundException e) {
            // A missing template is reported as FileNotFoundException, so getConverter only needs
            // to declare IOException for it.
            throw new FileNotFoundException("Template " + template.getID() + " not found: " + e.getMessage());
        }
    }

    private ComponentContainer createContainer(ApplicationUser user, Set<MappingField> fields, List<Cookie> cookies,
            Map<String, Object> properties) {
        final Map<String, String> messages = new HashMap<>();
        // The builder gets just this message, already translated, under its key.
        messages.put(MAXIMUM_EXCEEDED, i18nResolver.getText(MAXIMUM_EXCEEDED));
        return new ComponentContainer(documentFormatManager,
                new HtmlResourceManager(jiraHome, cookies),
                new JiraUserManagerAdapter(userManager, authenticationContext),
                new JqlIssueResolver(issueSearcher, searchService, searchRequestManager, user, threadLocalUtil,
                        issueFetcher, fields),
                exportProgressManager,
                new JavaScriptExecutorService(),
                new DurationManager(new TimeTrackingConfigFetcher(cookies, baseUrl).getTimeTrackingConfig()),
                properties,
                messages);
    }

    /**
     * The issues of the process mapped for the template: those of the test repository folder or the
     * keys given in the context parameters, else those of the process's query.
     */
    private Map<String, Object> mapIssues(ApplicationUser user, ProcessDetailBean process, Set<MappingField> fields,
            boolean isAsync, Map<String, Object> scopeParameters) {
        final List<Map<String, Object>> issues;
        // The presence of either key chooses the source, whatever its value. The process's query
        // is used only when both keys are absent.
        if (scopeParameters.containsKey("keys") || scopeParameters.containsKey("folderId")) {
            issues = issueFetcher.getMappedIssuesFromSource(user, fields, isAsync, process.getProcessId(), false,
                    scopeParameters);
        } else {
            issues = issueFetcher.getMappedIssuesByQuery(process.getClause(), user, fields, isAsync,
                    process.getProcessId(), false, scopeParameters);
        }
        LOGGER.debug("Process {}: {} issues mapped", process.getProcessId(), issues.size());
        final Map<String, Object> data = new HashMap<>();
        // The issues go in as a new list under "Issues".
        data.put(ISSUES, new ArrayList<>(issues));
        return data;
    }

    /**
     * The field names of the mappings written in the template text, with the count fields of its
     * iterations.
     */
    private static List<String> usedMappings(String text) {
        final List<String> placeholders = new ArrayList<>();
        final Matcher matcher = MAPPING.matcher(text);
        while (matcher.find()) {
            // Quotes are corrected in each placeholder before the list is normalized.
            placeholders.add(XporterBuilderUtils.correctQuotes(matcher.group(1)));
        }
        final LinkedHashSet<String> fieldsOnDocument = new LinkedHashSet<>();
        XporterBuilderUtils.normalizeFieldList(placeholders, fieldsOnDocument, new HashMap<>());
        final Set<String> fields = fieldsOnDocument.stream()
                .map(XporterBuilderUtils::getFieldName)
                .map(String::trim)
                .filter(field -> !field.isEmpty() && !field.contains("(") && !field.contains(":"))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        final Map<String, Object> iterations = WordIterationHelper.iterationDefinition();
        final Matcher forMatcher = FOR_CLAUSE.matcher(text);
        while (forMatcher.find()) {
            // An explicit count after "=" wins, else the default count field of that iteration.
            // Iterations with neither add nothing, and the set ignores repeats.
            final Object count = forMatcher.group(2) != null ? forMatcher.group(2) : iterations.get(forMatcher.group(1));
            if (count != null) {
                fields.add(count.toString());
            }
        }
        return new ArrayList<>(fields);
    }

    private static InputFormatType toInputFormat(String extension) throws UnknownFormatException {
        try {
            // An extension that value rejects with either exception, null included, becomes an
            // UnknownFormatException.
            return InputFormatType.value(extension);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new UnknownFormatException("Unknown template format: " + extension);
        }
    }

    private static OutputFormatType toOutputFormat(String outputFormat) throws UnknownFormatException {
        if (outputFormat != null) {
            // The trimmed, upper-cased value is matched against type names first, then against
            // extensions in any case: " docx " is compared as "DOCX". The English locale keeps the
            // case mapping independent of the server's default locale. A null format throws.
            final String name = outputFormat.trim().toUpperCase(Locale.ENGLISH);
            for (OutputFormatType type : OutputFormatType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            for (OutputFormatType type : OutputFormatType.values()) {
                if (type.getExtension().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        throw new UnknownFormatException("Unknown output format: " + outputFormat);
    }

    private static Document openDocument(File file) throws IOException {
        // The stream is closed either way. An IOException passes through, and any other failure of
        // the constructor is wrapped so callers see only IOException.
        try (InputStream inputStream = new FileInputStream(file)) {
            return new Document(inputStream);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to open the template " + file.getName(), e);
        }
    }

    private static Workbook openWorkbook(File file) throws IOException {
        // As for documents.
        try (InputStream inputStream = new FileInputStream(file)) {
            return new Workbook(inputStream);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to open the template " + file.getName(), e);
        }
    }
}
