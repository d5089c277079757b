/*
 * Carries one issue link as a mutable bean: numeric id, key, rank and date. Jackson reads and
 * writes it through field annotations from both the com.fasterxml and the org.codehaus packages.
 * Instances come from the no-argument constructor with setters, from the full constructor, or from
 * the nested builder, whose build() passes the builder's own fields to that constructor.
 */
package com.soldara.raven.cmj.beans.links;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.Date;

@DoNotObfuscate
public class RavenIssueLinkCMJBean {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long issueId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String issueKey;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int rank;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Date date;

    /**
     * Gives Jackson a no-argument constructor to instantiate before it fills the fields. issueId
     * and rank start at 0, and issueKey and date start null.
     */
    public RavenIssueLinkCMJBean() {

    }

    public RavenIssueLinkCMJBean(final long issueId, final String issueKey, final int rank,
            final Date date) {
        this.issueId = issueId;
        this.issueKey = issueKey;
        this.rank = rank;
        // The Date is kept by reference and not copied, so later changes to the caller's Date
        // object show through getDate().
        this.date = date;
    }

    public long getIssueId() {
        return issueId;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueId(final long issueId) {
        this.issueId = issueId;
    }

    public void setIssueKey(final String issueKey) {
        this.issueKey = issueKey;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(final int rank) {
        this.rank = rank;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(final Date date) {
        this.date = date;
    }

    public static IssueLinkBuilder builder() {
        return new IssueLinkBuilder();
    }
         
    /**
     * A value left unset reaches build() as 0 or null. Each with-method returns the same builder,
     * so calls chain, and a repeated call overwrites the earlier value.
     */
    public static final class IssueLinkBuilder {
        private long issueId;
        private Date date;
        private String issueKey;
        private int rank;

        private IssueLinkBuilder() {
        }

         public IssueLinkBuilder withIssueId(long issueId) {
            this.issueId = issueId;
            return this;
        }

        public IssueLinkBuilder withIssueKey(String issueKey) {
           this.issueKey = issueKey;
           return this;
       }

       public IssueLinkBuilder withRank(int rank) {
          this.rank = rank;
          return this;
      }

         public IssueLinkBuilder withDate(Date date) {
            this.date = date;
            return this;
         }

        public RavenIssueLinkCMJBean build() {
            return new RavenIssueLinkCMJBean(issueId, issueKey, rank, date);
        }
    }
}
