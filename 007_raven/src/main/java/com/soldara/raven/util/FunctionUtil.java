/*
 * Small helper for applying a function to a value that may be null.
 */
package com.soldara.raven.util;

import java.util.Optional;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Helper methods for functions
 */
public class FunctionUtil {

	private FunctionUtil() {}

	/**
	 * Returns the default when object is null or when the function returns null. For example,
	 * (null, String::length, 0) gives 0.
	 */
	public static <T, R> R callFunctionOrDefault(@Nullable final T object, final Function<T, R> function, final R defaultValue) {
		return Optional.ofNullable(object).map(function).orElse(defaultValue);
	}

}
