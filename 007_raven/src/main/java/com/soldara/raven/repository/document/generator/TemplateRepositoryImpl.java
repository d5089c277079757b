package com.soldara.raven.repository.document.generator;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.document.generator.Template;
import com.soldara.raven.model.document.generator.TemplateEntity;
import com.soldara.raven.model.document.generator.TemplateOutputFormat;
import com.soldara.raven.model.document.generator.TemplateScope;
import com.soldara.raven.rest.internal.document.generator.beans.BaseFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateCreateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateUpdateFormBean;
import com.soldara.raven.util.document.generator.BreakType;
import com.soldara.raven.util.document.generator.InstallationType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

public class TemplateRepositoryImpl implements TemplateRepository {

    private final ActiveObjects activeObjects;

    public TemplateRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public List<Template> findByProject(long projectId) {
        return Arrays.asList(activeObjects.find(Template.class,
                Query.select().where(Template.PROJECT_ID + " = ?", projectId)));
    }

    /**
     * Found by a query, so that the template's fields are read at once and stay readable after the
     * template is deleted.
     */
    @Override
    public Optional<Template> findById(int id) {
        return Arrays.stream(activeObjects.find(Template.class, Query.select().where(Template.ID + " = ?", id)))
                .findFirst();
    }

    @Override
    public Template create(TemplateCreateFormBean formBean, String userKey) {
        // Uploaded templates have no store id.
        return insert(formBean, formBean.getProjectID(), InstallationType.UPLOADED, null, userKey);
    }

    @Override
    public void update(Template template, TemplateUpdateFormBean formBean, String userKey) {
        // Without a new upload the form has no file name, and the stored one stays.
        final String filename = formBean.getInputStream() != null ? formBean.getFilename() : template.getFilename();
        write(template, formBean, filename, userKey);
    }

    @Override
    public Template createFromStore(TemplateStoreFormBean formBean, String userKey) {
        return insert(formBean, formBean.getProjectID(), InstallationType.STORE, formBean.getTemplateStoreID(), userKey);
    }

    @Override
    public Template createFromStore(TemplateStoreFormBean formBean, long id, String userKey) {
        // The long id is narrowed to int. When no template has that id, an
        // IllegalArgumentException is thrown and nothing is changed.
        final Template template = findById((int) id)
                .orElseThrow(() -> new IllegalArgumentException("Template " + id + " not found"));
        // A template re-installed from the store becomes a STORE template even if it was uploaded.
        // Its file name is always replaced by the form's.
        template.setInstallationType(InstallationType.STORE.name());
        template.setTemplateStoreId(formBean.getTemplateStoreID());
        write(template, formBean, formBean.getFilename(), userKey);
        return template;
    }

    @Override
    public int countByName(String name, long projectId) {
        // Counts only templates in this one project. Project id 0 holds the global templates,
        // which are counted separately.
        return activeObjects.count(Template.class, Template.NAME + " = ? AND " + Template.PROJECT_ID + " = ?",
                name, projectId);
    }

    @Override
    public List<Template> findAvailable(long scopeId, long[] projectIds) {
        // A template is kept only when its project id is among the given ones.
        final List<Long> projects = Arrays.stream(projectIds).boxed().collect(Collectors.toList());
        // distinct keeps a template listed once even when more than one scope row points to it.
        return Arrays.stream(activeObjects.find(TemplateScope.class,
                        Query.select().where(TemplateScope.SCOPE_ID + " = ?", scopeId)))
                .map(TemplateScope::getTemplate)
                .filter(template -> projects.contains(template.getProjectID()))
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public void delete(Template template) {
        // The scope, output format and entity rows are removed before the template they point to.
        deleteChildren(template);
        activeObjects.delete(template);
    }

    private Template insert(BaseFormBean formBean, long projectId, InstallationType installationType,
                            Long templateStoreId, String userKey) {
        final Date now = new Date();
        final Template template = activeObjects.create(Template.class,
                new DBParam(Template.NAME, formBean.getName()),
                new DBParam(Template.DESCRIPTION, formBean.getDescription()),
                new DBParam(Template.FILENAME, formBean.getFilename()),
                new DBParam(Template.INCLUDE_ATTACHMENTS, formBean.isIncludeAttachments()),
                new DBParam(Template.DEFAULT_BREAK_TYPE, breakType(formBean)),
                new DBParam(Template.DEFAULT_OUTPUT_FORMAT, formBean.getDefaultOutputFormat()),
                new DBParam(Template.INSTALLATION_TYPE, installationType.name()),
                new DBParam(Template.TEMPLATE_STORE_ID, templateStoreId),
                new DBParam(Template.CREATOR, userKey),
                new DBParam(Template.CREATION_DATE, now),
                new DBParam(Template.LAST_EDITOR, userKey),
                new DBParam(Template.LAST_UPDATE_DATE, now),
                new DBParam(Template.PROJECT_ID, projectId));
        // Child rows need the id of the template, so they are created after it.
        createChildren(template, formBean);
        return template;
    }

    private void write(Template template, BaseFormBean formBean, String filename, String userKey) {
        template.setName(formBean.getName());
        template.setDescription(formBean.getDescription());
        template.setFilename(filename);
        template.setIncludeAttachments(formBean.isIncludeAttachments());
        template.setDefaultBreakType(breakType(formBean));
        template.setDefaultOutputFormat(formBean.getDefaultOutputFormat());
        template.setLastEditor(userKey);
        template.setLastUpdateDate(new Date());
        // The children are replaced wholesale: every old scope, format and entity row is deleted,
        // then the form's rows are created. The form must therefore carry the complete lists, not
        // only the changes.
        template.save();
        deleteChildren(template);
        createChildren(template, formBean);
    }

    /**
     * A form without a break type gets the column's default, Never.
     */
    private static String breakType(BaseFormBean formBean) {
        return StringUtils.isBlank(formBean.getDefaultBreakType())
                ? BreakType.Never.getName()
                : formBean.getDefaultBreakType();
    }

    private void createChildren(Template template, BaseFormBean formBean) {
        // Duplicates in the form give a single row each.
        formBean.getScopes().stream().distinct().forEach(scopeId -> activeObjects.create(TemplateScope.class,
                new DBParam(TemplateScope.TEMPLATE_ID, template.getID()),
                new DBParam(TemplateScope.SCOPE_ID, scopeId)));
        formBean.getOutputFormats().stream().distinct().forEach(format -> activeObjects.create(TemplateOutputFormat.class,
                new DBParam(TemplateOutputFormat.TEMPLATE_ID, template.getID()),
                new DBParam(TemplateOutputFormat.OUTPUT_FORMAT_ID, format)));
        formBean.getEntities().stream().distinct().forEach(entityId -> activeObjects.create(TemplateEntity.class,
                new DBParam(TemplateEntity.TEMPLATE_ID, template.getID()),
                new DBParam(TemplateEntity.ENTITY_ID, entityId)));
    }

    private void deleteChildren(Template template) {
        // Deleted with SQL by template id, without loading the rows.
        activeObjects.deleteWithSQL(TemplateScope.class, TemplateScope.TEMPLATE_ID + " = ?", template.getID());
        activeObjects.deleteWithSQL(TemplateOutputFormat.class, TemplateOutputFormat.TEMPLATE_ID + " = ?", template.getID());
        activeObjects.deleteWithSQL(TemplateEntity.class, TemplateEntity.TEMPLATE_ID + " = ?", template.getID());
    }
}
