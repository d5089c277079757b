package com.soldara.raven.repository.document.generator;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.document.generator.Template;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateCreateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateUpdateFormBean;

import java.util.List;
import java.util.Optional;

/**
 * The stored document templates, with their scopes, output formats and entities.
 */
@RavenComponent
public interface TemplateRepository {

    /**
     * The templates of one project; project id 0 holds the global templates.
     */
    List<Template> findByProject(long projectId);

    /**
     * The template with this id, or empty when there is none. The id is an int, while
     * createFromStore takes a long and narrows it to reach this method.
     */
    Optional<Template> findById(int id);

    /**
     * Stores an uploaded template, edited by the given user.
     */
    Template create(TemplateCreateFormBean formBean, String userKey);

    /**
     * Replaces the fields of the template with the form's; the file name only changes when the
     * form brings a new file.
     */
    void update(Template template, TemplateUpdateFormBean formBean, String userKey);

    /**
     * Stores a template installed from the template store.
     */
    Template createFromStore(TemplateStoreFormBean formBean, String userKey);

    /**
     * Installs the store template again over the installed template with the given id.
     */
    Template createFromStore(TemplateStoreFormBean formBean, long id, String userKey);

    /**
     * The number of templates of the project with exactly this name.
     */
    int countByName(String name, long projectId);

    /**
     * The templates of any of the projects that offer the scope.
     */
    List<Template> findAvailable(long scopeId, long[] projectIds);

    /**
     * Deletes the template with its scopes, output formats and entities.
     */
    void delete(Template template);
}
