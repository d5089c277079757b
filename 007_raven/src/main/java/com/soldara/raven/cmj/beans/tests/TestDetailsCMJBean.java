/*
 * Groups, for one test, its versions and its links to test sets and test plans into a JSON object
 * that Jackson 1 and Jackson 2 handle the same way. Unknown properties are skipped on read, null
 * fields are left out on write, and the class carries the name "testdetails" wherever type ids are
 * written. Instances come either from a mapper through the no-argument constructor or from the
 * builder, whose build call passes its three collected lists to the full constructor.
 */
package com.soldara.raven.cmj.beans.tests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.cmj.beans.links.RavenIssueLinkCMJBean;
import com.soldara.raven.cmj.beans.testplan.TestPlanIssueLinkCMJBean;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonTypeName("testdetails")
@org.codehaus.jackson.annotate.JsonTypeName("testdetails")
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DoNotObfuscate
public class TestDetailsCMJBean {
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestVersionCMJBean> testVersions;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<RavenIssueLinkCMJBean> testSetLinks;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestPlanIssueLinkCMJBean> testPlansLinks;

    public TestDetailsCMJBean() {
    }

    public TestDetailsCMJBean(List<TestVersionCMJBean> testVersions, List<RavenIssueLinkCMJBean> testSetLinks, List<TestPlanIssueLinkCMJBean> testPlansLinks) {
        this.testVersions = testVersions;
        this.testSetLinks = testSetLinks;
        this.testPlansLinks = testPlansLinks;
    }

    public List<TestVersionCMJBean> getTestVersions() {
        return testVersions;
    }

    public List<RavenIssueLinkCMJBean> getTestSetLinks() {
        return testSetLinks;
    }

    public List<TestPlanIssueLinkCMJBean> getTestPlansLinks() {
        return testPlansLinks;
    }

    /**
     * Starts a builder with every list null; a list left unset stays null in the built bean and is
     * then dropped from its JSON.
     */
    public static TestDetailsCMJBeanBuilder builder() {
        return new TestDetailsCMJBeanBuilder();
    }

    /**
     * Collects the three lists through chained with-calls that each return this same builder, so
     * calls can come in any order and a repeated call keeps only the last list.
     */
    public static final class TestDetailsCMJBeanBuilder {
        private List<TestVersionCMJBean> testVersions;
        private List<RavenIssueLinkCMJBean> testSetLinks;
        private List<TestPlanIssueLinkCMJBean> testPlansLinks;

        private TestDetailsCMJBeanBuilder() {
        }

        public TestDetailsCMJBeanBuilder withTestVersions(List<TestVersionCMJBean> testVersions) {
            this.testVersions = testVersions;
            return this;
        }

        public TestDetailsCMJBeanBuilder withTestSetLinks(List<RavenIssueLinkCMJBean> testSetLinks) {
            this.testSetLinks = testSetLinks;
            return this;
        }

        public TestDetailsCMJBeanBuilder withTestPlansLinks(List<TestPlanIssueLinkCMJBean> testPlansLinks) {
            this.testPlansLinks = testPlansLinks;
            return this;
        }

        /**
         * Can be called more than once; each call yields a new bean holding the same list
         * references.
         */
        public TestDetailsCMJBean build() {
            return new TestDetailsCMJBean(testVersions, testSetLinks, testPlansLinks);
        }
    }
}
