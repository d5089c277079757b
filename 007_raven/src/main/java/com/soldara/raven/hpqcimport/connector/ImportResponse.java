package com.soldara.raven.hpqcimport.connector;

import java.util.Collections;
import java.util.List;

/**
 * This class is mean to contain the response of an operation invoked on the data bean
 *
 * @param <E> The import type
 */
public class ImportResponse<E> extends ImportResponseBase
{
    /**
     * Left as given with no copy or null check, so callers see whatever list was passed in,
     * including null.
     */
    private final List<E> objects;

    public ImportResponse(List<E> importObjects, List<String> errors, List<String> warnings)
    {
        super(errors, warnings);
        objects = importObjects;
    }

    /**
     * Used when no result is to be returned
     */
    public ImportResponse(List<String> errors, List<String> warnings)
    {
        super(errors, warnings);
        // An empty list rather than null, so callers can iterate without a null check.
        objects = Collections.emptyList();
    }

    /**
     * Used when no result is to be returned
     */
    public ImportResponse()
    {
        // No objects, errors or warnings; every list is empty, never null.
        super(Collections.<String>emptyList(), Collections.<String>emptyList());
        objects = Collections.emptyList();
    }

    public List<E> getObjects()
    {
        return objects;
    }
}
