/*
 * Converts stored templates, multipart form uploads and template-store entries to and from the
 * REST beans, all through static methods with no per-call state. The read paths copy fields from a
 * Template into list, detail, dialog or migration beans, and resolve break-type names to
 * translated BreakTypeBean values through an I18nResolver. The write paths first fill a shared
 * BaseFormBean.FormBuilder, either from optional FilePart fields in populateFormBean or from a
 * store entry in populateStoreFormBean. They then add the fields specific to create, update or
 * store install and build. The single Gson instance parses the JSON lists that arrive inside form
 * parts.
 */
package com.soldara.raven.rest.internal.document.generator.support;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.commons.document.builder.api.format.InputFormatType;
import com.soldara.raven.model.document.generator.Template;
import com.soldara.raven.model.document.generator.TemplateOutputFormat;
import com.soldara.raven.rest.internal.document.generator.beans.AuthorBean;
import com.soldara.raven.rest.internal.document.generator.beans.BaseFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.BreakTypeBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateCreateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateDetailBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateDialogBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateMigrationBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateScopeBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreFormBeanExtension;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateStoreInstall;
import com.soldara.raven.rest.internal.document.generator.beans.TemplateUpdateFormBean;
import com.soldara.raven.rest.internal.document.generator.beans.config.TemplateEntityBean;
import com.soldara.raven.util.document.generator.BreakType;
import com.soldara.raven.util.document.generator.TemplateScope;
import com.soldara.xporter.store.services.rest.entities.ScopesBean;
import com.soldara.xporter.store.services.rest.entities.TemplateFileBean;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared abstract and holding only static members, so callers use it through the class name and
 * never create an instance.
 */
public abstract class TemplateBeanFactory {

    /**
     * Used by parseProjectId and populateFormBean to record input that could not be read; neither
     * method rethrows after logging.
     */
    private static final Logger logger = LoggerFactory.getLogger(TemplateBeanFactory.class);

    /**
     * Gson instances can be shared across threads, so this one instance parses the JSON form parts
     * of every request.
     */
    private static final Gson gson = new Gson();

    /**
     * The extension is derived from the stored filename through FilenameUtils. For example,
     * "report.docx" gives "docx", and a name without a dot gives an empty string. Scopes, author
     * and entities arrive already mapped by the caller.
     */
    public static TemplateBean toTemplateBean(final Template template, List<TemplateScopeBean> scopes, AuthorBean author, List<TemplateEntityBean> entities) {
        return new TemplateBean(template.getID(),
                                template.getName(),
                                template.getDescription(),
                                scopes,
                                template.getFilename(),
                                template.getIncludeAttachments(),
                                FilenameUtils.getExtension(template.getFilename()),
                                template.getInstallationType(),
                                author,
                                template.getLastUpdateDate(),
                                template.getProjectID(),
                                entities);
    }
    
    public static TemplateMigrationBean toTemplateMigrationBean(Template template, List<TemplateScopeBean> scopes, String username, List<String> entities) {
        // Scope beans are reduced to their ids as strings, so ids 1 and 3 become "1" and "3".
        // Output formats are unwrapped to their format strings. A null template-store id is
        // written as 0, so the bean always carries a number.
        return new TemplateMigrationBean.TemplateMigrationBeanBuilder()
                .withScopes(scopes.stream()
                        .map(TemplateScopeBean::getId)
                        .map(Objects::toString)
                        .collect(Collectors.toList()))
                .withProjectID(template.getProjectID())
                .withName(template.getName())
                .withLastEditor(username)
                .withInstallationType(template.getInstallationType())
                .withIncludeAttachments(template.getIncludeAttachments())
                .withEntities(entities)
                .withFilename(template.getFilename())
                .withDescription(template.getDescription())
                .withId(template.getID())
                .withCreator(template.getCreator())
                .withDefaultOutputFormat(template.getDefaultOutputFormat())
                .withOutputFormats(Arrays.stream(template.getOutputFormats()).map(TemplateOutputFormat::getOutputFormat).collect(Collectors.toList()))
                .withCreated(template.getCreationDate())
                .withTemplateStoreID(Optional.ofNullable(template.getTemplateStoreId()).orElse(0L))
                .withDefaultBreakType(template.getDefaultBreakType())
                .build();
    }

    public static TemplateDetailBean toTemplateDetailBean(final Template template, List<TemplateScopeBean> scopes, AuthorBean author, I18nResolver i18nResolver, List<TemplateEntityBean> entities) {
        // A break-type name that getByName cannot resolve falls back to Never, so the detail bean
        // always carries a valid, translated default.
        BreakType breakType          = BreakType.getByName(template.getDefaultBreakType()).orElse(BreakType.Never);
        // Same value and label as toBreakTypeBean builds: the enum name plus the text for its i18n
        // key.
        BreakTypeBean defaultBreakNowBreakTypeBean = new BreakTypeBean.BreakTypeBuilder()
                                                                      .withValue(breakType.getName())
                                                                      .withTranslatedValue(i18nResolver.getText(breakType.getI18nKey()))
                                                                      .build();

        // Unlike toTemplateBean, this also exposes the list of allowed output formats, the default
        // output format and the resolved default break type.
        return new TemplateDetailBean(template.getID(),
                                      template.getName(),
                                      template.getDescription(),
                                      scopes,
                                      template.getFilename(),
                                      template.getIncludeAttachments(),
                                      FilenameUtils.getExtension(template.getFilename()),
                                      template.getInstallationType(),
                                      author,
                                      template.getLastUpdateDate(),
                                      Arrays.stream(template.getOutputFormats()).map(TemplateOutputFormat::getOutputFormat).collect(Collectors.toList()),
                                      template.getDefaultOutputFormat(),
                                      defaultBreakNowBreakTypeBean,
                                      template.getProjectID(),
                                      entities);
    }

    public static TemplateCreateFormBean toTemplateCreateFormBean(FilePart name, 
                                                                  FilePart description,
                                                                  FilePart scopeIds,
                                                                  FilePart includeAttachments,
                                                                  FilePart defaultOutputFormat,
                                                                  FilePart defaultBreakType,
                                                                  FilePart filePart,
                                                                  FilePart outputFormats,
                                                                  FilePart projectId,
                                                                  FilePart entities) {
        TemplateCreateFormBean.TemplateCreateFormBuilder builder = new TemplateCreateFormBean.TemplateCreateFormBuilder();
        // The shared fields are set through the base builder type, so the project id, which only
        // create uses, is added afterwards on the concrete builder.
        populateFormBean(builder, name, description, scopeIds, includeAttachments, defaultOutputFormat, defaultBreakType, filePart, outputFormats, entities);
        return builder.withProjectId(parseProjectId(projectId)).buildTemplateCreateForm();
    }

    /**
     * Sends three outcomes to distinct values. A missing part gives 0, a numeric value such as
     * "42" gives 42, and an unparsable value such as "abc" or " 42" gives -1 after logging.
     */
    private static Long parseProjectId(FilePart projectId) {
        if (Objects.isNull(projectId)) {
            return 0L;
        }

        // Preset to -1 so that this value survives when the parse below throws.
        Long parsedProjectId = -1L;
        try {
            // Long.valueOf also throws NumberFormatException on a null value, so a part with no
            // value also ends as -1.
            parsedProjectId = Long.valueOf(projectId.getValue());
        } catch (NumberFormatException ex) {
            logger.error("Invalid Project ID: {} ", projectId.getValue(), ex);
        }

        return parsedProjectId;
    }

    public static TemplateUpdateFormBean toTemplateUpdateFormBean(int templateId,
                                                                  FilePart name, 
                                                                  FilePart description,
                                                                  FilePart scopeIds,
                                                                  FilePart includeAttachments,
                                                                  FilePart defaultOutputFormat,
                                                                  FilePart defaultBreakType,
                                                                  FilePart filePart,
                                                                  FilePart outputFormats,
                                                                  FilePart entities) {
        TemplateUpdateFormBean.TemplateUpdateFormBeanBuilder builder = new TemplateUpdateFormBean.TemplateUpdateFormBeanBuilder();
        // Update reads no project-id part. The template id to update is added after the shared
        // fields and is taken from the path argument, not from the form.
        populateFormBean(builder, name, description, scopeIds, includeAttachments, defaultOutputFormat, defaultBreakType, filePart, outputFormats, entities);
        return builder.withId(templateId).buildTemplateUpdateForm();
    }

    public static TemplateStoreFormBean toTemplateStoreFormBean(TemplateStoreInstall templateStoreInstall,
                                                                TemplateStoreBean templateStoreBean,
                                                                TemplateFileBean templateFileBean,
                                                                InputStream templateInputStream,
                                                                List<String> entities) {
        TemplateStoreFormBean.TemplateStoreFormBeanBuilder builder = new TemplateStoreFormBean.TemplateStoreFormBeanBuilder();
        // The store entry and the chosen file fill the shared fields first. The install request
        // then supplies the project id, and the store entry supplies its id, categories and
        // platforms.
        populateStoreFormBean(builder, templateStoreBean, templateFileBean, templateInputStream, entities);
        return builder.withProjectID(templateStoreInstall.getProjectID())
                .withTemplateStoreID(templateStoreBean.getId())
                .withCategories(templateStoreBean.getCategories())
                .withPlatforms(templateStoreBean.getPlatforms())
                .buildTemplateStoreForm();
    }

    /**
     * Configures the builder exactly like toTemplateStoreFormBean but does not call build. It
     * hands the configured builder to TemplateStoreFormBeanExtension and then sets the id of the
     * already installed template.
     */
    public static TemplateStoreFormBeanExtension toTemplateStoreFormBeanWithValue(TemplateStoreInstall templateStoreInstall,
                                                                                  TemplateStoreBean templateStoreBean,
                                                                                  TemplateFileBean templateFileBean,
                                                                                  InputStream templateInputStream,
                                                                                  long installedID,
                                                                                  List<String> entities) {
        TemplateStoreFormBean.TemplateStoreFormBeanBuilder builder = new TemplateStoreFormBean.TemplateStoreFormBeanBuilder();
        populateStoreFormBean(builder, templateStoreBean, templateFileBean, templateInputStream, entities);
        builder.withProjectID(templateStoreInstall.getProjectID())
                .withTemplateStoreID(templateStoreBean.getId())
                .withCategories(templateStoreBean.getCategories())
                .withPlatforms(templateStoreBean.getPlatforms());
        TemplateStoreFormBeanExtension bean = new TemplateStoreFormBeanExtension(builder);
        bean.setInstalledID(installedID);
        return bean;
    }

    public static TemplateDialogBean toTemplateDialogBean(final Template template, I18nResolver i18nResolver) {

        // Which break types are offered depends on the extension of the template file, not on the
        // template's stored default.
        List<BreakTypeBean> breakTypeOptions  = toBreakTypeBeans(template.getFilename(), i18nResolver);

        // A null or empty description is replaced by a placeholder text. That text comes from the
        // I18nHelper of the current Jira authentication context rather than from the passed
        // resolver.
        return new TemplateDialogBean(template.getID(),
                                      template.getName(),
                                      template.getDescription() != null && !template.getDescription().isEmpty() ? template.getDescription() : ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("raven.docgen.templates.dialog.without.description"),
                                      template.getProjectID(),
                                      Arrays.stream(template.getOutputFormats()).map(TemplateOutputFormat::getOutputFormat).collect(Collectors.toList()),
                                      template.getDefaultOutputFormat(),
                                      toBreakTypeBean(template.getDefaultBreakType(), i18nResolver),
                                      breakTypeOptions);
    }

    private static BreakTypeBean toBreakTypeBean(String breakTypeName, I18nResolver i18nResolver) {
        // Unknown or missing names fall back to Never, the same fallback used in
        // toTemplateDetailBean.
        BreakType breakType = BreakType.getByName(breakTypeName).orElse(BreakType.Never);
        return new BreakTypeBean.BreakTypeBuilder()
                        .withValue(breakType.getName())
                        .withTranslatedValue(i18nResolver.getText(breakType.getI18nKey()))
                        .build();
    }

    private static List<BreakTypeBean> toBreakTypeBeans(String filename, I18nResolver i18nResolver) {
        // The extension, for example "xlsx" from "sheet.xlsx", selects an InputFormatType, and
        // that type's export type decides which options are returned.
        int exportType               = InputFormatType.value(FilenameUtils.getExtension(filename)).getExportType();
        // Export type 1 offers only Never.
        if(exportType == 1) {
            List<BreakTypeBean> breakTypeBeans = new ArrayList<>();
            breakTypeBeans.add((new BreakTypeBean.BreakTypeBuilder()
                                                 .withValue(BreakType.Never.getName())
                                                 .withTranslatedValue(i18nResolver.getText(BreakType.Never.getI18nKey()))
                                                 .build()));
            return breakTypeBeans;
        } else if (exportType == 0) {
            // Export type 0 offers one translated bean for each BreakType value, in enum
            // declaration order.
            return Arrays.stream(BreakType.values())
                    .map(breakType -> new BreakTypeBean.BreakTypeBuilder()
                            .withValue(breakType.getName())
                            .withTranslatedValue(i18nResolver.getText(breakType.getI18nKey()))
                            .build())
                    .collect(Collectors.toList());
        } else {
            // Any other export type offers no options at all, and the dialog gets an empty list.
            return new ArrayList<>();
        }
    }

    /**
     * Fills the fields shared by create and update. Every part is optional: a null part leaves its
     * builder field untouched rather than clearing it, so a caller can send only the parts it has.
     */
    private static void populateFormBean(BaseFormBean.FormBuilder builder, 
                                         FilePart name,
                                         FilePart description,
                                         FilePart scopeIds,
                                         FilePart includeAttachments,
                                         FilePart defaultOutputFormat,
                                         FilePart defaultBreakType,
                                         FilePart filePart,
                                         FilePart outputFormats,
                                         FilePart entities) {
        // Only description and name are decoded again as UTF-8, because they can hold free text.
        // The other parts are used exactly as received.
        Optional.ofNullable(description).map(FilePart::getValue).map(TemplateBeanFactory::decodeUtf8).ifPresent(builder::withDescription);
        Optional.ofNullable(defaultBreakType).map(FilePart::getValue).ifPresent(builder::withDefaultBreakType);
        Optional.ofNullable(defaultOutputFormat).map(FilePart::getValue).ifPresent(builder::withDefaultOutputFormat);
        Optional.ofNullable(name).map(FilePart::getValue).map(TemplateBeanFactory::decodeUtf8).ifPresent(builder::withName);
        // Boolean.parseBoolean gives true only for "true", in any letter case. Any other value,
        // such as "yes" or "1", gives false.
        Optional.ofNullable(includeAttachments).map(FilePart::getValue).map(Boolean::parseBoolean).ifPresent(builder::withIncludeAttachments);
        // The anonymous TypeToken keeps the generic type, so "[1,2]" becomes a List of Long rather
        // than of Double. Malformed JSON makes Gson throw, and that exception is not caught here.
        Optional.ofNullable(scopeIds).map(FilePart::getValue).ifPresent(scopes -> builder.withScopes(gson.fromJson(scopes, new TypeToken<List<Long>>(){}.getType())));
        // Expects a JSON array of strings such as ["pdf","docx"].
        Optional.ofNullable(outputFormats).map(FilePart::getValue).ifPresent(formats -> builder.withOutputFormats(gson.fromJson(formats, new TypeToken<List<String>>(){}.getType())));
        // The filename is set before getInputStream is evaluated. If opening the stream throws
        // IOException, the error is logged and the builder keeps the filename but has no input
        // stream.
        Optional.ofNullable(filePart).ifPresent(file -> {
            try {
                builder.withFilename(filePart.getName())
                  .withInputStream(filePart.getInputStream());
            } catch(IOException e) {
                logger.error("Unable to load file input stream", e);
            }
        });
        // Entities arrive as a JSON array of strings and are parsed with the same shared Gson
        // instance.
        Optional.ofNullable(entities).map(FilePart::getValue).ifPresent(entityList -> builder.withEntities(gson.fromJson(entityList, new TypeToken<List<String>>(){}.getType())));
    }

    /**
     * Fills the shared fields from a store entry rather than from a form. The caller supplies the
     * chosen file's stream and the list of entities.
     */
    private static void populateStoreFormBean(BaseFormBean.FormBuilder builder,
                                              com.soldara.xporter.store.services.rest.entities.TemplateBean templateStoreBean,
                                              TemplateFileBean templateFileBean,
                                              InputStream templateInputStream,
                                              List<String> entities) {
        List<Long> templateScopeIDs = Arrays.stream(TemplateScope.values()).map(TemplateScope::getId).collect(Collectors.toList());
        // Keeps only those store scope ids that match a known TemplateScope id, in store order.
        // For example, store scopes 1 and 99 give just 1 if 99 is not a TemplateScope id.
        List<Long> scopeIDs = templateStoreBean.getScopes().stream().map(ScopesBean::getId).filter(templateScopeIDs::contains).collect(Collectors.toList());

        List<String> outputFormats = new ArrayList<>();
        // The one allowed output format is the format of the last file in the store entry's file
        // list. The entry must list at least one file, since get(size - 1) on an empty list
        // throws.
        outputFormats.add(templateStoreBean.getFiles().get(templateStoreBean.getFiles().size() - 1).getFormat());

        // The default output format comes from the chosen file, which can differ from the last
        // file used above. Break type is fixed to Never and attachments are turned off.
        builder.withDefaultOutputFormat(templateFileBean.getFormat())
                .withDefaultBreakType(BreakType.Never.toString())
                .withDescription(templateStoreBean.getDescription())
                .withFilename(templateFileBean.getFileName())
                .withIncludeAttachments(false)
                .withName(templateStoreBean.getName())
                .withScopes(scopeIDs)
                .withOutputFormats(outputFormats)
                .withInputStream(templateInputStream)
                .withEntities(entities);
    }

    // Re-reads text that arrived as ISO-8859-1 as UTF-8.
    private static String decodeUtf8(String input) {
        // Each char from 0 to 255 becomes one byte, and the bytes are then read as UTF-8. For
        // example, the two chars "Ã©" become "é". Chars above 255 have no ISO-8859-1 byte, so
        // getBytes writes '?' for them.
        return new String(input.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

}
