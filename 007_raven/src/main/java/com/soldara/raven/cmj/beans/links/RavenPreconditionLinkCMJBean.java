/*
 * Extends the issue link bean with two strings, a version name and a test type. A precondition
 * link therefore serializes the four inherited fields plus these two. Its own builder repeats all
 * six fields instead of extending the base builder. Its build() calls the six-argument
 * constructor, which hands the first four values to the parent constructor.
 */
package com.soldara.raven.cmj.beans.links;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.Date;

@DoNotObfuscate
public class RavenPreconditionLinkCMJBean extends RavenIssueLinkCMJBean {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String versionName;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String testType;

    /**
     * Used by Jackson. The inherited fields keep the base defaults (0 or null), and versionName
     * and testType start null.
     */
    public RavenPreconditionLinkCMJBean() {

    }

    public RavenPreconditionLinkCMJBean(final long issueId, final String issueKey, final int rank,
            final Date date, final String versionName, final String testType) {

        super(issueId, issueKey, rank, date);

        this.versionName = versionName;
        this.testType = testType;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(final String versionName) {
        this.versionName = versionName;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(final String testType) {
        this.testType = testType;
    }

    /**
     * Named differently from the inherited static builder(). Calling
     * RavenPreconditionLinkCMJBean.builder() still resolves to the base method, and its result
     * builds a plain RavenIssueLinkCMJBean with no versionName or testType.
     */
    public static PreconditionLinkBuilder preconditionBuilder() {
        return new PreconditionLinkBuilder();
    }

    /**
     * Each with-method returns this builder, so calls chain and a repeated call overwrites the
     * earlier value. Fields never set reach the constructor as 0 for the id and rank, or null for
     * the key, date and both strings.
     */
    public static final class PreconditionLinkBuilder {
        private long issueId;
        private String issueKey;
        private int rank;
        private Date date;
        private String versionName;
        private String testType;

        private PreconditionLinkBuilder() {
        }

         public PreconditionLinkBuilder withIssueId(long issueId) {
            this.issueId = issueId;
            return this;
        }

        public PreconditionLinkBuilder withIssueKey(String issueKey) {
            this.issueKey = issueKey;
            return this;
        }

        public PreconditionLinkBuilder withRank(int rank) {
            this.rank = rank;
            return this;
        }

         public PreconditionLinkBuilder withDate(Date date) {
            this.date = date;
            return this;
        }

       public PreconditionLinkBuilder withVersionName(String versionName) {
           this.versionName = versionName;
           return this;
       }

       public PreconditionLinkBuilder withTestType(String testType) {
          this.testType = testType;
          return this;
      }

        public RavenPreconditionLinkCMJBean build() {
            return new RavenPreconditionLinkCMJBean(issueId, issueKey, rank, date, versionName,
                    testType);
        }
    }
}
