/*
 * Carries the result of an operation: a success flag, a value that may be null, a list of messages
 * and, for failures, an exception that may be null. The constructors are private, so instances
 * come from the static success and fail factories. map, flatMap and filter chain further steps and
 * pass a failure on with its messages. The orElse and orElseGet family, ifPresent, peek and
 * logIfFailed consume the result. Fields are written only by the factories, and the message list
 * is exposed only as a read-only view.
 */
package com.soldara.raven.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class OperationResult<T> {

    /**
     * Null for every failed result. A successful result can also hold null, which mapToOptional
     * then reports as empty.
     */
    private T value;
    private boolean success;
    /**
     * The list belongs to this instance; getMessages wraps it in a read-only view instead of
     * handing it out.
     */
    private Collection<String> messages;
    private Exception exception;

    private OperationResult() {
        this.value = null;
        this.success = false;
        this.messages = new ArrayList<>();
    }

    private OperationResult(T value) {
        this.value = value;
        this.success = false;
        this.messages = new ArrayList<>();
    }

    private OperationResult<T> addMessage(String msg) {
        this.messages.add(msg);
        return this;
    }

    private OperationResult<T> addMessages(Collection<String> msgs) {
        this.messages.addAll(msgs);
        return this;
    }

    public static <T> OperationResult<T> success(T value) {
        OperationResult<T> res = new OperationResult<>(value);
        res.success = true;
        return res;
    }

    /**
     * A null message is skipped, so the list holds only real messages.
     */
    public static <T> OperationResult<T> success(T value, String message) {
        OperationResult<T> res = new OperationResult<>(value);
        res.success = true;
        if (message != null) {
            res.addMessage(message);
        }
        return res;
    }

    public static <T> OperationResult<T> fail() {
        // Stores one empty string, so getMessage returns "" and orElseGet still has a message to
        // pass to its function.
        return fail(Collections.singletonList(""), null);
    }

    public static <T> OperationResult<T> fail(String messages) {
        return fail(Collections.singletonList(messages), null);
    }

    public static <T> OperationResult<T> fail(String messages, Exception exception) {
        return fail(Collections.singletonList(messages), exception);
    }

    public static <T> OperationResult<T> fail(Collection<String> messages, Exception exception) {
        // Messages are added into the new instance's own list, so later changes to the caller's
        // collection do not alter this result.
        OperationResult<T> res = new OperationResult<T>().addMessages(messages);
        res.success = false;
        res.exception = exception;
        return res;
    }

    public static <T> OperationResult<T> fail(Collection<String> messages) {
        OperationResult<T> res = new OperationResult<T>().addMessages(messages);
        res.success = false;
        return res;
    }

    public boolean isSuccessful() {
        return success;
    }

    public Optional<T> mapToOptional() {
        return Optional.ofNullable(value);
    }


    public RavenOptional<T> mapToRavenOptional() {
        return RavenOptional.ofNullable(value);
    }

    public boolean failed() {
        return !isSuccessful();
    }
    
    @Nullable
    public T get() {
        return value;
    }

    @Nullable
    public T orElse(T other) {
        // Decides by null value, not by success, so a successful result holding null also returns
        // other.
        return value != null ? value : other;
    }

    public Collection<String> getMessages() {
        return Collections.unmodifiableCollection(messages);
    }

    public String getMessage() {
        // Joins with "," and no space: ["a","b"] gives "a,b", and no messages give "".
        return String.join(",", this.messages);
    }

    public <R> OperationResult<R> map(Function<T, R> f) {
        // f runs only on success, and its result is wrapped as a new success even when null. On
        // failure the messages and exception carry over under the new type.
        return this.isSuccessful() ?
                OperationResult.<R>success(f.apply(this.value)) :
                OperationResult.<R>fail(this.getMessages(), this.exception);
    }

    public T orElseGet(Function<String, T> f) {
        if (this.success) {
            return value;
        }
        // On failure the first message goes to f. A failure built with no messages, such as
        // fail(Collections.emptyList()), throws IllegalStateException instead.
        return messages.stream().findFirst().map(f).orElseThrow(() -> new IllegalStateException("No message defined"));
    }

    public T orElseGetAllErrors(Function<List<String>, T> f) {
        if (this.success) {
            return value;
        }
        // f receives a copy, so changes it makes leave this result's messages unchanged.
        return f.apply(new ArrayList<>(messages));
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (isSuccessful()) {
            consumer.accept(value);
        }
    }

    public <U> OperationResult<U> flatMap(Function<? super T, OperationResult<U>> mapper) {
        if (this.isSuccessful()) {
            // The mapper's result is returned as is, so its own success flag, messages and
            // exception replace this one's.
            return mapper.apply(this.value);
        }

        return fail(this.messages, this.exception);
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
        if (!this.success) {
            throw exceptionSupplier.get();
        }

        return value;
    }

    public OperationResult<T> filter(Predicate<? super T> predicate) {
        Objects.requireNonNull(predicate);
        if (!isSuccessful()) {
            return this;
        } else {
            // A failing predicate gives a new failure whose only message is "predicate check
            // failed"; a failure on entry is returned untouched.
            return predicate.test(value) ? this : fail("predicate check failed");
        }
    }

    public void logIfFailed(Logger log) {
        logIfFailed(log, "");
    }

    public void logIfFailed(Logger log, String msg) {
        if (this.failed()) {
            // msg is joined to the messages with no separator, so "Save: " with messages a and b
            // logs "Save: a,b".
            log.error(msg + getMessage());
        }
    }

    public OperationResult<T> peek(Consumer<T> peekAction) {
        if(isSuccessful()) {
            peekAction.accept(this.value);
        }

        // Returns the same instance either way, so it can sit in the middle of a chain.
        return this;
    }
}
