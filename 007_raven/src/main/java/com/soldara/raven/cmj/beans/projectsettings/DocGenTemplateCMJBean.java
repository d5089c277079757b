/*
 * Holds the settings of one document-generation template as a flat bean that Jackson reads and
 * writes through annotated fields. An instance is filled by the thirteen-argument constructor, or
 * by the no-argument constructor followed by setters or deserialization. Eleven fields have
 * setters. installationType and templateStoreID have only getters, so they are set by the
 * constructor or by Jackson through the field annotations.
 */
package com.soldara.raven.cmj.beans.projectsettings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;

@DoNotObfuscate
public class DocGenTemplateCMJBean {

    /**
     * A primitive long, so a template read from JSON without this property gets 0 rather than a
     * missing marker. templateStoreID below behaves the same way.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long projectID;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String name;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String description;

    /**
     * Lists are stored by reference from both the constructor and the setters. Changes the caller
     * makes to a passed list afterwards are seen by this bean and by its JSON output. The same
     * holds for scopes and entities.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<String> outputFormats;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<String> scopes;

    /**
     * Primitive, so it is false until set, including when the JSON omits it.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private boolean includeAttachments;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String defaultOutputFormat;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String defaultBreakType;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String filename;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<String> entities;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String content;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String installationType;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long templateStoreID;

    /**
     * Used by Jackson. Both ids start at 0, includeAttachments starts false, and every string and
     * list starts null.
     */
    public DocGenTemplateCMJBean() {

    }

    /**
     * The two long ids sit at opposite ends of the argument list. Swapping them still compiles, so
     * callers must keep projectID first and templateStoreID last. The eight String parameters
     * likewise compile in any order, so a mix-up only shows in the data.
     */
    public DocGenTemplateCMJBean(final long projectID, final String name,
            final String description, final List<String> outputFormats, final List<String> scopes,
            final boolean includeAttachments, final String defaultOutputFormat,
            final String defaultBreakType, final String filename, final List<String> entities,
            final String content, final String installationType, final long templateStoreID) {
        this.projectID = projectID;
        this.name = name;
        this.description = description;
        this.outputFormats = outputFormats;
        this.scopes = scopes;
        this.includeAttachments = includeAttachments;
        this.defaultOutputFormat = defaultOutputFormat;
        this.defaultBreakType = defaultBreakType;
        this.filename = filename;
        this.entities = entities;
        this.content = content;
        this.installationType = installationType;
        this.templateStoreID = templateStoreID;
    }

    public long getProjectID() {
        return projectID;
    }

    public void setProjectID(final long projectID) {
        this.projectID = projectID;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public List<String> getOutputFormats() {
        return outputFormats;
    }

    public void setOutputFormats(final List<String> outputFormats) {
        this.outputFormats = outputFormats;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public void setScopes(final List<String> scopes) {
        this.scopes = scopes;
    }

    public boolean isIncludeAttachments() {
        return includeAttachments;
    }

    public void setIncludeAttachments(final boolean includeAttachments) {
        this.includeAttachments = includeAttachments;
    }

    public String getDefaultOutputFormat() {
        return defaultOutputFormat;
    }

    public void setDefaultOutputFormat(final String defaultOutputFormat) {
        this.defaultOutputFormat = defaultOutputFormat;
    }

    public String getDefaultBreakType() {
        return defaultBreakType;
    }

    public void setDefaultBreakType(final String defaultBreakType) {
        this.defaultBreakType = defaultBreakType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }

    public List<String> getEntities() {
        return entities;
    }

    public void setEntities(final List<String> entities) {
        this.entities = entities;
    }

    public String getContent() {
        return content;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    /**
     * No setter pairs with this getter or getTemplateStoreID(). Callers who need to change either
     * value must build a new instance or deserialize one.
     */
    public String getInstallationType() {
        return installationType;
    }

    public long getTemplateStoreID() {
        return templateStoreID;
    }


}
