package com.soldara.raven.util;

/**
 * Settings an administrator may tune in the plug-in's properties while the customizing feature is on. Installing
 * writes each default that is not set yet, so it can be changed; uninstalling removes them.
 */
public final class RavenUserCustomizableProperties
{
    /**
     * The batch sizes of the traceability report's searches (index) and queries (database).
     */
    public enum TraceabilityBatchingProperty
    {
        REQUIREMENTS_LUCENE_BATCH_PROP("raven.traceability.batch.requirements.lucene", 1000),
        REQUIREMENTS_SQL_BATCH_PROP("raven.traceability.batch.requirements.sql", 500),
        TESTS_LUCENE_BATCH_PROP("raven.traceability.batch.tests.lucene", 1000),
        TESTS_SQL_BATCH_PROP("raven.traceability.batch.tests.sql", 500),
        TEST_RUNS_SQL_BATCH_PROP("raven.traceability.batch.testruns.sql", 500),
        DEFECTS_LUCENE_BATCH_PROP("raven.traceability.batch.defects.lucene", 1000);

        private final String key;

        private final int defaultValue;

        TraceabilityBatchingProperty(String key, int defaultValue)
        {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public String getKey()
        {
            return key;
        }

        public int getDefaultValue()
        {
            return defaultValue;
        }
    }

    private RavenUserCustomizableProperties()
    {
    }

    /**
     * The stored value when it is a positive number, else the default.
     */
    public static int getPropertyValue(TraceabilityBatchingProperty property)
    {
        // A missing property gives null and falls back to the default.
        Integer value = RavenProperties.exists(property.getKey()) ? RavenProperties.getInt(property.getKey()) : null;
        // Zero, negative or unset all give the default; a stored 0 for
        // REQUIREMENTS_LUCENE_BATCH_PROP gives 1000.
        return value == null || value <= 0 ? property.getDefaultValue() : value;
    }

    public static void installTraceabilityProperties()
    {
        for (TraceabilityBatchingProperty property : TraceabilityBatchingProperty.values()) {
            // Only missing keys are written, so values set by an administrator survive a
            // reinstall.
            if (!RavenProperties.exists(property.getKey())) {
                RavenProperties.set(property.getKey(), property.getDefaultValue());
            }
        }
    }

    public static void uninstallTraceabilityProperties()
    {
        for (TraceabilityBatchingProperty property : TraceabilityBatchingProperty.values()) {
            if (RavenProperties.exists(property.getKey())) {
                RavenProperties.remove(property.getKey());
            }
        }
    }
}
