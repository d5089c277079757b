/*
 * Record of a test run, without JAXB annotations, that links a test issue to a test execution and
 * holds assignee, executing user, comment, created, started and finished dates, a numeric status,
 * rank and test version id. It can be made directly from the two issue ids or through the nested
 * Builder, whose build() creates the bean and copies every other value in through the setters.
 * Equality and hash code depend only on the test issue id and the test execution id, so two beans
 * for the same pair are equal whatever their other values. The safeGet methods wrap nullable
 * fields in Optional.
 */
package com.soldara.raven.beans;

import java.util.Date;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TestRunBean {

    /**
     * Boxed Long set to -1 by the constructor. getId unboxes it to a primitive long.
     */
    private Long id;
    private long testIssueId;
    private long testExecId;
    private String assignee;
    private String user;
    private String comment;
    private Date createdDate;
    private Date startedDate;
    private Date finishDate;
    /**
     * Status is a plain int code, and this class does not map it to a status object.
     */
    private int status;
    private int rank;
    private int testVersionId;

    /**
     * Sets id to -1 for a bean not yet given an id. All other fields keep their Java defaults, so
     * the strings and dates are null and status, rank and testVersionId are 0.
     */
    public TestRunBean(final long testIssueId, final long testExecId) {
        id = -1L;
        this.testIssueId = testIssueId;
        this.testExecId = testExecId;
    }

    public static Builder createBuilder(final long testIssueId, final long testExecId) {
        return new Builder(testIssueId, testExecId);
    }

    public String getAssignee() {
        return assignee;
    }

    /**
     * Wraps the assignee in Optional, which is empty when the assignee is null. The other safeGet
     * methods work the same way.
     */
    public Optional<String> safeGetAssignee() {
        return Optional.ofNullable(this.getAssignee());
    }

    public void setAssignee(final @Nullable String assignee) {
        this.assignee = assignee;
    }

    public String getComment() {
        return comment;
    }

    public Optional<String> safeGetComment() {
        return Optional.ofNullable(this.getComment());
    }

    public void setComment(final @Nullable String comment) {
        this.comment = comment;
    }

    public long getTestIssueId() {
        return testIssueId;
    }

    public void setTestIssueId(final long testIssueId) {
        this.testIssueId = testIssueId;
    }

    public String getUser() {
        return user;
    }

    public Optional<String> safeGetUser() {
        return Optional.ofNullable(this.getUser());
    }

    public void setUser(final String user) {
        this.user = user;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public Optional<Date> safeGetFinishDate() {
        return Optional.ofNullable(this.getFinishDate());
    }

    public void setFinishDate(final Date finishDate) {
        this.finishDate = finishDate;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Optional<Date> safeGetCreatedDate() {
        return Optional.ofNullable(this.getCreatedDate());
    }

    public void setCreatedDate(final Date createdDate) {
        this.createdDate = createdDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int testResultStatus) {
        this.status = testResultStatus;
    }

    public long getTestExecId() {
        return testExecId;
    }

    public void setTestExecId(final long testExecId) {
        this.testExecId = testExecId;
    }

    public Date getStartedDate() {
        return startedDate;
    }

    public Optional<Date> safeGetStartedDate() {
        return Optional.ofNullable(this.getStartedDate());
    }

    public void setStartedDate(final Date startedDate) {
        this.startedDate = startedDate;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(final int rank) {
        this.rank = rank;
    }

    /**
     * Compares exact classes, so a subclass instance never equals a TestRunBean, and then compares
     * only testIssueId and testExecId. Example: two beans for issue 10 and execution 20 are equal
     * even if their ids, statuses or comments differ.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final TestRunBean that = (TestRunBean) o;

        return new EqualsBuilder()
                .append(this.getTestIssueId(), that.getTestIssueId())
                .append(this.getTestExecId(), that.getTestExecId())
                .isEquals();
    }

    /**
     * Hashes the same two ids that equals compares, so equal beans always get equal hash codes.
     * Changing either id through its setter while the bean sits in a HashSet, or serves as a
     * HashMap key, leaves it filed under the old hash.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.getTestIssueId())
                .append(this.getTestExecId())
                .toHashCode();
    }

    /**
     * Mutable builder holding the same fields as the bean. The two issue ids are fixed when the
     * builder is created, and the rest start at Java defaults.
     */
    public static class Builder {
        private long testIssueId;
        private long testExecId;
        private String assignee;
        private String user;
        private String comment;
        private Date createdDate;
        private Date startedDate;
        private Date finishDate;
        private int status;
        private int rank;
        /**
         * Starts at 0, not -1, because it is a primitive long with no initial value set.
         */
        private long id;
        private int testVersionId;

        public Builder(final long testIssueId, final long testExecId) {
            this.testIssueId = testIssueId;
            this.testExecId = testExecId;
        }

        public Builder withAssignee(final @Nullable String assignee) {
            this.assignee = assignee;
            return this;
        }

        public Builder withUser(final @Nullable String user) {
            this.user = user;
            return this;
        }

        public Builder withComment(final @Nullable String comment) {
            this.comment = comment;
            return this;
        }

        public Builder withStartedDate(final @Nullable Date startedDate) {
            this.startedDate = startedDate;
            return this;
        }

        public Builder withFinishDate(final @Nullable Date finishDate) {
            this.finishDate = finishDate;
            return this;
        }

        public Builder withCreatedDate(final @Nullable Date createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public Builder withStatus(final int status) {
            this.status = status;
            return this;
        }

        public Builder withRank(final int rank) {
            this.rank = rank;
            return this;
        }

        public Builder withId(final long id) {
            this.id = id;
            return this;
        }

        public Builder withTestVersionId(int testVersionId) {
            this.testVersionId = testVersionId;
            return this;
        }

        public long getTestIssueId() {
            return testIssueId;
        }

        public long getTestExecId() {
            return testExecId;
        }

        public String getAssignee() {
            return assignee;
        }

        public String getUser() {
            return user;
        }

        public String getComment() {
            return comment;
        }

        public Date getCreatedDate() {
            return createdDate;
        }

        public Date getStartedDate() {
            return startedDate;
        }

        public Date getFinishDate() {
            return finishDate;
        }

        public int getStatus() {
            return status;
        }

        public int getRank() {
            return rank;
        }

        /**
         * Creates the bean through the public constructor and then sets every field. Because
         * setId(this.id) always runs, a bean built without withId gets id 0 rather than the
         * constructor's -1. Example: createBuilder(10, 20).withStatus(1).build() yields id 0,
         * status 1, rank 0 and null dates.
         */
        public TestRunBean build() {
            TestRunBean bean = new TestRunBean(this.getTestIssueId(), this.getTestExecId());

            bean.setAssignee(this.assignee);
            bean.setUser(this.user);
            bean.setComment(this.comment);
            bean.setCreatedDate(this.createdDate);
            bean.setStartedDate(this.startedDate);
            bean.setFinishDate(this.finishDate);
            bean.setStatus(this.status);
            bean.setRank(this.rank);
            bean.setId(this.id);
            bean.setTestVersionId(this.testVersionId);

            return bean;
        }

        public int getTestVersionId() {
            return testVersionId;
        }

        /**
         * Unlike the with-methods, this setter returns nothing, so it cannot be chained.
         */
        public void setTestVersionId(int testVersionId) {
            this.testVersionId = testVersionId;
        }
    }

    public int getTestVersionId() {
        return testVersionId;
    }

    public void setTestVersionId(int testVersionId) {
        this.testVersionId = testVersionId;
    }
}
