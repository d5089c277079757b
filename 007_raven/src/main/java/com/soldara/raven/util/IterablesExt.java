/*
 * Guava-style iteration helpers for a left fold, a one-element iterable and a lazy prefix cut by a
 * predicate.
 */
package com.soldara.raven.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.Iterator;

public class IterablesExt {

	/**
	 * Throwing here stops even reflective instantiation.
	 */
	private IterablesExt() {
		throw new Error();
	}

	public interface ReduceFunction<X, Y> {
		public X apply(X e1, Y e2);
	}

	/**
	 * Left fold: for example, [1,2,3] with initial 0 and addition gives ((0+1)+2)+3 = 6. An empty
	 * iterable returns initial.
	 */
	public static <X, Y> X reduce(Iterable<Y> iterable, X initial, ReduceFunction<X,Y> fun) {
		final Iterator<Y> iterator = iterable.iterator();
		if (!iterator.hasNext())
			return initial;

		X result = initial;
		while (iterator.hasNext()) {
			result = fun.apply(result, iterator.next());
		}
		return result;
	}

	public static <T> Iterable<T> singleton(T elem) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				// Each call makes a fresh iterator, so the iterable can be walked more than once.
				return Iterators.singletonIterator(elem);
			}
		};
	}

	public static <T> Iterable<T> takeWhile(final Iterable<T> gen,
			final Predicate<T> predicate) {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				final Iterator<T> base = gen.iterator();

				return new Iterator<T>() {
					boolean end = false;
					T current = null;
					@Override
					public boolean hasNext() {
						if (!base.hasNext() || end)
							return false;
						current = base.next();
						if (!predicate.apply(current)) {
							end = true;
							return false;
						}
						return true;
					}

					@Override
					public T next() {
						if (end)
							return null;
						return current;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}
}
