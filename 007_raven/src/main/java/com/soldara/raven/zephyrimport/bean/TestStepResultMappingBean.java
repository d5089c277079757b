package com.soldara.raven.zephyrimport.bean;

/**
 * A Zephyr step result as staged for the import: its id, Raven step status and comment.
 */
public final class TestStepResultMappingBean {
    private final Long id;
    private final int status;
    private final String comment;

    private TestStepResultMappingBean(Builder builder) {
        this.id = builder.id;
        this.status = builder.status;
        this.comment = builder.comment;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    public static final class Builder {
        private Long id;
        /**
         * Unset fields keep their defaults: status 0, id and comment null. build() checks none of
         * them.
         */
        private int status;
        private String comment;

        private Builder() {
        }

        public Builder withId(Long id) {
            this.id = id;
            return this;
        }

        public Builder withStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder withComment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Each call takes the builder's current values, so later changes to the builder leave
         * beans already built as they were.
         */
        public TestStepResultMappingBean build() {
            return new TestStepResultMappingBean(this);
        }
    }
}
