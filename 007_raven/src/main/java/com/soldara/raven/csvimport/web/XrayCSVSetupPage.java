/*
 * First step of the CSV test import wizard. It shows the upload form with default CSV delimiter,
 * list delimiter and encoding, and checks the uploaded temporary attachment against the chosen
 * delimiter and encoding. On submit it asks the importer controller to create the import process
 * bean from this action. doDefault guards login and import permission before filling the defaults.
 * doValidation resolves the temporary attachment that getAttachPath and getTempAttachment later
 * return. The configured multipart size limit is exposed both raw and as a readable string for the
 * form.
 */
package com.soldara.raven.csvimport.web;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.TemporaryAttachmentsMonitorLocator;
import com.atlassian.jira.issue.attachment.TemporaryAttachment;
import com.atlassian.jira.plugins.importer.extensions.ImporterController;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.AbstractSetupPage;
import com.atlassian.jira.plugins.importer.web.ConfigFileHandler;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.jira.web.action.issue.TemporaryAttachmentsMonitor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.csvimport.CsvImporter;
import com.soldara.raven.service.NumberValueFormatter;
import com.soldara.raven.service.TestRepositoryPermissionHelper;
import com.soldara.raven.service.impl.DefaultPermissionService;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Restricts this action to GET, POST and DELETE requests.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayCSVSetupPage extends AbstractSetupPage {

    // These defaults are applied only in doDefault; a submitted form supplies its own values
    // through the setters.
    private static final String DEFAULT_CSV_DELIMITER = ";";
    private static final String DEFAULT_LIST_DELIMITER = ",";
    private static final String DEFAULT_FILE_ENCODING = StandardCharsets.UTF_8.name();

    // Form values bound through the setters; they stay null until doDefault or a request parameter
    // sets them.
    private String csvDelim, listDelim, fileEncoding;
    // Raw byte count read from "webwork.multipart.maxSize", kept as a string and parsed only for
    // display.
    private String maxAttachmentSize;
    private final TemporaryAttachmentsMonitorLocator locator;
    // Set only by doValidation once a numeric upload id resolves; it is null before that.
    private TemporaryAttachment temporaryAttachment;
    private String fileToConvert;
    private final ConfigFileHandler configFileHandler;
    private I18nHelper i18n;

    private CsvImporter csvClient;

    private final DefaultPermissionService defaultPermissionService;
    private final ApplicationProperties applicationProperties;
    private final BeamerCacheService beamerCacheService;

    public XrayCSVSetupPage(
            UsageTrackingService usageTrackingService,
            WebInterfaceManager webInterfaceManager,
            PluginAccessor pluginAccessor,
            ConfigFileHandler configFileHandler,
            EventPublisher eventPublisher,
            TemporaryAttachmentsMonitorLocator locator,
            I18nHelper i18nHelper,
            @SuppressWarnings("unused") TestRepositoryPermissionHelper testRepositoryPermissionHelper,
            DefaultPermissionService defaultPermissionService,
            TimeZoneService timeZoneService,
            JiraAuthenticationContext authenticationContext,
            NumberValueFormatter numberValueFormatter,
            ApplicationProperties applicationProperties,
            BeamerCacheService beamerCacheService) {

        super(usageTrackingService, webInterfaceManager, pluginAccessor, eventPublisher);
        this.configFileHandler = configFileHandler;
        this.locator = locator;
        this.i18n = i18nHelper;
        this.applicationProperties = applicationProperties;

        // The importer is built once per action instance and is used here only to validate the
        // uploaded file.
        this.csvClient = new CsvImporter(this.i18n, timeZoneService, authenticationContext, numberValueFormatter);

        this.defaultPermissionService = defaultPermissionService;

        this.maxAttachmentSize = this.applicationProperties.getDefaultBackedString("webwork.multipart.maxSize");
        this.beamerCacheService = beamerCacheService;
    }

    // The order of checks matters. Anonymous users are redirected to login with the current path
    // and query as the destination. Users without import permission get "denied". Only then are
    // the defaults filled. A missing controller returns "restartimporterneeded" instead of the
    // form.
    @RuntimeMethodFlag
    public String doDefault() throws Exception {
        if (getLoggedInUser() == null) {
            String originalURI = getFWDRequestURI();
            return this.getRedirect("/login.jsp?permissionViolation=true&os_destination=" + originalURI);
        }

        if (!defaultPermissionService.hasImportPermission()) {
            return "denied";
        }

        csvDelim = DEFAULT_CSV_DELIMITER;
        fileEncoding = DEFAULT_FILE_ENCODING;
        listDelim = DEFAULT_LIST_DELIMITER;
        if (getController() == null) {
            return "restartimporterneeded";
        }
        return INPUT;
    }

    // Appends the query string only when present, so a path "/x" with query "a=1" becomes "/x?a=1"
    // before URL-encoding for use as a redirect parameter.
    private String getFWDRequestURI() throws UnsupportedEncodingException {
        String originalURI = getHttpRequest().getServletPath();
        if (getHttpRequest().getQueryString() != null) {
            originalURI += "?" + getHttpRequest().getQueryString();
        }
        return URLCodec.encode(originalURI);
    }

    @RuntimeMethodFlag
    @Override
    protected void doValidation() {
        // Going back skips every check, including the superclass and config-file validation.
        if (isPreviousClicked())
            return;

        // A missing or non-numeric upload id produces the same upload error as an id that does not
        // resolve.
        if (!StringUtils.isEmpty(fileToConvert) && NumberUtils.isNumber(fileToConvert)) {

            // A null monitor is treated like an unknown id and results in the upload error.
            TemporaryAttachmentsMonitor monitor = locator.get(true);
            temporaryAttachment = monitor != null ? monitor.getById(Long.valueOf(fileToConvert)) : null;

            if (temporaryAttachment == null) {
                this.addError("csvFile", i18n.getText("xray.csvimport.setup.error.csvfile.upload"));
            } else {
                // Validate file:
                Optional<String> possError = this.csvClient.validate(temporaryAttachment.getFile().getPath(), this.csvDelim, this.fileEncoding);
                // The validator returns either one message or nothing; the message is attached to
                // the "csvFile" field.
                possError.ifPresent(msg -> this.addError("csvFile", msg));
            }
        } else {
            this.addError("csvFile", i18n.getText("xray.csvimport.setup.error.csvfile.upload"));
        }

        // Superclass and config-file checks still run after file errors, so every error is
        // reported together.
        super.doValidation();

        configFileHandler.verifyConfigFileParam(this);
    }

    // Requires an XSRF check. When the controller cannot build the process bean, the user stays on
    // the form. Going back skips bean creation and lets the superclass pick the previous step.
    @Override
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {
        ImporterController importerController = getController();
        if (importerController == null) {
            return "restartimporterneeded";
        }

        if (!isPreviousClicked() && !importerController.createImportProcessBean(this))
            return INPUT;

        return super.doExecute();
    }

    public String getCsvDelim() {
        return this.csvDelim;
    }

    public String getListDelim() {
        return this.listDelim;
    }

    public void setCsvDelim(String csvDelim) {
        this.csvDelim = csvDelim;
    }

    public void setListDelim(String listDelim) {
        this.listDelim = listDelim;
    }

    public String getFileEncoding() {
        return this.fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    // Precondition: doValidation must have resolved an attachment, otherwise this dereferences
    // null.
    public String getAttachPath() {
        return this.temporaryAttachment.getFile().getPath();
    }

    public TemporaryAttachment getTempAttachment() {
        return this.temporaryAttachment;
    }

    // WebWork binds request parameters through setter names, so this lowercase spelling sets the
    // parameter name the form must use.
    public void setFiletoconvert(String fileToConvert) {
        this.fileToConvert = fileToConvert;
    }

    // True when the multipart request carries a "configFile" part.
    public boolean isConfigFileAttached() {
        return getMultipart().getFile("configFile") != null;
    }

    public String getMaxAttachmentSize() {
        return this.maxAttachmentSize;
    }

    // Picks the largest unit the size reaches, using powers of 1024. For example, 10485760 bytes
    // is at least 1048576 but below 1073741824, so it returns "10.00 MB", while 512 returns
    // "512.00 B". Formatting uses the default locale, so the decimal separator can vary. A null or
    // non-numeric setting makes parseDouble throw.
    public String getMaxAttachmentSizeReadableFormat() {
        double sizeInBytes = Double.parseDouble(this.maxAttachmentSize);
        double kilobyteSize = Math.pow(1024, 1);
        double megabyteSize = Math.pow(1024, 2);
        double gigabyteSize = Math.pow(1024, 3);
        String format = "%.2f %s";
        String jsValue;

        if (sizeInBytes >= gigabyteSize) {
            jsValue = String.format(format, sizeInBytes / gigabyteSize, "GB");
        } else if (sizeInBytes >= megabyteSize) {
            jsValue = String.format(format, sizeInBytes / megabyteSize, "MB");
        } else if (sizeInBytes >= kilobyteSize) {
            jsValue = String.format(format, sizeInBytes / kilobyteSize, "kB");
        } else {
            jsValue = String.format(format, sizeInBytes, "B");
        }

        return jsValue;
    }

    // Supplies the cached Beamer configuration for the test case importer page.
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Test_Case_Importer);
    }

}
