/*
 * Holds one result value of type T, stored as given with no null check, beside the error and
 * warning lists kept by ImportResponseBase.
 */
package com.soldara.raven.hpqcimport.connector;

import java.util.List;

public class SingleObjectImportResponse<T> extends ImportResponseBase
{
    private final T object;

    public SingleObjectImportResponse(T value, List<String> errors, List<String> warnings)
    {
        super(errors, warnings);
        object = value;
    }

    public T getValue()
    {
        return object;
    }
}
