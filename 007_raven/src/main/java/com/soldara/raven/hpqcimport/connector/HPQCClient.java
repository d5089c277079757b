/*
 * Opens a session to an HP QC/ALM server from setup-page values and checks that the configured
 * domain and project can be reached. The constructor builds the login URL and the connection, then
 * passes both, with the repository and project services, to a data bean that runs the actual
 * queries. Callers fetch that bean for import work. The bean shares the connection that close
 * shuts.
 */
package com.soldara.raven.hpqcimport.connector;

import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.hpqcimport.exception.ImportException;
import com.soldara.raven.hpqcimport.util.URLBuilder;
import com.soldara.raven.hpqcimport.web.HPQCSetupPage;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionService;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPQCClient implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(HPQCClient.class);

    private final String domain;
    private final String project;
    private final QCConnection connection;
    private final HPQCImportDataBean hpqcImportDataBean;

    public HPQCClient(HPQCSetupPage model, TestRepositoryManager testRepositoryManager, TestRepositoryPermissionService permissionService, ProjectManager projectManager) {
        this.domain = model.getHpqcDomain();
        this.project = model.getHpqcProject();

        // Host, port, domain and project fix every URL built later, so a client serves exactly one
        // domain and project.
        final URLBuilder urlBuilder = new URLBuilder(model.getHpqcHost(), model.getHpqcPort(), domain, project);
        this.connection = new QCConnection(urlBuilder.buildLoginUrl(), model.getHpqcUsername(), model.getHpqcPassword());

        hpqcImportDataBean = new HPQCImportDataBeanImpl(connection, urlBuilder, testRepositoryManager, permissionService, projectManager);
    }

    /**
     * Returns a message key naming the first failed check, or an empty string when both pass.
     * Credentials are checked implicitly: getAllDomains runs first, and any ImportException it
     * throws reaches the caller. An empty domain list fails the same way as a missing domain.
     */
    public String isConnectionValid() throws ImportException {
        Collection<String> domains = hpqcImportDataBean.getAllDomains();
        LOG.debug("HP QC/ALM credentials are valid.");
        if (domains.isEmpty() || !domains.contains(domain)) {
            return "xray.hpqcimport.setup.error.domainError";
        }
        LOG.debug("Domain \"{}\" exists and is accessible by user.", domain);

        // Projects are queried only once the domain is known to be listed.
        Collection<String> projects = hpqcImportDataBean.getAllProjectsInDomain(domain);
        if (projects.isEmpty() || !projects.contains(project)) {
            return "xray.hpqcimport.setup.error.projectError";
        }
        LOG.debug("Project \"{}\" exists and is accessible by user.", project);
        return "";
    }

    public String getProjectDomain() {
        return domain;
    }

    public String getProjectName() {
        return project;
    }

    @Override
    public void close() {
        connection.close();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public HPQCImportDataBean getHpqcImportDataBean() {
        return hpqcImportDataBean;
    }

}
