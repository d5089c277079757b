package com.soldara.raven.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Result sent back by the internal REST resources: the object worked on, the error messages and
 * whether the operation succeeded.
 */
public class OperationResult<T> {

    private T obj;
    private Collection<String> errors;
    private boolean success;

    /**
     * Every other constructor chains here, so errors is never null and success starts as true.
     */
    public OperationResult() {
        this.errors = new ArrayList<>();
        this.success = true;
    }

    public OperationResult(T obj) {
        this();
        this.obj = obj;
    }

    /**
     * Sets success explicitly, with no errors recorded.
     */
    public OperationResult(T obj, boolean success) {
        this(obj);
        this.success = success;
    }

    /**
     * Succeeds when there are no errors; null errors count as none.
     */
    public OperationResult(T obj, Collection<String> errors) {
        this(obj);
        setErrors(errors);
    }

    /**
     * The explicit flag is applied after setErrors, so it wins: errors ["x"] with true gives
     * success true.
     */
    public OperationResult(T obj, Collection<String> errors, boolean success) {
        this(obj, errors);
        this.success = success;
    }

    /**
     * Same order as above: the explicit flag overrides the one derived from the errors.
     */
    public OperationResult(Collection<String> errors, boolean success) {
        this();
        setErrors(errors);
        this.success = success;
    }

    public T getObj() {
        return obj;
    }

    /**
     * Does not touch success or errors.
     */
    public void setObj(T obj) {
        this.obj = obj;
    }

    public Collection<String> getErrors() {
        return errors;
    }

    /**
     * Replaces the errors; any error marks the operation as failed.
     */
    public void setErrors(Collection<String> errors) {
        // Copied, so later changes to the caller's collection do not reach this result. Null
        // becomes empty.
        this.errors = errors == null ? new ArrayList<>() : new ArrayList<>(errors);
        // The derived flag replaces any earlier explicit one.
        this.success = this.errors.isEmpty();
    }

    public boolean isSuccess() {
        return success;
    }
}
