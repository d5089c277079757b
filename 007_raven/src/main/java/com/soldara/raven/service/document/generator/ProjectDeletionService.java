package com.soldara.raven.service.document.generator;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.document.generator.ProjectTemplateException;
import com.soldara.raven.exception.document.generator.TemplateCreationException;
import com.soldara.raven.exception.document.generator.TemplateNotFoundException;
import com.soldara.raven.exception.document.generator.TemplateStoreException;
import com.soldara.raven.exception.document.generator.TemplateUpdateException;
import com.soldara.raven.exception.document.generator.TemplateValidationException;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateCreateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateDetailBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateDialogBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateMigrationBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreUpdateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateUpdateFormBean;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Document templates: listing, creation, update, store installs and deletion.
 */
@RavenComponent
public interface ProjectDeletionService {
    /**
     * Every template; the overload below narrows the list to one project.
     */
    List<TemplateBean> getTemplates();

    List<TemplateBean> getTemplates(long projectId);

    TemplateBean getTemplateBean(int id) throws TemplateNotFoundException;

    TemplateDetailBean getTemplateDetail(int id) throws TemplateNotFoundException;

    /**
     * The export processes load their template through this; a missing template makes the process
     * lookup fail with ProcessNotFoundException.
     */
    TemplateDetailBean getTemplateDetailUnchecked(int id) throws TemplateNotFoundException;

    /**
     * The caller's checks run before this: licence, project, name unique in the project, scopes,
     * file, output formats, break type and entities.
     */
    TemplateDetailBean createTemplate(TemplateCreateFormBean formBeanCreate) throws TemplateValidationException, TemplateCreationException;

    void deleteTemplate(int id) throws TemplateNotFoundException, ProjectTemplateException;

    void updateTemplate(TemplateUpdateFormBean formBean) throws TemplateValidationException, TemplateUpdateException, TemplateNotFoundException;

    /**
     * The template file with the given extension; FileNotFoundException when no such file is
     * stored.
     */
    File getTemplateFile(int id, String extension) throws TemplateNotFoundException, FileNotFoundException;

    TemplateDetailBean installFromStore(TemplateStoreFormBean templateStoreFormBean) throws TemplateValidationException, TemplateStoreException;

    /**
     * Throws TemplateValidationException when the name cannot be used in that project.
     */
    void validateTemplateName(String name, Long projectID) throws TemplateValidationException;

    TemplateDetailBean updateFromStore(TemplateStoreUpdateFormBean templateStoreUpdateBean, long id) throws TemplateValidationException, TemplateStoreException;

    /**
     * Removes the templates of one project; ProjectTemplateException when that fails.
     */
    void deleteProjectTemplates(long projectId) throws ProjectTemplateException;

    Map<String, List<TemplateDialogBean>> getTemplatesForExport(long projectId, Set<Long> issuesIds, Set<String> issueTypesIds);

    List<TemplateStoreBean> markInstalledTemplates(List<TemplateStoreBean> beanList, long projectId);

    List<TemplateMigrationBean> getMigrationTemplates();

    List<TemplateMigrationBean> getMigrationTemplates(long projectID);

    void createTemplates(List<TemplateCreateFormBean> templatesData);
}
