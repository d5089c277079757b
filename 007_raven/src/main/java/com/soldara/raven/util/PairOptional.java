/*
 * Holds two values that count as present only when both are non-null, and offers Optional-style
 * operations on the pair. map collapses the pair into a RavenOptional, while bimap and the
 * biFlatMap variants transform each side separately. filter, ifPresent and ifEmpty branch on
 * presence. On an empty pair, none of these calls its functions; the transforms return an empty
 * pair or RavenOptional.
 */
package com.soldara.raven.util;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;

public class PairOptional<L, R> {

    private final L left;
    private final R right;

    private PairOptional(L left, R right) {
        this.left = left;
        this.right = right;
    }

    private PairOptional() {
        this.left = null;
        this.right = null;
    }

    public PairOptional<L, R> ifPresent(final BiConsumer<? super L,? super R> present) {
        if(!isEmpty()) {
            present.accept(this.left, this.right);
            return this;
        }
        // An empty pair gets a new empty instance, so a pair with one non-null side comes back
        // with both sides null.
        return empty();
    }

    public static <T, K> PairOptional<T, K> empty() {
        return new PairOptional<>();
    }

    public static <T, K> PairOptional<T, K> of(T leftValue, K rightValue) {
        return new PairOptional<>(leftValue, rightValue);
    }

    public void ifEmpty(final Runnable whenEmpty) {
        if(this.isEmpty()) {
            whenEmpty.run();
        }
    }

    /**
     * @return true if either of the values is null
     */
    public boolean isEmpty() {
        // A pair with only one side set counts as empty for every operation here.
        return this.left == null || this.right == null;
    }

    public <U> RavenOptional<U> map(final BiFunction<? super L,? super R, ? extends U> f) {
        // f can return null, which gives an empty RavenOptional.
        return isEmpty() ? RavenOptional.empty() : RavenOptional.ofNullable(f.apply(this.left, this.right));
    }

    public <F, S> PairOptional<F, S> bimap(final Function<? super L, ? extends F> leftF,
                                           final Function<? super R, ? extends S> rightF) {
        // Either function can return null, which makes the new pair empty.
        return isEmpty() ?
                PairOptional.<F, S>empty() :
                of(leftF.apply(this.left), rightF.apply(this.right));
    }

    public <F, S> PairOptional<F, S> biFlatMap(final Function<? super L, ? extends Optional<F>> leftF,
                                               final Function<? super R, ? extends Optional<S>> rightF) {
        // An empty Optional on either side becomes null. If the left gives Optional.of(1) and the
        // right gives Optional.empty(), the result is (1, null), which isEmpty reports as empty.
        return isEmpty() ?
                PairOptional.<F, S>empty() :
                of(leftF.apply(this.left).orElse(null), rightF.apply(this.right).orElse(null));
    }

    public <F, S> PairOptional<F, S> biFlatMapLeft(final Function<? super L, ? extends Optional<F>> leftF,
                                                   final Function<? super R, ? extends S> rightF) {
        // Only the left function returns an Optional; the right result is used as is, and null on
        // either side leaves the pair empty.
        return isEmpty() ?
                PairOptional.<F, S>empty() :
                of(leftF.apply(this.left).orElse(null), rightF.apply(this.right));
    }

    public <F, S> PairOptional<F, S> biFlatMapRight(final Function<? super L, ? extends F> leftF,
                                                    final Function<? super R, ? extends Optional<S>> rightF) {
        // Mirror of biFlatMapLeft: only the right function's Optional is unwrapped to a value or
        // null.
        return isEmpty() ?
                PairOptional.<F, S>empty() :
                of(leftF.apply(this.left), rightF.apply(this.right).orElse(null));
    }


    public PairOptional<L, R> filter(final BiPredicate<? super L, ? super R> predicate) {
        if(isEmpty()) {
            // An empty pair is returned itself, keeping any single non-null side. A pair that
            // fails the predicate becomes a new empty pair.
            return this;
        }

        return predicate.test(this.left, this.right) ? this : empty();
    }

}
