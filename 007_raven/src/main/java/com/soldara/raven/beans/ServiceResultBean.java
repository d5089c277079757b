/*
 * Wraps a service call's outcome as a Jira ServiceResultImpl, adding an optional typed result and
 * an HTTP status code. Callers use the static factories, which choose a constructor for success,
 * warning or error. Each constructor first hands the error collection (and warning collection,
 * where given) to the superclass, then fixes the status code once. The code comes from an explicit
 * Reason or int, or else from the worst reason in the error collection, with 200 when there is
 * none. Messages, reasons and flags are read back from the superclass collections whenever they
 * are asked for.
 */
package com.soldara.raven.beans;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ErrorCollection.Reason;
import com.atlassian.jira.util.ErrorCollections;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.WarningCollection;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * A bean that must be used as a result from services methods The contained error collection might be used for validation purpose. Yet the result object
 * contained may be null.
 * 
 * @param <T>
 *            The object type that must be returned if the result was a success
 */
public class ServiceResultBean<T> extends ServiceResultImpl {

    /**
     * Null for every error result and for successWithoutResult; only success and warning store a
     * value here.
     */
    private final T result;
    /**
     * Set once by a constructor; no setter changes it afterwards.
     */
    private int httpStatusCode;

    public static <T> ServiceResultBean<T> successWithoutResult() {
        return new ServiceResultBean<>();
    }

    public static <T> ServiceResultBean<T> success(T result) {
        return new ServiceResultBean<>(result);
    }

    public static <T> ServiceResultBean<T> error(ErrorCollection errorCollection) {
        return new ServiceResultBean<>(errorCollection);
    }

    public static <T> ServiceResultBean<T> error(ErrorCollection errorCollection, WarningCollection warningCollection) {
        return new ServiceResultBean<>(errorCollection, warningCollection);
    }

    public static <T> ServiceResultBean<T> error(String errorMessage, Reason errorReason) {
        return new ServiceResultBean<>(errorMessage, errorReason);
    }

    /**
     * Builds a collection holding one message and no field keys, and keeps the given code as is
     * instead of deriving it from reasons; error("Not allowed", 403) reports 403.
     */
    public static <T> ServiceResultBean<T> error(String errorMessage, int httpStatusCode) {
        ArrayList<String> errorMessages = Lists.newArrayList(errorMessage);
        HashSet<String> errorKeys = Sets.newHashSet();

        SimpleErrorCollection simpleErrorCollection = new SimpleErrorCollection(errorMessages, errorKeys);
        return new ServiceResultBean<>(simpleErrorCollection, httpStatusCode);
    }

    public static <T> ServiceResultBean<T> warning(T result, WarningCollection warningCollection) {
        return new ServiceResultBean<>(result, warningCollection);
    }

    /**
     * Public, unlike the other constructors; the status code is taken verbatim from the argument.
     */
    public ServiceResultBean(SimpleErrorCollection simpleErrorCollection, int httpStatusCode) {
        super(simpleErrorCollection);
        this.httpStatusCode = httpStatusCode;
        this.result = null;
    }

    private ServiceResultBean() {
        super(ErrorCollections.empty());
        this.result = null;
        // Must run after super(...) because getErrorCollectionHttpStatusCode reads the collection
        // the superclass now holds; with the empty collection no reason is present, so the default
        // 200 applies.
        this.httpStatusCode = getErrorCollectionHttpStatusCode();
    }

    private ServiceResultBean(ErrorCollection errorCollection) {
        super(errorCollection);
        this.result = null;
        // Derived from the worst reason of the supplied collection, or 200 if it carries none.
        this.httpStatusCode = getErrorCollectionHttpStatusCode();
    }

    private ServiceResultBean(ErrorCollection errorCollection, WarningCollection warningCollection) {
        super(errorCollection, warningCollection);
        this.result = null;
        this.httpStatusCode = getErrorCollectionHttpStatusCode();
    }

    private ServiceResultBean(String errorMessage, Reason errorReason) {
        super(ErrorCollections.create(errorMessage, errorReason));
        this.result = null;
        // Taken straight from the given Reason, the same one the single-message collection is
        // created with.
        this.httpStatusCode = errorReason.getHttpStatusCode();
    }

    private ServiceResultBean(T result) {
        super(ErrorCollections.empty());
        this.result = result;
        this.httpStatusCode = getErrorCollectionHttpStatusCode();
    }

    private ServiceResultBean(T result, WarningCollection warningCollection) {
        super(ErrorCollections.empty(), warningCollection);
        this.result = result;
        this.httpStatusCode = getErrorCollectionHttpStatusCode();
    }

    /**
     * return the result object. It may be null!
     */
    public T getResult() {
        return result;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * tell if this result contains errors
     */
    public boolean hasErrors() {
        // isValid in the superclass holds when the error collection has no errors, so this is its
        // negation.
        return !super.isValid();
    }

    /**
     * tell if this result carries warnings
     */
    public boolean hasWarnings() {
        // Checks for null before asking for warnings, so a result built without a warning
        // collection reports false instead of failing.
        return super.getWarningCollection() != null && super.getWarningCollection().hasAnyWarnings();
    }

    public Reason getErrorReason() {
        // Picks the most severe reason among those in the error collection; the Optional in
        // getErrorCollectionHttpStatusCode handles a null answer.
        return ErrorCollection.Reason.getWorstReason(super.getErrorCollection().getReasons());
    }

    /**
     * return all the error messages joined in a single string separated with a white space
     */
    public String getErrorMessages() {
        return joinStringWithSpace(super.getErrorCollection().getErrorMessages());
    }

    /**
     * return all the warning messages joined in a single string separated with a white space
     */
    public String getWarningMessages() {
        return joinStringWithSpace(super.getWarningCollection().getWarnings());
    }

    /**
     * StringUtils.join returns null for a null collection and defaultString turns that into an
     * empty string; ["Bad key", "Missing summary"] becomes "Bad key Missing summary".
     */
    private String joinStringWithSpace(Collection<String> strings) {
        return StringUtils.defaultString(StringUtils.join(strings, " "));
    }

    /**
     * Maps the worst reason to its HTTP code, so a reason whose code is 404 gives 404, and falls
     * back to 200 when getErrorReason returns null; the boxed Integer is unboxed into the int
     * field.
     */
    private Integer getErrorCollectionHttpStatusCode() {
        return Optional.ofNullable(getErrorReason())
                .map(ErrorCollection.Reason::getHttpStatusCode)
                .orElse(200);
    }
}
