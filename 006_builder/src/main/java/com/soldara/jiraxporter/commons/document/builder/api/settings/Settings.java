package com.soldara.jiraxporter.commons.document.builder.api.settings;

/**
 * Limits that apply to one export.
 */
public class Settings {

    private final int maximumNumberIssues;

    private Settings(int maximumNumberIssues) {
        this.maximumNumberIssues = maximumNumberIssues;
    }

    public int getMaximumNumberIssues() {
        return maximumNumberIssues;
    }

    public static class Builder {

        /**
         * Without withMaxNumberIssues the limit is Integer.MAX_VALUE.
         */
        private int maxNumberIssues = Integer.MAX_VALUE;

        public Builder withMaxNumberIssues(int maxNumberIssues) {
            // Stored as given; zero and negative values are not checked.
            this.maxNumberIssues = maxNumberIssues;
            return this;
        }

        public Settings build() {
            return new Settings(maxNumberIssues);
        }
    }
}
