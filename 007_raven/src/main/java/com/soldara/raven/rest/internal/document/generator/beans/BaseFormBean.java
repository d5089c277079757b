/*
 * Carries the fields of a form that describes a template: name, description, output formats, scope
 * IDs, entity names, an attachment flag, default format and break type, a filename and an input
 * stream. Instances come from the nested FormBuilder. The constructor takes over the builder's
 * defaults and normalised values field by field, and also turns a null description into an empty
 * string. List getters hand out fresh ArrayList copies, and setEntities and setDefaultBreakType
 * are the only public setters.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

@DoNotObfuscate
public class BaseFormBean extends ValidatableBean {
    @XmlElement
    private String name;
    @XmlElement
    private String description;
    @XmlElement
    private List<String> outputFormats;
    @XmlElement
    private List<Long> scopes;
    @XmlElement
    private boolean includeAttachments;
    @XmlElement
    private String defaultOutputFormat;
    @XmlElement
    private String defaultBreakType;
    @XmlElement
    private String filename;
    @XmlElement
    private InputStream inputStream;
    @XmlElement
    private List<String> entities;

    /**
     * Copies each builder field directly, so the bean holds the builder's current list instances.
     * The builder's withers assign new lists rather than editing them, so a later wither call on
     * the same builder does not reach a bean already built. Only description gets a null guard: a
     * null left in the builder becomes "" here.
     */
    protected <T extends BaseFormBean> BaseFormBean(FormBuilder builder) {
        this.name = builder.name;
        this.description = Optional.ofNullable(builder.description).orElse("");
        this.outputFormats = builder.outputFormats;
        this.scopes = builder.scopes;
        this.includeAttachments = builder.includeAttachments;
        this.defaultOutputFormat = builder.defaultOutputFormat;
        this.defaultBreakType = builder.defaultBreakType;
        this.filename = builder.filename;
        this.inputStream = builder.inputStream;
        this.entities = builder.entities;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Each call returns a new ArrayList, so changes the caller makes to it never reach this bean;
     * getScopes and getEntities below work the same way.
     */
    public List<String> getOutputFormats() {
        return new ArrayList<>(this.outputFormats);
    }

    public List<Long> getScopes() {
        return new ArrayList<>(this.scopes);
    }

    public boolean isIncludeAttachments() {
        return includeAttachments;
    }

    public String getDefaultOutputFormat() {
        return defaultOutputFormat;
    }

    /**
     * Returns the same String as getDefaultBreakType.
     */
    public String isDefaultBreakType() {
        return defaultBreakType;
    }

    /**
     * Returns the same value as isIncludeAttachments.
     */
    public boolean getIncludeAttachments() {
        return includeAttachments;
    }

    public String getDefaultBreakType() {
        return defaultBreakType;
    }

    public void setDefaultBreakType(String defaultBreakType) {
        this.defaultBreakType = defaultBreakType;
    }

    public String getFilename() {
        return filename;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public List<String> getEntities() {
        return new ArrayList<>(entities);
    }

    /**
     * Stores a copy, so later edits to the caller's list do not affect the bean; a null argument
     * throws NullPointerException from the ArrayList constructor.
     */
    public void setEntities(List<String> entities) {
        this.entities = new ArrayList<>(entities);
    }

    /**
     * Every field starts non-null except inputStream, so a builder with no wither calls yields
     * empty strings, empty lists, includeAttachments false and a null stream.
     */
    public static class FormBuilder {

        private String name = "";
        private String description = "";
        private List<String> outputFormats = new ArrayList<>();
        private List<Long> scopes = new ArrayList<>();
        private List<String> entities = new ArrayList<>();
        private boolean includeAttachments = false;
        private String defaultOutputFormat = "";
        private String defaultBreakType = "";
        private String filename = "";
        private InputStream inputStream;

        public FormBuilder withName(@NotNull String name) {
            this.name = name;
            return this;
        }

        public FormBuilder withDescription(@NotNull String description) {
            this.description = description;
            return this;
        }

        /**
         * Upper-cases each entry in the default locale, e.g. ["pdf", "Docx"] becomes ["PDF",
         * "DOCX"]; a null element throws NullPointerException.
         */
        public FormBuilder withOutputFormats(@NotNull List<String> outputFormats) {
            this.outputFormats = outputFormats.stream().map(String::toUpperCase).collect(Collectors.toList());
            return this;
        }

        /**
         * Copies the list, so the caller's later edits do not change what the builder holds.
         */
        public FormBuilder withScopes(@NotNull List<Long> scopes) {
            this.scopes = new ArrayList<>(scopes);
            return this;
        }

        public FormBuilder withEntities(@NotNull List<String> entities) {
            this.entities = new ArrayList<>(entities);
            return this;
        }

        public FormBuilder withIncludeAttachments(boolean includeAttachments) {
            this.includeAttachments = includeAttachments;
            return this;
        }

        /**
         * Upper-cased the same way as withOutputFormats, so "pdf" is stored as "PDF".
         */
        public FormBuilder withDefaultOutputFormat(@NotNull String defaultOutputFormat) {
            this.defaultOutputFormat = defaultOutputFormat.toUpperCase();
            return this;
        }

        public FormBuilder withDefaultBreakType(@NotNull String defaultBreakType) {
            this.defaultBreakType = defaultBreakType;
            return this;
        }

        public FormBuilder withFilename(@NotNull String filename) {
            this.filename = filename;
            return this;
        }

        public FormBuilder withInputStream(@NotNull InputStream inputStream) {
            this.inputStream = inputStream;
            return this;
        }

        /**
         * Can be called more than once; each bean takes the builder's values as they are at that
         * moment.
         */
        public BaseFormBean build() {
            return new BaseFormBean(this);
        }
    }
}
