/*
 * Handles the first step of the HPQC import wizard, which collects the host, port, domain,
 * project, username and password of an HP QC/ALM server. doDefault clears every field, sends
 * non-administrators to "denied" and sends the user to "restartimporterneeded" when there is no
 * importer controller. On submit, doValidation checks each field for blanks and the host for
 * format. Only if no errors were found does it open an HPQCClient built from this page to test the
 * connection, turning each failure kind into a form error. doExecute then asks the controller to
 * create the import process bean from this page before handing over to the superclass.
 */
package com.soldara.raven.hpqcimport.web;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.plugins.importer.extensions.ImporterController;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.AbstractSetupPage;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.csvimport.url.UrlScheme;
import com.soldara.raven.hpqcimport.connector.HPQCClient;
import com.soldara.raven.hpqcimport.exception.HttpConnectionException;
import com.soldara.raven.hpqcimport.exception.ImportException;
import com.soldara.raven.hpqcimport.exception.InvalidLoginException;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class HPQCSetupPage extends AbstractSetupPage {

	// Messages go to the shared "HPQCImporter" logger, while getLogLevel inspects the logger named
	// after this class.
	private static final Logger LOG = Logger.getLogger("HPQCImporter");
	
	private String hpqcHost;
	private String hpqcPort;
	private String hpqcDomain;
	private String hpqcProject;
	private String hpqcUsername;
	private String hpqcPassword;
	private final I18nHelper i18n; 
	private final TestRepositoryManager testRepositoryManager;
	private final TestRepositoryPermissionService testRepositoryPermissionService;
    private final ProjectManager projectManager;

	public HPQCSetupPage(UsageTrackingService usageTrackingService,
						 WebInterfaceManager webInterfaceManager, PluginAccessor pluginAccessor,
						 EventPublisher eventPublisher, I18nHelper i18n,
						 TestRepositoryManager testRepositoryManager,
					     TestRepositoryPermissionService testRepositoryPermissionService, ProjectManager projectManager) {
		super(usageTrackingService, webInterfaceManager, pluginAccessor, eventPublisher);
		this.i18n = i18n;
		this.testRepositoryManager = testRepositoryManager;
		this.testRepositoryPermissionService = testRepositoryPermissionService;
        this.projectManager = projectManager;
	}
	
	// Returns TRACE or DEBUG only when the class logger is set to one of them. Any other level,
	// including an unset (null) one, yields INFO.
	private Level getLogLevel() {
        Level level = Logger.getLogger(HPQCSetupPage.class).getLevel();
        if (level == Level.TRACE || level == Level.DEBUG) {
            return level;
        }
        return Level.INFO;
    }
	
	@Override
    @RuntimeMethodFlag
	public String doDefault() {
	    // Every field is reset on each default request, so the form always opens empty and never
	    // shows a previously entered password.
	    hpqcPassword = "";
        hpqcUsername = "";
        hpqcProject = "";
        hpqcDomain = "";
        hpqcPort = "";
        hpqcHost = "";
        
        // The admin check comes first, so a non-administrator gets "denied" even when the
        // controller is also missing.
        if (!isAdministrator()) {
            return "denied";
        }

        if (getController() == null) {
            return "restartimporterneeded";
        }

        return INPUT;
	}

	@Override
    @RequiresXsrfCheck
	protected String doExecute() throws Exception {
        ImporterController controller = getController();
        if (controller == null) {
            return "restartimporterneeded";
        }

        // Going back skips creating the process bean. If creation returns false, the form is shown
        // again instead of advancing.
        if (!isPreviousClicked() && !controller.createImportProcessBean(this)) {
            return INPUT;
        }

        return super.doExecute();
	}

	@Override
    @RuntimeMethodFlag
	protected void doValidation() {
		if (isPreviousClicked()) {
			return;
		}
		
        // Each field is checked on its own without returning early, so the user sees every missing
        // value at once.
        if (StringUtils.isBlank(hpqcHost)) {
        	LOG.error("An error occurred, host is blank and host can not be blank.");
            addError("hpqcHost", i18n.getText("xray.hpqcimport.setup.error.hpqcHost.blank"));
        } else if (!isValidHost(hpqcHost)) {
        	LOG.error("An error occurred, host is an ip invalid. Host must be a valid ip.");
            addError("hpqcHost", i18n.getText("xray.hpqcimport.setup.error.hpqcHost.illegal"));
        }
        if (StringUtils.isBlank(hpqcPort)) {
            addError("hpqcPort", i18n.getText("xray.hpqcimport.setup.error.hpqcPort.blank"));
        }
        if (StringUtils.isBlank(hpqcDomain)) {
            addError("hpqcDomain", i18n.getText("xray.hpqcimport.setup.error.hpqcDomain.blank"));
        }
        if (StringUtils.isBlank(hpqcProject)) {
            addError("hpqcProject", i18n.getText("xray.hpqcimport.setup.error.hpqcProject.blank"));
        }
        if (StringUtils.isBlank(hpqcUsername)) {
            addError("hpqcUsername", i18n.getText("xray.hpqcimport.setup.error.hpqcUsername.blank"));
        }
        if (StringUtils.isBlank(hpqcPassword)) {
            addError("hpqcPassword", i18n.getText("xray.hpqcimport.setup.error.hpqcPassword.blank"));
        }
        
        // The server is contacted only after all local field checks pass.
        if (!hasAnyErrors()) {
        	// The client receives this page itself plus the repository and project services.
        	// try-with-resources closes it on every path, including the early returns below.
        	try (HPQCClient hpqcClient = new HPQCClient(this, testRepositoryManager, testRepositoryPermissionService, projectManager)){
        		String isConnectionValid = hpqcClient.isConnectionValid();
        		// A non-empty result is an i18n key describing the problem. Null or empty means
        		// the details were accepted.
        		if (StringUtils.isNotEmpty(isConnectionValid)) {
        			LOG.error("HP QC/ALM details are not valid.");
        			addError("hpqcConnectionError", i18n.getText(isConnectionValid));
        		} else {
        			LOG.info("HP QC/ALM details, credentials, project domain and name are valid.");
                    LOG.info("--------------------------------------------------------------");
         		}
        	} catch (InvalidLoginException e) {
                LOG.error("HP QC/ALM credentials are not valid.");
                addError("hpqcConnectionError", i18n.getText("xray.hpqcimport.setup.error.loginError"));
                // The three failure branches return before super.doValidation. A connection
                // problem reported through isConnectionValid still reaches it.
                return;
            } catch (HttpConnectionException e) {
            	LOG.error("Failed to connect to HP QC/ALM.", e);
        		// This message is a literal string, not looked up through i18n like the other
        		// errors.
        		addError("hpqcConnectionError", "Failed to connect to HP QC/ALM.");
        		return;
        	} catch (ImportException e) {
        		LOG.error("Critical error on HP QC/ALM importer", e);
        		addError("hpqcConnectionError", e.getMessage());
        		return;
        	}
        }

        super.doValidation();
	}

    private boolean isValidHost(String host) {
        host = StringUtils.removeStart(host, UrlScheme.HTTP.getScheme());
        host = StringUtils.removeStart(host, UrlScheme.HTTPS.getScheme());
        return InetAddresses.isInetAddress(host) || InternetDomainName.isValid(host);
    }

	public String getHpqcHost() {
		return hpqcHost;
	}

	public void setHpqcHost(String hpqcHost) {
		this.hpqcHost = hpqcHost;
	}

	public String getHpqcPort() {
		return hpqcPort;
	}

	public void setHpqcPort(String hpqcPort) {
		this.hpqcPort = hpqcPort;
	}

	public String getHpqcDomain() {
		return hpqcDomain;
	}

	public void setHpqcDomain(String hpqcDomain) {
		this.hpqcDomain = hpqcDomain;
	}

	public String getHpqcProject() {
		return hpqcProject;
	}

	public void setHpqcProject(String hpqcProject) {
		this.hpqcProject = hpqcProject;
	}

	public String getHpqcUsername() {
		return hpqcUsername;
	}

	public void setHpqcUsername(String hpqcUsername) {
		this.hpqcUsername = hpqcUsername;
	}

	// The password is held in a plain field and returned as is; doDefault is the only method here
	// that clears it.
	public String getHpqcPassword() {
		return hpqcPassword;
	}

	public void setHpqcPassword(String hpqcPassword) {
		this.hpqcPassword = hpqcPassword;
	}

}
