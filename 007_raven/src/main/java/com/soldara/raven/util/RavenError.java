/*
 * Pairs one or more error values with a Jira ErrorCollection.Reason, from which the HTTP status
 * code is read; instances come only from the two error factories, which reject null arguments.
 */
package com.soldara.raven.util;

import com.atlassian.jira.util.ErrorCollection;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.annotation.Nonnull;

public class RavenError<E> {

    private Collection<E> values;
    private ErrorCollection.Reason reason;

    /**
     * A single value is wrapped in a singleton list, so getValues then holds exactly one element.
     */
    private RavenError(E value, ErrorCollection.Reason reason){
        this.reason = reason;
        this.values = Collections.singletonList(value);
    }

    private RavenError(Collection<E> values, ErrorCollection.Reason reason){
        this.reason = reason;
        // The collection is stored as given, so later changes by the caller show through
        // getValues.
        this.values = values;
    }

    public static <E> RavenError<E> error(@Nonnull E value, @Nonnull ErrorCollection.Reason reason){
        Objects.requireNonNull(value);
        Objects.requireNonNull(reason);
        return new RavenError<E>(value, reason);
    }

    public static <E> RavenError<E> error(@Nonnull Collection<E> values, @Nonnull ErrorCollection.Reason reason){
        Objects.requireNonNull(values);
        Objects.requireNonNull(reason);
        return new RavenError<E>(values, reason);
    }

    public Collection<E> getValues() {
        return values;
    }

    public ErrorCollection.Reason getReason() {
        return reason;
    }

    /**
     * The status comes from the Reason, so the factories' null check on reason keeps this call
     * from failing.
     */
    public int getHttpStatusCode(){
        return reason.getHttpStatusCode();
    }
}
