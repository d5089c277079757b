package com.soldara.wrapper.mapper;

/**
 * Proxy type standing in for a generic type reference.
 * @param <T>
 */
public abstract class TypeReferenceProxy<T> {}
