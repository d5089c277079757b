/*
 * Holds the descriptive record of one test version (identifiers, ordering rank, dates, creator,
 * type and two flags) for JSON exchange under the type name "testversiondetails" in both Jackson
 * versions. The class declares no constructor, so the implicit no-argument one serves both the
 * mappers and the builder. The builder copies its ten collected values onto a fresh bean through
 * the setters. Unknown JSON properties are ignored on read.
 */
package com.soldara.raven.cmj.beans.tests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.soldara.raven.DoNotObfuscate;

import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonTypeName("testversiondetails")
@org.codehaus.jackson.annotate.JsonTypeName("testversiondetails")
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DoNotObfuscate
public class TestVersionDetailsCMJBean {
    /**
     * The int, long and boolean fields are primitives, so NON_NULL never drops them: an unset one
     * is written as 0 or false.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int id;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String name;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long entityId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int rank;

    /**
     * Dates can be null and are then omitted from the JSON; how a present date is written is left
     * to the mapper's configuration.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Date createdDate;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Date updatedDate;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String creator;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String testType;

    /**
     * These flags default to false, so a bean built without withDefault or withArchived reads as
     * neither default nor archived.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private boolean isDefault;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private boolean isArchived;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * Stores the Date reference itself, so later changes to that Date object show through this
     * bean.
     */
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isArchived() {
        return isArchived;
    }

    public void setArchived(boolean isArchived) {
        this.isArchived = isArchived;
    }

    /**
     * Returns a new builder whose numeric fields start at 0, booleans at false and references at
     * null, matching an unset bean.
     */
    public static TestVersionDetailsCMJBeanBuilder builder() {
        return new TestVersionDetailsCMJBeanBuilder();
    }

    /**
     * Mirrors the bean's ten fields; each with-call sets one and returns the same builder, and a
     * repeated call keeps the last value.
     */
    public static final class TestVersionDetailsCMJBeanBuilder {
        private int id;
        private String name;
        private long entityId;
        private int rank;
        private Date createdDate;
        private Date updatedDate;
        private String creator;
        private String testType;
        private boolean isDefault;
        private boolean isArchived;

        private TestVersionDetailsCMJBeanBuilder() {
        }

        public TestVersionDetailsCMJBeanBuilder withId(int id) {
            this.id = id;
            return this;
        }

        public TestVersionDetailsCMJBeanBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public TestVersionDetailsCMJBeanBuilder withEntityId(long entityId) {
            this.entityId = entityId;
            return this;
        }

        public TestVersionDetailsCMJBeanBuilder withRank(int rank) {
            this.rank = rank;
            return this;
        }

        public TestVersionDetailsCMJBeanBuilder withCreatedDate(Date createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public TestVersionDetailsCMJBeanBuilder withUpdatedDate(Date updatedDate) {
            this.updatedDate = updatedDate;
            return this;
        }

        public TestVersionDetailsCMJBeanBuilder withCreator(String creator) {
            this.creator = creator;
            return this;
        }

        public TestVersionDetailsCMJBeanBuilder withTestType(String testType) {
            this.testType = testType;
            return this;
        }

        /**
         * The builder method is named withDefault and the bean setter setDefault, and both write
         * the isDefault field; likewise withArchived feeds setArchived.
         */
        public TestVersionDetailsCMJBeanBuilder withDefault(boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        public TestVersionDetailsCMJBeanBuilder withArchived(boolean isArchived) {
            this.isArchived = isArchived;
            return this;
        }

        /**
         * Builds through the setters because the class declares no full constructor. Each build
         * makes a separate bean, but Date values are shared by reference between builds.
         */
        public TestVersionDetailsCMJBean build() {
            TestVersionDetailsCMJBean testVersionDetailsCMJBean = new TestVersionDetailsCMJBean();
            testVersionDetailsCMJBean.setId(id);
            testVersionDetailsCMJBean.setName(name);
            testVersionDetailsCMJBean.setEntityId(entityId);
            testVersionDetailsCMJBean.setRank(rank);
            testVersionDetailsCMJBean.setCreatedDate(createdDate);
            testVersionDetailsCMJBean.setUpdatedDate(updatedDate);
            testVersionDetailsCMJBean.setCreator(creator);
            testVersionDetailsCMJBean.setTestType(testType);
            testVersionDetailsCMJBean.setDefault(isDefault);
            testVersionDetailsCMJBean.setArchived(isArchived);
            return testVersionDetailsCMJBean;
        }
    }
}
