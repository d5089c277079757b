/*
 * Runs the first step of the Zephyr import wizard, which only administrators may use. A GET checks
 * access and the importer controller, then publishes a ZephyrImporterOpenedEvent. The view reads
 * boolean getters to decide whether the start button is disabled. Those getters check that the
 * Zephyr plugin version falls in the supported range, that a defect link type id and name are
 * configured and differ, and that Jira issue linking is on. On a POST, unless the user went back,
 * the controller must create the import process bean before the base class moves on.
 */
package com.soldara.raven.zephyrimport.web;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.plugins.importer.extensions.ImporterController;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.AbstractSetupPage;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.event.analytics.ZephyrImporterOpenedEvent;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.util.Version;
import com.soldara.raven.zephyrimport.service.DefectLinkTypeService;
import com.soldara.raven.zephyrimport.service.impl.ZephyrIssueCreationServiceImpl;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * setup step of the zephyr importer, checking zephyr version and link configuration
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayZephyrImporterSetupPage extends AbstractSetupPage {
    // Supplies the configured link type id and name that the linking checks inspect.
    private final transient DefectLinkTypeService zephyrLinkImporterService;
    private final transient I18nHelper i18n;
    private final transient IssueLinkManager issueLinkManager;
    private final transient XrayEventPublisherService publisherService;

    public XrayZephyrImporterSetupPage(final UsageTrackingService usageTrackingService,
                                       final WebInterfaceManager webInterfaceManager,
                                       final PluginAccessor pluginAccessor,
                                       EventPublisher eventPublisher,
                                       DefectLinkTypeService zephyrLinkImporterService,
                                       I18nHelper i18n,
                                       final IssueLinkManager issueLinkManager,
                                       XrayEventPublisherService publisherService) {
        super(usageTrackingService, webInterfaceManager, pluginAccessor, eventPublisher);
        this.zephyrLinkImporterService = zephyrLinkImporterService;
        this.i18n = i18n;
        this.issueLinkManager = issueLinkManager;
        this.publisherService = publisherService;
    }

    @Override
    @RuntimeMethodFlag
    public String doDefault() {
        // Only administrators are allowed to perform setup
        if (!isAdministrator())
        {
            return "denied";
        }

        // if we arrive here before going through the standard Importer pages,
        // the import needs to be restarted
        if (getController() == null) {
            return "restartimporterneeded";
        }

        // Published only after both access checks pass; denied visits and visits without a
        // controller publish nothing.
        publisherService.publish(new ZephyrImporterOpenedEvent());

        return "input";
    }

    @Override
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {
        ImporterController controller = getController();
        if (controller == null) {
            return "restartimporterneeded";
        }

        if (!isPreviousClicked()) { // if previous clicked, no import process bean is created
            // A false result re-renders this step as input instead of moving on.
            if (!controller.createImportProcessBean(this)) {
                return INPUT;
            }
        }

        return super.doExecute();
    }

    public String getFormTitle() {
        return getText("xray.zephyrimport.step.welcome.form-title");
    }
    
    public String getUnsupportedZephyrVersionText() {
        // Looks up the Zephyr plugin by its key. A missing plugin, a missing version, or a version
        // with fewer than three dot-separated parts (for example "5.2") all lead to the
        // unknown-version message.
        Optional<String> currentPluginVersionText = Optional.ofNullable(ComponentAccessor.getPluginAccessor().getPlugin("com.thed.zephyr.je"))
                .map(Plugin::getPluginInformation)
                .map(PluginInformation::getVersion)
                .filter(version -> version.split("\\.").length >= 3);

        if (!currentPluginVersionText.isPresent()) {
            return i18n.getText("xray.zephyrimport.step.unknown-zephyr-version");
        } else if (isUnsupportedVersion(currentPluginVersionText.get())) {
            return i18n.getText("xray.zephyrimport.step.unsupported-zephyr-version");
        }

        // An empty result means the version is supported; isStartImportationButtonDisabled treats
        // any non-blank text as blocking.
        return "";
    }

    // True when either the link type id or the link type name is absent.
    public boolean isZephyrLinkingMissing() {
        Optional<Long> zephyrTestLinkId = zephyrLinkImporterService.getLinkTypeId();
        Optional<String> zephyrTestLinkName = zephyrLinkImporterService.getLinkTypeName();
        return !zephyrTestLinkId.isPresent() || !zephyrTestLinkName.isPresent();
    }

    // Compares the id, as text, with the trimmed name, ignoring case. For example, an id of 10100
    // and a name of " 10100 " count as equal, which disables the start button.
    public boolean isZephyrLinkingEquals() {
        Optional<String> zephyrTestLinkId = zephyrLinkImporterService.getLinkTypeId()
                .map(Object::toString);
        Optional<String> zephyrTestLinkName = zephyrLinkImporterService.getLinkTypeName()
                .map(StringUtils::trim);
        return zephyrTestLinkId.isPresent() &&
                zephyrTestLinkName.isPresent() &&
                StringUtils.equalsIgnoreCase(zephyrTestLinkId.get(), zephyrTestLinkName.get());
    }

    public boolean isLinkingDisabled() {
        return !issueLinkManager.isLinkingEnabled();
    }

    // Any single condition disables the button. The version text is built last, and only when all
    // the linking checks pass.
    public boolean isStartImportationButtonDisabled() {
        return isZephyrLinkingMissing() ||
                isZephyrLinkingEquals() ||
                isLinkingDisabled() ||
                StringUtils.isNotBlank(getUnsupportedZephyrVersionText())
        ;
    }

    // The supported range is half-open: a version passes when it is at or above
    // MIN_SUPPORTED_VERSION and strictly below MAX_SUPPORTED_VERSION, so a version equal to the
    // maximum is unsupported.
    private boolean isUnsupportedVersion(@Nonnull String currentPluginVersionText) {
        Version version = new Version(currentPluginVersionText);
        return version.compareTo(ZephyrIssueCreationServiceImpl.MIN_SUPPORTED_VERSION) < 0 ||
                version.compareTo(ZephyrIssueCreationServiceImpl.MAX_SUPPORTED_VERSION) >= 0;
    }

}
