/*
 * Active Objects entity for a document template. It stores a name, a description, a filename, an
 * attachment flag, a default break type, a default output format, an installation type, an
 * optional template store id, audit fields and a project id. Scopes, output formats and entities
 * are not columns here. Each of the three @OneToMany getters loads the TemplateScope,
 * TemplateOutputFormat or TemplateEntity rows whose getTemplate points back to this template.
 */
package com.soldara.raven.model.document.generator;

import com.soldara.raven.RavenTypeMarker;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

@RavenTypeMarker
public interface Template extends Entity {

    String ID = "ID";
    String NAME = "NAME";
    String DESCRIPTION = "DESCRIPTION";
    String FILENAME = "FILENAME";
    String INCLUDE_ATTACHMENTS = "INCLUDE_ATTACHMENTS";
    String DEFAULT_BREAK_TYPE = "DEFAULT_BREAK_TYPE";
    String DEFAULT_OUTPUT_FORMAT = "DEFAULT_OUTPUT_FORMAT";
    String INSTALLATION_TYPE = "INSTALLATION_TYPE";
    String TEMPLATE_STORE_ID = "TEMPLATE_STORE_ID";
    String CREATOR = "CREATOR";
    String CREATION_DATE = "CREATION_DATE";
    String LAST_EDITOR = "LAST_EDITOR";
    String LAST_UPDATE_DATE = "LAST_UPDATE_DATE";
    String PROJECT_ID = "PROJECT_ID";

    /**
     * The column is sized at 50 characters, so callers must keep names within that length.
     */
    @NotNull
    @StringLength(50)
    String getName();
    void setName(String name);

    @StringLength(StringLength.UNLIMITED)
    String getDescription();
    void setDescription(String description);

    /**
     * Has no setter: to add a scope, create a TemplateScope row and call setTemplate on it; the
     * same applies to output formats and entities.
     */
    @OneToMany(reverse = "getTemplate")
    TemplateScope[] getScopes();

    @NotNull
    @OneToMany(reverse = "getTemplate")
    TemplateOutputFormat[] getOutputFormats();

    @NotNull
    @OneToMany(reverse = "getTemplate")
    TemplateEntity[] getEntities();

    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getFilename();
    void setFilename(String filename);

    @NotNull
    boolean getIncludeAttachments();
    void setIncludeAttachments(boolean includeAttach);

    /**
     * A row created without a break type gets the column default "Never".
     */
    @NotNull
    @Default("Never")
    String getDefaultBreakType();
    void setDefaultBreakType(String defaultBreakType);

    @NotNull
    String getDefaultOutputFormat();
    void setDefaultOutputFormat(String defaultOutputFormat);

    @NotNull
    String getInstallationType();
    void setInstallationType(String installationType);

    Long getTemplateStoreId();
    void setTemplateStoreId(Long templateStoreID);

    @NotNull
    String getCreator();
    void setCreator(String userLoggedIn);

    @NotNull
    Date getCreationDate();
    void setCreationDate(Date creationDate);

    @NotNull
    String getLastEditor();
    void setLastEditor(String lastEditor);

    @NotNull
    Date getLastUpdateDate();
    void setLastUpdateDate(Date updateDate);

    /**
     * A row inserted without a project id gets the column default 0.
     */
    @NotNull
    @Default("0")
    long getProjectID();
    void setProjectID(long project);

}
