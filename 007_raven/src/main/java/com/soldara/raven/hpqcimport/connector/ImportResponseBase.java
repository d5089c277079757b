package com.soldara.raven.hpqcimport.connector;

import java.util.List;

/**
 * The errors and warnings of an operation invoked on the data bean.
 */
public class ImportResponseBase
{
    private final List<String> errors;
    private final List<String> warnings;

    public ImportResponseBase(List<String> errors, List<String> warnings)
    {
        this.errors = errors;
        this.warnings = warnings;
    }

    public List<String> getErrors()
    {
        return errors;
    }

    public List<String> getWarnings()
    {
        return warnings;
    }

    /**
     * A null error list counts as success, the same as an empty one. Warnings never affect the
     * result.
     */
    public boolean wasSuccessful()
    {
        return errors == null || errors.isEmpty();
    }
}
