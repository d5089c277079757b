package com.soldara.analytics.util;

/**
 * Holds exactly one of two values, the left or the right one.
 */
public final class Either<L, R> {

	private final L left;
	private final R right;

	/**
	 * Private: use left or right, which set the other side to null.
	 */
	private Either(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public static <L, R> Either<L, R> left(L value) {
		return new Either<>(value, null);
	}

	public static <L, R> Either<L, R> right(R value) {
		return new Either<>(null, value);
	}
}
