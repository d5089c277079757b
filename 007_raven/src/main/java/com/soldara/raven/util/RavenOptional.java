package com.soldara.raven.util;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * A container object which may or may not contain a non-null value.
 * <p> So basically This class acts exactly the same way as {@link Optional} but
 * with the advantage of allowing null values
 * If a value is present, {@code isPresent()} returns {@code true} and
 * {@code get()} returns the value.
 * <p>Additional methods that depend on the presence or absence of a contained
 * value are provided, such as {@link #orElse(Object) orElse()}
 * <p>The default constructor is NOT PUBLIC in order to explicitly require
 * a static factory
 */
public class RavenOptional<T> {

  /**
   * A null value is what "absent" means here: presence is always judged by value != null, so
   * of(null) behaves the same as empty().
   */
  private final T value;

  /**
   * Stores the value as given, null included; only the static factories call this.
   */
  private RavenOptional(T value) {
    this.value = value;
  }

  private RavenOptional() {
    this.value = null;
  }

  /**
   * Returns a {@code RavenOptional} with the specified value.
   *
   * @param <T> the class of the value
   * @param value the value to be present
   * @return an {@code RavenOptional} holding the value
   */
  public static <T> RavenOptional<T> of(T value) {
    // Unlike Optional.of, this accepts null and then yields an instance that reports isPresent()
    // == false.
    return new RavenOptional<>(value);
  }

  /**
   * Returns an {@code RavenOptional} describing the specified value, if
   * non-null, otherwise returns an empty {@code RavenOptional}.
   *
   * @param <T> the class of the value
   * @param value the possibly-null value to describe
   * @return an {@code RavenOptional} with a present value if the specified value
   * is non-null, otherwise an empty {@code RavenOptional}
   */
  public static <T> RavenOptional<T> ofNullable(@Nullable T value) {
    // A null value gives a new empty instance; it does not share one cached empty instance.
    if(value == null) {
      return empty();
    }
    return new RavenOptional<>(value);
  }

  /**
   * Returns an empty {@code RavenOptional} instance.
   *
   * @param <T> The type of the non-existent value
   * @return an empty {@code RavenOptional}
   */
  public static <T> RavenOptional<T> empty() {
    return new RavenOptional<>();
  }

  /**
   * If a value is present, performs the given action with the value,
   * otherwise does nothing.
   *
   * @param consumer block to be executed if a value is present
   * @return this RavenOptional if a value is present, otherwise an empty one
   */
  public RavenOptional<T> ifPresent(Consumer<? super T> consumer) {
    // When a value is present the consumer runs and this same instance is returned for chaining.
    // When it is absent, a new empty instance is returned, not this one.
    if (optional().isPresent()) {
      optional().ifPresent(consumer);
      return this;
    }
    return RavenOptional.empty();
  }

  /**
   * Runs the action only when no value is held; it does nothing when a value is present.
   */
  public void ifEmpty(Runnable action) {
    if(isEmpty()) {
      action.run();
    }
  }

  /**
   * Returns the result produced by the given supplier, regardless of whether
   * a value is present.
   *
   * @param <K> Type of the value produced by the supplier
   * @param supplier The supplying function
   * @return the result of the supplier
   */
  public <K> K orElse(final Supplier<K> supplier) {
    // The supplier is called and its result returned on every call, whether or not a value is
    // present.
    return supplier.get();
  }

  /**
   * If a value is present, returns the value, otherwise returns
   * {@code other}.
   *
   * @param other the value to be returned, if no value is present.
   * May be null.
   * @return the value, if present, otherwise {@code other}
   */
  public T orElse(T other) {
    return optional().orElse(other);
  }

  /**
   * If a value is present, returns the value, otherwise returns the result
   * produced by the supplying function.
   *
   * @param supplier the supplying function that produces a value to be
   * returned
   * @return the value, if present, otherwise the result produced by the
   * supplying function
   */
  public T orElseGet(Supplier<? extends T> supplier) {
    return optional().orElseGet(supplier);
  }

  /**
   * Return the contained value, if present, otherwise throw an exception
   * to be created by the provided supplier.
   *
   * @apiNote A method reference to the exception constructor with
   * an empty argument list can be used as the supplier. For
   * example, {@code IllegalStateException::new}
   *
   * @param <X> Type of the exception to be thrown
   * @param exceptionSupplier The supplying function that produces an
   * exception to be thrown
   * @return the present value
   * @throws X if there is no value present
   * @throws NullPointerException if no value is present and
   * {@code exceptionSupplier} is {@code null}
   */
  public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
    // An absent value throws whatever the supplier creates. A present value is returned without
    // calling the supplier.
    return optional().<X>orElseThrow(exceptionSupplier);
  }

  /**
   * If a value is not present, call the action Runnable
   *
   * @param action to be called if no value is present
   */
  public void orElseCall(Runnable action) {
    if (!optional().isPresent()) {
      action.run();
    }
  }

  /**
   * If a value is present, apply the provided {@code RavenOptional}-bearing
   * mapping function to it, return that result, otherwise return an empty
   * {@code RavenOptional}.  This method is similar to {@link #map(Function)},
   * but the mapping function is one whose result is already an {@code RavenOptional},
   * and if invoked, {@code flatMap} does not wrap it within an additional
   * {@code RavenOptional}.
   *
   * @param <U> The type of value of the {@code RavenOptional} returned by the
   * mapping function
   * @param mapper the mapping function to apply to a value, if present
   * @return the result of applying an {@code RavenOptional}-bearing mapping
   * function to the value of this {@code Optional}, if a value is present,
   * otherwise an empty {@code RavenOptional}
   */
  public <U> RavenOptional<U> flatMap(Function<? super T, RavenOptional<U>> mapper) {
    // If the mapper returns null, Optional.map yields empty, so the result falls back to an empty
    // RavenOptional rather than null.
    return optional().map(mapper::apply).orElseGet(RavenOptional::empty);
  }

  /**
   * If a value is present, apply the provided {@code Optional}-bearing
   * mapping function to it, return that result, otherwise return an empty
   * {@code RavenOptional}.  This method is similar to {@link #map(Function)},
   * but the mapping function is one whose result is already an {@code Optional},
   * and if invoked, {@code flatMap} does not wrap it within an additional
   * {@code RavenOptional}.
   *
   * @param <U> The type of value of the {@code Optional} returned by the
   * mapping function
   * @param mapper the mapping function to apply to a value, if present
   * @return the result of applying an {@code Optional}-bearing mapping
   * function to the value of this {@code Optional}, if a value is present,
   * otherwise an empty {@code RavenOptional}
   */
  public <U> RavenOptional<U> flatMapOptional(Function<? super T, Optional<U>> mapper) {
    // Both an absent value and a mapper result that is null or an empty Optional collapse to an
    // empty RavenOptional.
    return optional().map(mapper).map(opt -> opt.map(RavenOptional::of).orElseGet(RavenOptional::empty)).orElseGet(RavenOptional::empty);
  }

  /**
   * If a value is present, and the value matches the given predicate,
   * return an {@code RavenOptional} describing the value, otherwise return an
   * empty {@code RavenOptional}.
   *
   * @param predicate the predicate to apply to a value, if present
   * @return an {@code RavenOptional} describing the value of this
   * {@code RavenOptional}, if a value is present and the value matches the
   * given predicate, otherwise an empty {@code RavenOptional}
   * @throws NullPointerException if the predicate is null
   */
  public RavenOptional<T> filter(Predicate<? super T> predicate) {
    // The predicate is applied only when a value is present; a failing test or an absent value
    // gives a new empty instance.
    return optional().filter(predicate).map(RavenOptional::of).orElseGet(RavenOptional::empty);
  }

  /**
   * If a value is not present, returns {@code true}, otherwise
   * {@code false}.
   *
   * @return {@code true} if a value is not present, otherwise {@code false}
   */
  public boolean isEmpty() {
    return !isPresent();
  }

  /**
   * If a value is present, returns {@code true}, otherwise {@code false}.
   *
   * @return {@code true} if a value is present, otherwise {@code false}
   */
  public boolean isPresent() {
    return optional().isPresent();
  }

  /**
   * If a value is present, apply the provided mapping function to it,
   * and if the result is non-null, return an {@code RavenOptional} describing the
   * result.  Otherwise return an empty {@code RavenOptional}.
   *
   * @param <U> The type of the result of the mapping function
   * @param mapper the mapping function to apply to a value, if present
   * @return an {@code RavenOptional} describing the result of applying a mapping
   * function to the value of this {@code RavenOptional}, if a value is present,
   * otherwise an empty {@code RavenOptional}
   * @throws NullPointerException if the mapping function is null
   */
  public <U> RavenOptional<U> map(Function<? super T, ? extends U> mapper) {
    // A mapper that returns null gives of(null), which reads as empty. This matches Optional.map
    // semantics.
    return of(optional().map(mapper).orElse(null));
  }

  /**
   * Builds a fresh java.util.Optional view of the value on every call; a null value gives
   * Optional.empty().
   */
  public Optional<T> optional() {
    return Optional.ofNullable(value);
  }

  /**
   * If a value is present in this {@code RavenOptional}, returns the value,
   * otherwise throws {@code NoSuchElementException}.
   *
   * @return the non-null value held by this {@code RavenOptional}
   * @throws NoSuchElementException if there is no value present
   *
   * @see RavenOptional#isPresent()
   */
  public T get() {
    // Same rule as isPresent(): only a null value counts as absent.
    if (value == null) {
      throw new NoSuchElementException("No value present");
    }
    return value;
  }
}
