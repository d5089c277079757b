package com.soldara.raven.zephyrimport.bean;

import java.util.Date;

/**
 * A Zephyr schedule as staged for the import: the test run to create for a test issue in a Test
 * Execution, with its Raven status, people, comment and dates.
 */
public final class ScheduleMappingBean {
    /**
     * issueId and executionId are fixed by createBuilder; every other value is optional and null
     * when not set.
     */
    private final Integer issueId;
    private final long executionId;
    private final Integer id;
    private final Integer rank;
    /**
     * 0 when withStatus is never called.
     */
    private final int status;
    private final String assignee;
    private final String user;
    private final String comment;
    /**
     * The Date objects are kept as passed, not copied, so changing one later changes the bean.
     */
    private final Date createdDate;
    private final Date startedDate;
    private final Date finishDate;

    private ScheduleMappingBean(Builder builder) {
        this.issueId = builder.issueId;
        this.executionId = builder.executionId;
        this.id = builder.id;
        this.rank = builder.rank;
        this.status = builder.status;
        this.assignee = builder.assignee;
        this.user = builder.user;
        this.comment = builder.comment;
        this.createdDate = builder.createdDate;
        this.startedDate = builder.startedDate;
        this.finishDate = builder.finishDate;
    }

    /**
     * executionId is a primitive, so the execution must be known before the builder is made;
     * issueId is not checked.
     */
    public static Builder createBuilder(Integer issueId, long executionId) {
        return new Builder(issueId, executionId);
    }

    public Integer getIssueId() {
        return issueId;
    }

    public long getExecutionId() {
        return executionId;
    }

    public Integer getId() {
        return id;
    }

    public Integer getRank() {
        return rank;
    }

    public int getStatus() {
        return status;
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

    public static final class Builder {
        private final Integer issueId;
        private final long executionId;
        private Integer id;
        private Integer rank;
        private int status;
        private String assignee;
        private String user;
        private String comment;
        private Date createdDate;
        private Date startedDate;
        private Date finishDate;

        private Builder(Integer issueId, long executionId) {
            this.issueId = issueId;
            this.executionId = executionId;
        }

        public Builder withId(Integer id) {
            this.id = id;
            return this;
        }

        public Builder withRank(Integer rank) {
            this.rank = rank;
            return this;
        }

        public Builder withStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder withAssignee(String assignee) {
            this.assignee = assignee;
            return this;
        }

        public Builder withUser(String user) {
            this.user = user;
            return this;
        }

        public Builder withComment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder withCreatedDate(Date createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public Builder withStartedDate(Date startedDate) {
            this.startedDate = startedDate;
            return this;
        }

        public Builder withFinishDate(Date finishDate) {
            this.finishDate = finishDate;
            return this;
        }

        /**
         * Each call builds a new bean; later builder calls do not change beans already built.
         */
        public ScheduleMappingBean build() {
            return new ScheduleMappingBean(this);
        }
    }
}
