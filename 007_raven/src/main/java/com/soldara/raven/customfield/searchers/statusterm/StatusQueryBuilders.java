package com.soldara.raven.customfield.searchers.statusterm;

/**
 * Starting points for building the status terms that requirement status queries look for.
 */
public final class StatusQueryBuilders {

    private StatusQueryBuilders() {
    }

    /**
     * A builder holding the parts of the given indexed term.
     */
    public static StatusQueryBuilder fromString(String term) {
        // Goes through StatusTerm.parse, so a null or short term gives empty parts rather than
        // failing.
        return fromTerm(StatusTerm.parse(term));
    }

    /**
     * A builder holding the parts of the given term.
     */
    public static StatusQueryBuilder fromTerm(StatusTerm term) {
        return new StatusQueryBuilder(term.getStatus(), term.getScope(), term.getTestStatus(), term.getRunStatus(),
                term.getVersion());
    }

    /**
     * A builder with every part empty.
     */
    public static StatusQueryBuilder empty() {
        // Parts left unset stay empty, not wildcards: empty().build() gives "||||". Set a part to
        // TermValues.any() to match any value.
        return new StatusQueryBuilder("", "", "", "", "");
    }

    /**
     * Replaces single parts of a term; each setter changes this builder and returns it.
     */
    public static final class StatusQueryBuilder {

        /**
         * The fields are mutable, so a builder reused after build() keeps the earlier settings.
         */
        private String status;
        private String scope;
        private String testStatus;
        private String runStatus;
        private String version;

        private StatusQueryBuilder(String status, String scope, String testStatus, String runStatus, String version) {
            this.status = status;
            this.scope = scope;
            this.testStatus = testStatus;
            this.runStatus = runStatus;
            this.version = version;
        }

        public StatusQueryBuilder status(TermValue value) {
            // TermValue.of never yields null, so parts stay non-null; the wildcard part puts "*"
            // into the term.
            this.status = value.getValue();
            return this;
        }

        public StatusQueryBuilder scope(TermValue value) {
            this.scope = value.getValue();
            return this;
        }

        public StatusQueryBuilder testStatus(TermValue value) {
            this.testStatus = value.getValue();
            return this;
        }

        public StatusQueryBuilder runStatus(TermValue value) {
            this.runStatus = value.getValue();
            return this;
        }

        public StatusQueryBuilder version(TermValue value) {
            this.version = value.getValue();
            return this;
        }

        public StatusTerm build() {
            // The constructor also turns null parts into "", so a built term never holds null.
            return new StatusTerm(status, scope, testStatus, runStatus, version);
        }
    }
}
