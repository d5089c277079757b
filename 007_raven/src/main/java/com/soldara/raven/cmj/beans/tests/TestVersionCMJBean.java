/*
 * Describes one version of a test for JSON exchange: its detail record, precondition links, test
 * definition and dataset, under the type name "testversion". Unknown properties are ignored and
 * nulls are omitted for both Jackson versions. The builder gathers the four parts and hands them
 * to the full constructor. After that, setters can still replace the links, definition and
 * dataset, while the detail record has no setter and is set only through the constructor or a
 * mapper.
 */
package com.soldara.raven.cmj.beans.tests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.cmj.beans.links.RavenIssueLinkCMJBean;
import com.soldara.raven.cmj.beans.tests.testdefinition.TestDefinition;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonTypeName("testversion")
@org.codehaus.jackson.annotate.JsonTypeName("testversion")
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DoNotObfuscate
public class TestVersionCMJBean {
    /**
     * The JSON property takes this field's name, testVersionDetailsCMJBean, not the shorter name
     * used by the builder method withTestVersionDetails.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private TestVersionDetailsCMJBean testVersionDetailsCMJBean;

    /**
     * A version without preconditions can keep this null, and then no preconditionsLinks property
     * is written.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<RavenIssueLinkCMJBean> preconditionsLinks;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private TestDefinition testDefinition;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private DatasetRestBean dataset;

    public TestVersionCMJBean() {
    }

    /**
     * Stores each argument as given, including nulls, which the NON_NULL settings then leave out
     * of the written JSON.
     */
    public TestVersionCMJBean(TestVersionDetailsCMJBean testVersionDetailsCMJBean, List<RavenIssueLinkCMJBean> preconditionsLinks, TestDefinition testDefinition, DatasetRestBean dataset) {
        this.testVersionDetailsCMJBean = testVersionDetailsCMJBean;
        this.preconditionsLinks = preconditionsLinks;
        this.testDefinition = testDefinition;
        this.dataset = dataset;
    }

    public TestVersionDetailsCMJBean getTestVersionDetailsCMJBean() {
        return testVersionDetailsCMJBean;
    }

    public List<RavenIssueLinkCMJBean> getPreconditionsLinks() {
        return preconditionsLinks;
    }

    public void setPreconditionsLinks(List<RavenIssueLinkCMJBean> preconditionsLinks) {
        this.preconditionsLinks = preconditionsLinks;
    }

    public TestDefinition getTestDefinition() {
        return testDefinition;
    }

    public void setTestDefinition(TestDefinition testDefinition) {
        this.testDefinition = testDefinition;
    }

    public DatasetRestBean getDataset() {
        return dataset;
    }

    public void setDataset(DatasetRestBean dataset) {
        this.dataset = dataset;
    }

    public static TestVersionCMJBeanBuilder builder() {
        return new TestVersionCMJBeanBuilder();
    }

    /**
     * Each with-call overwrites one field and returns this builder, so parts can be set in any
     * order and unset ones stay null.
     */
    public static final class TestVersionCMJBeanBuilder {
        private TestVersionDetailsCMJBean testVersionDetails;
        private List<RavenIssueLinkCMJBean> preconditionsLinks;
        private TestDefinition testDefinition;
        private DatasetRestBean dataset;

        private TestVersionCMJBeanBuilder() {
        }

        public TestVersionCMJBeanBuilder withTestVersionDetails(TestVersionDetailsCMJBean testVersionDetails) {
            this.testVersionDetails = testVersionDetails;
            return this;
        }

        public TestVersionCMJBeanBuilder withPreconditionsLinks(List<RavenIssueLinkCMJBean> preconditionsLinks) {
            this.preconditionsLinks = preconditionsLinks;
            return this;
        }

        public TestVersionCMJBeanBuilder withTestDefinition(TestDefinition testDefinition) {
            this.testDefinition = testDefinition;
            return this;
        }

        public TestVersionCMJBeanBuilder withDataset(DatasetRestBean dataset) {
            this.dataset = dataset;
            return this;
        }

        /**
         * Passes the parts in the constructor's order: details, preconditions links, definition,
         * dataset.
         */
        public TestVersionCMJBean build() {
            return new TestVersionCMJBean(testVersionDetails, preconditionsLinks, testDefinition, dataset);
        }
    }
}
